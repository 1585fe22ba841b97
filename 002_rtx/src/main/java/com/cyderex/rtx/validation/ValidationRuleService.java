/*
 * A validation rule for one element type that is also an RTX Service.
 */
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidatingElement;
import com.cyderex.data.validation.ValidationRule;
import com.cyderex.rtx.Service;

public interface ValidationRuleService<T extends ValidatingElement> extends Service, ValidationRule<T> {
}
