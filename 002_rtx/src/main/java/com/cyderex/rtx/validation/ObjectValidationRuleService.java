package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidatingObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/**
 * It is an helper class for implementing object validation rule services. It extends
 * {@link AbstractValidationRuleService}.
 * 
 */
public abstract class ObjectValidationRuleService<T extends ValidatingObject> extends AbstractValidationRuleService<T> {

	/**
	 * Adds nothing to the base class; it only narrows the type parameter to ValidatingObject.
	 */
	public ObjectValidationRuleService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
	}

}
