package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Provide a generic base contract for {@link Map}-like data structures.
 * It is <em>not</em> a sub-type of {@link Map} in order to enhance its contract with 
 * application specific semantics.
 * It extends {@link Iterable} in order to allow the gather of all its keys.
 */
public interface ScopedContext extends Serializable, Iterable<ImmutablePair<Object, Object>> {

	/**
	 * Convert this {@code ScopedContext} instance to a {@code Map}.
	 * @return a {@code Map}
	 */
	@Deprecated
	Map<Object, Object> toMap();
	
	/**
	 * Gets a Set view of the keys contained by this context.
	 * @return a Set view of the keys contained by this context.
	 */
	Set<Object> keySet();

	/**
	 * Test the presence of the given key in this context.
     * It returns {@code true} only in case the current context includes a mapping for the 
     * given key and the mapped value is different from {@code null}, {@code false} otherwise.
	 * @param key
	 * @return {@code true} in case the given key is available in this context and its associated
	 * value is different from {@code null}, {@code false} otherwise
	 */
	boolean containsKey(Object key);
	
	/**
	 * Set the given value for the specified key into the current context. 
	 * @param key 
	 * @param value the value to be set for the specified key
	 * @return the previous mapping associated for the specified key
	 */
	Object set(Object key, Object value);
	
	/**
	 * Copy all mappings defined into the {@code map} argument to this context.
	 * The previous mapping for all the given keys is replaced.
	 * @param map 
	 * @throws NullPointerException if the key or the map specified are {@code null} 
	 */
	void setAll(Map<? extends Object, ? extends Object> map);
	
	/**
	 * Copy all mappings defined into the {@code scopedContext} argument to this context.
	 * The previous mapping for all the given keys is replaced.
	 * @param scopedContext 
	 * @throws NullPointerException if the key or the map specified are {@code null} 
	 */
	void setAll(ScopedContext scopedContext);
	
	/**
	 * Find the value associated with the {@code key} specified into the current context.
	 * @param key
	 * @return the value associated with the given key or {@code null} if the current context
	 * does not include any value matching the specified key
	 */
	<T> T get(Object key);

	/**
	 * Find and then remove the value associated with the given key.
	 * @param key
	 * @return the value associated with the given key or {@code null} if the current context
	 * does not include any value matching the specified key
	 */
	<T> T remove(Object key);

	/**
	 * Gets the scope identified by this context.
	 * @return the scope identified by this context
	 */
	Scope getScope();
	
	/**
	 * Typed accessors; getBoolean takes a String key while the other typed getters accept any
	 * Object key.
	 */
	String getString(Object key);

	String[] getStringArray(Object key);

	Object[] getArray(Object key);

	boolean getBoolean(String key);

	/**
	 * The default value is supplied by the caller on every call, since the context stores none.
	 */
	long getLong(Object key, long defaultValue);

	int getInt(Object key, int defaultValue);

	/**
	 * Clear the content of this {@code ScopedContext} instance.
	 */
	void clear();
	
	/**
	 * The map-backed contexts return a new context with Cloneable values cloned and other values
	 * shared, while EmptyContext returns itself; wrappers return their delegate's copy.
	 */
	ScopedContext createWorkingCopy();

	/**
	 * EmptyContext ignores the argument; MapAdapter and ScopedContextWrapper pass it to their
	 * delegate.
	 */
	void restore(ScopedContext temp);

}
