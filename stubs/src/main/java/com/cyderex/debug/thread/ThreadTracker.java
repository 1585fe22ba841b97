/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IThreadType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Follows the managed threads: each Java thread may run one managed thread at a time, begun and
 * ended by itself, whose frames it pushes, steps and pops. Calls out of order fail with an
 * IllegalStateException.
 */
public final class ThreadTracker {

	private final ThreadLocal current = new ThreadLocal();
	private final Set all = new LinkedHashSet();

	public IManagedThread begin(IThreadType type, ModelURI model, String name) {
		if (current.get() != null)
			throw new IllegalStateException("Thread already managed");
		ManagedThread state = new ManagedThread(type, model, name);
		current.set(state);
		synchronized (all) {
			all.add(state);
		}
		return state;
	}

	public IManagedThread push(FrameContext context, RunLocation location) {
		ManagedThread state = required();
		state.push(context, location);
		return state;
	}

	public IManagedThread step(RunLocation location) {
		ManagedThread state = required();
		state.step(location);
		return state;
	}

	public IManagedThread pop() {
		ManagedThread state = required();
		state.pop();
		return state;
	}

	public void end() {
		ManagedThread state = required();
		current.remove();
		synchronized (all) {
			all.remove(state);
		}
	}

	/** The managed thread of the calling thread, or null. */
	public IManagedThread getState() {
		return (IManagedThread) current.get();
	}

	/** The managed threads of all Java threads, in the order they began. */
	public Collection getAllStates() {
		synchronized (all) {
			return new ArrayList(all);
		}
	}

	private ManagedThread required() {
		ManagedThread state = (ManagedThread) current.get();
		if (state == null)
			throw new IllegalStateException("Thread not managed");
		return state;
	}
}
