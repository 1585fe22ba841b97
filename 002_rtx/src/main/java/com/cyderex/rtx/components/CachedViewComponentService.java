package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/**
 * Implementations build the result bean that callers cache per request;
 * AbstractViewComponentService narrows the return type to ViewComponentBean.
 */
public interface CachedViewComponentService extends ViewComponentService {
	
	/**
	 * Returns a {@link ViewComponentBean} containing the result of the view component execution.
	 * 
	 * @param context
	 * @return
	 * @throws RTXException
	 */
	Object createResultBean(NavigationContext context) throws RTXException;
}
