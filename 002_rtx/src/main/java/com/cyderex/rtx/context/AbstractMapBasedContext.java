/*
 * Implements a scoped context on top of a single map that each subclass supplies through
 * getContextMap. Reads, writes, iteration, clearing and restoring all go straight to that map.
 */
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class AbstractMapBasedContext extends AbstractScopedContext {
  private static final long serialVersionUID = 1L;
  
  protected AbstractMapBasedContext(Scope scope) {
    super(scope);
  }
  
  protected abstract Map<Object, Object> getContextMap();
  
  @Deprecated
  public Map<Object, Object> toMap() {
    return getContextMap();
  }
  
  public Set<Object> keySet() {
    return getContextMap().keySet();
  }
  
  public boolean containsKey(Object key) {
    return getContextMap().containsKey(key);
  }
  
  /**
   * A null value removes the key instead of being stored, so the map never receives a null value
   * through set, and the previous value is returned either way.
   */
  public Object set(Object key, Object value) {
    if (value == null)
      return getContextMap().remove(key); 
    return getContextMap().put(key, value);
  }
  
  public <T> T get(Object key) {
    return (T)getContextMap().get(key);
  }
  
  public <T> T remove(Object key) {
    return (T)getContextMap().remove(key);
  }
  
  public String toString() {
    // Prints the simple class name and hash code, then one "key=value" line per entry inside
    // braces.
    StringBuilder sb = new StringBuilder(String.valueOf(getClass().getSimpleName()) + "[" + hashCode() + "]");
    sb.append("{\n");
    for (Map.Entry<Object, Object> entry : getContextMap().entrySet())
      sb.append("  ")
        .append(entry.getKey())
        .append('=')
        .append(entry.getValue())
        .append("\n"); 
    sb.append("}");
    return sb.toString();
  }
  
  /**
   * Replaces all entries with a copy of the given context's map; a null argument leaves the
   * contents unchanged.
   */
  public void restore(ScopedContext temp) {
    if (temp != null) {
      getContextMap().clear();
      getContextMap().putAll(temp.toMap());
    } 
  }
  
  public Iterator<ImmutablePair<Object, Object>> iterator() {
    return new PairIterator(getContextMap().entrySet());
  }
  
  public void clear() {
    getContextMap().clear();
  }
}
