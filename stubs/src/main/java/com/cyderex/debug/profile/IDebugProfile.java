/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

import java.util.Collection;

/** The thread, location, step and variable types a runtime reports to the debugger. */
public interface IDebugProfile {

	Collection getThreadTypes();

	Collection getLocationTypes();

	Collection getLocationSteps();

	Collection getVariableTypes();
}
