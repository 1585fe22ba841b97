/*
 * Describes one field of a form unit: its id, name, type, localization flag, indexed list property
 * and owning service.
 */
package com.cyderex.rtx;

public interface RTXFormUnitField {
  public String getId();
  public String getName();
  public String getType();
  public boolean isLocalized();
  public String getIndexedListProperty();
  public RTXFormUnitService getUnitService();
}
