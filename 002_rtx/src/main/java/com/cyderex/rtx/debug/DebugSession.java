/*
 * Bridges a remote debug client and the runtime's managed threads: client messages add breakpoints
 * and suspend, resume, step or inspect threads, while runtime callbacks report thread birth, steps
 * and death. Each runtime step or context push runs watch, which matches the session-wide watches,
 * the breakpoint watches and the thread's own suspend and step watches, sorts the resulting
 * actions by priority and lets the first trapping one block the runtime thread inside trapThread.
 * A trapped thread waits on its trapLock, running variable requests queued by client handlers and
 * sending variable deltas, until freeThread releases it. Runtime callbacks block in canProceed
 * until the client has finished synchronizing, and do nothing once close has begun.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.binding.Changes;
import com.cyderex.debug.binding.IChangeSet;
import com.cyderex.debug.binding.IChangeType;
import com.cyderex.debug.binding.IVariable;
import com.cyderex.debug.binding.IVariableInfo;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.profile.GenericVariableType;
import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.debug.profile.INumberedStep;
import com.cyderex.debug.profile.IVariableType;
import com.cyderex.debug.profile.ThreadChangeReason;
import com.cyderex.debug.protocol.AddBreakpointMessage;
import com.cyderex.debug.protocol.ApplicationPropertiesMessage;
import com.cyderex.debug.protocol.BornThreadMessage;
import com.cyderex.debug.protocol.BornVariablePart;
import com.cyderex.debug.protocol.BreakLocationPart;
import com.cyderex.debug.protocol.BreakpointPart;
import com.cyderex.debug.protocol.ChangedThreadMessage;
import com.cyderex.debug.protocol.ChangedVariablePart;
import com.cyderex.debug.protocol.DebugProtocol;
import com.cyderex.debug.protocol.DiedThreadMessage;
import com.cyderex.debug.protocol.DiedVariablePart;
import com.cyderex.debug.protocol.ErrorMessage;
import com.cyderex.debug.protocol.FramePart;
import com.cyderex.debug.protocol.GetPropertiesMessage;
import com.cyderex.debug.protocol.GetVariablesMessage;
import com.cyderex.debug.protocol.LocationPart;
import com.cyderex.debug.protocol.PropertyPart;
import com.cyderex.debug.protocol.RemoveBreakpointMessage;
import com.cyderex.debug.protocol.ResumeThreadMessage;
import com.cyderex.debug.protocol.SetVariableMessage;
import com.cyderex.debug.protocol.StartMessage;
import com.cyderex.debug.protocol.StepInMessage;
import com.cyderex.debug.protocol.StepOutMessage;
import com.cyderex.debug.protocol.StepOverMessage;
import com.cyderex.debug.protocol.SuspendThreadMessage;
import com.cyderex.debug.protocol.SynchronizeDoneMessage;
import com.cyderex.debug.protocol.SynchronizeMessage;
import com.cyderex.debug.protocol.VariablePart;
import com.cyderex.debug.protocol.VariablesDeltaMessage;
import com.cyderex.debug.protocol.VariablesMessage;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.IManagedFrame;
import com.cyderex.debug.thread.IManagedThread;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Its state is touched both by the client message handlers (the do methods) and by runtime threads
 * calling beginThread, step and the other public callbacks, so the shared maps are Hashtables and
 * trap state is guarded by each thread's trapLock.
 */
final class DebugSession extends ClientSession {
	/**
	 * Fixed keys in each DebugThread's serverWatches, so a new suspend or step request replaces
	 * the previous one rather than adding a second.
	 */
	private static final String SUSPEND_WATCH = "suspend";
	private static final String STEP_WATCH = "step";
	private final RTXManager rtx;
	/**
	 * Guards synchronizing and closing; canProceed waits on it until finishSynchronizing notifies.
	 */
	private final Object statusLock = new Object();
	/**
	 * Starts true so runtime callbacks block until the client sends SynchronizeDone or close runs.
	 */
	private boolean synchronizing = true;
	private boolean closing = false;
	/**
	 * Threads already running when the session was created; announced to the client only after
	 * synchronization, then cleared.
	 */
	private final Set startingThreadStates = new HashSet();
	
	/**
	 * One DebugThread per managed thread id; filled by beginThreadInternal and emptied by
	 * endThread.
	 */
	private final Hashtable threads = new Hashtable();
	/**
	 * Session-wide watches, evaluated first in watch under the "server" qualifier in trace
	 * messages.
	 */
	private final Hashtable serverWatches = new Hashtable();
	/**
	 * Breakpoint watches keyed by the client's breakpoint id.
	 */
	private final Hashtable clientWatches = new Hashtable();
	
	
	DebugSession(RemoteClient client, Collection threadStates, RTXManager rtx) {
		super(client);
		this.startingThreadStates.addAll(threadStates);
		this.rtx = rtx;
	}
	
	
	/**
	 * A client older than DebugProtocol.getVersion gets an error and is disconnected; otherwise
	 * SynchronizeMessage starts the handshake, whose answer arrives in doSynchronizeDone.
	 */
	protected void doStart(StartMessage msg) {
		if (msg.getVersion() < DebugProtocol.getVersion()) {
			send( new ErrorMessage("Unsupported protocol version", false, true) );
			disconnect(null);
			return;
		}
		send( new SynchronizeMessage() );
	}
	
	
	/**
	 * Announces the startup threads before releasing blocked callbacks, so the client hears of
	 * each thread before any later event about it; pings start only after that.
	 */
	protected void doSynchronizeDone(SynchronizeDoneMessage msg) {
		for (Iterator iter = this.startingThreadStates.iterator(); iter.hasNext(); ) {
			IManagedThread state = (IManagedThread)iter.next();
			beginThreadInternal(state);
		}
		this.startingThreadStates.clear();
		
		finishSynchronizing();
		startPings();
		Thread.yield();
	}


	/**
	 * Builds one PropertyPart per WebDebugProperty value, each computed against the RTX manager at
	 * request time.
	 */
	protected void doGetProperties(GetPropertiesMessage msg) {
		logTrace("Computing properties");
		List propertyParts = new ArrayList();
		WebDebugProperty[] properties = WebDebugProperty.values();
		for (int i = 0; i < properties.length; i++) {
			WebDebugProperty p = properties[i];
			propertyParts.add( new PropertyPart(p.getKey(), p.computeValue(this.rtx)) );
		}
		logTrace("Sending properties");
		send( new ApplicationPropertiesMessage(propertyParts) );
	}
	
	
	/**
	 * A repeated id is ignored, so re-adding a breakpoint keeps the first definition until it is
	 * removed.
	 */
	protected void doAddBreakpoint(AddBreakpointMessage msg) {
		final BreakpointPart bp = msg.getBreakpoint();
		if (this.clientWatches.containsKey(bp.getId()))
			return;
		
		final String bpId = bp.getId();
		final BreakLocationPart bpLoc = bp.getLocation();
		final ILocationType bpLocType = bpLoc.getType();
		final String bpLocItem = bpLoc.getItem();
		final ILocationStepGroup bpLocGroup = bpLoc.getStepGroup();
		final ILocationStep bpLocStep = bpLoc.getStep();
		final Set locations = new HashSet();
		// A step group expands to one RunLocation per step, so a group of three steps gives a
		// watch that matches at any of three locations; a single step gives one location, and a
		// location with neither is dropped.
		if (bpLocGroup != null) {
			for (Iterator iter = bpLocGroup.getSteps().iterator(); iter.hasNext(); ) {
				ILocationStep step = (ILocationStep)iter.next();
				RunLocation loc = RunLocation.provideNew(bpLocType, bpLocItem, step);
				locations.add(loc);
			}
		} else if (bpLocStep != null) {
			locations.add( RunLocation.provideNew(bpLocType, bpLocItem, bpLocStep) );
		} else {
			logDebug("Ignoring invalid breakpoint location");
			return;
		}
		// The StaticWatch matches any of the collected locations; a hit runs HitBreakpointAction
		// carrying this id.
		final ThreadWatch watch = new ThreadWatch.StaticWatch(locations, new HitBreakpointAction(bpId));
		if (logTraceEnabled())
			logTrace(new StringBuilder("Adding breakpoint ").append(bpId).append(" as ").append(watch).toString());
		this.clientWatches.put(bpId, watch);
	}
	
	
	/**
	 * Unknown ids are a no-op; removing the watch stops future hits but does not free a thread
	 * already trapped by it.
	 */
	protected void doRemoveBreakpoint(RemoveBreakpointMessage msg) {
		final String bpId = msg.getBreakpointId();
		final ThreadWatch watch = (ThreadWatch)this.clientWatches.remove(bpId);
		if (watch != null && logTraceEnabled())
			logTrace(new StringBuilder("Removing breakpoint ").append(bpId).append(" as ").append(watch).toString());
	}
	

	/**
	 * Trapping happens on the runtime thread: the AnyWatch makes that thread run ACTION_SUSPEND at
	 * its next step or context push, where trapThread blocks it; a repeated request replaces the
	 * earlier watch under the same key.
	 */
	protected void doSuspendThread(SuspendThreadMessage msg) {
		final DebugThread dthread = (DebugThread)this.threads.get(msg.getThreadId());
		if (dthread == null)
			return;
		ThreadWatch watch = new ThreadWatch.AnyWatch(ACTION_SUSPEND);
		if (logTraceEnabled())
			logTrace(new StringBuilder("Adding suspend watch ").append(SUSPEND_WATCH).append(" as ").append(watch).toString());
		dthread.serverWatches.put(SUSPEND_WATCH, watch);
	}
	

	protected void doResumeThread(ResumeThreadMessage msg) {
		final DebugThread dthread = (DebugThread)this.threads.get(msg.getThreadId());
		if (dthread == null)
			return;
		// Remove any previous suspend and step watches.
		dthread.serverWatches.remove(SUSPEND_WATCH);
		dthread.serverWatches.remove(STEP_WATCH);
		// reportResume true makes trapThread send a RESUMED change once the thread leaves its wait
		// loop.
		freeThread(dthread, true);
	}
	

	/**
	 * A maxDepth of -1 makes resumeAndStep use an AnyWatch, so the thread stops at its very next
	 * step or context push at any depth.
	 */
	protected void doStepIn(StepInMessage msg) {
		final DebugThread dthread = (DebugThread)this.threads.get(msg.getThreadId());
		if (dthread == null)
			return;
		resumeAndStep(dthread, -1);
	}
	

	protected void doStepOver(StepOverMessage msg) {
		final DebugThread dthread = (DebugThread)this.threads.get(msg.getThreadId());
		if (dthread == null)
			return;
		// Assume input is only valid when trapped.
		synchronized (dthread.trapLock) {
			// Holding trapLock keeps the thread from being freed while the frame is looked up;
			// frames is only non-null during a trap, and an unknown frame id ends the request.
			if (!dthread.trapped)
				return;
			
			IManagedFrame frame = null;
			if (dthread.frames != null)
				frame = (IManagedFrame)dthread.frames.get(msg.getFrameId());
			if (frame == null)
				return;
			
			// The selected frame's own depth becomes the DepthWatch limit for a step over.
			resumeAndStep(dthread, frame.getDepth());
		}
	}
	

	protected void doStepOut(StepOutMessage msg) {
		final DebugThread dthread = (DebugThread)this.threads.get(msg.getThreadId());
		if (dthread == null)
			return;
		// Assume input is only valid when trapped.
		synchronized (dthread.trapLock) {
			if (!dthread.trapped)
				return;
			
			IManagedFrame frame = null;
			if (dthread.frames != null)
				frame = (IManagedFrame)dthread.frames.get(msg.getFrameId());
			if (frame == null)
				return;
			
			// One less than the frame's depth is passed; for a frame at depth 0 this gives -1,
			// which resumeAndStep turns into an AnyWatch, the same as a step in.
			resumeAndStep(dthread, frame.getDepth() - 1);
		}
	}
	
	
	/**
	 * Installs the step watch before releasing the thread, so it is in place for the thread's next
	 * step; reportResume false means no RESUMED message is sent for a step. Callers may already
	 * hold trapLock, which freeThread takes again reentrantly.
	 */
	private void resumeAndStep(DebugThread dthread, int maxDepth) {
		// Replaces any previous step watch.
		ThreadWatch watch;
		if (maxDepth >= 0)
			watch = new ThreadWatch.DepthWatch(maxDepth, ACTION_COMPLETE_STEP);
		else
			watch = new ThreadWatch.AnyWatch(ACTION_COMPLETE_STEP);
		if (logTraceEnabled())
			logTrace(new StringBuilder("Adding step watch ").append(STEP_WATCH).append(" as ").append(watch).toString());
		dthread.serverWatches.put(STEP_WATCH, watch);
		freeThread(dthread, false);
	}
	
	
	/**
	 * The trapped thread itself reads the frame inside its wait loop; if the thread is not
	 * trapped, scheduleTrapAction drops the request.
	 */
	protected void doGetVariables(GetVariablesMessage msg) {
		final DebugThread dthread = (DebugThread)this.threads.get(msg.getThreadId());
		if (dthread == null)
			return;
		scheduleTrapAction(dthread, new SendVariablesAction(msg.getFrameId(), msg.getVariableId()));
	}
	
	
	/**
	 * Any type value that is not an IVariableType, null included, is reported as
	 * GenericVariableType.DEFAULT.
	 */
	private IVariableType computeVariableType(IVariableInfo varInfo) {
		final Object varType = varInfo.getType();
		return (varType instanceof IVariableType) ? (IVariableType)varType : GenericVariableType.DEFAULT;
	}
	
	
	/**
	 * As with doGetVariables, the change is applied by the trapped thread; without a trap in
	 * progress the request is dropped.
	 */
	protected void doSetVariable(SetVariableMessage msg) {
		final DebugThread dthread = (DebugThread)this.threads.get(msg.getThreadId());
		if (dthread == null)
			return;
		scheduleTrapAction(dthread, new SetVariableAction(msg.getFrameId(), msg.getVariableId(), msg.getValue()));
	}


	/**
	 * Blocks in canProceed until synchronization ends, then registers and announces the thread;
	 * after close starts it returns without doing either.
	 */
	public void beginThread(IManagedThread state) {
		if (!canProceed())
			return;
		if (logTraceEnabled())
			logTrace(new StringBuilder("Begun thread: ").append(state).toString());
		beginThreadInternal(state);
		Thread.yield();
	}
	
	
	/**
	 * Registers before sending BornThreadMessage; a repeated id replaces the earlier DebugThread
	 * and its watches.
	 */
	private void beginThreadInternal(IManagedThread state) {
		this.threads.put(state.getId(), new DebugThread(state));
		send( new BornThreadMessage(state.getId(), state.getType(), state.getBoundModel(), state.getName()) );
	}


	/**
	 * Context pushes and steps both give the watches a chance to trap the thread; an unregistered
	 * thread id is ignored.
	 */
	public void pushContext(IManagedThread state) {
		if (!canProceed())
			return;
		if (logTraceEnabled())
			logTrace(new StringBuilder("Pushed context: ").append(state).toString());
		final DebugThread dthread = (DebugThread)this.threads.get(state.getId());
		if (dthread == null)
			return;
		watch(dthread);
	}


	/**
	 * Runs on the runtime thread, which may block inside watch until the client frees it.
	 */
	public void step(IManagedThread state) {
		if (!canProceed())
			return;
		if (logTraceEnabled())
			logTrace(new StringBuilder("Executed step: ").append(state).toString());
		final DebugThread dthread = (DebugThread)this.threads.get(state.getId());
		if (dthread == null)
			return;
		watch(dthread);
	}


	/**
	 * Only traced; context pops evaluate no watches.
	 */
	public void popContext(IManagedThread state) {
		if (!canProceed())
			return;
		if (logTraceEnabled())
			logTrace(new StringBuilder("Popped context: ").append(state).toString());
	}


	/**
	 * DiedThreadMessage is only sent for a registered thread, so a repeated end for the same id
	 * sends nothing more.
	 */
	public void endThread(IManagedThread state) {
		if (!canProceed())
			return;
		if (logTraceEnabled())
			logTrace(new StringBuilder("Ended thread: ").append(state).toString());
		final DebugThread dthread = (DebugThread)this.threads.remove(state.getId());
		if (dthread == null)
			return;
		send( new DiedThreadMessage(state.getId()) );
		Thread.yield();
	}


	/**
	 * Order matters: closing is set first so new callbacks bail out, every trapped thread is freed
	 * so its runtime thread can return, and finishSynchronizing releases callbacks still waiting
	 * in canProceed, which then see closing and return false.
	 */
	public void close(DisconnectReason reason) {
		startClosing();
		
		// Locking the Hashtable itself while iterating blocks concurrent put and remove from
		// beginThread and endThread.
		synchronized (this.threads) {
			for (Iterator iter = this.threads.values().iterator(); iter.hasNext(); ) {
				DebugThread dthread = (DebugThread)iter.next();
				freeThread(dthread, false);
			}
		}
		
		finishSynchronizing();
		super.close(reason);
	}
	
	
	/**
	 * An interrupt re-sets the thread's interrupt status and the loop keeps waiting while
	 * synchronizing is true.
	 */
	private boolean canProceed() {
		synchronized (this.statusLock) {
			while (this.synchronizing) {
				try {
					this.statusLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (this.closing)
				return false;
			else
				return true;
		}
	}


	/**
	 * Called both after SynchronizeDone and during close; notifyAll wakes every callback waiting
	 * in canProceed.
	 */
	private void finishSynchronizing() {
		synchronized (this.statusLock) {
			this.synchronizing = false;
			this.statusLock.notifyAll();
		}
	}


	private void startClosing() {
		synchronized (this.statusLock) {
			this.closing = true;
		}
	}


	/**
	 * Watches are evaluated server, client, then thread, but the order of execution comes only
	 * from the priority sort.
	 */
	private void watch(DebugThread dthread) {
		List actions = null;
		actions = evaluateWatches(actions, "server", this.serverWatches, dthread);
		actions = evaluateWatches(actions, "client", this.clientWatches, dthread);
		actions = evaluateWatches(actions, "thread", dthread.serverWatches, dthread);
		if (actions == null)
			return;
		
		// Sort actions by priority.
		Collections.sort(actions, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((DebugAction)o1).getPriority() - ((DebugAction)o2).getPriority();
			}
		});
		if (logTraceEnabled())
			logTrace(new StringBuilder("Actions to take in priority order: ").append(actions).toString());
		
		// Take all actions.
		for (Iterator iter = actions.iterator(); iter.hasNext(); ) {
			DebugAction action = (DebugAction)iter.next();
			boolean stopOthers = action.execute(dthread);
			if (stopOthers)
				break;
		}
	}
	
	
	/**
	 * Returns the given list with matched actions appended, creating it lazily; null means nothing
	 * matched.
	 */
	private List evaluateWatches(List actions, String idQualifier, Map watches, DebugThread dthread) {
		// Locking the map covers the iterator and iter.remove against concurrent Hashtable puts
		// and removes from the message handlers.
		synchronized (watches) {
			for (Iterator iter = watches.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry)iter.next();
				String id = (String)entry.getKey();
				ThreadWatch w = (ThreadWatch)entry.getValue();
				try {
					if (w.matches(dthread.state)) {
						ThreadWatch.Action action = w.getAction();
						if (logTraceEnabled()) {
							logTrace(new StringBuilder("Watch ").append(idQualifier).append(".").append(id).
									append(" hit by thread ").append(dthread.state.getId()).
									append(", requiring action ").append(action).toString());
						}
						if (actions == null)
							actions = new ArrayList();
						actions.add(action);
						// An expired watch is removed only after its action has been collected, so
						// that action still runs once.
						if (w.isExpired()) {
							logTrace(new StringBuilder("Watch ").append(idQualifier).append(".").append(id).append(" expired").toString());
							iter.remove();
						}
					}
				} catch (ThreadWatch.MatchEvalException e) {
					send( new ErrorMessage(new StringBuilder("Error evaluating match condition: ").append(e.getMessage()).toString(), true, true) );
				} catch (Exception e) {
					logError("Unexpected error evaluating match condition", e);
				}
			}

			return actions;
		}
	}
	
	
	/**
	 * Per-thread debug state; all trap fields are read and written under trapLock.
	 */
	private static final class DebugThread {
		final IManagedThread state;
		
		// Per-thread server initiated debug actions (e.g. suspends and steps).
		final Hashtable serverWatches = new Hashtable();
		
		// Trapping state.
		final Object trapLock = new Object();
		/**
		 * Maps each frame's getId to the status id it had at the last trap; kept across traps so
		 * the next stack can give each frame its previous id.
		 */
		Map frameChains = Collections.EMPTY_MAP;
		/**
		 * Frames whose variables were sent; only these get deltas. Weak keys let an entry go once
		 * its frame is no longer referenced elsewhere.
		 */
		Map sentVariablesFrames = new WeakHashMap();
		/**
		 * True while trapThread's loop waits; freeThread clears it.
		 */
		boolean trapped = false;
		/**
		 * Set by freeThread; trapThread consumes it to send a single RESUMED message.
		 */
		boolean reportResume = false;
		/**
		 * Status id to frame for the current trap only; null when not trapped.
		 */
		Map frames = null;
		/**
		 * Queue of actions for the trapped thread; null outside a trap, which makes
		 * scheduleTrapAction drop requests.
		 */
		List trapActions = null;
		
		DebugThread(IManagedThread state) {
			this.state = state;
		}
	}
	
	
	private abstract class DebugAction implements ThreadWatch.Action {
		private final String name;
		private final int priority;
		
		protected DebugAction(String name, int priority) {
			this.name = name;
			this.priority = priority;
		}
		
		int getPriority() {
			return this.priority;
		}

		public String toString() {
			return this.name;
		}
		
		/**
		 * Returning true stops lower-priority actions in watch; the trap loop ignores the result.
		 */
		abstract boolean execute(DebugThread dthread);
		
		/**
		 * Root-cause message used when a trap action throws; subclasses may prefix it.
		 */
		String getErrorMessage(Exception e) {
			return ExceptionUtils.getRootCauseMessage(e);
		}
	}
	
	
	private final class HitBreakpointAction extends DebugAction {
		private final String breakpointId;
		
		public HitBreakpointAction(String breakpointId) {
			super("HitBreakpoint", 1);
			this.breakpointId = breakpointId;
		}

		/**
		 * Dropping the step watch keeps an earlier step request from trapping the thread again
		 * once this breakpoint trap ends.
		 */
		boolean execute(DebugThread dthread) {
			// Ignore any previous step watches.
			dthread.serverWatches.remove(STEP_WATCH);
			DebugSession.this.trapThread(dthread, ThreadChangeReason.BREAKPOINT_HIT, this.breakpointId);
			return true;
		}
	};
	
	/**
	 * Instance fields rather than static ones, because these anonymous actions call trapThread on
	 * this session.
	 */
	private final DebugAction ACTION_SUSPEND = new DebugAction("Suspend", 2) {
		boolean execute(DebugThread dthread) {
			DebugSession.this.trapThread(dthread, ThreadChangeReason.SUSPENDED, null);
			return true;
		}
	};
	
	private final DebugAction ACTION_COMPLETE_STEP = new DebugAction("CompleteStep", 3) {
		boolean execute(DebugThread dthread) {
			DebugSession.this.trapThread(dthread, ThreadChangeReason.STEP_COMPLETED, null);
			return true;
		}
	};
	
	
	private final class SendVariablesAction extends DebugAction {
		private final String frameId;
		private final String baseVariableId;
		
		SendVariablesAction(String frameId, String baseVariableId) {
			super("SendVariables", 0);
			this.frameId = frameId;
			this.baseVariableId = baseVariableId;
		}

		/**
		 * Returns false, so it never stops other actions from running.
		 */
		boolean execute(DebugThread dthread) {
			DebugSession.this.sendVariables(dthread, this.frameId, this.baseVariableId);
			return false;
		}
	}
	
	
	private final class SetVariableAction extends DebugAction {
		private final String frameId;
		private final String variableId;
		private final String value;
		
		SetVariableAction(String frameId, String variableId, String value) {
			super("SetVariable", 0);
			this.frameId = frameId;
			this.variableId = variableId;
			this.value = value;
		}

		boolean execute(DebugThread dthread) {
			DebugSession.this.setVariable(dthread, this.frameId, this.variableId, this.value);
			return false;
		}
		
		String getErrorMessage(Exception e) {
			return new StringBuilder("Error setting variable: ").append(super.getErrorMessage(e)).toString();
		}
	}
	
	
	/**
	 * Runs on the runtime thread and holds trapLock throughout except inside wait, which releases
	 * it so client handlers can queue actions and freeThread can clear trapped.
	 */
	private void trapThread(final DebugThread dthread, ThreadChangeReason reason, String breakpointId) {
		synchronized (dthread.trapLock) {
			final String threadId = dthread.state.getId();
			
			logTrace(new StringBuilder("Trapping thread ").append(threadId).toString());
			
			// With a null reason neither the stack nor the resume is reported.
			if (reason != null) {
				// Compute and report new stack.
				Map prevFrameChains = dthread.frameChains;
				// Fresh maps for this trap; the previous chains stay in prevFrameChains for
				// looking up old ids.
				dthread.frames = new HashMap();
				dthread.frameChains = new HashMap();
				List stack = new ArrayList();
				for (Iterator iter = dthread.state.getStack().iterator(); iter.hasNext(); ) {
					IManagedFrame frame = (IManagedFrame)iter.next();
					dthread.frames.put(frame.getStatusId(), frame);
					
					final RunLocation loc = frame.getLocation();
					LocationPart locPart = null;
					// Only IDistinctStep and INumberedStep steps get a LocationPart; any other
					// step type leaves it null.
					if (loc.getStep() instanceof IDistinctStep) {
						locPart = new LocationPart(loc.getType(), loc.getItem(), (IDistinctStep)loc.getStep());
					} else if (loc.getStep() instanceof INumberedStep) {
						locPart = new LocationPart(loc.getType(), loc.getItem(), (INumberedStep)loc.getStep());
					}
					String previousId = (String)prevFrameChains.get(frame.getId());
					dthread.frameChains.put(frame.getId(), frame.getStatusId());
					String name = null;
					if (loc.getName() != null)
						name = new StringBuilder(String.valueOf(loc.getName())).append(" : ").append(loc.getStep().getDescription()).toString();
					// Inserting at index 0 reverses getStack's order: frames iterated A, B, C are
					// sent as C, B, A.
					stack.add(0, new FramePart(frame.getStatusId(), previousId, locPart, name));
				}
				send( new ChangedThreadMessage(threadId, reason, breakpointId, stack) );
			}
			
			dthread.trapped = true;
			// A fresh queue marks the thread as accepting actions from scheduleTrapAction.
			dthread.trapActions = new ArrayList();
			boolean interrupted = false;
			while (dthread.trapped) {
				// Take any enqueued debug action.
				while( !dthread.trapActions.isEmpty() ) {
					DebugAction action = (DebugAction)dthread.trapActions.remove(0);
					if (logTraceEnabled()) {
						logTrace(new StringBuilder("Executing trap action: ").append(action).toString());
					}
					// An exception from an action is sent to the client and logged, and the loop
					// goes on with the next action.
					try {
						action.execute(dthread);
					} catch (Exception e) {
						final String errorMessage = action.getErrorMessage(e);
						send( new ErrorMessage(errorMessage, true, true) );
						logError(errorMessage, e);
					}
				}
				// Deltas go out after each batch of actions, so a SetVariable is followed by any
				// changes it produced.
				sendDeltas(dthread);
				// Wait for next request.
				try {
					// Woken by scheduleTrapAction to run new actions, or by freeThread, after
					// which the outer loop ends because trapped is false; an interrupt does not
					// end the trap but is re-set on the thread afterwards.
					dthread.trapLock.wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}

			// Clearing these makes later step, variable and set requests aimed at this trap be
			// ignored.
			dthread.trapActions = null;
			dthread.frames = null;
			if (interrupted)
				Thread.currentThread().interrupt();
	
			if (reason != null && dthread.reportResume) {
				// Report resume.
				dthread.reportResume = false;
				send( new ChangedThreadMessage(threadId, ThreadChangeReason.RESUMED) );
			}
		}
	}
	
	
	/**
	 * notify wakes the trapped thread's loop to run the queue; with no trap in progress the action
	 * is dropped.
	 */
	private void scheduleTrapAction(DebugThread dthread, DebugAction action) {
		synchronized (dthread.trapLock) {
			if (dthread.trapActions != null) {
				if (logTraceEnabled())
					logTrace(new StringBuilder("Scheduling trap action ").append(action).append(" on thread ").append(dthread.state.getId()).toString());
				dthread.trapActions.add(action);
				dthread.trapLock.notify();
			}
		}
	}
	
	
	/**
	 * Clears trapped and wakes the waiting trap loop; close calls it with false for every thread.
	 */
	private void freeThread(DebugThread dthread, boolean reportResume) {
		synchronized (dthread.trapLock) {
			logTrace(new StringBuilder("Freeing thread ").append(dthread.state.getId()).toString());
			dthread.trapped = false;
			// If resume needs to be reported.
			dthread.reportResume = reportResume;
			dthread.trapLock.notify();
		}
	}
	
	
	/**
	 * A null baseVariableId lists the frame's top-level variables; otherwise the variable's
	 * contents are listed, opened first, and only if it is structured.
	 */
	private void sendVariables(DebugThread dthread, String frameId, String baseVariableId) {
		synchronized (dthread.trapLock) {
			IManagedFrame frame = null;
			if (dthread.frames != null)
				frame = (IManagedFrame)dthread.frames.get(frameId);
			if (frame == null)
				return;
			
			final FrameContext frameCtx = frame.getContext();
			IVariable baseVar = null;
			Collection vars = null;
			if (baseVariableId != null) {
				baseVar = frameCtx.getVariable(baseVariableId, true);
				if (baseVar != null && baseVar.isStructured()) {
					baseVar.openContents();
					vars = baseVar.getContents().getVariables();
				}
			} else {
				vars = frameCtx.getVariables();
			}
			// Skip all changes up to now (just began trapping).
			frameCtx.collectChanges();
			
			// An unknown or unstructured base variable leaves vars null, so nothing is sent and
			// the frame is not marked for deltas.
			if (vars == null) {
				logTrace("No variables found");
				return;
			} else if (logTraceEnabled()) {
				logTrace(new StringBuilder("Found variables: ").append(vars).toString());
			}
			
			List varParts = new ArrayList(vars.size());
			for (Iterator iter = vars.iterator(); iter.hasNext(); ) {
				final IVariable var = (IVariable)iter.next();
				final String localId = var.getLocalId();
				final String name = var.getLabel();
				IVariableInfo varInfo = var.getInfo();
				IVariableType type = computeVariableType(varInfo);
				final String value = varInfo.getValue();
				final String detailValue = varInfo.getExtendedValue();
				final boolean editable = varInfo.isEditable();
				final boolean structured = varInfo.isStructured();
				final ModelURI model = var.getBoundModel();
				varParts.add( new VariablePart(localId, name, model, type, value, detailValue, editable, structured) );
			}
			// A null base id tells the client these are the frame's top-level variables.
			String baseId = (baseVar != null) ? baseVar.getId() : null;
			send( new VariablesMessage(dthread.state.getId(), frame.getStatusId(), baseId, varParts) );
			// Marking the frame makes sendDeltas report its later changes.
			dthread.sentVariablesFrames.put(frame, Boolean.TRUE);
		}
	}
	
	
	/**
	 * Looks the variable up with false as the second argument, unlike sendVariables; a missing or
	 * non-editable variable is ignored with only a trace, and any resulting change is reported by
	 * the sendDeltas call the trap loop makes after its actions.
	 */
	private void setVariable(DebugThread dthread, String frameId, String variableId, String value) {
		synchronized (dthread.trapLock) {
			IManagedFrame frame = null;
			if (dthread.frames != null)
				frame = (IManagedFrame)dthread.frames.get(frameId);
			if (frame == null)
				return;
			
			final FrameContext frameCtx = frame.getContext();
			final IVariable var = frameCtx.getVariable(variableId, false);
			if (var == null) {
				logTrace("Variable not found");
				return;
			} else if (!var.isEditable()) {
				logTrace("Found variable is not editable");
				return;
			} else if (logTraceEnabled()) {
				logTrace(new StringBuilder("Found editable variable: ").append(var).toString());
			}
			
			var.setValue(value);
		}
	}
	
	
	/**
	 * collectChanges drains each frame's pending changes, so each change is sent at most once.
	 */
	private void sendDeltas(DebugThread dthread) {
		synchronized (dthread.trapLock) {
			Map frames = dthread.frames;
			if (frames == null)
				return;
			for (Iterator iter = frames.values().iterator(); iter.hasNext(); ) {
				IManagedFrame frame = (IManagedFrame)iter.next();
				if (frame == null)
					continue;
				if (dthread.sentVariablesFrames.get(frame) != Boolean.TRUE)
					continue;
				FrameContext frameCtx = frame.getContext();
				final IChangeSet changes = frameCtx.collectChanges();
				if (changes.isEmpty())
					continue;
				List deltas = new ArrayList();
				walkChanges(frameCtx, changes, null, deltas);
				if (deltas.isEmpty())
					continue;
				// The null base id makes the deltas relative to the frame's top-level variables,
				// with nested changes carried inside each part.
				send( new VariablesDeltaMessage(dthread.state.getId(), frame.getStatusId(), null, deltas) );
			}
		}
	}
	
	
	/**
	 * Recursively turns a change set into delta parts appended to deltas.
	 */
	private void walkChanges(FrameContext frameCtx, IChangeSet changes, IVariable parent, List deltas) {
		for (Iterator iter = changes.getChanges().iterator(); iter.hasNext(); ) {
			final IChangeSet.Change change = (IChangeSet.Change)iter.next();
			
			// Assume all changed variables were visible. Non-cached changes are ignored if variables are not open.
			IVariable var = null;
			final String localId = change.getLocalId();
			// Top-level ids are looked up in the frame context, nested ids only in an open parent,
			// so changes under closed variables are skipped.
			if (parent == null) {
				var = frameCtx.getVariable(localId, false);
			} else if (parent.isOpen()) {
				var = parent.getContents().getLocalVariable(localId);
			}
			if (var == null)
				continue;
			
			final IChangeType ctype = change.getElementaryChange();
			final IChangeSet nested = Changes.newChangeSet();
			final IChangeSet allNested = change.getNestedChanges();
			for (Iterator changeIter = allNested.getChanges().iterator(); changeIter.hasNext(); ) {
				final IChangeSet.Change c = (IChangeSet.Change)changeIter.next();
				// Nested APPEARED entries are dropped; the rest recurse unless this variable
				// itself was removed or vanished, since a died part carries no children.
				if (c.getElementaryChange() != Changes.APPEARED)
					nested.addChange(c);
			}
			final List nestedDeltas;
			if (!nested.isEmpty() && ctype != Changes.VANISHED && ctype != Changes.REMOVED) {
				nestedDeltas = new ArrayList();
				walkChanges(frameCtx, nested, var, nestedDeltas);
			} else {
				nestedDeltas = Collections.EMPTY_LIST;
			}
			
			Object o = null;
			
			// VANISHED or REMOVED gives a died part, APPEARED or ADDED a born part with its model,
			// MODIFIED or no elementary change a changed part.
			if (ctype == Changes.VANISHED || ctype == Changes.REMOVED) {
				o = new DiedVariablePart(localId);
			} else {
				final String name = var.getLabel();
				final IVariableInfo varInfo = var.getInfo();
				final IVariableType type = computeVariableType(varInfo);
				final String value = varInfo.getValue();
				final String detailValue = varInfo.getExtendedValue();
				final boolean editable = varInfo.isEditable();
				final boolean structured = varInfo.isStructured();
				if (ctype == Changes.APPEARED || ctype == Changes.ADDED) {
					final ModelURI model = var.getBoundModel();
					o = new BornVariablePart(localId, name, model, type, value, detailValue, editable, structured, nestedDeltas);
				} else if (ctype == Changes.MODIFIED || ctype == null) {
					o = new ChangedVariablePart(localId, type, value, detailValue, editable, structured, nestedDeltas);
				}
				// Any other change type produces no delta.
			}
			
			if (o != null)
				deltas.add(o);
		}
	}
}
