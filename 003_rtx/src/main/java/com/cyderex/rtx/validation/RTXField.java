package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;

/**
 * A single input field of a form. Input values are the raw request strings and are never
 * localized, while values are typed and delocalized. The single-value accessors serve plain
 * fields, and the array accessors serve list-typed fields. Errors added here are registered with
 * the form. validateFor runs one field rule and returns whether later rules still run.
 */
public interface RTXField extends RTXFormElement {

  /**
   * Returns the simple name of this unit field
   * 
   * @return the simple name of this unit field
   */
  public String getName();

  /**
   * Returns the unit service containing this field.
   * 
   * @return the unit service containing this field.
   */
  public RTXFormUnitService getUnitService();

  /**
   * Returns the field input value as provided by the request parameter. Field input values are always String objects or null. Returned
   * value is never localized.
   * 
   * @return the field input value as provided by the request parameter
   * @throws RTXException if an exception arises during execution
   */
  public String getInputValue() throws RTXException;

  /**
   * Returns the current field value as managed by the framework. Value returned is delocalized. If the field is of object type returns a bean of that type.
   * 
   * @return the current field value
   * @throws RTXException if an exception arises during execution
   */
  public Object getValue() throws RTXException;

  /**
   * Returns the field input value array as provided by the request parameter for fields of list&lt;T&gt; type. Array items are always String or null objects. 
   * Values returned are never localized.
   * 
   * @return the field input values as provided by the request parameter
   * @throws RTXException if an exception arises during execution
   */
  public String[] getInputValues() throws RTXException;
  
  /**
   * Returns the current field value as managed by the framework for fields of list&lt;T&gt; type. Values returned are delocalized. 
   * If the field is of list-object type returns a bean of that type.
   * 
   * @return the current field value
   * @throws RTXException if an exception arises during execution
   */
  public Object[] getValues() throws RTXException;

  /**
   * Assigns the current field value. Value provided is interpreted as it is aligned with field type. For datetime fields, date must be expressed according to xsd 
   * schemas date types, that is YYYY-MM-dd for dates, HH:mm:ss for time, yyyy-MM-dd'T'HH:mm:ss'Z' for dateTime (Z letter is achieved only when the 
   * delocalize parameter is false). For object fields values, a fields value map must be provided
   *
   * @param _value new field value
   * @throws RTXException if an exception arises during execution
   */
  public void setValue(Object _value) throws RTXException;

  /**
   * Dealocalize field value.
   * 
   * @param _clear specifies if an error has to be thrown in case of not parsable locale data
   * @throws RTXException if an exception arises during execution
   */
  public void delocalize(boolean _clear) throws RTXException;

  /**
   * Declares a new validation error. The new error is registered in the form objects and corresponding error messages can be accessed from the JSP.
   * 
   * @param _key message bundle key also used as view parameter in case of errors.
   * @return a new validation error that can be decorated with additional attributes
   * @throws RTXException if an exception arises during execution
   */  
  public ValidationError addError(String _key) throws RTXException;
  
  /**
   * Checks whether the field is valid.
   * 
   * @return true if the field is valid, false otherwise.
   */
  public boolean isValid();

  /**
   * Performs a field validation rule for this field.
   * 
   * @param _vRuleService the validation rule that has to validate this field
   * @return the policy telling whether the next rules have to be executed or skipped
   * @throws RTXException if an exception arises during execution
   */
  public NextValidationPolicy validateFor(RTXFieldValidationRuleService _vRuleService) throws RTXException;
}
