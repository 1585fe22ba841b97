/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.IVariableType;

import java.util.List;

/** A delta: a variable whose value (or only whose children) changed, with the deltas of its children. */
public final class ChangedVariablePart extends Part {

	private final String localId;
	private final IVariableType type;
	private final String value;
	private final String detailValue;
	private final boolean editable;
	private final boolean structured;
	private final List nestedDeltas;

	public ChangedVariablePart(String localId, IVariableType type, String value, String detailValue,
			boolean editable, boolean structured, List nestedDeltas) {
		this.localId = localId;
		this.type = type;
		this.value = value;
		this.detailValue = detailValue;
		this.editable = editable;
		this.structured = structured;
		this.nestedDeltas = nestedDeltas;
	}

	public String getLocalId() {
		return localId;
	}

	public IVariableType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getDetailValue() {
		return detailValue;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isStructured() {
		return structured;
	}

	public List getNestedDeltas() {
		return nestedDeltas;
	}

	void write(Wire w) {
		w.put("changed").put(localId).put(type).put(value).put(detailValue).put(editable).put(structured)
				.put(nestedDeltas);
	}

	public String toString() {
		return localId + "=" + value + (nestedDeltas != null && !nestedDeltas.isEmpty() ? nestedDeltas.toString() : "");
	}
}
