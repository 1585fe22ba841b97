package com.cyderex.rtx.form;

import java.util.List;

/**
 * This interface should be implemented by objects that specify the input
 * fields in a form object.
 */
public interface FormBeanProperty {

  /** @return The property name. */
  public String getName();

  /** @return The property type. **/
  public String getType();

  /** @return If auto init property is enabled. */
  public boolean isAutoInit();

  /** @return If indexed property is enabled. */
  public boolean isIndexed();

  /** @return The sub properties. */
  public List<FormBeanProperty> getProperties();

}
