/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

import com.cyderex.debug.binding.IBinding;

/**
 * A context shown in a frame: its binding's entries become top-level variables of the frame,
 * with local ids of the form "scopeId:entryLocalId".
 */
public class Scope {

	private final String id;
	private final IBinding binding;

	public Scope(String id, IBinding binding) {
		if (id == null || binding == null)
			throw new NullPointerException(id == null ? "id" : "binding");
		this.id = id;
		this.binding = binding;
	}

	public String getId() {
		return id;
	}

	public IBinding getBinding() {
		return binding;
	}
}
