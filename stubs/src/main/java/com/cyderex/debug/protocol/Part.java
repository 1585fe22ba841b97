/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** A structured piece of a message, written into the message's line. */
public abstract class Part {

	Part() {
	}

	abstract void write(Wire w);
}
