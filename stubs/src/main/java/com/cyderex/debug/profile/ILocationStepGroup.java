/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

import java.util.Set;

/** A named set of steps; a breakpoint on a group stops at any of its steps. */
public interface ILocationStepGroup {

	String name();

	String getProtocolCode();

	String getDescription();

	Set getSteps();
}
