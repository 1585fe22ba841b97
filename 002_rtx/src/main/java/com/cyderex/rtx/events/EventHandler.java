/*
 * Common marker type for the throwing and catching event handlers.
 */
package com.cyderex.rtx.events;

public interface EventHandler {
}
