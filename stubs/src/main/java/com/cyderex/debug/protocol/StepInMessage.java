/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: resume the stopped thread up to its next step, in any frame. */
public final class StepInMessage extends FrameMessage {

	public StepInMessage(String threadId, String frameId) {
		super(threadId, frameId);
	}
}
