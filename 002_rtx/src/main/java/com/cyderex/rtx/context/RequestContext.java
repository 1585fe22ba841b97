/*
 * A ScopedContext for request data whose createWorkingCopy returns a RequestContext.
 */
package com.cyderex.rtx.context;

public interface RequestContext extends ScopedContext {
	
	@Override
	RequestContext createWorkingCopy();

}
