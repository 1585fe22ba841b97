/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import com.cyderex.debug.ModelURI;

/**
 * A variable of a frame. Its id is the path of local ids from the frame down to it, separated by
 * '/' (see FrameContext.childId); it stays the same as long as the variable exists.
 */
public interface IVariable {

	String getId();

	String getLocalId();

	String getLabel();

	IVariableInfo getInfo();

	ModelURI getBoundModel();

	boolean isStructured();

	boolean isEditable();

	/** Parses the text into a value of the current value's kind and stores it. */
	void setValue(String value);

	/** True once the contents were opened, as long as the variable is structured. */
	boolean isOpen();

	/** Marks the contents as opened: from then on their changes are collected too. */
	void openContents();

	/** The children, or null if the variable is not structured. */
	IVariableContents getContents();
}
