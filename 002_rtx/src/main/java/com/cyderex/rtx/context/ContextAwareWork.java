/*
 * Runs a unit of work in a child navigation context, then merges selected results back into the
 * caller's context. The child gets a working copy of the caller's request context and shares its
 * session context. While doExecute runs, the thread-local navigation status points at the child
 * context's status. The finally block restores the caller's status and copies back request entries
 * holding Transactions, the model's link-preserved parameters, the three session flags and
 * volatile resources. This happens even when doExecute throws.
 */
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Transaction;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.core.ThreadLocalContext;

public abstract class ContextAwareWork<T> implements Work<T> {
  public T execute(NavigationContext context, RTXManager rtx) throws RTXException {
    NavigationContext workContext = DefaultNavigationContext.provideNew(rtx, 
        context.getRequestContext().createWorkingCopy(), context
        .getSessionContext());
    try {
      ThreadLocalContext.setNavigationStatus(workContext.getStatus());
      return doExecute(workContext, rtx);
    } finally {
      ThreadLocalContext.setNavigationStatus(context.getStatus());
      // propagate transactions and preserved state back to the calling context
      for (ImmutablePair<Object, Object> entry : workContext.getRequestContext()) {
        if (entry.second instanceof Transaction)
          context.set(entry.first, entry.second, Scope.REQUEST); 
      } 
      // A parameter the work removed or never set is written back as null, which clears it in the
      // caller's request context wherever set treats null as removal.
      for (String paramName : rtx.getModelService().getLinkPreservedParameters())
        context.set(paramName, workContext.get(paramName, Scope.REQUEST), Scope.REQUEST); 
      context.set("CLEAR_SESSION", workContext.get("CLEAR_SESSION", Scope.REQUEST), Scope.REQUEST);
      context.set("RENEW_SESSION", workContext.get("RENEW_SESSION", Scope.REQUEST), Scope.REQUEST);
      context.set("INVALIDATE_SESSION", workContext.get("INVALIDATE_SESSION", Scope.REQUEST), Scope.REQUEST);
      VolatileResources.mergeVolatileResources(workContext.getRequestContext(), context.getRequestContext());
    } 
  }
  
  protected abstract T doExecute(NavigationContext context, RTXManager rtx) throws RTXException;
}
