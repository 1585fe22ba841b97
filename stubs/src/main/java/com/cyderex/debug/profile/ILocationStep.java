/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

/** A point within a location where a thread can stop. */
public interface ILocationStep {

	String name();

	String getProtocolCode();

	String getDescription();
}
