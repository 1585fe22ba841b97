/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Agent to client: the managed thread ended. */
public final class DiedThreadMessage extends ThreadMessage {

	public DiedThreadMessage(String threadId) {
		super(threadId);
	}
}
