/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.ThreadChangeReason;

import java.util.List;

/**
 * Agent to client: a thread stopped (with the breakpoint id when one was hit, and its stack as
 * FramePart, innermost first) or was resumed (no stack).
 */
public final class ChangedThreadMessage extends ThreadMessage {

	private final ThreadChangeReason reason;
	private final String breakpointId;
	private final List stack;

	public ChangedThreadMessage(String threadId, ThreadChangeReason reason) {
		this(threadId, reason, null, null);
	}

	public ChangedThreadMessage(String threadId, ThreadChangeReason reason, String breakpointId, List stack) {
		super(threadId);
		this.reason = reason;
		this.breakpointId = breakpointId;
		this.stack = stack;
	}

	public ThreadChangeReason getReason() {
		return reason;
	}

	public String getBreakpointId() {
		return breakpointId;
	}

	public List getStack() {
		return stack;
	}

	void write(Wire w) {
		super.write(w);
		w.put(reason).put(breakpointId).put(stack);
	}
}
