package com.cyderex.rtx.validation;

import com.cyderex.rtx.context.FormContext;

import java.util.List;
import java.util.Set;

/**
 * Per-form access to validation rules, per-link enable flags and visibility of fields and
 * components.
 */
public interface FormValidationSupport {
	
	public Set<String> getValidationLinks();
	
	public List<ValidationRuleService<ValidatingForm>> getComponentValidationRules();
	
	public List<ValidationRuleService<ValidatingField>> getFieldValidationRules(String fieldId);
	
	/**
	 * Link ids come from ValidationLink entries; getValidationLinks returns those that validate.
	 */
	public boolean isValidationEnabled(String linkId);
	
	public boolean isFieldValidationEnabled(String fieldId, String linkId);
	
	public boolean isValidationRuleEnabled(String validationRuleId, String linkId);
	
	/**
	 * Visibility combines a flag in the form context with the configured condition.
	 */
	public boolean isFieldVisible(String fieldId, FormContext formContext);
	
	public boolean isFormAwareComponentVisible(String componentId, FormContext formContext);

	/**
	 * Returns all the input parameters of validation rules.
	 * 
	 * @return a not null set of property names
	 */
	public Set<String> getInputParameterNames();
	
	/**
	 * Returns all the content-aware validation rule service of a form. 
	 */
	public List<ContentAwareValidationRuleService> getContentAwareValidationRules();
	
	/**
	 * Releases the validation rule services created for the form.
	 */
	public void dispose();
	
}
