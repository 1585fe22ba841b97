/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: let the stopped thread go on. */
public final class ResumeThreadMessage extends ThreadMessage {

	public ResumeThreadMessage(String threadId) {
		super(threadId);
	}
}
