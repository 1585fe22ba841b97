/*
 * Runs a single-use debug listener: the constructor binds a server socket and starts a receiver
 * thread that accepts one client within 30 seconds, stops listening, and reads messages until the
 * connection ends. Each lifecycle event is forwarded to the ServerListener, with exceptions from
 * it logged rather than propagated. close, called from another thread, unblocks the receiver by
 * closing both sockets and interrupting it, then waits for it to finish.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.DebugConnections;
import com.cyderex.debug.DebugException;
import com.cyderex.debug.IDebugConnection;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Basic server implementation for instantiating a listening socket.
 */
final class Server {

    static final Log LOG = LogFactory.getLog(Server.class);

    private static final int ACCEPT_TIMEOUT = 30000;

    private final ServerListener listener;
    private ServerSocket serverSocket;
    private Thread receiver;
    private volatile Socket clientSocket;

    public Server(int port, final ServerListener listener) throws IOException {
        // An out-of-range port becomes 0, which makes ServerSocket bind an ephemeral port; getPort
        // then reports the real one.
        if (port < 0 || port > 65535) {
            port = 0;
        }
        LOG.debug("Starting server on port " + port + "...");
        this.listener = listener;
        this.serverSocket = new ServerSocket(port);
        this.receiver = new Thread("DebugAgent-Receiver") {

            public void run() {
                try {
                    receiveLoop();
                } catch (Exception e) {
                    LOG.error("Error in receiver thread", e);
                }
            }

        };
        // serverCreated is notified before the receiver thread starts, so it always precedes the
        // connection callbacks.
        onServerCreated();
        this.receiver.start();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Started server, listening on port "
                + serverSocket.getLocalPort());
        }
    }

    // Receiver thread

    final void receiveLoop() throws IOException {
        Socket socket = null;
        RemoteClient client = null;
        IDebugConnection conn = null;

        try {
            // If no client connects within the timeout, accept throws SocketTimeoutException; the
            // finally block still reports server exit, and run logs the error.
            serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
            socket = serverSocket.accept();
            clientSocket = socket;
            conn = DebugConnections.newServerConnection(socket);
            client = RemoteClient.forConnection(conn);
            onClientConnected(client);

            LOG.debug("Accepted connection from " + client);
            // Closing the listening socket after the first accept means later clients are refused;
            // the server never serves a second connection.
            serverSocket.close();
            LOG.debug("Stopped listening");
            while (true) {
                try {
                    IDebugMessage msg;
                    do {
                        // Reading ends on a null message, a closed connection, or an interrupt;
                        // Thread.interrupted also clears the flag.
                        if ((msg = conn.receive()) == null) {
                            break;
                        }
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Received message from " + client
                                + msg);
                        }
                        onMessageReceived(client, msg);
                    } while (!conn.isClosed() && !Thread.interrupted());
                } catch (DebugException e) {
                    // A broken message is skipped, the connection stays open
                    LOG.error("Debug protocol error: "
                        + "discarding incoming message", e);
                    // A protocol error restarts the read loop on the same connection, while any
                    // other exception leaves both loops and goes to the finally block.
                    continue;
                }
                break;
            }
            LOG.debug("Connection to " + client + " closed");
        } finally {
            // Disconnect is reported before the connection and sockets are closed, and server exit
            // is reported last, after serverSocket is cleared so getPort returns -1.
            if (client != null) {
                onClientDisconnected(client);
            }
            DebugConnections.closeQuietly(conn);
            closeQuietly(socket);
            closeQuietly(serverSocket);
            serverSocket = null;
            onServerExited();
            LOG.debug("Receiver thread finished");
        }
    }

    public int getPort() {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        } else {
            return -1;
        }
    }

    public void close() {
        if (receiver != null) {
            LOG.debug("Stopping server...");
            // Closing the server socket makes a pending accept throw, and closing the client
            // socket unblocks a pending receive; interrupting alone would not wake either blocking
            // socket call.
            closeQuietly(serverSocket);
            serverSocket = null;
            closeQuietly(clientSocket);
            receiver.interrupt();
            try {
                // join waits for the receiver's finally block, including the disconnect and exit
                // callbacks; if the wait is interrupted the flag is restored and close returns
                // without waiting.
                receiver.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Clearing receiver makes a second close a no-op.
            receiver = null;
            LOG.debug("Stopped server");
        }
    }

    // Close methods

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Throwable e) {
                LOG.warn("Error closing socket", e);
            }
        }
    }

    private static void closeQuietly(ServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Throwable e) {
                LOG.warn("Error closing server socket", e);
            }
        }
    }

    // Listeners dispatch methods

    protected void onServerCreated() {
        if (this.listener != null) {
            try {
                this.listener.serverCreated();
            } catch (Exception e) {
                LOG.error("Erorr handling server creation", e);
            }
        }
    }

    protected void onClientConnected(RemoteClient client) {
        if (this.listener != null) {
            try {
                this.listener.clientConnected(client);
            } catch (Exception e) {
                LOG.error("Erorr handling client connection", e);
            }
        }
    }

    protected void onMessageReceived(RemoteClient client,
        IDebugMessage message) {
        if (this.listener != null) {
            try {
                this.listener.messageReceived(client, message);
            } catch (Exception e) {
                LOG.error("Erorr handling received message", e);
            }
        }
    }

    protected void onClientDisconnected(RemoteClient client) {
        if (this.listener != null) {
            try {
                this.listener.clientDisconnected(client);
            } catch (Exception e) {
                LOG.error("Erorr handling client disconnection", e);
            }
        }
    }

    protected void onServerExited() {
        if (this.listener != null) {
            try {
                this.listener.serverExited();
            } catch (Exception e) {
                LOG.error("Erorr handling server exit", e);
            }
        }
    }

}
