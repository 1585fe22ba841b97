package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.ModuleContext;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The root container of a form tree, tied to a page, a transport link and a module context. Errors
 * added here accumulate in getValidationErrors for the current step. getFieldsById searches the
 * whole tree, including fields inside containers, so it can return several fields for one simple
 * name. The session map returned here can be written to.
 */
public interface RTXForm extends RTXFieldContainer {

  /**
   * Returns the current page element identifier
   *
   * @return the current page element identifier
   */
  public String getPageId();

  /**
   * Returns the identifier of the transport link that performs the execution for this form
   *
   * @return the identifier of the transport link that performs the execution for this form
   */
  public String getLinkId();

  /**
   * Returns the current module context
   *
   * @return the current module context
   */
  public ModuleContext getModuleContext();

  /**
   * Declares a new validation error. The new error is registered in the form objects and corresponding error messages can be accessed from the JSP.
   * 
   * @param _key message bundle key also used as view parameter in case of errors.
   * @return a new validation error that can be decorated with additional attributes
   * @throws RTXException if an exception arises during execution
   */  
  public ValidationError addError(String _key) throws RTXException;

  /**
   * Performs a unit validation rule for this form.
   * 
   * @param _vRuleService the validation rule that has to validate this form
   * @param _unit the form unit service
   * @return the policy telling whether the next rules have to be executed or skipped
   * @throws RTXException if an exception arises during execution
   */
  public NextValidationPolicy validateFor(RTXUnitValidationRuleService _vRuleService, RTXFormUnitService _unit) throws RTXException;

  /**
   * Returns the current list of all the validation errors generated in the current step.
   * You can add additional errors to this list at any time invoking addError method on this interface.
   *
   * @return the current list of all the validation errors generated in the current step
   */
  public List /*<ValidationError>*/ getValidationErrors();

  /**
   * Returns the current form context used to provide inputs for this form
   * @return the current form context
   */
  public Map /*<String,Object>*/ getFormContext();

  /**
   * Returns an updatable session content representing a map of the session scope objects.
   *
   * @return an updatable representation of the session scope
   * @throws RTXException if an exception arises during execution
   */
  public Map getSessionContext() throws RTXException;
  
  /**
   * Returns the current Locale of this form
   * 
   * @return the current Locale of this form
   */
  public Locale getLocale();
  
  /**
   * Returns all fields in this form and all children fields of field containers having the specified simple name.
   * 
   * @param _simpleName simple name of the field to search in this form tree
   * @return all fields in this form and all children fields of field containers having the specified simple name
   * @throws RTXException if an exception arises during execution
   */
  public List /*<RTXField>*/ getFieldsById(String _simpleName) throws RTXException;
}
