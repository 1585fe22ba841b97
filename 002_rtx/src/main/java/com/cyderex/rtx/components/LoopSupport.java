/*
 * Per-request registry, kept in request scope and created lazily by get. It records which
 * parameter names were registered while each loop was open, so that starting a loop again removes
 * those names from the context. Open loop ids and recorded names change only through startLoop,
 * endLoop and registerParameter.
 */
package com.cyderex.rtx.components;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class LoopSupport {

	private final Multimap<String, String> parameters = HashMultimap.create();

	private final Set<String> loopIds = new HashSet<String>();

	private LoopSupport() {
	}

	public static LoopSupport get(final NavigationContext context) {
		LoopSupport handler = (LoopSupport) context.get(
				"com.cyderex.rtx.LOOP_HANDLER", Scope.REQUEST);

		if (handler == null) {
			handler = new LoopSupport();
			context.set("com.cyderex.rtx.LOOP_HANDLER", handler, Scope.REQUEST);
		}

		return handler;
	}

	public void startLoop(final String loopId, final NavigationContext context) {
		this.loopIds.add(loopId);

		// HashMultimap.get returns an empty collection for unknown keys, so the first start of a
		// loop removes nothing.
		final Collection<?> paramNames = this.parameters.get(loopId);
		if (paramNames != null) {
			for (Object paramName : paramNames) {
				context.remove(paramName);
			}
		}
	}

	public void endLoop(final String loopId) {
		this.parameters.removeAll(loopId);
		this.loopIds.remove(loopId);
	}

	/**
	 * A name is attributed to every loop currently open; with no open loop, it is not recorded at
	 * all.
	 */
	public void registerParameter(final String paramName) {
		if (!this.loopIds.isEmpty()) {
			for (String loopId : this.loopIds) {
				this.parameters.put(loopId, paramName);
			}
		}
	}

}
