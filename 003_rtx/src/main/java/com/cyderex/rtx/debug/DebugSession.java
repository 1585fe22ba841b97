/*
 * Bridges a remote debugger client and the managed runtime threads. Client messages arrive through
 * the do* handlers, which manage breakpoints, suspend, resume, stepping and variable requests.
 * Runtime callbacks such as beginThread, pushContext, step and endThread report thread activity.
 * On each pushContext or step callback, the thread's state is matched against session, breakpoint
 * and per-thread watches, and the matched actions run in priority order. A trap action blocks the
 * runtime thread inside trapThread on its trapLock until a client resume or step frees it. While
 * the thread is blocked, variable requests are queued to it and run by that thread, and variable
 * deltas are sent after each batch.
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

final class DebugSession extends ClientSession {
	
	/**
	 * Keys into a thread's own watch table; because put replaces, each thread holds at most one
	 * suspend watch and one step watch.
	 */
	private static final String SUSPEND_WATCH = "suspend";
	private static final String STEP_WATCH = "step";
	
	private final RTXManager rtx;
	private final Object statusLock = new Object();
	/**
	 * Starts true so runtime callbacks block in canProceed until doSynchronizeDone or close calls
	 * finishSynchronizing.
	 */
	private boolean synchronizing = true;
	private boolean closing = false;
	/**
	 * Threads that exist when the session is built; they are announced to the client only after
	 * synchronization is done, then cleared.
	 */
	private final Set startingThreadStates = new HashSet();
	/**
	 * Thread id to DebugThread, filled by beginThreadInternal and emptied by endThread.
	 */
	private final Hashtable threads = new Hashtable();
	/**
	 * Session-wide watches, evaluated first in watch before the breakpoint and per-thread tables.
	 */
	private final Hashtable serverWatches = new Hashtable();
	/**
	 * Breakpoint id to StaticWatch, maintained by doAddBreakpoint and doRemoveBreakpoint.
	 */
	private final Hashtable clientWatches = new Hashtable();

	DebugSession(RemoteClient client, Collection threadStates, RTXManager rtx) {
		super(client);
		this.startingThreadStates.addAll(threadStates);
		this.rtx = rtx;
	}
	
	/**
	 * A client whose protocol version is lower than DebugProtocol's is sent an error and
	 * disconnected; otherwise it is asked to synchronize, and its reply arrives as
	 * doSynchronizeDone.
	 */
	protected void doStart(final StartMessage msg) {
		if (msg.getVersion() < DebugProtocol.getVersion()) {
			send(new ErrorMessage("Unsupported protocol version", false, true));
			disconnect(null);
		} else {
			send(new SynchronizeMessage());
		}
	}

	protected void doSynchronizeDone(final SynchronizeDoneMessage msg) {
		// Born messages for the starting threads go out before finishSynchronizing releases
		// callbacks waiting in canProceed, so the client learns of these threads before any events
		// about them.
		Iterator iter = this.startingThreadStates.iterator();
		while (iter.hasNext()) {
			IManagedThread state = (IManagedThread) iter.next();
			beginThreadInternal(state);
		}
		this.startingThreadStates.clear();
		finishSynchronizing();
		startPings();
		Thread.yield();
	}

	protected void doGetProperties(final GetPropertiesMessage msg) {
		logTrace("Computing properties");
		// One PropertyPart per WebDebugProperty value, each computed against the RTX manager.
		List propertyParts = new ArrayList();
		WebDebugProperty[] properties = WebDebugProperty.values();
		for (int i = 0; i < properties.length; i++) {
			WebDebugProperty p = properties[i];
			propertyParts.add(new PropertyPart(p.getKey(), p.computeValue(this.rtx)));
		}
		logTrace("Sending properties");
		send(new ApplicationPropertiesMessage(propertyParts));
	}

	protected void doAddBreakpoint(final AddBreakpointMessage msg) {
		final BreakpointPart bp = msg.getBreakpoint();
		final String bpId;
		final ILocationType bpLocType;
		final String bpLocItem;
		final Set locations;
		final ILocationStepGroup bpLocGroup;
		final ILocationStep bpLocStep;

		// A repeated id is ignored and the first definition kept, so a changed breakpoint must be
		// removed and added again.
		if (this.clientWatches.containsKey(bp.getId())) {
			return;
		}
		bpId = bp.getId();
		final BreakLocationPart bpLoc = bp.getLocation();
		bpLocType = bpLoc.getType();
		bpLocItem = bpLoc.getItem();
		bpLocGroup = bpLoc.getStepGroup();
		bpLocStep = bpLoc.getStep();
		locations = new HashSet();
		// A step group expands into one RunLocation per step and takes precedence over a single
		// step; if neither is set, the breakpoint is dropped.
		if (bpLocGroup != null) {
			Iterator iter = bpLocGroup.getSteps().iterator();
			while (iter.hasNext()) {
				ILocationStep step = (ILocationStep) iter.next();
				RunLocation loc = RunLocation.provideNew(bpLocType, bpLocItem, step);
				locations.add(loc);
			}
		} else if (bpLocStep != null) {
			locations.add(RunLocation.provideNew(bpLocType, bpLocItem, bpLocStep));
		} else {
			logDebug("Ignoring invalid breakpoint location");
			return;
		}
		// The watch tags every hit with the breakpoint id, so the client can tell which breakpoint
		// trapped the thread.
		final ThreadWatch watch = new ThreadWatch.StaticWatch(locations, new HitBreakpointAction(bpId));
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Adding breakpoint ").append(bpId).append(" as ").append(watch).toString());
		}
		this.clientWatches.put(bpId, watch);
	}
	
	protected void doRemoveBreakpoint(final RemoveBreakpointMessage msg) {
		final String bpId = msg.getBreakpointId();
		final ThreadWatch watch = (ThreadWatch) this.clientWatches.remove(bpId);
		if (watch != null && logTraceEnabled()) {
			logTrace(new StringBuffer("Removing breakpoint ").append(bpId).append(" as ").append(watch).toString());
		}
	}
	
	/**
	 * Suspension is not immediate: the AnyWatch trips at the thread's next pushContext or step
	 * callback, where ACTION_SUSPEND traps it.
	 */
	protected void doSuspendThread(final SuspendThreadMessage msg) {
		final DebugThread dthread = (DebugThread) this.threads.get(msg.getThreadId());
		if (dthread == null) {
			return;
		}
		final ThreadWatch watch = new ThreadWatch.AnyWatch(ACTION_SUSPEND);
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Adding suspend watch ").append(SUSPEND_WATCH).append(" as ").append(watch).toString());
		}
		dthread.serverWatches.put(SUSPEND_WATCH, watch);
	}
		
	protected void doResumeThread(final ResumeThreadMessage msg) {
		final DebugThread dthread = (DebugThread) this.threads.get(msg.getThreadId());
		if (dthread == null) {
			return;
		}
		// Both pending watches are dropped so the thread is not trapped again at its next
		// callback; passing true makes trapThread send a RESUMED message on exit.
		dthread.serverWatches.remove(SUSPEND_WATCH);
		dthread.serverWatches.remove(STEP_WATCH);
		freeThread(dthread, true);
	}
		
	protected void doStepIn(final StepInMessage msg) {
		final DebugThread dthread = (DebugThread) this.threads.get(msg.getThreadId());
		if (dthread == null) {
			return;
		}
		// A negative depth selects an AnyWatch, so the thread stops at its very next callback,
		// whatever the depth.
		resumeAndStep(dthread, -1);
	}
		
	protected void doStepOver(final StepOverMessage msg) {
		final DebugThread dthread = (DebugThread) this.threads.get(msg.getThreadId());
		if (dthread == null) {
			return;
		}
		// The lock keeps trapThread from clearing frames while the frame is looked up; an
		// untrapped thread or an unknown frame id makes this a no-op.
		synchronized (dthread.trapLock) {
			if (!dthread.trapped) {
				return;
			}
			final IManagedFrame frame = dthread.frames != null ? (IManagedFrame) dthread.frames.get(msg.getFrameId()) : null;
			if (frame == null) {
				return;
			}
			// The watch gets the selected frame's depth; step out passes one less, so a frame at
			// depth 3 gives 3 here and 2 there.
			resumeAndStep(dthread, frame.getDepth());
		}
	}
		
	protected void doStepOut(final StepOutMessage msg) {
		final DebugThread dthread = (DebugThread) this.threads.get(msg.getThreadId());
		if (dthread == null) {
			return;
		}
		synchronized (dthread.trapLock) {
			if (!dthread.trapped) {
				return;
			}
			final IManagedFrame frame = dthread.frames != null ? (IManagedFrame) dthread.frames.get(msg.getFrameId()) : null;
			if (frame == null) {
				return;
			}
			// For a frame at depth 0 this yields -1, which resumeAndStep treats like a step in.
			resumeAndStep(dthread, frame.getDepth() - 1);
		}
	}
			
	/**
	 * Installs the step watch before freeing the thread so the watch is in place when the thread
	 * next calls back; reportResume false means no RESUMED message is sent for steps.
	 */
	private void resumeAndStep(final DebugThread dthread, final int maxDepth) {
		final ThreadWatch watch;
		if (maxDepth >= 0) {
			watch = new ThreadWatch.DepthWatch(maxDepth, ACTION_COMPLETE_STEP);
		} else {
			watch = new ThreadWatch.AnyWatch(ACTION_COMPLETE_STEP);
		}
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Adding step watch ").append(STEP_WATCH).append(" as ").append(watch).toString());
		}
		dthread.serverWatches.put(STEP_WATCH, watch);
		freeThread(dthread, false);
	}

	protected void doGetVariables(final GetVariablesMessage msg) {
		final DebugThread dthread = (DebugThread) this.threads.get(msg.getThreadId());
		if (dthread == null) {
			return;
		}
		// The request is only queued if the thread is trapped; otherwise trapActions is null and
		// scheduleTrapAction drops it without reply.
		scheduleTrapAction(dthread, new SendVariablesAction(msg.getFrameId(), msg.getVariableId()));
	}

	/**
	 * Falls back to GenericVariableType.DEFAULT when the info's type is not an IVariableType.
	 */
	private IVariableType computeVariableType(final IVariableInfo varInfo) {
		final IVariableType varType;
		if (varInfo.getType() instanceof IVariableType) {
			varType = (IVariableType) varInfo.getType();
		} else {
			varType = GenericVariableType.DEFAULT;
		}
		return varType;
	}

	protected void doSetVariable(final SetVariableMessage msg) {
		final DebugThread dthread = (DebugThread) this.threads.get(msg.getThreadId());
		if (dthread == null) {
			return;
		}
		scheduleTrapAction(dthread, new SetVariableAction(msg.getFrameId(), msg.getVariableId(), msg.getValue()));
	}

	/**
	 * Called by the runtime; blocks in canProceed until synchronization finishes and does nothing
	 * once the session is closing.
	 */
	public void beginThread(final IManagedThread state) {
		if (!canProceed()) {
			return;
		}
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Begun thread: ").append(state).toString());
		}
		beginThreadInternal(state);
		Thread.yield();
	}

	private void beginThreadInternal(final IManagedThread state) {
		// A thread id that is already registered has its DebugThread replaced by a fresh one,
		// losing its per-thread watches.
		this.threads.put(state.getId(), new DebugThread(state));
		send(new BornThreadMessage(state.getId(), state.getType(), state.getBoundModel(), state.getName()));
	}
	
	/**
	 * Runs on the runtime thread itself; through watch it may block in trapThread until the client
	 * frees the thread.
	 */
	public void pushContext(final IManagedThread state) {
		if (!canProceed()) {
			return;
		}
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Pushed context: ").append(state).toString());
		}
		final DebugThread dthread = (DebugThread) this.threads.get(state.getId());
		if (dthread != null) {
			watch(dthread);
		}
	}

	public void step(final IManagedThread state) {
		if (!canProceed()) {
			return;
		}
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Executed step: ").append(state).toString());
		}
		final DebugThread dthread = (DebugThread) this.threads.get(state.getId());
		if (dthread != null) {
			watch(dthread);
		}
	}
	
	/**
	 * Only logs; watches are evaluated on push and step, not on pop.
	 */
	public void popContext(final IManagedThread state) {
		if (!canProceed()) {
			return;
		}
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Popped context: ").append(state).toString());
		}
	}
	
	public void endThread(final IManagedThread state) {
		if (!canProceed()) {
			return;
		}
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Ended thread: ").append(state).toString());
		}
		// Unknown ids send nothing, so a thread never reported as born is never reported as died.
		final DebugThread dthread = (DebugThread) this.threads.remove(state.getId());
		if (dthread == null) {
			return;
		}
		send(new DiedThreadMessage(state.getId()));
		Thread.yield();
	}
	
	public void close(DisconnectReason reason) {
		// Closing is set before the waiters are released, so callbacks that wake in canProceed see
		// it and return false.
		startClosing();
		// Hashtable methods lock on the table itself, so holding that lock keeps put and remove
		// out while the values are iterated; freeing each thread wakes any runtime thread blocked
		// in trapThread.
		synchronized (this.threads) {
			Iterator iter = this.threads.values().iterator();
			while (iter.hasNext()) {
				DebugThread dthread = (DebugThread) iter.next();
				freeThread(dthread, false);
			}
		}
		finishSynchronizing();
		super.close(reason);
	}

	/**
	 * Waits while synchronizing, then reports whether callbacks may go on, which is false once
	 * closing is set.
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
			if (this.closing) {
				return false;
			}
			return true;
		}
	}
	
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
	 * Evaluates session, breakpoint and per-thread watches in that order, then sorts the actions
	 * by ascending priority: variables 0, breakpoint 1, suspend 2, step 3. Collections.sort is
	 * stable, so equal priorities keep their evaluation order. Execution stops at the first action
	 * returning true; when a breakpoint and a step both match, HitBreakpoint traps and the step
	 * action is skipped.
	 */
	private void watch(final DebugThread dthread) {
		List actions = null;
		actions = evaluateWatches(actions, "server", this.serverWatches, dthread);
		actions = evaluateWatches(actions, "client", this.clientWatches, dthread);
		actions = evaluateWatches(actions, "thread", dthread.serverWatches, dthread);
		if (actions == null) {
			return;
		}
		Collections.sort(actions, new Comparator() {
			public int compare(Object o1, Object o2) {
				// Subtraction cannot overflow with the small fixed priorities used here.
				return ((DebugAction) o1).getPriority() - ((DebugAction) o2).getPriority();
			}
		});
		if (logTraceEnabled()) {
			logTrace(new StringBuffer("Actions to take in priority order: ").append(actions).toString());
		}
		for (Iterator iter = actions.iterator(); iter.hasNext();) {
			final DebugAction action = (DebugAction) iter.next();
			final boolean stopOthers = action.execute(dthread);
			if (stopOthers) {
				break;
			}
		}
	}
	
	/**
	 * Returns the incoming list extended with the actions of matching watches, or null if it was
	 * null and nothing matched. Expired watches are removed after their action is recorded. A
	 * MatchEvalException is reported to the client and any other exception is logged; in both
	 * cases the watch stays in place.
	 */
	private List evaluateWatches(List actions, final String idQualifier, Map watches, final DebugThread dthread) {
		// Locking the map keeps message handlers from modifying the Hashtable while it is iterated
		// and entries are removed.
		synchronized (watches) {
			for (Iterator iter = watches.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				String id = (String) entry.getKey();
				ThreadWatch w = (ThreadWatch) entry.getValue();
				try {
					if (!w.matches(dthread.state)) {
						continue;
					}
					final ThreadWatch.Action action = w.getAction();
					if (logTraceEnabled()) {
						logTrace(new StringBuffer("Watch ").append(idQualifier).append(".").append(id).append(" hit by thread ").append(dthread.state.getId()).append(", requiring action ").append(action).toString());
					}
					if (actions == null) {
						actions = new ArrayList();
					}
					actions.add(action);
					if (w.isExpired()) {
						logTrace(new StringBuffer("Watch ").append(idQualifier).append(".").append(id).append(" expired").toString());
						iter.remove();
					}
				} catch (ThreadWatch.MatchEvalException e) {
					send(new ErrorMessage(new StringBuffer("Error evaluating match condition: ").append(e.getMessage()).toString(), true, true));
				} catch (Exception e) {
					logError("Unexpected error evaluating match condition", e);
				}
			}
			return actions;
		}
	}
	
	/**
	 * Per-thread debug state; the trap fields are only read or written under trapLock.
	 */
	private static final class DebugThread {

		final IManagedThread state;
		final Hashtable serverWatches = new Hashtable();

		final Object trapLock = new Object();
		/**
		 * Frame id to the status id sent at the last trap, used to link each new FramePart to its
		 * previous status; empty before the first trap.
		 */
		Map frameChains = Collections.EMPTY_MAP;
		/**
		 * Frames whose variables were sent; only these get deltas. Weak keys let discarded frames
		 * drop out.
		 */
		Map sentVariablesFrames = new WeakHashMap();

		// accesses protected by trapLock
		boolean trapped = false;
		boolean reportResume = false;
		/**
		 * Status id to frame, non-null only between the start and end of trapThread.
		 */
		Map frames = null;
		/**
		 * Queue of actions for the trapped thread to run; null outside trapThread, which makes
		 * scheduleTrapAction drop requests.
		 */
		List trapActions = null;

		DebugThread(final IManagedThread state) {
			this.state = state;
		}

	}

	/**
	 * Lower priority values run first in watch; the name doubles as the trace text.
	 */
	private abstract class DebugAction implements ThreadWatch.Action {

		private final String name;
		private final int priority;

		protected DebugAction(final String name, final int priority) {
			this.name = name;
			this.priority = priority;
		}

		int getPriority() {
			return this.priority;
		}

		public String toString() {
			return this.name;
		}

		/** Returns {@code true} if no other actions must be executed. */
		abstract boolean execute(DebugThread dthread);

		/**
		 * Defaults to the root cause's message; subclasses may prefix it.
		 */
		String getErrorMessage(final Exception e) {
			return ExceptionUtils.getRootCauseMessage(e);
		}

	}

	private final class HitBreakpointAction extends DebugAction {

		private final String breakpointId;

		public HitBreakpointAction(final String breakpointId) {
			super("HitBreakpoint", 1);
			this.breakpointId = breakpointId;
		}

		/**
		 * Cancels any pending step so hitting a breakpoint ends the step in progress.
		 */
		boolean execute(final DebugThread dthread) {
			dthread.serverWatches.remove(STEP_WATCH);
			trapThread(dthread, ThreadChangeReason.BREAKPOINT_HIT, this.breakpointId);
			return true;
		}

	}

	/**
	 * Priority 2, so a breakpoint hit at the same callback wins over a suspend request.
	 */
	private final DebugAction ACTION_SUSPEND = new DebugAction("Suspend", 2) {

		boolean execute(final DebugThread dthread) {
			trapThread(dthread, ThreadChangeReason.SUSPENDED, null);
			return true;
		}

	};

	/**
	 * Priority 3, the last of the trapping actions.
	 */
	private final DebugAction ACTION_COMPLETE_STEP = new DebugAction("CompleteStep", 3) {

		boolean execute(final DebugThread dthread) {
			trapThread(dthread, ThreadChangeReason.STEP_COMPLETED, null);
			return true;
		}

	};

	/**
	 * Priority 0; it runs from the trap queue, where the return value is ignored, and false lets
	 * any later action still run.
	 */
	private final class SendVariablesAction extends DebugAction {

		private final String frameId;
		private final String baseVariableId;

		SendVariablesAction(final String frameId, final String baseVariableId) {
			super("SendVariables", 0);
			this.frameId = frameId;
			this.baseVariableId = baseVariableId;
		}

		boolean execute(final DebugThread dthread) {
			sendVariables(dthread, this.frameId, this.baseVariableId);
			return false;
		}

	}

	private final class SetVariableAction extends DebugAction {

		private final String frameId;
		private final String variableId;
		private final String value;

		SetVariableAction(final String frameId, final String variableId, final String value) {
			super("SetVariable", 0);
			this.frameId = frameId;
			this.variableId = variableId;
			this.value = value;
		}

		boolean execute(final DebugThread dthread) {
			setVariable(dthread, this.frameId, this.variableId, this.value);
			return false;
		}

		/**
		 * Prefixes the root cause so the client sees which operation failed.
		 */
		String getErrorMessage(final Exception e) {
			return new StringBuffer("Error setting variable: ").append(super.getErrorMessage(e)).toString();
		}

	}

	/**
	 * Runs on the runtime thread and blocks it until freeThread clears trapped. Inserting each
	 * frame at index 0 reverses getStack's order, so frames A, B, C are sent as C, B, A. Each
	 * FramePart carries the status id this frame had at the previous trap, or null on the first
	 * trap.
	 */
	private void trapThread(final DebugThread dthread, final ThreadChangeReason reason, final String breakpointId) {
		synchronized (dthread.trapLock) {
			final String threadId = dthread.state.getId();
			logTrace(new StringBuffer("Trapping thread ").append(threadId).toString());
			if (reason != null) {
				Map prevFrameChains = dthread.frameChains;
				dthread.frames = new HashMap();
				dthread.frameChains = new HashMap();
				List stack = new ArrayList();
				for (Iterator iter = dthread.state.getStack().iterator(); iter.hasNext();) {
					IManagedFrame frame = (IManagedFrame) iter.next();
					dthread.frames.put(frame.getStatusId(), frame);
					RunLocation loc = frame.getLocation();
					LocationPart locPart = null;
					if (loc.getStep() instanceof IDistinctStep) {
						locPart = new LocationPart(loc.getType(), loc.getItem(), (IDistinctStep) loc.getStep());
					} else if (loc.getStep() instanceof INumberedStep) {
						locPart = new LocationPart(loc.getType(), loc.getItem(), (INumberedStep) loc.getStep());
					}
					String previousId = (String) prevFrameChains.get(frame.getId());
					dthread.frameChains.put(frame.getId(), frame.getStatusId());
					String name = null;
					// The frame name reads "location name : step description" when the location is
					// named, and null otherwise.
					if (loc.getName() != null) {
						name = new StringBuffer(String.valueOf(loc.getName())).append(" : ").append(loc.getStep().getDescription()).toString();
					}
					stack.add(0, new FramePart(frame.getStatusId(), previousId, locPart, name));
				}
				send(new ChangedThreadMessage(threadId, reason, breakpointId, stack));
			}
			// Drains the queued actions, sends variable deltas and waits, repeating until
			// freeThread clears trapped; wait releases trapLock so handlers can queue more
			// actions.
			dthread.trapped = true;
			dthread.trapActions = new ArrayList();
			boolean interrupted = false;
			while (dthread.trapped) {
				while (!dthread.trapActions.isEmpty()) {
					DebugAction action = (DebugAction) dthread.trapActions.remove(0);
					if (logTraceEnabled()) {
						logTrace(new StringBuffer("Executing trap action: ").append(action).toString());
					}
					try {
						action.execute(dthread);
					} catch (Exception e) {
						String errorMessage = action.getErrorMessage(e);
						send(new ErrorMessage(errorMessage, true, true));
						logError(errorMessage, e);
					}
				}
				sendDeltas(dthread);
				try {
					dthread.trapLock.wait();
				} catch (InterruptedException e) {
					// An interrupt does not end the trap; it is remembered and restored once the
					// thread is freed.
					interrupted = true;
				}
			}
			// Clearing these makes later variable requests be dropped and makes step over and step
			// out return without effect.
			dthread.trapActions = null;
			dthread.frames = null;
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			// RESUMED is sent only when the thread was freed by a resume message, and the flag is
			// reset for the next trap.
			if (reason != null && dthread.reportResume) {
				dthread.reportResume = false;
				send(new ChangedThreadMessage(threadId, ThreadChangeReason.RESUMED));
			}
		}
	}

	private void scheduleTrapAction(final DebugThread dthread, final DebugAction action) {
		synchronized (dthread.trapLock) {
			if (dthread.trapActions != null) {
				if (logTraceEnabled()) {
					logTrace(new StringBuffer("Scheduling trap action ").append(action).append(" on thread ").append(dthread.state.getId()).toString());
				}
				dthread.trapActions.add(action);
				// Wakes the thread waiting in trapThread so it runs the new action.
				dthread.trapLock.notify();
			}
		}
	}

	/**
	 * Clears trapped and records whether to report the resume, then wakes the trapped thread; on a
	 * thread that is not trapped, it only sets the flags.
	 */
	private void freeThread(final DebugThread dthread, final boolean reportResume) {
		synchronized (dthread.trapLock) {
			logTrace(new StringBuffer("Freeing thread ").append(dthread.state.getId()).toString());
			dthread.trapped = false;
			dthread.reportResume = reportResume;
			dthread.trapLock.notify();
		}
	}

	/**
	 * Looks the frame up by status id. With a base id, it opens a structured variable and lists
	 * its contents; otherwise it lists the frame's top-level variables. An unknown frame, or a
	 * base variable that is missing or not structured, sends nothing.
	 */
	private void sendVariables(final DebugThread dthread, final String frameId, final String baseVariableId) {
		synchronized (dthread.trapLock) {
			final IManagedFrame frame = dthread.frames != null ? (IManagedFrame) dthread.frames.get(frameId) : null;
			if (frame == null) {
				return;
			}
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
			// The change set is collected and discarded here; sendDeltas collects again for frames
			// marked as sent.
			frameCtx.collectChanges();
			if (vars == null) {
				logTrace("No variables found");
				return;
			}
			if (logTraceEnabled()) {
				logTrace(new StringBuffer("Found variables: ").append(vars).toString());
			}
			List varParts = new ArrayList(vars.size());
			for (Iterator iter = vars.iterator(); iter.hasNext();) {
				IVariable var = (IVariable) iter.next();
				String localId = var.getLocalId();
				String name = var.getLabel();
				IVariableInfo varInfo = var.getInfo();
				IVariableType type =  computeVariableType(varInfo);
				String value = varInfo.getValue();
				String detailValue = varInfo.getExtendedValue();
				boolean editable = varInfo.isEditable();
				boolean structured = varInfo.isStructured();
				ModelURI model = var.getBoundModel();
				varParts.add(new VariablePart(localId, name, model, type, value, detailValue, editable, structured));
			}
			String baseId = baseVar != null ? baseVar.getId() : null;
			send(new VariablesMessage(dthread.state.getId(), frame.getStatusId(), baseId, varParts));
			// Marks the frame so that later sendDeltas calls report its changes.
			dthread.sentVariablesFrames.put(frame, Boolean.TRUE);
		}
	}
	
	/**
	 * An unknown frame, a missing variable or a read-only one is ignored without reply; a
	 * successful change reaches the client through the sendDeltas that trapThread runs after its
	 * actions.
	 */
	private void setVariable(final DebugThread dthread, final String frameId, final String variableId, final String value) {
		synchronized (dthread.trapLock) {
			final IManagedFrame frame = dthread.frames != null ? (IManagedFrame) dthread.frames.get(frameId) : null;
			if (frame == null) {
				return;
			}
			final FrameContext frameCtx = frame.getContext();
			final IVariable var = frameCtx.getVariable(variableId, false);
			if (var == null) {
				logTrace("Variable not found");
				return;
			}
			if (!var.isEditable()) {
				logTrace("Found variable is not editable");
				return;
			}
			if (logTraceEnabled()) {
				logTrace(new StringBuffer("Found editable variable: ").append(var).toString());
			}
			var.setValue(value);
		}
	}
	
	/**
	 * For each frame whose variables were sent, collects its changes and sends one
	 * VariablesDeltaMessage per frame that has deltas, with a null base id.
	 */
	private void sendDeltas(final DebugThread dthread) {
		synchronized (dthread.trapLock) {
			final Map frames = dthread.frames;
			if (frames == null) {
				return;
			}
			for (Iterator iter = frames.values().iterator(); iter.hasNext();) {
				final IManagedFrame frame = (IManagedFrame) iter.next();
				if (frame == null || dthread.sentVariablesFrames.get(frame) != Boolean.TRUE) {
					continue;
				}
				final FrameContext frameCtx = frame.getContext();
				IChangeSet changes = frameCtx.collectChanges();
				if (changes.isEmpty()) {
					continue;
				}
				List deltas = new ArrayList();
				walkChanges(frameCtx, changes, null, deltas);
				if (deltas.isEmpty()) {
					continue;
				}
				send(new VariablesDeltaMessage(dthread.state.getId(), frame.getStatusId(), null, deltas));
			}
		}
	}
	
	/**
	 * Recursively turns a change set into delta parts. Top-level ids are resolved through the
	 * frame and nested ids through the parent's contents; parents that are not open are skipped.
	 * VANISHED or REMOVED gives a DiedVariablePart, APPEARED or ADDED gives a BornVariablePart,
	 * MODIFIED or null gives a ChangedVariablePart, and any other type gives nothing.
	 */
	private void walkChanges(final FrameContext frameCtx, final IChangeSet changes, final IVariable parent, final List deltas) {
		for (Iterator iter = changes.getChanges().iterator(); iter.hasNext();) {
			final IChangeSet.Change change = (IChangeSet.Change) iter.next();
			final IVariable var;
			final String localId = change.getLocalId();
			if (parent == null) {
				var = frameCtx.getVariable(localId, false);
			} else if (parent.isOpen()) {
				var = parent.getContents().getLocalVariable(localId);
			} else {
				continue;
			}
			if (var == null) {
				continue;
			}
			final IChangeType ctype = change.getElementaryChange();
			final List nestedDeltas;
			final Object o;
			final IChangeSet nested = Changes.newChangeSet();
			final IChangeSet allNested = change.getNestedChanges();
			// Nested APPEARED changes are filtered out before recursing into the children.
			for (Iterator changeIter = allNested.getChanges().iterator(); changeIter.hasNext();) {
				IChangeSet.Change c = (IChangeSet.Change) changeIter.next();
				if (c.getElementaryChange() == Changes.APPEARED) {
					continue;
				}
				nested.addChange(c);
			}
			// Children of a variable that vanished or was removed are not walked, since the died
			// part covers them.
			if (!nested.isEmpty() && ctype != Changes.VANISHED && ctype != Changes.REMOVED) {
				nestedDeltas = new ArrayList();
				walkChanges(frameCtx, nested, var, nestedDeltas);
			} else {
				nestedDeltas = Collections.EMPTY_LIST;
			}
			if (ctype == Changes.VANISHED || ctype == Changes.REMOVED) {
				o = new DiedVariablePart(localId);
			} else {
				String name = var.getLabel();
				IVariableInfo varInfo = var.getInfo();
				IVariableType type = computeVariableType(varInfo);
				String value = varInfo.getValue();
				String detailValue = varInfo.getExtendedValue();
				boolean editable = varInfo.isEditable();
				boolean structured = varInfo.isStructured();
				if (ctype == Changes.APPEARED || ctype == Changes.ADDED) {
					ModelURI model = var.getBoundModel();
					o = new BornVariablePart(localId, name, model, type, value, detailValue, editable, structured, nestedDeltas);
				} else if (ctype == Changes.MODIFIED || ctype == null) {
					o = new ChangedVariablePart(localId, type, value, detailValue, editable, structured, nestedDeltas);
				} else {
					o = null;
				}
			}
			if (o != null) {
				deltas.add(o);
			}
		}
	}

}
