/*
 * Presents a form unit as a synthetic string field, so the unit can be handled like any field. The
 * field is never localized, has no indexed list property, and its name falls back to the unit id
 * when the unit name is empty.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;

import org.apache.commons.lang.StringUtils;

public class CheckedObjectField implements RTXFormUnitField {

  public static final String CHECKED_SUFFIX = "Checked";

  private final RTXFormUnitService service;

  public CheckedObjectField(RTXFormUnitService _service) {
    service = _service;
  }

  public RTXFormUnitService getUnitService() {
    return service;
  }

  public String getType() {
    return "string";
  }

  public boolean isLocalized() {
    return false;
  }

  public String getName() {
    return StringUtils.defaultIfEmpty(service.getName(), service.getId());
  }

  public String getId() {
    // The id is the unit id plus the suffix: unit id "form1" gives "form1Checked", and a null unit
    // id gives "nullChecked" through String.valueOf.
    return new StringBuffer(String.valueOf(service.getId())).append(CHECKED_SUFFIX).toString();
  }

  public String getIndexedListProperty() {
    return null;
  }
}
