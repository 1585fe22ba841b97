/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.DebugException;
import com.cyderex.debug.IDebugMessage;

/**
 * Base of the protocol messages. The message code on the wire is the class name without
 * "Message"; the fields follow in the order of the constructor's arguments.
 */
public abstract class Message implements IDebugMessage {

	Message() {
	}

	/** Writes the fields after the message code. */
	abstract void write(Wire w);

	final String code() {
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1, name.length() - "Message".length());
	}

	public String toString() {
		try {
			return "[" + DebugProtocol.encode(this).replace('\t', ' ') + "]";
		} catch (DebugException e) {
			return "[" + code() + "]";
		}
	}
}
