/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

/** How a variable shows at the time it was read. */
public interface IVariableInfo {

	/** The value's type, usually an IVariableType. */
	Object getType();

	String getValue();

	String getExtendedValue();

	boolean isEditable();

	boolean isStructured();
}
