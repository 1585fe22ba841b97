/*
 * Wraps a debug connection for sending outgoing messages, keeping one wrapper per connection in a
 * weak registry so repeated lookups return the same instance. The wrapper holds the connection
 * only weakly and remembers its text form, so it neither keeps the connection alive nor loses its
 * name once the connection is gone.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.DebugConnections;
import com.cyderex.debug.DebugException;
import com.cyderex.debug.IDebugConnection;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Abstracts a remote connected client. It sends messages to the underlying
 * {@link IDebugConnection} object.
 */
final class RemoteClient {

    private static final Log LOG = LogFactory.getLog(RemoteClient.class);

    /**
     * Keys are held weakly; because values reference the connection only through a WeakReference,
     * an entry can be dropped once its connection is unreachable.
     */
    private static final Map INSTANCES = new WeakHashMap();

    public static RemoteClient forConnection(IDebugConnection connection) {
        if (connection == null) {
            throw new NullPointerException("connection");
        }
        synchronized(INSTANCES) {
            RemoteClient client = (RemoteClient) INSTANCES.get(connection);
            if (client == null) {
                INSTANCES.put(connection, client = new RemoteClient(connection));
            }
            return client;
        }
    }

    private final WeakReference connection;
    private final String connectionName;

    private RemoteClient(IDebugConnection connection) {
        if (connection == null) {
            throw new NullPointerException("connection");
        }
        this.connection = new WeakReference(connection);
        this.connectionName = connection.toString();
    }

    public void send(IDebugMessage message) {
        // If the connection has already been collected, the message is dropped without logging.
        IDebugConnection conn = (IDebugConnection) this.connection.get();
        if (conn != null) {
            try {
                conn.send(message);
            } catch (IOException e) {
                LOG.error("I/O error while sending message to client", e);
                // An I/O failure closes the connection, while a protocol error below only discards
                // this message and keeps the connection open.
                disconnect();
            } catch (DebugException e) {
                LOG.error("Debug protocol error: discarding outgoing message",
                    e);
            }
        }
    }

    public void disconnect() {
        IDebugConnection conn =
            (IDebugConnection) this.connection.get();
        DebugConnections.closeQuietly(conn);
    }

    public String toString() {
        return this.connectionName;
    }

}
