/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

/** A step out of a fixed set declared by a profile; sent by its protocol code. */
public interface IDistinctStep extends ILocationStep {
}
