/*
 * Presents a ScopedContext both as a java.util.Map and as a ScopedContext by forwarding each call
 * to the wrapped context. Map operations with no direct ScopedContext counterpart (size, isEmpty,
 * containsValue, values, entrySet) go through toMap(). put and putAll map onto set and setAll.
 */
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapAdapter implements Map<Object, Object>, ScopedContext {

	private static final long serialVersionUID = 1L;
	
	private final ScopedContext scopedContext;
	
	public MapAdapter(ScopedContext scopedContext) {
		this.scopedContext = scopedContext;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return scopedContext.toMap().size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return scopedContext.toMap().isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsKey(Object key) {
		// Follows the ScopedContext contract, under which a key mapped to null counts as absent.
		// This can differ from what toMap() reports for the same key.
		return scopedContext.containsKey(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsValue(Object value) {
		return scopedContext.toMap().containsValue(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object get(Object key) {
		return scopedContext.get(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object put(Object key, Object value) {
		// Returns whatever set returns as the previous mapping.
		return scopedContext.set(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object remove(Object key) {
		return scopedContext.remove(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void putAll(Map m) {
		// The raw Map is passed unchanged to setAll.
		scopedContext.setAll(m);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		scopedContext.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set keySet() {
		// Returns the context's key set rather than one built from toMap().
		return scopedContext.keySet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection values() {
		return scopedContext.toMap().values();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set entrySet() {
		return scopedContext.toMap().entrySet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<ImmutablePair<Object, Object>> iterator() {
		return scopedContext.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public Map<Object, Object> toMap() {
		return scopedContext.toMap();
	}

	@Override
	public Object set(Object key, Object value) {
		return scopedContext.set(key, value);
	}

	@Override
	public void setAll(Map<? extends Object, ? extends Object> map) {
		scopedContext.setAll(map);
	}

	@Override
	public void setAll(ScopedContext scopedContext) {
		// The field needs this. because it shares the parameter's name.
		this.scopedContext.setAll(scopedContext);
	}

	@Override
	public Scope getScope() {
		return scopedContext.getScope();
	}

	@Override
	public String getString(Object key) {
		return scopedContext.getString(key);
	}

	@Override
	public String[] getStringArray(Object key) {
		return scopedContext.getStringArray(key);
	}

	@Override
	public Object[] getArray(Object key) {
		return scopedContext.getArray(key);
	}

	@Override
	public boolean getBoolean(String key) {
		return scopedContext.getBoolean(key);
	}

	@Override
	public long getLong(Object key, long defaultValue) {
		return scopedContext.getLong(key, defaultValue);
	}

	@Override
	public int getInt(Object key, int defaultValue) {
		return scopedContext.getInt(key, defaultValue);
	}

	@Override
	public ScopedContext createWorkingCopy() {
		// The copy comes straight from the wrapped context and is not wrapped in a new MapAdapter,
		// so it is not a Map.
		return scopedContext.createWorkingCopy();
	}

	@Override
	public void restore(ScopedContext scopedContext) {
		// The argument goes directly to the wrapped context, whose restore decides what happens.
		this.scopedContext.restore(scopedContext);
	}

}
