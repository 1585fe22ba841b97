/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

/** Why a managed thread stopped or went on; sent by name. */
public enum ThreadChangeReason {
	BREAKPOINT_HIT, SUSPENDED, STEP_COMPLETED, RESUMED
}
