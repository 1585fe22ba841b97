package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

/**
 * DefaultFormValidationSupport collects rules implementing this and exposes them through
 * getContentAwareValidationRules.
 */
public interface ContentAwareValidationRuleService {
	/**
	 * Initialize the values used by a validation rule that needs the content.
	 * 
	 * @param navigationContext
	 *            a {@link NavigationContext}
	 * @throws RTXException
	 */
	public void computeContent(NavigationContext navigationContext) throws RTXException;
}
