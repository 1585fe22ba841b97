/*
 * A form element that holds child elements, readable through a wildcard-typed list.
 */
package com.cyderex.rtx.validation;

import java.util.List;

public interface ValidatingFieldContainer extends ValidatingFormElement {
  List<? extends ValidatingFormElement> getChildren();
}
