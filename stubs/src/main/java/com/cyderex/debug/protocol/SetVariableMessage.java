/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

/** Client to agent: sets a variable of a frame of a stopped thread from text. */
public final class SetVariableMessage extends FrameMessage {

	private final String variableId;
	private final String value;

	public SetVariableMessage(String threadId, String frameId, String variableId, String value) {
		super(threadId, frameId);
		this.variableId = variableId;
		this.value = value;
	}

	public String getVariableId() {
		return variableId;
	}

	public String getValue() {
		return value;
	}

	void write(Wire w) {
		super.write(w);
		w.put(variableId).put(value);
	}
}
