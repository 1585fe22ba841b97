/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** A message about one managed thread. */
public abstract class ThreadMessage extends Message {

	private final String threadId;

	ThreadMessage(String threadId) {
		this.threadId = threadId;
	}

	public String getThreadId() {
		return threadId;
	}

	void write(Wire w) {
		w.put(threadId);
	}
}
