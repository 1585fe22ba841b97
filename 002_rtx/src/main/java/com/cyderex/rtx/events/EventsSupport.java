/*
 * Marker type implemented by DefaultEventsSupport.
 */
package com.cyderex.rtx.events;

public interface EventsSupport {
}
