/*
 * Runs one debug connection to a RemoteClient. A sender thread started in the constructor drains a
 * queue of outgoing messages into client.send. handleMessage routes each incoming protocol message
 * to an abstract do* hook that a subclass implements. sendQueue is both the outgoing buffer and
 * the monitor guarding the ping, disconnect flag and disconnect message. Once startPings has run,
 * idle rounds emit keep-alive pings. disconnect lets queued messages flush, followed by an
 * optional disconnect message. close additionally interrupts and joins the sender and disconnects
 * the client.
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
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

abstract class ClientSession {

   private static final Log LOG = LogFactory.getLog(ClientSession.class);

   /**
    * In milliseconds, compared against System.currentTimeMillis differences.
    */
   private static final int PING_INTERVAL = 10000;

   private final RemoteClient client;
   private final LinkedList sendQueue = new LinkedList();
   /**
    * Null until startPings, so no keep-alive pings are sent before that.
    */
   private IDebugMessage pingMessage = null;
   /**
    * Once true, send drops new messages and the sender exits after its current round.
    */
   boolean disconnectRequested;
   /**
    * Stays null when disconnect is only ever called without a reason, in which case nothing is
    * sent at shutdown.
    */
   private IDebugMessage disconnectMessage = null;
   /**
    * Set to null by close after the thread has been joined.
    */
   private Thread sender;

   protected ClientSession(RemoteClient client) {
      if (client == null) {
         throw new NullPointerException("client");
      }
      this.client = client;
      this.sender = new Thread("DebugAgent-Sender") {
         public void run() {
            try {
               sendLoop();
            } catch (IOException e) {
               // An IOException is logged only when no disconnect was requested.
               if (!ClientSession.this.disconnectRequested)
                  ClientSession.this.logError("Error in sender thread", e);
            } catch (Exception e) {
               ClientSession.this.logError("Error in sender thread", e);
            }
         }
      };
      this.sender.start();
      logDebug("Created session");
   }

   /**
    * Each round waits for work under the lock, moves all queued messages into a local list, and
    * sends them outside the lock so that send() callers never block on network I/O.
    */
   final void sendLoop() throws IOException {
      long lastPingTime = 0L;
      boolean alive = true;
      List messages = new ArrayList();
      while (alive) {
         synchronized (sendQueue) {
            try {
               // The one-second timeout makes the loop re-check the ping timer even when no one
               // calls notify.
               if (sendQueue.isEmpty() && !disconnectRequested)
                  sendQueue.wait(1000L);
            } catch (InterruptedException e) {
               // An interrupt, as issued by close, ends the loop and goes straight to
               // client.disconnect.
               break;
            }
            while (!sendQueue.isEmpty())
               messages.add(sendQueue.removeFirst());
            // The queue was drained just above, so the disconnect message always goes out after
            // every message queued before it.
            if (disconnectRequested) {
               if (disconnectMessage != null)
                  messages.add(disconnectMessage);
               alive = false;
            } else if (messages.isEmpty() && pingMessage != null
                  && System.currentTimeMillis() - lastPingTime > PING_INTERVAL) {
               messages.add(pingMessage);
               lastPingTime = System.currentTimeMillis();
            }
         }
         Iterator iter = messages.iterator();
         while (iter.hasNext()) {
            IDebugMessage msg = (IDebugMessage) iter.next();
            logTrace(new StringBuffer("Sending message").append(msg).toString());
            client.send(msg);
            // Each sent message is removed from the list, so it is empty for the next round; if
            // client.send throws, the loop exits with the rest unsent.
            iter.remove();
         }
      }
      // Reached after a disconnect flush or an interrupt, but not when a send throws.
      client.disconnect();
   }

   public void close(DisconnectReason reason) {
      // Sets the disconnect flag before interrupting, so send() stops accepting messages while the
      // sender winds down.
      disconnect(reason);
      if (sender != null) {
         sender.interrupt();
         try {
            sender.join();
         } catch (InterruptedException e) {
            // Restores the caller's interrupt flag and still finishes closing.
            Thread.currentThread().interrupt();
         }
         sender = null;
      }
      client.disconnect();
      logDebug("Closed session");
   }

   public final boolean belongsTo(RemoteClient client) {
      // Identity comparison, not equals.
      return this.client == client;
   }

   public final void handleMessage(IDebugMessage message) {
      // Ping and Disconnect messages are only logged here. Any unmatched type goes to logError,
      // which also sends an ErrorMessage back to the client.
      if (message instanceof StartMessage)
         doStart((StartMessage) message);
      else if (message instanceof SynchronizeDoneMessage)
         doSynchronizeDone((SynchronizeDoneMessage) message);
      else if (message instanceof PingMessage)
         logTrace("Ping from connected client");
      else if (message instanceof DisconnectMessage)
         logDebug("Client disconnecting with reason " + ((DisconnectMessage) message).getReason());
      else if (message instanceof GetPropertiesMessage)
         doGetProperties((GetPropertiesMessage) message);
      else if (message instanceof AddBreakpointMessage)
         doAddBreakpoint((AddBreakpointMessage) message);
      else if (message instanceof RemoveBreakpointMessage)
         doRemoveBreakpoint((RemoveBreakpointMessage) message);
      else if (message instanceof SuspendThreadMessage)
         doSuspendThread((SuspendThreadMessage) message);
      else if (message instanceof ResumeThreadMessage)
         doResumeThread((ResumeThreadMessage) message);
      else if (message instanceof StepInMessage)
         doStepIn((StepInMessage) message);
      else if (message instanceof StepOverMessage)
         doStepOver((StepOverMessage) message);
      else if (message instanceof StepOutMessage)
         doStepOut((StepOutMessage) message);
      else if (message instanceof GetVariablesMessage)
         doGetVariables((GetVariablesMessage) message);
      else if (message instanceof SetVariableMessage)
         doSetVariable((SetVariableMessage) message);
      else
         logError(new StringBuffer("Received unsupported message: ").append(message).toString());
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

   public abstract void beginThread(IManagedThread thread);

   public abstract void pushContext(IManagedThread thread);

   public abstract void step(IManagedThread thread);

   public abstract void popContext(IManagedThread thread);

   public abstract void endThread(IManagedThread thread);

   protected final void startPings() {
      synchronized (sendQueue) {
         // Set under the lock so the sender thread sees it on its next round.
         pingMessage = new PingMessage();
      }
   }

   /**
    * The given message and the messages sent using this method will get sent in
    * the same order as this method was called.
    */
   protected final void send(IDebugMessage message) {
      synchronized (sendQueue) {
         // After a disconnect request, new messages are silently dropped; notify wakes the sender
         // if it is waiting on an empty queue.
         if (!disconnectRequested) {
            sendQueue.addLast(message);
            sendQueue.notify();
         }
      }
   }

   /**
    * Requests disconnection: messages already queued are still sent, followed by
    * a disconnect message for the given reason (if any); later messages are
    * dropped.
    */
   protected final void disconnect(DisconnectReason reason) {
      synchronized (sendQueue) {
         // A null reason leaves any disconnect message from an earlier call in place.
         if (reason != null)
            this.disconnectMessage = new DisconnectMessage(reason);
         disconnectRequested = true;
         sendQueue.notify();
      }
   }

   protected final void logError(String s) {
      if (LOG.isErrorEnabled())
         LOG.error(new StringBuffer("[").append(client.toString()).append("] ").append(s).toString());
      // The client is notified even when error logging is disabled.
      notifyErrorToClient(s, null);
   }

   protected final void logError(String s, Throwable e) {
      if (LOG.isErrorEnabled())
         LOG.error(new StringBuffer("[").append(client.toString()).append("] ").append(s).toString(), e);
      notifyErrorToClient(s, e);
   }

   protected final void logDebug(String s) {
      if (LOG.isDebugEnabled())
         LOG.debug(new StringBuffer("[").append(client.toString()).append("] ").append(s).toString());
   }

   protected final void logTrace(String s) {
      if (LOG.isTraceEnabled())
         LOG.trace(new StringBuffer("[").append(client.toString()).append("] ").append(s).toString());
   }

   protected final boolean logTraceEnabled() {
      return LOG.isTraceEnabled();
   }

   private void notifyErrorToClient(String s, Throwable e) {
      // For example, s "Error in sender thread" with an exception whose message is "Broken pipe"
      // gives "Error in sender thread: Broken pipe"; a null exception message appends ": null".
      StringBuffer msg = new StringBuffer(s != null ? s : "Unexpected error");
      if (e != null)
         msg.append(new StringBuffer(": ").append(e.getMessage()).toString());
      send(new ErrorMessage(msg.toString(), true, false));
   }

}
