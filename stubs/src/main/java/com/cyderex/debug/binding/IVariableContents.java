/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import java.util.Collection;

/** The child variables of a structured variable. */
public interface IVariableContents {

	Collection getVariables();

	/** The child with the given local id, or null. */
	IVariable getLocalVariable(String localId);
}
