package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

/**
 * The common view of every node in a form tree. getElementById returns null when nothing matches.
 * getParentFormElement returns the unit service when the element has no registered parent.
 */
public interface RTXFormElement {

  /**
   * Returns the field identifier
   * 
   * @return the field identifier
   */
  public String getId();

  /**
   * Returns the form field belongs to
   * @return the form field belongs to
   */
  public RTXForm getForm();

  /**
   * Returns a form element stored in the current form tree or null if no element has been found
   *
   * @param _id Simple name (id) of the searched element to find
   * @return a form element stored in the current form tree or null if no element has been found
   */
  public RTXFormElement getElementById(String _id) throws RTXException;

  /**
   * Returns the declaring field parent element or the unit service if no parent element is registered for this field
   *
   * @return the declaring field parent element or the unit service if no parent element is registered for this field
   */
  public RTXFormElement getParentFormElement();

  /**
   * Returns the runtime javabean representing this element tree.
   *
   * @return the runtime javabean representing this element tree.
   */
  public Object getBean();
}
