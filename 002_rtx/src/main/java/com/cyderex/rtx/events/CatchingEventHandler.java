/*
 * Lets a handler inspect an event in a navigation context and return an event in its place.
 */
package com.cyderex.rtx.events;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

public interface CatchingEventHandler extends EventHandler {
	public Event catchEvent(Event event, NavigationContext nctx) throws RTXException;
}
