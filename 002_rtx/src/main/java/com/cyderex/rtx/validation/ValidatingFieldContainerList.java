/*
 * A form element holding field containers by position, with indexOf for reverse lookup.
 */
package com.cyderex.rtx.validation;

public interface ValidatingFieldContainerList extends ValidatingFormElement {
  int getSize();
  ValidatingFieldContainer getFieldContainerAt(int index);
  int indexOf(ValidatingFieldContainer container);
}
