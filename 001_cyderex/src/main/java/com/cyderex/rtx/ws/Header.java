/*
 * Holds a header definition's name, id, default value and comment, taken either from a descriptor
 * element or from a plain name/value pair.
 */
package com.cyderex.rtx.ws;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class Header {
  private final String name;
  private final String id;
  private final String defaultValue;
  private final String description;

  public Header(Element descr) {
    this.name = descr.attributeValue("name");
    this.id = descr.attributeValue("id");
    // The element's text wins over its value attribute, and an empty result from both becomes
    // null, so the default is never an empty string.
    this.defaultValue = StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(descr.getText(), descr.attributeValue("value")), null);
    this.description = StringUtils.defaultIfEmpty(descr.valueOf("Comment"), null);
  }

  public Header(String name, String value) {
    this.name = name;
    // Without a descriptor the name doubles as the id and there is no description.
    this.id = name;
    this.defaultValue = value;
    this.description = null;
  }
  
  public String getId() {
    return this.id;
  }
  
  public String getName() {
    return this.name;
  }
  
  public String getDefaultValue() {
    return this.defaultValue;
  }
  
  public String getDescription() {
    return this.description;
  }

  @Override
  public String toString() {
    return new StringBuilder(String.valueOf(name))
        .append("[id:").append(id).append("]")
        .append("[defaultValue:").append(defaultValue).append("]")
    .toString();
  }
}
