/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.Script;

/**
 * A compiled script; each run needs its own instance, since the variables live in the instance.
 */
public class GroovyScript {

	private final Class scriptClass;

	private final IGroovyParameterAdapter parameterAdapter;

	GroovyScript(Class scriptClass, IGroovyParameterAdapter parameterAdapter) {
		this.scriptClass = scriptClass;
		this.parameterAdapter = parameterAdapter;
	}

	public GroovyScriptInstance newInstance() throws InstantiationException, IllegalAccessException {
		return new GroovyScriptInstance((Script) scriptClass.newInstance(), parameterAdapter);
	}
}
