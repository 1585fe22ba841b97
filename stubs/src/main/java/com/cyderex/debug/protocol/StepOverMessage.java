/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: resume up to the next step in the given frame or an outer one. */
public final class StepOverMessage extends FrameMessage {

	public StepOverMessage(String threadId, String frameId) {
		super(threadId, frameId);
	}
}
