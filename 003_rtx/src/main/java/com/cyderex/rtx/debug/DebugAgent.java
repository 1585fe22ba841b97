package com.cyderex.rtx.debug;

import com.cyderex.debug.IDebugMessage;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.IManagedThread;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.debug.thread.ThreadTracker;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;

/**
 * Implementation of a debugger agent. It listens on a socket for a remote
 * debug client and forwards the runtime thread events to its session.
 */
public final class DebugAgent implements RTXDebugAgent, ServerListener {

    private static final Log log =
        LogFactory.getLog(DebugAgent.class);

    private final RTXManager rtx;
    private final Object serverLock = new Object();
    private final Object threadTrackingLock = new Object();

    private final ThreadTracker tracker = new ThreadTracker();

    private Server server;

    private volatile ClientSession session;

    private volatile boolean closing;

    public DebugAgent(RTXManager rtx) {
        this.rtx = rtx;
    }

    /**
     * Binds a socket and starts listening on the passed port. If the agent is
     * already started, the method fails with an exception.
     * 
     * @param socketPortNumber
     *            the port to start listening on; if an invalid port is
     *            specified, the platform will choose an available one
     * 
     * @throws RTXException
     *             if some error occurs starting the server or if the server is
     *             already running
     */
    public void start(int socketPortNumber) throws RTXException {
        synchronized(serverLock) {
            if (server != null) {
                throw new RTXException("Debug agent already started");
            }
            try {
                server = new Server(socketPortNumber, this);
                socketPortNumber = server.getPort();
                log.info("Debug agent started on port " + socketPortNumber);
                String webappName =
                    (String) rtx.getApplicationContext().get(
                        "webAppName");
                System.out.println("[" + webappName + "] "
                    + "Debug agent started on port " + socketPortNumber);
            } catch (IOException e) {
                throw new RTXException("Error starting debug agent", e);
            }
        }
    }

    /**
     * Stops the producer. The server socket is closed and no clients can accept
     * events anymore.
     */
    public void stop() {
        synchronized(serverLock) {
            if (server != null) {
                closing = true;
                try {
                    server.close();
                    server = null;
                    log.info("Debug agent stopped");
                    String webappName =
                        (String) rtx.getApplicationContext().get(
                            "webAppName");
                    System.out.println("[" + webappName + "] "
                        + "Debug agent stopped");
                } finally {
                    closing = false;
                }
            }
        }
    }

    /**
     * @return the port the socket is currently listening to, or -1 if the agent
     *         is not currently bound to a socket
     */
    public int getSocketPortNumber() {
        synchronized(serverLock) {
            if (server != null) {
                return server.getPort();
            } else {
                return -1;
            }
        }
    }

    public void serverCreated() {
    }

    public void clientConnected(RemoteClient client) {
        synchronized(threadTrackingLock) {
            closeSession();
            session = new DebugSession(client, tracker.getAllStates(), this.rtx);
        }
    }

    public void messageReceived(RemoteClient client, IDebugMessage message) {
        ClientSession session = this.session;
        if (session != null && session.belongsTo(client)) {
            session.handleMessage(message);
        }
    }

    public void clientDisconnected(RemoteClient client) {
        synchronized(threadTrackingLock) {
            ClientSession session = this.session;
            if (session != null && session.belongsTo(client)) {
                closeSession();
            }
        }
    }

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
        if (!closing) {
            // Reset the server state after a bad shutdown
            stop();
        }
    }

    public void beginThread(IThreadType type, ModelURI model, String name) {
        IManagedThread state;
        synchronized(threadTrackingLock) {
            try {
                state = tracker.begin(type, model, name);
            } catch (IllegalStateException e) {
                log.debug("Ignoring beginThread for managed thread");
                return; // Cannot begin a new thread when already managed
            }
        }
        ClientSession session = this.session;
        if (session != null) {
            session.beginThread(state);
        }
    }

    public void pushContext(FrameContext locals, RunLocation location) {
        IManagedThread state;
        try {
            state = tracker.push(locals, location);
        } catch (IllegalStateException e) {
            log.debug("Ignoring pushContext for unmanaged thread");
            return; // Cannot push context without thread
        }
        ClientSession session = this.session;
        if (session != null) {
            session.pushContext(state);
        }
    }

    public void step(RunLocation location) {
        IManagedThread state;
        try {
            state = tracker.step(location);
        } catch (IllegalStateException e) {
            log.debug("Ignoring step for unmanaged thread");
            return; // Cannot step without thread
        }
        ClientSession session = this.session;
        if (session != null) {
            session.step(state);
        }
    }

    public void popContext() {
        IManagedThread state;
        try {
            state = tracker.pop();
        } catch (IllegalStateException e) {
            log.debug("Ignoring popContext for unmanaged thread");
            return; // Cannot pop without thread
        }
        ClientSession session = this.session;
        if (session != null) {
            session.popContext(state);
        }
    }

    public void endThread() {
        IManagedThread state;
        synchronized(threadTrackingLock) {
            state = tracker.getState();
        }
        ClientSession session = this.session;
        if (state != null) {
            if (session != null) {
                session.endThread(state);
            }
            synchronized(threadTrackingLock) {
                tracker.end();
            }
        } else {
            log.debug("Ignoring endThread for unmanaged thread");
        }
    }

}
