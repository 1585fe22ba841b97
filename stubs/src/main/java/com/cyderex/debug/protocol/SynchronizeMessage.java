/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Agent to client: answers Start; the client sends its breakpoints, then SynchronizeDone. */
public final class SynchronizeMessage extends Message {

	void write(Wire w) {
	}
}
