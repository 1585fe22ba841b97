/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** A delta: a variable that is gone. */
public final class DiedVariablePart extends Part {

	private final String localId;

	public DiedVariablePart(String localId) {
		this.localId = localId;
	}

	public String getLocalId() {
		return localId;
	}

	void write(Wire w) {
		w.put("died").put(localId);
	}

	public String toString() {
		return localId + " died";
	}
}
