/*
 * Application-scope context backed by a synchronized HashMap. A context with no parent reports
 * itself as its parent, and a working copy is this same instance, so changes made through a copy
 * are shared.
 */
package com.cyderex.rtx.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class DefaultApplicationContext extends AbstractMapBasedContext implements ApplicationContext {
  private static final long serialVersionUID = 1L;
  
  private final Map<Object, Object> map = Collections.synchronizedMap(new HashMap<Object, Object>());
  
  private ApplicationContext parentContext;
  
  DefaultApplicationContext(ApplicationContext parentContext) {
    super(Scope.APPLICATION);
    this.parentContext = parentContext;
  }
  
  protected Map<Object, Object> getContextMap() {
    return this.map;
  }
  
  public ApplicationContext getParentContext() {
    if (this.parentContext == null)
      return this; 
    return this.parentContext;
  }
  
  public ApplicationContext createWorkingCopy() {
    return this;
  }
}
