/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.GroovyObject;

/**
 * Puts the input values of a script into it, and knows the parameter types scripts may declare.
 */
public interface IGroovyParameterAdapter {

	/**
	 * Sets an input value on a script instance (GroovyScriptInstance.setProperty goes through here).
	 */
	void setInput(String name, Object value, GroovyObject script);

	/**
	 * A parameter type, scalar or array.
	 */
	interface IType {

		/**
		 * @return the array type over this scalar type, or null for an array type
		 */
		IType getArrayType();

		/**
		 * @return what values of the type are, for people
		 */
		String getDescription();
	}
}
