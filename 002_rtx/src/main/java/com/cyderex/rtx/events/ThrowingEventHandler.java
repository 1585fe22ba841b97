/*
 * Lets a handler produce an event from a navigation context.
 */
package com.cyderex.rtx.events;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

public interface ThrowingEventHandler extends EventHandler {
	public Event throwEvent(NavigationContext nctx) throws RTXException;
}
