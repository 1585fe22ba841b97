/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

/** Why one side ends a debug connection; sent by name. */
public enum DisconnectReason {
	/** The agent's container is shutting down. */
	CONTAINER_SHUTDOWN,
	/** The user ended the debug session. */
	USER_REQUEST
}
