/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: stop the thread at its next step. */
public final class SuspendThreadMessage extends ThreadMessage {

	public SuspendThreadMessage(String threadId) {
		super(threadId);
	}
}
