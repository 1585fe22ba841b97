/*
 * Pair of two values with value equality: equals compares both parts null-safely and hashCode
 * combines their hashes, so equal pairs hash alike and can serve as map or set keys.
 */
package com.cyderex.rtx;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * A pair of values, equal to another pair with equal values.
 */
public class Pair implements Serializable {

	private static final long serialVersionUID = 1L;

	public final Object first;
	public final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Two nulls in the same position count as equal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair other = (Pair) obj;
		return ObjectUtils.equals(first, other.first) && ObjectUtils.equals(second, other.second);
	}

	public int hashCode() {
		// For example, part hashes 1 and 2 give 1 * 31 + 2 = 33, and a null part counts as 0;
		// overflow wraps silently.
		return ObjectUtils.hashCode(first) * 31 + ObjectUtils.hashCode(second);
	}

	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
