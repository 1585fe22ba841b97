/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import com.cyderex.debug.profile.GenericVariableType;

/**
 * Presents a value to the debugger: its type, its text, its extended text, and for structured
 * values the binding of its entries. This default shows any object as plain text.
 */
public class DefaultValueHandler {

	public Object identifyType(Object target) {
		if (target == null)
			return GenericVariableType.NULL;
		if (target instanceof String || target instanceof Character)
			return GenericVariableType.STRING;
		if (target instanceof Number)
			return GenericVariableType.NUMBER;
		if (target instanceof Boolean)
			return GenericVariableType.BOOLEAN;
		return GenericVariableType.DEFAULT;
	}

	public String readValue(Object target) {
		return String.valueOf(target);
	}

	public String readExtendedValue(Object target) {
		return readValue(target);
	}

	public boolean isStructured() {
		return false;
	}

	/** The entries of a structured value; null for values without structure. */
	public IBinding readStructure(Object target) {
		return null;
	}
}
