/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

import com.cyderex.debug.binding.ValueHandlersBean;

/**
 * Turns the context objects a runtime adds to a frame into scopes, and holds the value handlers
 * by which the frame's variables are shown.
 */
public abstract class ScopeProvider {

	private final ValueHandlersBean valueHandlers;

	protected ScopeProvider(ValueHandlersBean valueHandlers) {
		if (valueHandlers == null)
			throw new NullPointerException("valueHandlers");
		this.valueHandlers = valueHandlers;
	}

	public ValueHandlersBean getValueHandlers() {
		return valueHandlers;
	}

	/**
	 * The scope for a context object, which may be shared by many frames: the scope reads it live.
	 * Returns null for a context it does not show.
	 */
	protected abstract Scope newSharedScope(Object context, Object hint);
}
