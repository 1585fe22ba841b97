/*
 * Stands in for the maker's IDE, the real debugger client, which is not rebuilt: a plain client of
 * the debug agent (com.cyderex.rtx.debug.DebugAgent) that speaks the debug protocol of the
 * stand-in debug library, with only the steps the tests take.
 */
package com.cyderex.debug.client;

import com.cyderex.debug.DebugConnections;
import com.cyderex.debug.DebugException;
import com.cyderex.debug.IDebugConnection;
import com.cyderex.debug.IDebugMessage;
import com.cyderex.debug.profile.DebugProfiles;
import com.cyderex.debug.profile.DisconnectReason;
import com.cyderex.debug.profile.IDebugProfile;
import com.cyderex.debug.profile.ILocationStep;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.debug.profile.ThreadChangeReason;
import com.cyderex.debug.protocol.AddBreakpointMessage;
import com.cyderex.debug.protocol.BreakLocationPart;
import com.cyderex.debug.protocol.BreakpointPart;
import com.cyderex.debug.protocol.ChangedThreadMessage;
import com.cyderex.debug.protocol.DebugProtocol;
import com.cyderex.debug.protocol.DisconnectMessage;
import com.cyderex.debug.protocol.ErrorMessage;
import com.cyderex.debug.protocol.GetVariablesMessage;
import com.cyderex.debug.protocol.ResumeThreadMessage;
import com.cyderex.debug.protocol.StartMessage;
import com.cyderex.debug.protocol.SynchronizeDoneMessage;
import com.cyderex.debug.protocol.SynchronizeMessage;
import com.cyderex.debug.protocol.VariablesMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ObjectUtils;

/**
 * Connects to a debug agent's port. Use: the constructor, addBreakpoint (any number), start, then
 * awaitSuspended, getVariables, resume, and finally disconnect. A reader thread queues what the
 * agent sends; each await takes the first queued message it waits for and drops the ones before
 * it. An error the agent marks as not recoverable fails the await.
 */
public class DebugClient {

	private final IDebugConnection connection;
	private final BlockingQueue received = new LinkedBlockingQueue();
	private final List pendingBreakpoints = new ArrayList();
	private final Thread reader;
	private boolean started;

	/**
	 * Connects to the agent. The profile (the runtime's is WebDebugAdapter.getProfile()) is
	 * registered first, so the codes of its thread, location and variable types can be read.
	 */
	public DebugClient(String host, int port, IDebugProfile profile) throws IOException {
		DebugProfiles.register(profile);
		this.connection = DebugConnections.newClientConnection(host, port);
		this.reader = new Thread("DebugClient-Reader") {
			public void run() {
				readLoop();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void readLoop() {
		while (true) {
			try {
				IDebugMessage message = connection.receive();
				if (message == null)
					return;
				received.add(message);
			} catch (DebugException e) {
				// a broken line is skipped
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * A breakpoint on one step of a model item. Before start() it is sent while the agent
	 * synchronizes, so it is in place before any runtime thread goes on; after start() it is sent
	 * at once.
	 */
	public void addBreakpoint(String id, ILocationType type, String item, ILocationStep step)
			throws IOException, DebugException {
		BreakpointPart breakpoint = new BreakpointPart(id, new BreakLocationPart(type, item, step));
		AddBreakpointMessage message = new AddBreakpointMessage(breakpoint);
		if (started)
			connection.send(message);
		else
			pendingBreakpoints.add(message);
	}

	/** Start, wait for Synchronize, send the breakpoints, SynchronizeDone: the runtime goes on. */
	public void start(long timeoutMillis) throws IOException, DebugException {
		connection.send(new StartMessage(DebugProtocol.getVersion()));
		await(SynchronizeMessage.class, null, timeoutMillis);
		for (Iterator iter = pendingBreakpoints.iterator(); iter.hasNext();)
			connection.send((IDebugMessage) iter.next());
		pendingBreakpoints.clear();
		connection.send(new SynchronizeDoneMessage());
		started = true;
	}

	/**
	 * The next report of a stopped thread: getThreadId(), getReason(), getBreakpointId(), and
	 * getStack() as FramePart, innermost first (FramePart.getId() names the frame).
	 */
	public ChangedThreadMessage awaitSuspended(long timeoutMillis) throws DebugException {
		return (ChangedThreadMessage) await(ChangedThreadMessage.class, null, timeoutMillis);
	}

	/**
	 * The variables of a frame of a stopped thread (variableId null), or the children of one of
	 * its variables, as VariablePart. A child's id is FrameContext.childId(parentId, localId).
	 */
	public List getVariables(String threadId, String frameId, String variableId, long timeoutMillis)
			throws IOException, DebugException {
		GetVariablesMessage request = new GetVariablesMessage(threadId, frameId, variableId);
		connection.send(request);
		return ((VariablesMessage) await(VariablesMessage.class, request, timeoutMillis)).getVariables();
	}

	public void resume(String threadId) throws IOException, DebugException {
		connection.send(new ResumeThreadMessage(threadId));
	}

	/** Says goodbye and closes the connection; the agent then lets every stopped thread go on. */
	public void disconnect() {
		try {
			connection.send(new DisconnectMessage(DisconnectReason.USER_REQUEST));
		} catch (Exception e) {
			// closing anyway
		}
		DebugConnections.closeQuietly(connection);
		try {
			reader.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits for a message of the type (for VariablesMessage: answering the request). */
	private IDebugMessage await(Class type, GetVariablesMessage request, long timeoutMillis) throws DebugException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			IDebugMessage message;
			try {
				message = (IDebugMessage) received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DebugException("Interrupted waiting for " + type.getName());
			}
			if (message == null)
				throw new DebugException("Timed out waiting for " + type.getName());
			if (message instanceof ErrorMessage && !((ErrorMessage) message).isRecoverable())
				throw new DebugException("Agent error: " + ((ErrorMessage) message).getMessage());
			if (!type.isInstance(message))
				continue;
			if (message instanceof ChangedThreadMessage
					&& ((ChangedThreadMessage) message).getReason() == ThreadChangeReason.RESUMED)
				continue;
			if (request != null && !answers((VariablesMessage) message, request))
				continue;
			return message;
		}
	}

	private static boolean answers(VariablesMessage reply, GetVariablesMessage request) {
		return ObjectUtils.equals(reply.getThreadId(), request.getThreadId())
				&& ObjectUtils.equals(reply.getFrameId(), request.getFrameId())
				&& ObjectUtils.equals(reply.getBaseId(), request.getVariableId());
	}
}
