/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.transform.groovy;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What one run of a script did: the names of the bound variables it read.
 */
public class GroovyRunInfo {

	private final Set gotVariables = new LinkedHashSet();

	void gotVariable(String name) {
		gotVariables.add(name);
	}

	public Set getGotVariables() {
		return gotVariables;
	}
}
