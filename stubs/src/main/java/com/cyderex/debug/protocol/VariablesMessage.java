/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import java.util.List;

/**
 * Agent to client: the variables of a frame (base id null) or the children of the variable with
 * the base id, as VariablePart.
 */
public final class VariablesMessage extends FrameMessage {

	private final String baseId;
	private final List variables;

	public VariablesMessage(String threadId, String frameId, String baseId, List variables) {
		super(threadId, frameId);
		this.baseId = baseId;
		this.variables = variables;
	}

	public String getBaseId() {
		return baseId;
	}

	public List getVariables() {
		return variables;
	}

	void write(Wire w) {
		super.write(w);
		w.put(baseId).put(variables);
	}
}
