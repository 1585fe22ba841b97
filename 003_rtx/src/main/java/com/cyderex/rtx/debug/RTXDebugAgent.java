package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.rtx.RTXException;

/**
 * Debugger agent notified by the runtime about the execution of managed
 * threads.
 */
public interface RTXDebugAgent {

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
    void start(int socketPortNumber) throws RTXException;

    /**
     * Stops the producer. The server socket is closed and no clients can accept
     * events anymore.
     */
    void stop() throws RTXException;

    /**
     * @return the port the socket is currently listening to, or -1 if the agent
     *         is not currently bound to a socket
     */
    int getSocketPortNumber();

    // Runtime hooks

    void beginThread(IThreadType type, ModelURI node, String name);

    void pushContext(FrameContext locals, RunLocation location);

    void step(RunLocation location);

    void popContext();

    void endThread();

}
