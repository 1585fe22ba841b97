/*
 * Runtime service behind a form unit: it lists its fields, finds one by id and reads a field value
 * from a form bean. It fills fields from a context map and a default-values string, localizes them
 * for a locale and provides validation support.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.validation.ValidationSupport;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface RTXFormUnitService extends RTXService {
  public Object getFieldValue(RTXFormBean bean, String fieldId) throws RTXException;
  public void populateFields(RTXFormBean form, Map context, String defaultValues) throws RTXException;
  public void localizeFields(RTXFormBean form, Locale locale, Map request) throws RTXException;
  public ValidationSupport getValidationSupport();
  public List getFields();
  public RTXFormUnitField getFieldById(String fieldId);
}
