/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

/** A step known by a number (such as a line) rather than by a declared constant. */
public interface INumberedStep extends ILocationStep {

	int getNumber();
}
