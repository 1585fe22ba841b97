/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** A breakpoint: the client's id for it and where it stops. */
public final class BreakpointPart extends Part {

	private final String id;
	private final BreakLocationPart location;

	public BreakpointPart(String id, BreakLocationPart location) {
		if (location == null)
			throw new NullPointerException("location");
		this.id = id;
		this.location = location;
	}

	public String getId() {
		return id;
	}

	public BreakLocationPart getLocation() {
		return location;
	}

	void write(Wire w) {
		w.put(id);
		location.write(w);
	}
}
