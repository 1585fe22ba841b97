/*
 * Shared base for form parts: each exposes its owning form, parent element and bean.
 */
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidatingElement;

public interface ValidatingFormElement extends ValidatingElement {
  ValidatingForm getForm();
  ValidatingFormElement getParentElement();
  Object getBean();
}
