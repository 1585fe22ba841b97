package com.cyderex.rtx.form;

import java.util.List;

/**
 * This interface should be implemented by objects that specify the composition
 * of a form object.
 */
public interface FormBeanSupport {

  /**
   * Returns the list describing the properties of the form bean.
   * @return The list.
   */
  public List<FormBeanProperty> getProperties();
}
