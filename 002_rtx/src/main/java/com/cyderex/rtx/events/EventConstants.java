/*
 * Holds the shared event code string used by forward events.
 */
package com.cyderex.rtx.events;

public interface EventConstants {
    public static final String FORWARD_TYPE = "FORWARD";
}
