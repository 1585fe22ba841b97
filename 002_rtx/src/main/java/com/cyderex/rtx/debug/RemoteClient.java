/*
 * Represents one debug connection. Repeated lookups for the same connection return the same
 * RemoteClient from a weak map. The client holds the connection only weakly and remembers its
 * toString. Sending becomes a no-op once the connection has been collected, while the name stays
 * available for logging.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.DebugConnections;
import com.cyderex.debug.DebugException;
import com.cyderex.debug.IDebugConnection;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

final class RemoteClient {
    private static final Log LOG = LogFactory.getLog(RemoteClient.class);

    /**
     * Keys are connections, compared by equals and held weakly. A client references its connection
     * only weakly, so the value does not keep its own key alive, and entries can vanish once
     * nothing else holds the connection.
     */
    private static final Map INSTANCES = new WeakHashMap();

    private final WeakReference connection;

    private final String connectionName;

    public static RemoteClient forConnection(IDebugConnection connection) {
        if (connection == null) {
            throw new NullPointerException("connection");
        }
        synchronized (INSTANCES) {
            // Lookup and insert share the INSTANCES lock, so two threads cannot create two clients
            // for the same connection.
            RemoteClient client = (RemoteClient) INSTANCES.get(connection);
            if (client == null) {
                INSTANCES.put(connection, client = new RemoteClient(connection));
            }
            return client;
        }
    }

    private RemoteClient(IDebugConnection connection) {
        if (connection == null) {
            throw new NullPointerException("connection");
        }
        this.connection = new WeakReference(connection);
        this.connectionName = connection.toString();
    }

    public void send(IDebugMessage message) {
        // Nothing is sent once the connection has been collected.
        IDebugConnection conn = (IDebugConnection) this.connection.get();
        if (conn != null) {
            try {
                conn.send(message);
            } catch (IOException e) {
                LOG.error("I/O error while sending message to client", e);
                disconnect();
            } catch (DebugException e) {
                LOG.error("Debug protocol error: discarding outgoing message",
                        e);
            }
        }
    }

    public void disconnect() {
        IDebugConnection conn = (IDebugConnection) this.connection.get();
        DebugConnections.closeQuietly(conn);
    }

    public String toString() {
        return this.connectionName;
    }
}
