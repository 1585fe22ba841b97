package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;

import org.dom4j.Element;

/**
 * It is an helper class for implementing property-validation rule services. It extends
 * {@link AbstractValidationRuleService}.
 * 
 */
public abstract class PropertyValidationRuleService<T extends ValidatingProperty> extends AbstractValidationRuleService<T> {

	/**
	 * The descriptor must carry elementId, since the base constructor reads it.
	 */
	public PropertyValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}

	/**
	 * Sets the input-value of the property. If validating element is a
	 * {@link ValidatingField}, value is sets using 
	 * {@link ValidatingField#setValue(Object)} method.
	 * Otherwise nothing is done.
	 *
	 * @see ValidatingField#setValue(Object)
	 */
	protected final void setValue(T property, Object value) throws ValidationException {
		// For any other property kind the value is silently ignored.
		if (property instanceof ValidatingField) {
			((ValidatingField) property).setValue(value);
		}
	}
	
	/**
	 * Returns the input-value of the property. If validating element is a
	 * {@link ValidatingField}, value is returned using 
	 * {@link ValidatingField#getInputValue()} method.
	 * Otherwise the original {@link ValidatingProperty#getValue()} is used.
	 *
	 * @see ValidatingField#getInputValue()
	 * @see ValidatingProperty#getValue()
	 */
	protected final String getRawValue(T property) throws ValidationException {
		// A form field gives the raw user input; other properties convert their bound value with
		// BeanHelper.asString.
		if (property instanceof ValidatingField) {
			return ((ValidatingField) property).getInputValue();
		}
		return BeanHelper.asString(property.getValue());
	}
}
