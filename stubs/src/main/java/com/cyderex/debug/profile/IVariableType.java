/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

import java.util.SortedSet;

/** A kind of variable value, sent to the client by its protocol code. */
public interface IVariableType {

	String name();

	String getProtocolCode();

	/** The values a variable of this type may take, or null when there is no fixed set. */
	SortedSet getValidValues();
}
