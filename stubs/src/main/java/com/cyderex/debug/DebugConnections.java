/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug;

import com.cyderex.debug.protocol.DebugProtocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Opens and closes debug connections over a socket. Each message travels as one line of UTF-8
 * text, as written by {@link DebugProtocol#encode(IDebugMessage)}.
 */
public final class DebugConnections {

	/** Reads wake up this often to notice an interrupt of the reading thread. */
	private static final int POLL_MILLIS = 500;

	private DebugConnections() {
	}

	/** Wraps a socket accepted by the agent. */
	public static IDebugConnection newServerConnection(Socket socket) throws IOException {
		return new SocketConnection(socket);
	}

	/** Connects a client to an agent listening on the given host and port. */
	public static IDebugConnection newClientConnection(String host, int port) throws IOException {
		return new SocketConnection(new Socket(host, port));
	}

	public static void closeQuietly(IDebugConnection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	private static final class SocketConnection implements IDebugConnection {

		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		private final String name;
		private volatile boolean closed;

		SocketConnection(Socket socket) throws IOException {
			this.socket = socket;
			socket.setSoTimeout(POLL_MILLIS);
			this.in = new BufferedInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
			this.name = "DebugConnection[" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + "]";
		}

		public void send(IDebugMessage message) throws IOException, DebugException {
			byte[] bytes = (DebugProtocol.encode(message) + "\n").getBytes("UTF-8");
			synchronized (out) {
				out.write(bytes);
				out.flush();
			}
		}

		public IDebugMessage receive() throws IOException, DebugException {
			while (true) {
				int b;
				try {
					b = in.read();
				} catch (SocketTimeoutException e) {
					// Bytes read so far stay in 'line'; the read goes on unless interrupted.
					if (Thread.currentThread().isInterrupted())
						return null;
					continue;
				} catch (IOException e) {
					if (closed)
						return null;
					throw e;
				}
				if (b < 0)
					return null;
				if (b != '\n') {
					line.write(b);
					continue;
				}
				String text = new String(line.toByteArray(), "UTF-8");
				line.reset();
				if (text.endsWith("\r"))
					text = text.substring(0, text.length() - 1);
				return DebugProtocol.decode(text);
			}
		}

		public boolean isClosed() {
			return closed || socket.isClosed();
		}

		public void close() throws IOException {
			closed = true;
			socket.close();
		}

		public String toString() {
			return name;
		}
	}
}
