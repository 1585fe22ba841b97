/*
 * Form-scope context backed by a synchronized HashMap; createWorkingCopy returns this instance, so
 * a copy shares every entry.
 */
package com.cyderex.rtx.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class DefaultFormContext extends AbstractMapBasedContext implements FormContext {
  private static final long serialVersionUID = 1L;
  
  private final Map<Object, Object> map = Collections.synchronizedMap(new HashMap<Object, Object>());
  
  public DefaultFormContext() {
    super(Scope.FORM);
  }
  
  protected Map<Object, Object> getContextMap() {
    return this.map;
  }
  
  public DefaultFormContext createWorkingCopy() {
    return this;
  }
}
