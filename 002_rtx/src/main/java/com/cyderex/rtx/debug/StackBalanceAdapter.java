/*
 * Forwards debug agent calls to a wrapped agent while keeping per-thread counters so that begin
 * and end thread events reach it balanced. Nested beginThread calls are passed on only at the
 * outermost level, and endThread is passed on only when the count drops back to zero. A
 * pushContext arriving on a thread that has not begun one opens a synthetic native thread, which
 * popContext closes once the pushes are fully unwound.
 */
package com.cyderex.rtx.debug;

import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.rtx.RTXException;

/**
 * Glue between agent and RTX instrumentation. Instrumented code sends debugging
 * info which is then dispatched to debugger and the debugger solve the
 * instrumented code waiting in agent calls.
 */
class StackBalanceAdapter implements DebugAgent {

  /**
   * Receives every call; the lifecycle methods and step are passed straight through without
   * touching the counters.
   */
  private final DebugAgent debugAgent;

  /**
   * Creates a new instance.
   * 
   * @param debugAgent
   *          the dealt debug agent
   */
  StackBalanceAdapter(DebugAgent debugAgent) {
    if (debugAgent == null) {
      throw new NullPointerException("debugAgent");
    }
    this.debugAgent = debugAgent;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyderex.rtx.debug.DebugAgent#start(int)
   */
  public void start(int socketPortNumber) throws RTXException {
    debugAgent.start(socketPortNumber);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyderex.rtx.debug.DebugAgent#stop()
   */
  public void stop() throws RTXException {
    debugAgent.stop();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyderex.rtx.debug.DebugAgent#getSocketPortNumber()
   */
  public int getSocketPortNumber() {
    return debugAgent.getSocketPortNumber();
  }

  public void beginThread(IThreadType type, ModelURI model, String name) {
    BalanceContext bctx = BalanceContext.get();
    // Only the outermost begin is forwarded; for example, two nested begins give a nesting of 2
    // but only one call to the agent.
    if (bctx.threadNesting == 0) {
      debugAgent.beginThread(type, model, name);
    }
    bctx.threadNesting++;
  }

  public void pushContext(FrameContext execution, RunLocation runLocation) {
    BalanceContext bctx = BalanceContext.get();
    // Code entering instrumentation on a thread with no begun thread gets one opened here through
    // beginThread, which raises the nesting to 1 and marks it native.
    if (bctx.threadNesting == 0) {
      beginThread(ThreadType.NATIVE_THREAD, null, "Native Thread ["
          + Thread.currentThread().getName() + "]");
      bctx.nativeThread = true;
    }
    debugAgent.pushContext(execution, runLocation);
    bctx.pushDepth++;
  }

  public void step(RunLocation runLocation) {
    debugAgent.step(runLocation);
  }

  public void popContext() {
    debugAgent.popContext();
    BalanceContext bctx = BalanceContext.get();
    bctx.pushDepth--;
    // For example, push, push, pop, pop moves the depth through 1, 2, 1 and 0, and only the last
    // pop ends the synthetic thread.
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

  private static final class BalanceContext {
    boolean nativeThread = false;

    int threadNesting = 0;

    int pushDepth = 0;

    static BalanceContext get() {
      BalanceContext bctx = (BalanceContext) INSTANCE.get();
      if (bctx == null) {
        INSTANCE.set(bctx = new BalanceContext());
      }
      return bctx;
    }

    private static final ThreadLocal INSTANCE = new SafeThreadLocal("BALANCE_CONTEXT");
  }
}
