package com.cyderex.rtx.context;

import java.util.Map;

/**
 * A session-scoped context. Changes made through a working copy reach this context's thread only
 * after synch() is called on the copy.
 */
public interface SessionContext extends ScopedContext {

    /**
     * Replaces the values of this map with those contained in the provided map.
     * 
     * @param map
     *            The new map of values.
     */
    public void replaceMap(Map<Object, Object> map);
    
	/**
	 * @return A working copy of this session context. The working copy includes
	 *         the current state of the context. No state of the working copy is visible to
	 * 		   other threads. However, the state of the working copy will be visible to the
	 * 		   thread of this session context after {@link ScopedContext#synch()} was invoked.
	 */
	public SessionContext createWorkingCopy();
	
}
