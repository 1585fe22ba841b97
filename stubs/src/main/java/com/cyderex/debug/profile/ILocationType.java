/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

import java.util.List;

/** A kind of location (page, unit, ...) with the steps and step groups it offers. */
public interface ILocationType {

	String name();

	String getProtocolCode();

	List getSteps();

	List getStepGroups();

	ILocationStepGroup getStepGroup(ILocationStep step);
}
