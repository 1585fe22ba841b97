/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/**
 * A frame of a stopped thread: its status id (used to ask for its variables or to step), the
 * status id it had at the previous stop (null if new), its location (may be null) and a display
 * name (may be null).
 */
public final class FramePart extends Part {

	private final String id;
	private final String previousId;
	private final LocationPart location;
	private final String name;

	public FramePart(String id, String previousId, LocationPart location, String name) {
		this.id = id;
		this.previousId = previousId;
		this.location = location;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getPreviousId() {
		return previousId;
	}

	public LocationPart getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	void write(Wire w) {
		w.put(id).put(previousId).put(name).put(location != null);
		if (location != null)
			location.write(w);
	}
}
