/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.DisconnectReason;

/** Either way: the sender ends the connection for the given reason. */
public final class DisconnectMessage extends Message {

	private final DisconnectReason reason;

	public DisconnectMessage(DisconnectReason reason) {
		this.reason = reason;
	}

	public DisconnectReason getReason() {
		return reason;
	}

	void write(Wire w) {
		w.put(reason);
	}
}
