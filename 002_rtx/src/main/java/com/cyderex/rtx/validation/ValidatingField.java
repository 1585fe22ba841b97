/*
 * Contract for one validatable form input: it exposes raw input strings, converted values, a value
 * setter and a delocalize step, reports validity, and applies a single rule through validateFor.
 */
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.components.FormAwareService;

public interface ValidatingField extends ValidatingFormElement, ValidatingProperty {
  FormAwareService getFormAwareService();
  String getInputValue() throws ValidationException;
  String[] getInputValues() throws ValidationException;
  Object[] getValues() throws ValidationException;
  void setValue(Object value) throws ValidationException;
  void delocalize(boolean keepInputs) throws Exception;
  boolean isValid();
  /**
   * The rule is typed on ValidatingField, so only field-level rules fit here; the returned policy
   * decides how the next rule proceeds.
   */
  NextValidationPolicy validateFor(ValidationRuleService<ValidatingField> rule) throws ValidationException;
}
