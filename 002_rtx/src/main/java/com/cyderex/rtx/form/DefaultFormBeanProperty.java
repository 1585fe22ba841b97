package com.cyderex.rtx.form;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Implements the FormBeanProperty interface reading its contents from a
 * descriptor element.
 */
public final class DefaultFormBeanProperty implements FormBeanProperty {

  private final String name;
  private final String type;
  private final boolean autoInit;
  private final boolean indexed;
  private final List<FormBeanProperty> properties;

  /**
   * Builds a FormBeanProperty taking its contents from the given descriptor.
   * @param descr The descriptor of this property.
   * @param service The service used to read the descriptor.
   */
  public DefaultFormBeanProperty(Element descr, Service service)
      throws RTXException {
    this.name = descr.valueOf("@name");
    this.type = descr.valueOf("@type");
    // Only the exact lowercase string "true" enables the flag. A missing attribute, "TRUE" or
    // "yes" all leave it false; the same applies to @indexed.
    this.autoInit = "true".equals(descr.valueOf("@init"));
    this.indexed = "true".equals(descr.valueOf("@indexed"));
    // Nested Property children become sub-properties through this same constructor, so a
    // descriptor can describe a tree of any depth.
    List<Element> propDescrList = DescriptorHelper.getChildren(descr, 
        "Property", false, (RTXService) service);
    if (!propDescrList.isEmpty()) {
      List<FormBeanProperty> temp = new ArrayList<FormBeanProperty>();
      for(Element propDescr: propDescrList) {
        temp.add(new DefaultFormBeanProperty(propDescr, service));
      }
      // Both branches store a read-only list, so getProperties never returns null and callers
      // cannot modify it.
      this.properties = Collections.unmodifiableList(temp);
    } else {
      this.properties = Collections.emptyList();
    }
  }

  /** {@inheritDoc} **/
  public String getName() {
    return name;
  }

  /** {@inheritDoc} **/
  public String getType() {
    return type;
  }

  /** {@inheritDoc} **/
  public boolean isAutoInit() {
    return autoInit;
  }

  /** {@inheritDoc} **/
  public boolean isIndexed() {
    return indexed;
  }

  /** {@inheritDoc} **/
  public List<FormBeanProperty> getProperties() {
    return properties;
  }

  /** {@inheritDoc} **/
  public String toString() {
    return new StringBuilder(this.name).append("[type:")
        .append(this.type).append("][indexed:")
        .append(this.indexed).append("][autoInit:")
        .append(this.autoInit).append("]").toString();
  }
}
