/*
 * Runs one debugging session for a remote client. Incoming messages go through handleMessage to
 * the abstract do* hooks. Outgoing messages are queued by send and written by a dedicated sender
 * thread, which also sends periodic pings once startPings is called. The queue's monitor guards
 * the queue and the ping and disconnect state, and it is the monitor the sender waits on. Shutdown
 * goes through disconnect, which lets the sender flush what is queued, and through close, which
 * also stops the sender and drops the connection. Logged errors are also reported to the client as
 * error messages.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.IDebugMessage;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.protocol.AddBreakpointMessage;
import com.cyderex.debug.protocol.DisconnectMessage;
import com.cyderex.debug.protocol.ErrorMessage;
import com.cyderex.debug.protocol.GetPropertiesMessage;
import com.cyderex.debug.protocol.GetVariablesMessage;
import com.cyderex.debug.protocol.PingMessage;
import com.cyderex.debug.protocol.RemoveBreakpointMessage;
import com.cyderex.debug.protocol.ResumeThreadMessage;
import com.cyderex.debug.protocol.SetVariableMessage;
import com.cyderex.debug.protocol.StartMessage;
import com.cyderex.debug.protocol.StepInMessage;
import com.cyderex.debug.protocol.StepOutMessage;
import com.cyderex.debug.protocol.StepOverMessage;
import com.cyderex.debug.protocol.SuspendThreadMessage;
import com.cyderex.debug.protocol.SynchronizeDoneMessage;
import com.cyderex.debug.thread.IManagedThread;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a debugging session associated to a remote client.
 * <p>
 * The ClientSession class offers features for queued message sending and
 * uniform logging.
 */
abstract class ClientSession {
  private static final Log LOG = LogFactory.getLog(ClientSession.class);
  /**
   * Minimum gap between pings, in milliseconds (10 s).
   */
  private static final int PING_INTERVAL = 10 * 1000;
  private final RemoteClient client;
  /**
   * Its monitor also guards pingMessage, disconnectRequested and disconnectMessage, and the sender
   * thread waits on it.
   */
  private final LinkedList sendQueue = new LinkedList();
  /**
   * Stays null until startPings is called, and no pings are sent while it is null.
   */
  private IDebugMessage pingMessage = null;
  private boolean disconnectRequested;
  private IDebugMessage disconnectMessage = null;
  private Thread sender;
  
  protected ClientSession(RemoteClient client) {
    if (client == null) throw new NullPointerException("client");
    this.client = client;
    // The thread starts inside this constructor, so send works as soon as construction returns.
    sender = new Thread("DebugAgent-Sender") {
      public void run() {
        try {
          sendLoop();
        }
        catch (IOException e) {
          // After a requested disconnect, an IOException is expected from the closing connection
          // and is not reported.
          if (!disconnectRequested) logError("Error in sender thread", e);
        }
        catch (Exception e) {
          logError("Error in sender thread", e);
        }
      }
    };
    sender.start();
    logDebug("Created session");
  }
  
  /**
   * Drains the queue under the lock and sends outside it, so send() callers never wait on network
   * I/O. On disconnect, queued messages go out first, then the disconnect message, then the
   * connection is closed. An interrupt without a requested disconnect ends the loop without sending
   * what is still queued.
   */
  private void sendLoop() throws IOException {
    // Starting at 0 means the first idle round after startPings sends a ping at once.
    long lastPingTime = 0;
    boolean alive = true;
    // The batch list is reused across rounds; iter.remove below empties it as each message goes
    // out.
    for (List messages = new ArrayList(); alive; ) {
      synchronized (sendQueue) {
        try {
          // The wait is skipped while messages or a disconnect are pending, so a notify that
          // arrived while this thread was busy sending is not lost. The 1 s timeout drives the
          // ping check.
          if (sendQueue.isEmpty() && !disconnectRequested) sendQueue.wait(1000);
        }
        catch (InterruptedException e) {
          // When a disconnect is requested the interrupt is ignored, so the flush below still
          // runs.
          if (!disconnectRequested) break;
        }
        while (!sendQueue.isEmpty()) messages.add(sendQueue.removeFirst());
        if (disconnectRequested) {
          if (disconnectMessage != null) {
            messages.add(disconnectMessage);
          }
          alive = false;
        }
        else if (messages.isEmpty() 
                 && (pingMessage != null) 
                 && (System.currentTimeMillis() - lastPingTime > PING_INTERVAL)) {
          messages.add(pingMessage);
          lastPingTime = System.currentTimeMillis();
        }
      }
      for (Iterator iter = messages.iterator(); iter.hasNext(); ) {
        IDebugMessage msg = (IDebugMessage) iter.next();
        logTrace("Sending message" + msg);
        client.send(msg);
        iter.remove();
      }
    }
    // Reached after the final flush or after the interrupt break. An IOException from send skips
    // it.
    client.disconnect();
  }
  
  /**
   * Requests the disconnect first so the sender flushes its queue, then interrupts the sender to
   * cut short its wait and joins it until that flush ends.
   */
  public void close(DisconnectReason reason) {
    disconnect(reason);
    if (sender != null) {
      sender.interrupt();
      try {
        sender.join();
      }
      catch (InterruptedException e) {
        // Restores the caller's interrupt flag instead of swallowing it.
        Thread.currentThread().interrupt();
      }
      // Clearing the field makes a second close skip the interrupt and join.
      sender = null;
    }
    // Also called here because the sender may have ended on an exception without reaching its own
    // disconnect.
    client.disconnect();
    logDebug("Closed session");
  }

  public final boolean belongsTo(RemoteClient client) {
    return this.client == client;
  }
  
  /**
   * Ping and disconnect messages are handled here by logging only. Each other known message type
   * goes to its own do* hook, called on the caller's thread.
   */
  public final void handleMessage(IDebugMessage message) {
    if (message instanceof StartMessage) {
      doStart((StartMessage) message);
    }
    else if (message instanceof SynchronizeDoneMessage) {
      doSynchronizeDone((SynchronizeDoneMessage) message);
    }
    else if (message instanceof PingMessage) {
      logTrace("Ping from connected client");
    }
    else if (message instanceof DisconnectMessage) {
      // Only logged; this does not close the session.
      logDebug("Client disconnecting with reason "
               + ((DisconnectMessage) message).getReason());
    }
    else if (message instanceof GetPropertiesMessage) {
      doGetProperties((GetPropertiesMessage) message);
    }
    else if (message instanceof AddBreakpointMessage) {
      doAddBreakpoint((AddBreakpointMessage) message);
    }
    else if (message instanceof RemoveBreakpointMessage) {
      doRemoveBreakpoint((RemoveBreakpointMessage) message);
    }
    else if (message instanceof SuspendThreadMessage) {
      doSuspendThread((SuspendThreadMessage) message);
    }
    else if (message instanceof ResumeThreadMessage) {
      doResumeThread((ResumeThreadMessage) message);
    }
    else if (message instanceof StepInMessage) {
      doStepIn((StepInMessage) message);
    }
    else if (message instanceof StepOverMessage) {
      doStepOver((StepOverMessage) message);
    }
    else if (message instanceof StepOutMessage) {
      doStepOut((StepOutMessage) message);
    }
    else if (message instanceof GetVariablesMessage) {
      doGetVariables((GetVariablesMessage) message);
    }
    else if (message instanceof SetVariableMessage) {
      doSetVariable((SetVariableMessage) message);
    }
    else {
      // Goes through logError, so the client also gets an ErrorMessage back.
      logError("Received unsupported message: " + message);
    }
  }

  protected final void startPings() {
    synchronized (sendQueue) {
      pingMessage = new PingMessage();
    }
  }

  protected final void send(IDebugMessage message) {
    synchronized (sendQueue) {
      // Once a disconnect is requested, new messages are dropped without notice.
      if (!disconnectRequested) {
        sendQueue.addLast(message);
        sendQueue.notify();
      }
    }
  }

  protected final void disconnect(DisconnectReason reason) {
    synchronized (sendQueue) {
      // A null reason sends no disconnect message unless an earlier call set one, while a non-null
      // reason replaces any earlier one.
      if (reason != null) disconnectMessage = new DisconnectMessage(reason);
      disconnectRequested = true;
      sendQueue.notify();
    }
  }
  
  protected final void logError(String s) {
    if (LOG.isErrorEnabled()) {
      LOG.error("[" + client.toString() + "] " + s);
    }
    // Also queued for the client, which is skipped once a disconnect has been requested.
    notifyErrorToClient(s, null);
  }
  
  protected final void logError(String s, Throwable e) {
    if (LOG.isErrorEnabled()) {
      LOG.error("[" + client.toString() + "] " + s, e);
    }
    notifyErrorToClient(s, e);
  }
  
  protected final void logDebug(String s) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("[" + client.toString() + "] " + s);
    }
  }

  protected final void logTrace(String s) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("[" + client.toString() + "] " + s);
    }
  }

  protected final boolean logTraceEnabled() {
    return LOG.isTraceEnabled();
  }
  
  private void notifyErrorToClient(String s, Throwable e) {
    // For example, s "Error in sender thread" with an exception whose message is "Broken pipe"
    // gives "Error in sender thread: Broken pipe"; a null s becomes "Unexpected error".
    StringBuffer msg = new StringBuffer(s != null ? s : "Unexpected error");
    if (e != null) msg.append(": " + e.getMessage());
    send(new ErrorMessage(msg.toString(), true, false));
  }
  
  protected abstract void doStart(StartMessage message);

  protected abstract void doSynchronizeDone(SynchronizeDoneMessage message);

  protected abstract void doGetProperties(GetPropertiesMessage message);

  protected abstract void doAddBreakpoint(AddBreakpointMessage message);

  protected abstract void doRemoveBreakpoint(RemoveBreakpointMessage message);

  protected abstract void doSuspendThread(SuspendThreadMessage message);

  protected abstract void doResumeThread(ResumeThreadMessage message);

  protected abstract void doStepIn(StepInMessage message);

  protected abstract void doStepOver(StepOverMessage message);

  protected abstract void doStepOut(StepOutMessage message);

  protected abstract void doGetVariables(GetVariablesMessage message);

  protected abstract void doSetVariable(SetVariableMessage message);
  
  /**
   * Callbacks for the life of a managed thread, for subclasses to track execution and stepping.
   */
  public abstract void beginThread(IManagedThread thread);
  public abstract void pushContext(IManagedThread thread);
  public abstract void step(IManagedThread thread);
  public abstract void popContext(IManagedThread thread);
  public abstract void endThread(IManagedThread thread);
}
