package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidatingElement;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import org.dom4j.Element;

/**
 * It is an helper class for implementing validation rules RTX services.
 * It gives a set of methods to get the validation rule element id (specified
 * in the descriptor), the RTX type name and a flag that tells if it has a
 * custom error message or not.  
 * 
 */
public abstract class AbstractValidationRuleService<T extends ValidatingElement> extends AbstractService implements ValidationRuleService<T> {

	private final String elementId;
	private final String typeName;
	private final boolean customErrorMessage;
	
	public AbstractValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		// The id of the element this rule validates; the form support groups rules by this value.
		this.elementId = DescriptorHelper.getAttribute(descr, "elementId", true, this);
		// The type name is the descriptor's element tag name, not an attribute.
		this.typeName = descr.getName();
		// Only the exact string "true" enables a custom message; a missing attribute or any other
		// value means the default message.
		this.customErrorMessage = "true".equals(DescriptorHelper.getAttribute(descr, "customErrorMessage", false, this));
	}

	public final String getBundleKey() {
		// A custom message uses the service name as key; otherwise the type name plus ".error",
		// e.g. type "Length" gives "Length.error".
		return this.customErrorMessage ? getName() : new StringBuilder(String.valueOf(typeName)).append(".error").toString();
	}
	
	/**
	 * Returns true if the validation rule has a custom error message, false
	 * if it has a default error message.
	 */
	protected final boolean hasCustomErrorMessage() {
		return this.customErrorMessage;
	}
	
	/**
	 * Returns the element id specified in the XML descriptor.
	 */
	public String getElementId() {
		return this.elementId;
	}
	
	/**
	 * Returns the type name specified in the XML descriptor.
	 */
	public final String getTypeName() {
		return this.typeName;
	}
	
}
