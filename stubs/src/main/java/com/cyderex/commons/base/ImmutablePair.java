/*
 * Stand-in for the maker's commons library (com.cyderex.commons.base.ImmutablePair), which no
 * registry serves: a small working replacement with the members 002_rtx calls.
 */
package com.cyderex.commons.base;

/**
 * A pair of values that cannot change.
 */
public final class ImmutablePair<F, S> {

	public final F first;
	public final S second;

	private ImmutablePair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <F, S> ImmutablePair<F, S> of(F first, S second) {
		return new ImmutablePair<F, S>(first, second);
	}
}
