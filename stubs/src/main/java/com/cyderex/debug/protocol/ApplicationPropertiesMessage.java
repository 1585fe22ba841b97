/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import java.util.List;

/** Agent to client: answers GetProperties with a list of PropertyPart. */
public final class ApplicationPropertiesMessage extends Message {

	private final List properties;

	public ApplicationPropertiesMessage(List properties) {
		this.properties = properties;
	}

	public List getProperties() {
		return properties;
	}

	void write(Wire w) {
		w.put(properties);
	}
}
