/*
 * Serializable holder of one condition's id, initial result and indexing flags, exposed as a
 * KeyValue pair from id to initial result.
 */
package com.cyderex.rtx.page;

import java.io.Serializable;

import org.apache.commons.collections.KeyValue;

final class ConditionInfo implements Serializable, KeyValue {

	private static final long serialVersionUID = 1L;

	final String id;
	/**
	 * Boxed, so it may be null; toString then prints "[initially:null]".
	 */
	final Boolean initialResult;
	final boolean indexed;
	final boolean positionAware;
	
	ConditionInfo(String id, Boolean initialResult, boolean indexed, boolean positionAware) {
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
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(id);
		buf.append("[initially:" + initialResult + "]");
		// For example, id "c1" with true, false, true gives "c1[initially:true][not
		// indexed][position-aware]".
		buf.append(indexed ? "[" : "[not ").append("indexed]");
		buf.append(positionAware ? "[" : "[not ").append("position-aware]");
		return buf.toString();
	}
}
