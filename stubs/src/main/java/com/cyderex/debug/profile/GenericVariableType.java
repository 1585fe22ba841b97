/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

import java.util.Arrays;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/** Variable types that any profile has; the protocol code is the lower-case name. */
public enum GenericVariableType implements IVariableType {
	DEFAULT, NULL, STRING, NUMBER, BOOLEAN, COLLECTION, MAP;

	public String getProtocolCode() {
		return name().toLowerCase();
	}

	public SortedSet getValidValues() {
		if (this == BOOLEAN)
			return Collections.unmodifiableSortedSet(new TreeSet(Arrays.asList("false", "true")));
		return null;
	}

	public String toString() {
		return getProtocolCode();
	}
}
