/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Either way: sent when there is nothing else to send, to show the peer is alive. */
public final class PingMessage extends Message {

	void write(Wire w) {
	}
}
