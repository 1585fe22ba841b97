/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IVariableType;

import java.util.List;

/** A delta: a variable that came into being, with the deltas of its children. */
public final class BornVariablePart extends VariablePart {

	private final List nestedDeltas;

	public BornVariablePart(String localId, String name, ModelURI model, IVariableType type, String value,
			String detailValue, boolean editable, boolean structured, List nestedDeltas) {
		super(localId, name, model, type, value, detailValue, editable, structured);
		this.nestedDeltas = nestedDeltas;
	}

	public List getNestedDeltas() {
		return nestedDeltas;
	}

	void write(Wire w) {
		w.put("born");
		super.write(w);
		w.put(nestedDeltas);
	}
}
