/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

/**
 * A value bound in a frame under a name. The runtime sets and reads it; when bound writable, the
 * debugger may change it while the thread is stopped, and the runtime reads the new value back.
 */
public final class LocalRef {

	private final boolean writable;
	private volatile Object value;

	LocalRef(Object value, boolean writable) {
		this.value = value;
		this.writable = writable;
	}

	public Object get() {
		return value;
	}

	public void set(Object value) {
		this.value = value;
	}

	boolean isWritable() {
		return writable;
	}
}
