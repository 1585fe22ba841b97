/*
 * Holds immutable data about a condition: its id, an initial result that may be null, and two
 * flags. It exposes id as the key and initialResult as the value, so Commons Collections key/value
 * code can use it.
 */
package com.cyderex.rtx.core;

import java.io.Serializable;

import org.apache.commons.collections.KeyValue;

final class ConditionInfo implements Serializable, KeyValue {
	private static final long serialVersionUID = 1L;
	final String id;
	final Boolean initialResult;
	final boolean indexed;
	final boolean positionAware;
	
	ConditionInfo(
		String id, Boolean initialResult, boolean indexed, boolean positionAware) {
		this.id = id;
		this.initialResult = initialResult;
		this.indexed = indexed;
		this.positionAware = positionAware;
	}
	
	public Object getKey() {
		return id;
	}
	
	public Object getValue() {
		return initialResult;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(id);
		buf.append("[initially:" + initialResult + "]");
		// For example, "c1[initially:true][not indexed][position-aware]".
		buf.append((indexed ? "[" : "[not ") + "indexed]");
		buf.append((positionAware ? "[" : "[not ") + "position-aware]");
		return buf.toString();
	}
}
