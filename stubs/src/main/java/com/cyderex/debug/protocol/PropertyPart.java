/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** A named application property and its text. */
public final class PropertyPart extends Part {

	private final String key;
	private final String value;

	public PropertyPart(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	void write(Wire w) {
		w.put(key).put(value);
	}
}
