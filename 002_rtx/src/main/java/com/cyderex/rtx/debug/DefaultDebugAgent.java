/*
 * Runs the debug server and forwards thread events to at most one connected client session. start
 * and stop guard the Server under serverLock. The server calls back through the ServerListener
 * methods, which replace or close the single volatile session under threadTrackingLock. Thread
 * hooks first update the ThreadTracker and then pass the resulting IManagedThread state to
 * whatever session is current. Events that arrive with no client connected still update the
 * tracker, which a later connection snapshots.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.IDebugMessage;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.IManagedThread;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.debug.thread.ThreadTracker;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.io.IOException;

public final class DefaultDebugAgent implements DebugAgent, ServerListener {
    private static final Log LOG = LogFactory.getLog(DefaultDebugAgent.class);

    private final RTXManager rtx;

    private final Object serverLock = new Object();

    private final Object threadTrackingLock = new Object();

    private Server server;

    /**
     * Volatile so the thread hooks can read it without a lock. Each reader copies it into a local
     * once, because it may be replaced or nulled between the check and the call.
     */
    private volatile ClientSession session;

    /**
     * True only while stop() is running. closeSession reads it to choose CONTAINER_SHUTDOWN, and
     * serverExited reads it to skip calling stop again.
     */
    private volatile boolean closing;

    /**
     * begin, end and the snapshot for new sessions run under threadTrackingLock, while push, step
     * and pop call the tracker without that lock.
     */
    private final ThreadTracker tracker = new ThreadTracker();

    public DefaultDebugAgent(RTXManager rtx) {
        this.rtx = rtx;
    }

    public void start(int socketPortNumber) throws RTXException {
        // A second start without a stop throws instead of opening another server.
        synchronized (serverLock) {
            if (server != null) {
                throw new RTXException("Debug agent already started");
            }
            try {
                this.server = new Server(socketPortNumber, this);
                // Reassigns the parameter to the port the server reports, and that port is what
                // gets logged and printed.
                socketPortNumber = server.getPort();
                LOG.info("Debug agent started on port " + socketPortNumber);
                String webappName = (String) rtx.getApplicationContext().get(
                        "webAppName");
                System.out.println("[" + webappName
                        + "] Debug agent started on port " + socketPortNumber);
            } catch (IOException e) {
                throw new RTXException("Error starting debug agent", e);
            }
        }
    }

    /**
     * closing is reset in finally, so a failed close does not leave later sessions reporting a
     * shutdown. server is nulled only after close returns, so if close throws, server stays set.
     */
    public void stop() {
        synchronized (serverLock) {
            if (server != null) {
                closing = true;
                try {
                    server.close();
                    server = null;
                    LOG.info("Debug agent stopped");
                    String webappName = (String) rtx.getApplicationContext()
                            .get("webAppName");
                    System.out.println("[" + webappName
                            + "] Debug agent stopped");
                } finally {
                    closing = false;
                }
            }
        }
    }

    public int getSocketPortNumber() {
        synchronized (serverLock) {
            if (server != null) {
                return server.getPort();
            } else {
                // -1 means no server is running.
                return -1;
            }
        }
    }

    public void serverCreated() {
    }

    public void clientConnected(RemoteClient client) {
        synchronized (threadTrackingLock) {
            // Only one session exists, so any earlier one is closed first. The tracker snapshot is
            // taken under the same lock that beginThread and endThread use, so the new session
            // starts from a consistent set of threads.
            closeSession();
            this.session = new DebugSession(client, tracker.getAllStates(), rtx);
        }
    }

    public void messageReceived(RemoteClient client, IDebugMessage message) {
        final ClientSession session = this.session;
        // Messages from a client that does not own the current session are dropped.
        if (session != null && session.belongsTo(client)) {
            session.handleMessage(message);
        }
    }

    public void clientDisconnected(RemoteClient client) {
        synchronized (threadTrackingLock) {
            final ClientSession session = this.session;
            // The ownership check keeps a disconnect from a replaced client from closing the newer
            // session.
            if (session != null && session.belongsTo(client)) {
                closeSession();
            }
        }
    }

    /**
     * Every caller holds threadTrackingLock. A null reason is passed for ordinary disconnects.
     */
    private void closeSession() {
        ClientSession session = this.session;
        if (session != null) {
            if (closing) {
                session.close(DisconnectReason.CONTAINER_SHUTDOWN);
            } else {
                session.close(null);
            }
            this.session = null;
        }
    }

    public void serverExited() {
        // Skipped while stop() is running, so an exit reported during close does not re-enter
        // stop.
        if (!closing) {
            stop();
        }
    }

    public void beginThread(IThreadType type, ModelURI model, String name) {
        IManagedThread state;
        synchronized (threadTrackingLock) {
            try {
                // Registration runs under the lock so it cannot interleave with a new session's
                // snapshot, and the session is notified outside the lock. When begin throws
                // IllegalStateException, the call is logged and ignored.
                state = tracker.begin(type, model, name);
            } catch (IllegalStateException e) {
                LOG.debug("Ignoring beginThread for managed thread");
                return;
            }
        }
        final ClientSession session = this.session;
        if (session != null) {
            session.beginThread(state);
        }
    }

    public void pushContext(FrameContext context, RunLocation location) {
        IManagedThread state;
        try {
            // Here, and in step and popContext, an IllegalStateException from the tracker marks
            // the thread as unmanaged, and the event is logged and dropped.
            state = tracker.push(context, location);
        } catch (IllegalStateException e) {
            LOG.debug("Ignoring pushContext for unmanaged thread");
            return;
        }
        final ClientSession session = this.session;
        if (session != null) {
            session.pushContext(state);
        }
    }

    public void step(RunLocation location) {
        IManagedThread state;
        try {
            state = tracker.step(location);
        } catch (IllegalStateException e) {
            LOG.debug("Ignoring step for unmanaged thread");
            return;
        }
        final ClientSession session = this.session;
        if (session != null) {
            session.step(state);
        }
    }

    public void popContext() {
        IManagedThread state;
        try {
            state = tracker.pop();
        } catch (IllegalStateException e) {
            LOG.debug("Ignoring popContext for unmanaged thread");
            return;
        }
        final ClientSession session = this.session;
        if (session != null) {
            session.popContext(state);
        }
    }

    public void endThread() {
        IManagedThread state;
        synchronized (threadTrackingLock) {
            // The session receives endThread before tracker.end removes the state, and the lock is
            // released around the session call.
            state = tracker.getState();
        }
        final ClientSession session = this.session;
        if (state != null) {
            if (session != null) {
                session.endThread(state);
            }
            synchronized (threadTrackingLock) {
                tracker.end();
            }
        } else {
            LOG.debug("Ignoring endThread for unmanaged thread");
        }
    }
}
