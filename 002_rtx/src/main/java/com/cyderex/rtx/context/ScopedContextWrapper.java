/*
 * Forwards every ScopedContext operation to a delegate but reports its own Scope, so one context
 * can be presented under a different scope. getScope is the only method that does not consult the
 * delegate.
 */
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ScopedContextWrapper implements ScopedContext {

	/*
	 * Static fields
	 */
	
	private static final long serialVersionUID = 1L;
	
	/*
	 * Instance fields
	 */
	
	
	private final ScopedContext delegate;
	/**
	 * Given at construction and independent of the delegate's own scope.
	 */
	private final Scope scope;

	/*
	 * Public constructors
	 */

	public ScopedContextWrapper(ScopedContext delegate, Scope scope) {
		this.delegate = delegate;
		this.scope = scope;
	}
	
	/*
	 * Public methods overriding parent ones
	 */
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Scope getScope() {
		// Example: a REQUEST-scoped delegate wrapped with SESSION reports SESSION here, while its
		// data stays in the delegate.
		return scope;
	}
	
	@Override
	public Map<Object, Object> toMap() {
		return delegate.toMap();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<ImmutablePair<Object, Object>> iterator() {
		return delegate.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Object> keySet() {
		return delegate.keySet();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsKey(Object key) {
		return delegate.containsKey(key);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object set(Object key, Object value) {
		// Writes go straight to the delegate, so they are visible through it and through any other
		// wrapper of it.
		return delegate.set(key, value);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAll(Map<? extends Object, ? extends Object> map) {
		delegate.setAll(map);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAll(ScopedContext scopedContext) {
		delegate.setAll(scopedContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T get(Object key) {
		return delegate.get(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T remove(Object key) {
		return delegate.remove(key);
	}
	
	@Override
	public String getString(Object key) {
		return delegate.getString(key);
	}

	@Override
	public String[] getStringArray(Object key) {
		return delegate.getStringArray(key);
	}

	@Override
	public Object[] getArray(Object key) {
		return delegate.getArray(key);
	}

	@Override
	public boolean getBoolean(String key) {
		return delegate.getBoolean(key);
	}

	@Override
	public long getLong(Object key, long defaultValue) {
		return delegate.getLong(key, defaultValue);
	}

	@Override
	public int getInt(Object key, int defaultValue) {
		return delegate.getInt(key, defaultValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public ScopedContext createWorkingCopy() {
		// The copy comes from the delegate and is not wrapped. It therefore reports the delegate's
		// scope, not the one given to this wrapper.
		return delegate.createWorkingCopy();
	}
	
	@Override
	public void restore(ScopedContext temp) {
		// The argument is passed unchanged to the delegate's restore.
		delegate.restore(temp);
	}

	@Override
	public String toString() {
		// Shows only the delegate's text, so the wrapper's scope does not appear.
		return delegate.toString();
	}
	
}
