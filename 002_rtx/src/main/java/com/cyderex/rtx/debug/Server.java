package com.cyderex.rtx.debug;

import com.cyderex.debug.DebugConnections;
import com.cyderex.debug.DebugException;
import com.cyderex.debug.IDebugConnection;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Manages incoming connection to debugger. Asynchronous management of remote
 * messages is done with a receiving thread.
 */
final class Server {

  private static final Log LOG = LogFactory.getLog(Server.class);

  private static final int ACCEPT_TIMEOUT = 30000;

  private final ServerListener listener;
  private ServerSocket serverSocket;
  private volatile Socket clientSocket;
  private Thread receiver;

  /**
   * Creates a new instance and binds to the specified port.
   * 
   * @param port
   *          the port to bind
   * @param listener
   *          the listener notified when debugger is connected/disconnected and
   *          when messages are received
   * @throws IOException
   *           if cannot creare server socket on specified port
   */
  public Server(int port, ServerListener listener) throws IOException {
    // Out-of-range ports fall back to 0, which lets the system pick a free port; getPort reports
    // the port actually bound.
    if (port < 0 || port > 65535) {
      port = 0;
    }

    LOG.debug("Starting server on port " + port + "...");

    this.listener = listener;
    serverSocket = new ServerSocket(port);

    receiver = new Thread("DebugAgent-Receiver") {
      public void run() {
        try {
          receiveLoop();
        } catch (Exception e) {
          LOG.error("Error in receiver thread", e);
        }
      }
    };

    // Runs on the constructing thread before the receiver starts, so the listener always sees
    // serverCreated before any client callback.
    onServerCreated();

    receiver.start();

    if (LOG.isDebugEnabled()) {
      LOG.debug("Started server, listening on port "
          + serverSocket.getLocalPort());
    }
  }

  private void receiveLoop() throws IOException {
    Socket socket = null;
    RemoteClient client = null;
    boolean connected = true;
    IDebugConnection conn = null;
    try {
      // If no debugger connects within 30 seconds, accept throws SocketTimeoutException; the
      // finally block still reports server exit and the thread's run method logs the error.
      serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
      socket = serverSocket.accept();
      clientSocket = socket;
      if (Thread.currentThread().isInterrupted()) {
        closeQuietly(socket);
      }
      conn = DebugConnections.newServerConnection(socket);
      client = RemoteClient.forConnection(conn);

      onClientConnected(client);
      LOG.debug("Accepted connection from " + client);

      // Stops accepting further debuggers; the accepted socket stays open.
      serverSocket.close();
      LOG.debug("Stopped listening");

      // A DebugException discards only the current message and the outer loop resumes receiving;
      // every other way out of the inner loop reaches the break.
      while (connected) {
        try {
          IDebugMessage msg;
          while (connected && (msg = conn.receive()) != null) {
            if (LOG.isTraceEnabled()) {
              LOG.trace("Received message from " + client + msg);
            }

            onMessageReceived(client, msg);

            // Thread.interrupted clears the flag, so an interrupt from close ends the loop without
            // leaving the thread interrupted.
            connected = !conn.isClosed() && !Thread.interrupted();
          }
          break;
        } catch (DebugException e) {
          LOG.error("Debug protocol error: discarding incoming message", e);
        }
      }

      LOG.debug("Connection to " + client + " closed");
    } finally {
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

  /**
   * Gets the bound port.
   * 
   * @return the port to which this server is bound.
   */
  public int getPort() {
    if (serverSocket != null) {
      return serverSocket.getLocalPort();
    } else {
      return -1;
    }
  }

  /**
   * Stops the server.
   */
  public void close() {
    if (receiver != null) {
      LOG.debug("Stopping server...");
      // Closing the listening socket unblocks a pending accept and closing the accepted socket
      // unblocks a pending receive; the interrupt also stops the message loop after the current
      // message.
      closeQuietly(serverSocket);
      serverSocket = null;
      receiver.interrupt();
      closeQuietly(clientSocket);
      try {
        // Waits for the finally block in receiveLoop, so all listener callbacks have finished when
        // close returns.
        receiver.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag for the caller.
        Thread.currentThread().interrupt();
      }
      receiver = null;
      LOG.debug("Stopped server");
    }
  }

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

  /** Should be called when server has been bound successfully */
  protected void onServerCreated() {
    if (listener != null) {
      try {
        listener.serverCreated();
      } catch (Exception e) {
        LOG.error("Erorr handling server creation", e);
      }
    }
  }

  /**
   * Should be called when a debugger has connected
   * 
   * @param client
   *          stream connected to the debugger
   */
  protected void onClientConnected(RemoteClient client) {
    if (listener != null) {
      try {
        listener.clientConnected(client);
      } catch (Exception e) {
        LOG.error("Erorr handling client connection", e);
      }
    }
  }

  /**
   * Should be called when a debugger has sent a message
   * 
   * @param client
   *          source client of the message
   * @param message
   *          the message
   */
  protected void onMessageReceived(RemoteClient client, IDebugMessage message) {
    // Listener exceptions are logged and swallowed, as in the other callbacks, so they cannot end
    // the receive loop.
    if (listener != null) {
      try {
        listener.messageReceived(client, message);
      } catch (Exception e) {
        LOG.error("Erorr handling received message", e);
      }
    }
  }

  /**
   * Should beu called when a debugger has disconnected
   * 
   * @param client
   *          stream connected to the debugger
   */
  protected void onClientDisconnected(RemoteClient client) {
    if (listener != null) {
      try {
        listener.clientDisconnected(client);
      } catch (Exception e) {
        LOG.error("Erorr handling client disconnection", e);
      }
    }
  }

  /** Should be called when server has exited */
  protected void onServerExited() {
    if (listener != null) {
      try {
        listener.serverExited();
      } catch (Exception e) {
        LOG.error("Erorr handling server exit", e);
      }
    }
  }

}
