/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: sets a breakpoint. */
public final class AddBreakpointMessage extends Message {

	private final BreakpointPart breakpoint;

	public AddBreakpointMessage(BreakpointPart breakpoint) {
		if (breakpoint == null)
			throw new NullPointerException("breakpoint");
		this.breakpoint = breakpoint;
	}

	public BreakpointPart getBreakpoint() {
		return breakpoint;
	}

	void write(Wire w) {
		breakpoint.write(w);
	}
}
