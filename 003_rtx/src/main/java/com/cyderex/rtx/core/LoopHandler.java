/*
 * Tracks which operation-context parameters were set inside each open loop, so they can be cleared
 * when that loop starts again. One handler lives in each operation context under a fixed key.
 * registerParameter records a name against every loop opened by startLoop and not yet closed by
 * endLoop.
 */
package com.cyderex.rtx.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

public class LoopHandler {

	private MultiMap parameters;
	private Set loopIds;

	private LoopHandler() {
		// Each loop id maps to a set, so registering the same name twice keeps one entry.
		this.parameters = MultiValueMap.decorate(new HashMap(), HashSet.class);
		this.loopIds = new HashSet();
	}

	public static LoopHandler get(Map operationContext) {
		LoopHandler handler = (LoopHandler) operationContext.get("com.cyderex.rtx.LOOP_HANDLER");
		if (handler == null) {
			handler = new LoopHandler();
			operationContext.put("com.cyderex.rtx.LOOP_HANDLER", handler);
		}
		return handler;
	}
	
	public void startLoop(String loopId, Map operationContext) {
		loopIds.add(loopId);
		// Removes the names recorded during the previous pass of this loop, so their values do not
		// carry into the next iteration.
		final Collection paramNames = (Collection) parameters.get(loopId);
		if (paramNames != null) {
			for (Iterator i = paramNames.iterator(); i.hasNext();) {
				final String paramName = (String) i.next();
				operationContext.remove(paramName);
			}
		}
	}
	
	public void endLoop(String loopId) {
		parameters.remove(loopId);
		loopIds.remove(loopId);
	}
	
	public void registerParameter(String paramName) {
		if (!loopIds.isEmpty()) {
			for (Iterator i = loopIds.iterator(); i.hasNext();) {
				// With nested loops the name is filed under every open loop, so restarting an
				// outer loop clears it too.
				parameters.put(i.next(), paramName);
			}
		}
	}
	
}
