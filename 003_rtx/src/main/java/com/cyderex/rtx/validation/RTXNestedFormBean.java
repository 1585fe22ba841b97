package com.cyderex.rtx.validation;

import java.util.Map;

/**
 * This interface must be implemented by all the JavaBeans representing nested forms.
 */
public interface RTXNestedFormBean {

  /**
   * Checks if this nested bean is empty.
   * Note that this method signature differs from the standard Collection's isEmpty because it does not refer to an internal collection but to a field of the bean. 
   * @return true if this nested bean is empty
   */
  public boolean isEmpty();
  
  /**
   * Assigns a new value to the specified field. This method is essentially a shortcut for getMap().put(key,value).
   * @param _structName the name of the field structure
   * @param _value the new value of the field
   */
  public void setValue(String _structName, Object _value);

  /**
   * Reads a field value of the current form struct.
   * @param _structName the name of the field struct
   * @return the current value of the field
   */
  public Object getValue(String _structName);

  /**
   * Returns the struct map associated to this nested bean (delocalized).
   * @return struct The struct map associated to this nested bean (delocalized).
   */
  public Map getMap();
  
}
