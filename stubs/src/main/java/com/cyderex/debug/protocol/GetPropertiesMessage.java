/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: asks for the application properties. */
public final class GetPropertiesMessage extends Message {

	void write(Wire w) {
	}
}
