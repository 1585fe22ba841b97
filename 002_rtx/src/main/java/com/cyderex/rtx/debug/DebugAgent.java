/*
 * Contract for the runtime debug agent: start and stop its socket server, report the port, and
 * report each thread's begin, push, step, pop and end events.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.rtx.RTXException;

public interface DebugAgent {
    void start(int socketPortNumber) throws RTXException;

    void stop() throws RTXException;

    int getSocketPortNumber();

    /**
     * DefaultDebugAgent logs and ignores thread events that its tracker rejects.
     */
    void beginThread(IThreadType type, ModelURI model, String name);

    void pushContext(FrameContext context, RunLocation location);

    void step(RunLocation location);

    void popContext();

    void endThread();
}
