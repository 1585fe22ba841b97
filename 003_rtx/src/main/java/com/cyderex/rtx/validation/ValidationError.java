package com.cyderex.rtx.validation;

import com.cyderex.rtx.core.BeanHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class representing a data validation error.
 * Developer can store in this class any information needed to construct an error message.
 */
public final class ValidationError {

  /**
   * Constant representing the name of the key to access error key value of this error
   */
  public static final String ERROR_KEY = "ERROR_KEY";

  /**
   * Constant representing the name of the key to access the RTXFormElement that has generated this error
   */
  public static final String RTX_FORM_ELEMENT = "RTX_FORM_ELEMENT";

  /**
   * Constant representing the name of the key to access error bundle key (error identifier) value of this error
   */
  public static final String BUNDLE_KEY = "BUNDLE_KEY";

  /**
   * Constant representing the name of the key to access fieldName value (used by error messages)
   */
  public static final String FIELD_NAME_ARG = "fieldName";

  /**
   * Constant representing the name of the key to access fieldValue value (used by error messages)
   */
  public static final String FIELD_VALUE_ARG = "fieldValue";

  /**
   * Constant representing the name of the key to access unitName value (used by error messages)
   */
  public static final String UNIT_NAME_ARG = "unitName";

  /**
   * The bundle key, error key, form element and arguments share one map. Each name holds one
   * value, and a later put replaces an earlier one, so an argument named BUNDLE_KEY overwrites the
   * key.
   */
  private final Map valueMap = new HashMap();

  private final Set args = new HashSet();

  /**
   * Constructor creating an error with a given error key (bundle key) to identify its type.
   *
   * @param _key Error key (Bundle key) identifying the type of this error.
   */
  public ValidationError(String _key) {
    valueMap.put(BUNDLE_KEY, _key);
  }

  /**
   * Assigns a form element that has generated this error.
   *
   * @param _f Unit / Field Description
   * @return this validation error object
   */
  public ValidationError formElement(RTXFormElement _f) {
    valueMap.put(RTX_FORM_ELEMENT, _f);
    return this;
  }

  /**
   * Assigns a different error key to this validation error.
   *
   * @param _key New error key identifying the type of this error.
   * @return this validation error object
   */
  public ValidationError errorKey(String _key) {
    // The error key is stored apart from the bundle key set in the constructor. Both stay readable
    // through get.
    valueMap.put(ERROR_KEY, _key);
    return this;
  }

  /**
   * Assigns a string value to a given parameter of this error.
   *
   * @param _name Error parameter name
   * @param _value Error parameter value
   * @return this validation error object
   */
  public ValidationError arg(String _name, String _value) {
    // A null value is stored as a mapping to null, which get cannot tell apart from a missing
    // name.
    valueMap.put(_name, _value);
    args.add(_name);
    return this;
  }

  /**
   * Assigns an int value to a given parameter of this error.
   *
   * @param _name Error parameter name
   * @param _value Error parameter value
   * @return this validation error object
   */
  public ValidationError arg(String _name, int _value) {
    valueMap.put(_name, new Integer(_value));
    args.add(_name);
    return this;
  }

  /**
   * Assigns a long value to a given parameter of this error.
   *
   * @param _name Error parameter name
   * @param _value Error parameter value
   * @return this validation error object
   */
  public ValidationError arg(String _name, long _value) {
    valueMap.put(_name, new Long(_value));
    args.add(_name);
    return this;
  }

  /**
   * Assigns a float value to a given parameter of this error.
   *
   * @param _name Error parameter name
   * @param _value Error parameter value
   * @return this validation error object
   */
  public ValidationError arg(String _name, float _value) {
    // A float is widened to Double, so float and double arguments read back as the same type.
    valueMap.put(_name, new Double(_value));
    args.add(_name);
    return this;
  }

  /**
   * Assigns a double value to a given parameter of this error.
   *
   * @param _name Error parameter name
   * @param _value Error parameter value
   * @return this validation error object
   */
  public ValidationError arg(String _name, double _value) {
    valueMap.put(_name, new Double(_value));
    args.add(_name);
    return this;
  }

  /**
   * Assigns an object to a given parameter of this error.
   *
   * @param _name Error parameter name
   * @param _value Error parameter value
   * @return this validation error object
   */
  public ValidationError arg(String _name, Object _value) {
    valueMap.put(_name, _value);
    args.add(_name);
    return this;
  }

  /**
   * Returns the bundle key, error key, form element or an argument by name, or null when it is
   * absent.
   */
  public Object get(String _name) {
    return valueMap.get(_name);
  }

  public String toString() {
    // A null bundle key makes the StringBuffer constructor throw NullPointerException. Each entry
    // in args is appended as "[name=value]" after the key.
    StringBuffer buf = new StringBuffer((String) valueMap.get(BUNDLE_KEY));
    for (Iterator i = args.iterator(); i.hasNext();) {
      String arg = (String) i.next();
      buf.append(new StringBuffer("[").append(arg).append("=").toString());
      Object argValue = valueMap.get(arg);
      buf.append(BeanHelper.asString(argValue));
      buf.append(']');
    }
    return buf.toString();
  }
}
