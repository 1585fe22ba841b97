/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/**
 * Client to agent: asks for the top-level variables of a frame of a stopped thread (variable id
 * null) or for the children of one of its variables; answered by a VariablesMessage.
 */
public final class GetVariablesMessage extends FrameMessage {

	private final String variableId;

	public GetVariablesMessage(String threadId, String frameId, String variableId) {
		super(threadId, frameId);
		this.variableId = variableId;
	}

	public String getVariableId() {
		return variableId;
	}

	void write(Wire w) {
		super.write(w);
		w.put(variableId);
	}
}
