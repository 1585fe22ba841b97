/*
 * Routes scoped reads and writes of a navigation context to whichever ScopedContext the subclass
 * returns for a Scope. Each accessor looks up that context and delegates to it, or returns a
 * neutral default when the scope is not registered.
 */
package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXManager;

import org.apache.commons.lang.ArrayUtils;

abstract class AbstractNavigationContext implements NavigationContext {
  protected final RTXManager rtx;
  
  protected AbstractNavigationContext(RTXManager rtx) {
    this.rtx = rtx;
  }
  
  /**
   * The cast fails with ClassCastException if the context registered for REQUEST does not
   * implement RequestContext; the same holds for the session and application accessors.
   */
  public RequestContext getRequestContext() {
    return (RequestContext)getScopedContext(Scope.REQUEST);
  }
  
  public SessionContext getSessionContext() {
    return (SessionContext)getScopedContext(Scope.SESSION);
  }
  
  public ApplicationContext getApplicationContext() {
    return (ApplicationContext)getScopedContext(Scope.APPLICATION);
  }
  
  /**
   * An unregistered scope yields null here, an empty array from the array getters, false from
   * getBoolean and the caller's default from getLong and getInt.
   */
  public String getString(Object key, Scope scope) {
    ScopedContext scopedContext = getScopedContext(scope);
    if (scopedContext != null)
      return getScopedContext(scope).getString(key); 
    return null;
  }
  
  public String[] getStringArray(Object key, Scope scope) {
    ScopedContext scopedContext = getScopedContext(scope);
    if (scopedContext != null)
      return getScopedContext(scope).getStringArray(key); 
    return ArrayUtils.EMPTY_STRING_ARRAY;
  }
  
  public boolean getBoolean(String key, Scope scope) {
    ScopedContext scopedContext = getScopedContext(scope);
    if (scopedContext != null)
      return getScopedContext(scope).getBoolean(key); 
    return false;
  }
  
  public long getLong(Object key, long defaultValue, Scope scope) {
    ScopedContext scopedContext = getScopedContext(scope);
    if (scopedContext != null)
      return getScopedContext(scope).getLong(key, defaultValue); 
    return defaultValue;
  }
  
  public int getInt(Object key, int defaultValue, Scope scope) {
    ScopedContext scopedContext = getScopedContext(scope);
    if (scopedContext != null)
      return getScopedContext(scope).getInt(key, defaultValue); 
    return defaultValue;
  }
  
  /**
   * Writing to an unregistered scope does nothing and reports no error.
   */
  public void set(Object key, Object value, Scope scope) {
    ScopedContext scopedContext = getScopedContext(scope);
    if (scopedContext != null)
      scopedContext.set(key, value); 
  }
  
  public <T> T get(Object key, Scope scope) {
    ScopedContext scopedContext = getScopedContext(scope);
    return (scopedContext != null) ? scopedContext.<T>get(key) : null;
  }
  
  public Object[] getArray(Object key, Scope scope) {
    ScopedContext scopedContext = getScopedContext(scope);
    if (scopedContext != null)
      return getScopedContext(scope).getArray(key); 
    return ArrayUtils.EMPTY_OBJECT_ARRAY;
  }
}
