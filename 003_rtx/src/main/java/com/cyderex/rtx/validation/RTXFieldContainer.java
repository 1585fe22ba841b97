package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

import java.util.List;

/**
 * A form element that holds child form elements. The form itself is one.
 */
public interface RTXFieldContainer extends RTXFormElement {
  
  /**
   * Returns a list of all children of this field container.
   * @return a list of all children of this field container
   * @throws RTXException if an exception arises during execution
   */
  public List /*<RTXFormElement>*/ getChildren() throws RTXException;
}
