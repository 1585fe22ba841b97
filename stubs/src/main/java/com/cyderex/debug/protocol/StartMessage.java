/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent, first message: the client's protocol version. */
public final class StartMessage extends Message {

	private final int version;

	public StartMessage(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	void write(Wire w) {
		w.put(version);
	}
}
