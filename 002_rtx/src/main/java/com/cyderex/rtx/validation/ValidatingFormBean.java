/*
 * A form bean that validates itself against a navigation context and an RTXManager, returning the
 * errors found as a list.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;

public interface ValidatingFormBean extends FormBean {
  List<ValidationError> validate(NavigationContext navigationContext, RTXManager rtx) throws RTXException;
}
