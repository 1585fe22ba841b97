/*
 * Application-wide scoped context that exposes a parent context and can give a working copy.
 */
package com.cyderex.rtx.context;

public interface ApplicationContext extends ScopedContext {
  ApplicationContext getParentContext();
  
  ApplicationContext createWorkingCopy();
}
