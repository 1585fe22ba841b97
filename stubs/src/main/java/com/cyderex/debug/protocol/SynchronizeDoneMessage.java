/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: the client is set up; the agent reports its threads and lets them run. */
public final class SynchronizeDoneMessage extends Message {

	void write(Wire w) {
	}
}
