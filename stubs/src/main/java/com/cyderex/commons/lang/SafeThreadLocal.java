/*
 * Stand-in for the maker's commons library (com.cyderex.commons.lang.SafeThreadLocal), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * A named thread local whose values a pooled thread can drop all at once, so that
 * nothing of one request leaks into the next.
 */
public class SafeThreadLocal extends ThreadLocal<Object> {

	private static final ThreadLocal<List<SafeThreadLocal>> USED = new ThreadLocal<List<SafeThreadLocal>>();

	private final String name;

	public SafeThreadLocal(String name) {
		this.name = name;
	}

	public void set(Object value) {
		super.set(value);
		List<SafeThreadLocal> used = USED.get();
		if (used == null) {
			USED.set(used = new ArrayList<SafeThreadLocal>());
		}
		if (!used.contains(this)) {
			used.add(this);
		}
	}

	/**
	 * Removes the values that the current thread holds in every SafeThreadLocal.
	 */
	public static void cleanupCurrentThread() {
		List<SafeThreadLocal> used = USED.get();
		if (used != null) {
			for (SafeThreadLocal local : used) {
				local.remove();
			}
			USED.remove();
		}
	}

	public String toString() {
		return name;
	}
}
