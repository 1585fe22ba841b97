/*
 * Navigation context that keeps one ScopedContext per Scope in a HashMap. The constructor always
 * registers the manager's application context first, and the factory methods then add request and
 * session contexts. A later registration for the same scope replaces the earlier one.
 */
package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXManager;

import java.util.HashMap;
import java.util.Map;

public class DefaultNavigationContext extends AbstractNavigationContext {
  protected final NavigationStatus status;
  
  protected final Map<Scope, ScopedContext> scopedContexts = new HashMap<Scope, ScopedContext>();
  
  protected DefaultNavigationContext(NavigationStatus status, RTXManager rtx) {
    super(rtx);
    this.status = status;
    registerScopedContext(rtx.getApplicationContext());
  }
  
  protected void registerScopedContext(ScopedContext scopedContext) {
    if (scopedContext != null)
      this.scopedContexts.put(scopedContext.getScope(), scopedContext); 
  }
  
  /**
   * The lock object is the scoped context itself, so callers synchronizing on it share a monitor
   * with anything else locking that same context instance.
   */
  public synchronized Object getLock(Scope scope) {
    return getScopedContext(scope);
  }
  
  public ScopedContext getScopedContext(Scope scope) {
    return this.scopedContexts.get(scope);
  }
  
  /**
   * Removes the key from every registered scope, including the shared application context.
   */
  public void remove(Object key) {
    for (ScopedContext scopedContext : this.scopedContexts.values())
      scopedContext.remove(key); 
  }
  
  public static final NavigationContext provideNewEmpty(RTXManager rtx) {
    DefaultNavigationStatus status = new DefaultNavigationStatus();
    DefaultNavigationContext context = new DefaultNavigationContext(status, rtx);
    context.registerScopedContext(new DefaultRequestContext());
    context.registerScopedContext(new DefaultSessionContext());
    return context;
  }
  
  /**
   * Supplied contexts are registered in order, so the last one given for a scope wins and may
   * replace the application context registered by the constructor; null entries are skipped.
   */
  public static final NavigationContext provideNew(RTXManager rtx, ScopedContext... contexts) {
    DefaultNavigationStatus status = new DefaultNavigationStatus();
    DefaultNavigationContext context = new DefaultNavigationContext(status, rtx);
    if (contexts != null)
      for (ScopedContext scopedContext : contexts) {
        if (scopedContext != null)
          context.registerScopedContext(scopedContext); 
      }  
    // fall back to fresh request and session contexts when none were supplied
    if (!context.scopedContexts.containsKey(Scope.REQUEST))
      context.registerScopedContext(new DefaultRequestContext()); 
    if (!context.scopedContexts.containsKey(Scope.SESSION))
      context.registerScopedContext(new DefaultSessionContext()); 
    return context;
  }
  
  public NavigationStatus getStatus() {
    return this.status;
  }
}
