/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import com.cyderex.debug.ModelURI;

import java.util.List;

/**
 * The entries of a structured value, each known by a local id. The debugger reads an entry's raw
 * value and presents it through the value handler registered for its class.
 */
public interface IBinding {

	/** The visible local ids, in display order. */
	List getLocalIds();

	String getLabel(String localId);

	Object read(String localId);

	boolean isWritable(String localId);

	void write(String localId, Object value);

	/** The model element an entry stands for, or null. */
	ModelURI getModel(String localId);
}
