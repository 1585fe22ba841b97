/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: resume up to the next step in a frame outside the given one. */
public final class StepOutMessage extends FrameMessage {

	public StepOutMessage(String threadId, String frameId) {
		super(threadId, frameId);
	}
}
