package com.cyderex.rtx.components;

/**
 * Specializes {@link FormAwareService} service for a form based on a dynamic form.
 */
public interface DynamicFormAwareService extends FormAwareService {

	/**
	 * Whether form is based on a dynamic form.
	 * @return <code>true</code> if form is based on a dynamic form, <code>false</code> otherwise.
	 */
	boolean isFormBased();

	/**
	 * Whether given parameter is a form based parameter.
	 * @param paramName name of parameter
	 * @return <code>true</code> if given parameter is form based, <code>false</code> otherwise.
	 */
	boolean isFormBasedParameter(String paramName);
	
}
