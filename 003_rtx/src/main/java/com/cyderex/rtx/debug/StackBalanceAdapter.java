package com.cyderex.rtx.debug;

import com.cyderex.commons.lang.SafeThreadLocal;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.rtx.RTXException;

/**
 * Delegating Agent that corrects push/pop errors by injecting additional
 * <strong>beginThread</strong> and <strong>endThread</strong> events.
 * 
 * First of all <strong>BALANCE_CONTEXT</strong> threadlocal variable is
 * introduced to keep track of thread pushing/popping
 * 
 * 1. In <strong>beginThread</strong> method the variable threadNesting is
 * increased. If it is zero before the increment, then the real beginThread is
 * invoked
 * 
 * 2. In <strong>pushContext</strong> method the variable threadNesting is
 * checked: If it is = 0, then a beginThread event is emitted.
 * 
 * 3. In<strong>popContext</strong> method the variable pushDepth is decreased.
 * If after the decrement the field pushDepth is zero and the thread was begun
 * by pushContext, then an endThread event is emitted
 * 
 * 4. In <strong>endThread</strong> method the variable threadNesting is
 * decreased. If after the decrement the field threadNesting is zero then an
 * endThread event is emitted.
 */
class StackBalanceAdapter implements RTXDebugAgent {

    /**
     * Wrapped agent. It only sees the balanced events this adapter decides to forward.
     */
    private final RTXDebugAgent debugAgent;

    StackBalanceAdapter(RTXDebugAgent debugAgent) {
        if (debugAgent == null) {
            throw new NullPointerException("debugAgent");
        }
        this.debugAgent = debugAgent;
    }

    public void start(int socketPortNumber) throws RTXException {
        debugAgent.start(socketPortNumber);
    }

    public void stop() throws RTXException {
        debugAgent.stop();
    }

    public int getSocketPortNumber() {
        return debugAgent.getSocketPortNumber();
    }

    /**
     * Only the outermost beginThread on a thread reaches the delegate; nested calls just count.
     * Two begins then two ends forward one begin and one end.
     */
    public void beginThread(IThreadType type, ModelURI model, String name) {
        BalanceContext bctx = BalanceContext.get();
        if (bctx.threadNesting == 0) {
            debugAgent.beginThread(type, model, name);
        }
        bctx.threadNesting++;

    }

    public void pushContext(FrameContext context, RunLocation location) {
        BalanceContext bctx = BalanceContext.get();
        // A push with no open thread first opens a synthetic native thread named after the current
        // Java thread, so the delegate never gets a frame outside a thread.
        if (bctx.threadNesting == 0) {
            beginThread(ThreadType.NATIVE_THREAD, null, new StringBuffer("Native Thread [").append(Thread.currentThread().getName())
                    .append("]").toString());
            // Set after beginThread so that popContext closes only a thread that a push opened.
            bctx.nativeThread = true;
        }

        debugAgent.pushContext(context, location);
        bctx.pushDepth++;
    }

    public void step(RunLocation location) {
        debugAgent.step(location);
    }

    /**
     * The delegate pops the frame before any synthetic endThread is sent.
     */
    public void popContext() {
        debugAgent.popContext();

        BalanceContext bctx = BalanceContext.get();
        bctx.pushDepth--;
        // Threads begun explicitly are left to endThread; only push-opened ones close here, when
        // the stack empties.
        if (bctx.nativeThread && bctx.pushDepth == 0) {
            bctx.nativeThread = false;
            endThread();
        }
    }

    public void endThread() {
        BalanceContext bctx = BalanceContext.get();
        bctx.threadNesting--;
        if (bctx.threadNesting == 0) {
            debugAgent.endThread();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Internal State

    private static final class BalanceContext {

        boolean nativeThread = false;

        int threadNesting = 0;

        int pushDepth = 0;

        /**
         * State is kept per thread, so the counters of one thread never affect another.
         */
        private static final ThreadLocal INSTANCE = new SafeThreadLocal(
                "BALANCE_CONTEXT");

        /**
         * Creates the state on first use by each thread.
         */
        static BalanceContext get() {
            BalanceContext bctx = (BalanceContext) INSTANCE.get();
            if (bctx == null) {
                INSTANCE.set(bctx = new BalanceContext());
            }
            return bctx;
        }

    }

}
