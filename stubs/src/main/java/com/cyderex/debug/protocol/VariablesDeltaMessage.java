/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import java.util.List;

/**
 * Agent to client: what changed in the variables of a frame the client fetched, as
 * BornVariablePart, ChangedVariablePart and DiedVariablePart (each with nested deltas).
 */
public final class VariablesDeltaMessage extends FrameMessage {

	private final String baseId;
	private final List deltas;

	public VariablesDeltaMessage(String threadId, String frameId, String baseId, List deltas) {
		super(threadId, frameId);
		this.baseId = baseId;
		this.deltas = deltas;
	}

	public String getBaseId() {
		return baseId;
	}

	public List getDeltas() {
		return deltas;
	}

	void write(Wire w) {
		super.write(w);
		w.put(baseId).put(deltas);
	}
}
