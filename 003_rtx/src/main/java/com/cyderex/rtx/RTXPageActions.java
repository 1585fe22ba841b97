package com.cyderex.rtx;

import java.util.List;
import java.util.Map;

/**
 * Interface for performing page actions like showing opened or closed modal page etc.
 */
public interface RTXPageActions {
	/**
	 * The list of of modal page declared to be closed before the current page service is processed.
	 * 
	 * @return The list of pageExpressions.
	 */
	List getClosedPagesLists();

	/**
	 * Checks if a modal page computation is opened that should be closed before the current page computation.
	 * 
	 * @return true is some computation should be returned before the current page computation.
	 */
	boolean isClosedPagePrepare();

	/**
	 * A modal page to show after the current page computation.
	 * 
	 * @return the expression to be used for the pageExpressions of this page.
	 */
	String getOpenedPage();

	/**
	 * Returns the window parameters map to be sent to the page if it is opened in a window using a OverflowSelector.
	 * 
	 * @return the Map of parameters.
	 */
	Map getWindowParams();
}
