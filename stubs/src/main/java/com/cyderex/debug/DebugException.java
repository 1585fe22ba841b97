/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug;

/**
 * A debug protocol error: a message that cannot be encoded or a received line that cannot be
 * decoded. The connection itself stays usable.
 */
public class DebugException extends Exception {

	private static final long serialVersionUID = 1L;

	public DebugException(String message) {
		super(message);
	}

	public DebugException(String message, Throwable cause) {
		super(message, cause);
	}
}
