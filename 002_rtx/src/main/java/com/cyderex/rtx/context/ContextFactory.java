/*
 * Static factory that creates the default application, session, request and form context
 * implementations; it cannot be instantiated.
 */
package com.cyderex.rtx.context;

public final class ContextFactory {
  private ContextFactory() {}
  
  public static ApplicationContext createNewApplicationContext(ApplicationContext parentApplicationContext) {
    return new DefaultApplicationContext(parentApplicationContext);
  }
  
  public static SessionContext createNewSessionContext() {
    return new DefaultSessionContext();
  }
  
  public static RequestContext createNewRequestContext() {
    return new DefaultRequestContext();
  }
  
  public static FormContext createNewFormContext() {
    return new DefaultFormContext();
  }
}
