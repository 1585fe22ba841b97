package com.cyderex.rtx.context;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/**
 * Implementations run against a working copy of a navigation context and must call synch() on it
 * before returning, per the contract below.
 */
public interface Work<T> {
	
	/**
	 * <p>Executes <q>in the context</q> of a navigation context.</p>
	 * 
	 * <p>Implementation has to call ({@link ScopedContext#synch()}) on 
	 * the navigation context before returning.</p>
	 * 
	 * @param navigationContext
	 *            The navigation context in which the work is executed.
	 * @param rtx
	 *            The rtx manager that starts the work.
	 * @return The result of this work.
	 * @throws RTXException
	 *             If an error occurs during the work.
	 * @throws IllegalArgumentException
	 *             If the specified target is not a working copy of a navigation
	 *             context.
	 * @see NavigationContext#createWorkingCopy()
	 * @see NavigationContext#isWorkingCopy()
	 */
	public T execute(final NavigationContext navigationContext, final RTXManager rtx) throws RTXException;

}
