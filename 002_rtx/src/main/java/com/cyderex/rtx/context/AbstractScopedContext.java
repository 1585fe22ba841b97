/*
 * Gives scoped contexts typed getters built on the subclass's get. Strings and arrays are
 * converted through BeanHelper, and numbers are parsed with NumberUtils so that bad input falls
 * back to the default. Both setAll variants route through set, so subclass rules such as removing
 * a key on a null value also apply to bulk copies.
 */
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.core.BeanHelper;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

abstract class AbstractScopedContext implements ScopedContext {
  private static final long serialVersionUID = 1L;
  
  private final Scope scope;
  
  protected AbstractScopedContext(Scope scope) {
    this.scope = scope;
  }
  
  @Deprecated
  public abstract Map<Object, Object> toMap();
  
  public abstract boolean containsKey(Object key);
  
  public abstract Object set(Object key, Object value);
  
  public void setAll(Map<? extends Object, ? extends Object> map) {
    if (map != null)
      for (Map.Entry<?, ?> entry : map.entrySet())
        set(entry.getKey(), entry.getValue());  
  }
  
  public void setAll(ScopedContext scopedContext) {
    if (scopedContext != null)
      for (ImmutablePair<Object, Object> pair : scopedContext)
        set(pair.first, pair.second);  
  }
  
  public Scope getScope() {
    return this.scope;
  }
  
  public String getString(Object key) {
    return asString(get(key));
  }
  
  public String[] getStringArray(Object key) {
    return BeanHelper.asStringArray(get(key));
  }
  
  public Object[] getArray(Object key) {
    return BeanHelper.asObjectArray(get(key));
  }
  
  /**
   * Only a value whose string form is exactly "true" counts as true; "TRUE", "yes" and null give
   * false.
   */
  public boolean getBoolean(String key) {
    return "true".equals(asString(get(key)));
  }
  
  /**
   * A Number is narrowed with longValue, so 2.9 becomes 2; any other value is parsed from its
   * string form, and "abc" returns defaultValue.
   */
  public long getLong(Object key, long defaultValue) {
    Object value = get(key);
    if (value == null)
      return defaultValue; 
    if (value instanceof Number)
      return ((Number)value).longValue(); 
    return NumberUtils.toLong(asString(value), defaultValue);
  }
  
  /**
   * intValue on a Number that is out of int range wraps, so a Long of 4294967297 gives 1.
   */
  public int getInt(Object key, int defaultValue) {
    Object value = get(key);
    if (value == null)
      return defaultValue; 
    if (value instanceof Number)
      return ((Number)value).intValue(); 
    return NumberUtils.toInt(asString(value), defaultValue);
  }
  
  private String asString(Object value) {
    return BeanHelper.asString(value);
  }
}
