/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IVariableType;

/**
 * A variable as the client shows it. Its id is the base id of the message, '/', and the local id
 * escaped (see FrameContext.childId); top-level variables have the local id as id.
 */
public class VariablePart extends Part {

	private final String localId;
	private final String name;
	private final ModelURI model;
	private final IVariableType type;
	private final String value;
	private final String detailValue;
	private final boolean editable;
	private final boolean structured;

	public VariablePart(String localId, String name, ModelURI model, IVariableType type, String value,
			String detailValue, boolean editable, boolean structured) {
		this.localId = localId;
		this.name = name;
		this.model = model;
		this.type = type;
		this.value = value;
		this.detailValue = detailValue;
		this.editable = editable;
		this.structured = structured;
	}

	public String getLocalId() {
		return localId;
	}

	public String getName() {
		return name;
	}

	public ModelURI getModel() {
		return model;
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

	void write(Wire w) {
		w.put(localId).put(name).put(model).put(type).put(value).put(detailValue).put(editable).put(structured);
	}

	public String toString() {
		return localId + "=" + value;
	}
}
