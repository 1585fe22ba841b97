/*
 * A context that stores nothing, with one shared instance per Scope built once in the static
 * initializer and returned by withScope. Reads return null, false or empty collections, writes and
 * removals do nothing, and createWorkingCopy returns the same instance. All instances share one
 * iterator that is always exhausted.
 */
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class EmptyContext extends AbstractScopedContext {

	/*
	 * Static fields
	 */
	
	private static final long serialVersionUID = 1L;
	private static final Map<Scope, EmptyContext> EMPTY_CONTEXTS;
	private static final Iterator<ImmutablePair<Object, Object>> ITERATOR;
	
	/*
	 * Static constructors
	 */

	static {
		// Fills one instance for each Scope value, so withScope returns null only for a null
		// scope.
		Map<Scope, EmptyContext> temp = new HashMap<Scope, EmptyContext>();
		for (Scope scope : Scope.values()) {
			temp.put(scope, new EmptyContext(scope));
		}
		EMPTY_CONTEXTS = Collections.unmodifiableMap(temp);
		ITERATOR = new Iterator<ImmutablePair<Object, Object>>() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public boolean hasNext() {
				return false;
			}
			/**
			 * {@inheritDoc}
			 */
			@Override
			public ImmutablePair<Object, Object> next() {
				// Called past the end, next returns null rather than throwing.
				return null;
			}
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void remove() {
			}
		};
	}
	
	/*
	 * Public static methods
	 */
	
	public static ScopedContext withScope(Scope scope) {
		return EMPTY_CONTEXTS.get(scope);
	}
	
	/*
	 * Constructors
	 */

	protected EmptyContext(Scope scope) {
		super(scope);
	}
	
	/*
	 * Public methods
	 */

	@Override
	public Set<Object> keySet() {
		// Returns an empty set, since nothing is ever stored.
		return Collections.emptySet();
	}

	@Override
	public <T> T get(Object key) {
		// Nothing is ever stored, so every key maps to null.
		return null;
	}

	@Override
	public <T> T remove(Object key) {
		return null;
	}

	@Override
	public void clear() {
	}

	@Override
	public ScopedContext createWorkingCopy() {
		// Returning itself is enough, because the instance has no state that a copy could change.
		return this;
	}
	
	@Override
	public void restore(ScopedContext temp) {
		// Nothing to restore
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<ImmutablePair<Object, Object>> iterator() {
		return ITERATOR;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<Object, Object> toMap() {
		return Collections.emptyMap();
	}

	@Override
	public boolean containsKey(Object key) {
		return false;
	}

	@Override
	public Object set(Object key, Object value) {
		// The value is discarded, and null is returned as if there were no previous mapping.
		return null;
	}
	
}
