/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/**
 * Agent to client: an error. Recoverable errors leave the session going; a visible one is meant
 * to be shown to the user, the others only logged.
 */
public final class ErrorMessage extends Message {

	private final String message;
	private final boolean recoverable;
	private final boolean visible;

	public ErrorMessage(String message, boolean recoverable, boolean visible) {
		this.message = message;
		this.recoverable = recoverable;
		this.visible = visible;
	}

	public String getMessage() {
		return message;
	}

	public boolean isRecoverable() {
		return recoverable;
	}

	public boolean isVisible() {
		return visible;
	}

	void write(Wire w) {
		w.put(message).put(recoverable).put(visible);
	}
}
