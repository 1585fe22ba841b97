/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: removes the breakpoint with the given id. */
public final class RemoveBreakpointMessage extends Message {

	private final String breakpointId;

	public RemoveBreakpointMessage(String breakpointId) {
		this.breakpointId = breakpointId;
	}

	public String getBreakpointId() {
		return breakpointId;
	}

	void write(Wire w) {
		w.put(breakpointId);
	}
}
