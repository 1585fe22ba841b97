/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** A request about one frame (by its status id) of a stopped thread. */
public abstract class FrameMessage extends ThreadMessage {

	private final String frameId;

	FrameMessage(String threadId, String frameId) {
		super(threadId);
		this.frameId = frameId;
	}

	public String getFrameId() {
		return frameId;
	}

	void write(Wire w) {
		super.write(w);
		w.put(frameId);
	}
}
