/*
 * A form is itself a field container, and so a form element, as well as a validating object. It
 * gives rules the page and submit link ids, the module, form, session and navigation contexts, the
 * locale, and the fields that share an id. Only the session and navigation getters and the id
 * lookup declare RTXException.
 */
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.NextValidationPolicy;
import com.cyderex.data.validation.ValidatingObject;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;

import java.util.List;
import java.util.Locale;

public interface ValidatingForm extends ValidatingFieldContainer, ValidatingObject {
  String getPageId();
  String getSubmitLinkId();
  ModuleContext getModuleContext();
  FormContext getFormContext();
  SessionContext getSessionContext() throws RTXException;
  NavigationContext getNavigationContext() throws RTXException;
  Locale getLocale();
  List<ValidatingField> getFieldsById(String id) throws RTXException;
  FormAwareService getValidatingFormAwareService();
  /**
   * Unlike the field variant, form validation also receives a FormAwareService alongside the rule.
   */
  NextValidationPolicy validateFor(ValidationRuleService<ValidatingForm> rule, FormAwareService fas) throws ValidationException;
}
