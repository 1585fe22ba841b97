/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IVariableType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A read-only binding of entries given one by one: either a raw value, presented through its value
 * handler, or a value already presented (type, text, extended text, structure).
 */
public class FixedBinding implements IBinding {

	private final Map labels = new LinkedHashMap();
	private final Map values = new LinkedHashMap();

	public void bindFixed(String localId, String label, Object value) {
		labels.put(localId, label);
		values.put(localId, value);
	}

	public void bindFixed(String localId, String label, IVariableType type, String value, String extendedValue,
			IBinding structure) {
		bindFixed(localId, label, new Presented(type, value, extendedValue, structure));
	}

	public List getLocalIds() {
		return new ArrayList(labels.keySet());
	}

	public String getLabel(String localId) {
		return (String) labels.get(localId);
	}

	public Object read(String localId) {
		return values.get(localId);
	}

	public boolean isWritable(String localId) {
		return false;
	}

	public void write(String localId, Object value) {
		throw new UnsupportedOperationException("Fixed bindings are read-only");
	}

	public ModelURI getModel(String localId) {
		return null;
	}

	/** A value as it is to be shown; read by the debugger as it is, without a value handler. */
	public static final class Presented {

		public final IVariableType type;
		public final String value;
		public final String extendedValue;
		public final IBinding structure;

		Presented(IVariableType type, String value, String extendedValue, IBinding structure) {
			this.type = type;
			this.value = value;
			this.extendedValue = extendedValue;
			this.structure = structure;
		}

		public String toString() {
			return value;
		}
	}
}
