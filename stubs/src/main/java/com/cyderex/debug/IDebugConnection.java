/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug;

import java.io.IOException;

/**
 * One end of a debug connection: sends and receives whole messages.
 */
public interface IDebugConnection {

	/** Writes one message; a message that cannot be encoded fails with a DebugException. */
	void send(IDebugMessage message) throws IOException, DebugException;

	/**
	 * Blocks for the next message. Returns null at the end of the stream, once the connection was
	 * closed, or when the reading thread is interrupted. A line that cannot be decoded fails with a
	 * DebugException and is skipped, so the next call reads the following message.
	 */
	IDebugMessage receive() throws IOException, DebugException;

	boolean isClosed();

	void close() throws IOException;
}
