/*
 * Builds an immutable description of one form-data parameter from a dom4j descriptor element.
 * createNew reads the id, name and parameterType attributes and the Comment child through
 * DescriptorHelper. The private constructor then turns the type text into a FormDataParameterType,
 * so an unknown type makes creation fail with RTXException.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.DescriptorHelper;

import org.dom4j.Element;

public class FormDataParameter
{
  public static enum FormDataParameterType {
    FILE("File"), STRING("Text");
    private final String stringType;

    FormDataParameterType(final String stringType) {
      this.stringType = stringType;
    }

    /**
     * Matching is exact and case-sensitive. Only "File" and "String" map to constants, and any
     * other text, null included, throws RTXException.
     */
    public static FormDataParameterType of(final String type) throws RTXException {
      if ("File".equals(type)) {
        return FILE;
      }
      if ("String".equals(type)) {
        return STRING;
      }
      throw new RTXException("Unrecognized form-data parameter type " + type);
    }

    @Override
    public String toString() {
      return stringType;
    }
  }

  private final String id;
  private final String name;
  private final FormDataParameterType type;
  private final String description;

  public static FormDataParameter createNew(Element descr, Service service) throws RTXException
  {
    String id = DescriptorHelper.getAttribute(descr, "id", true, service);
    String name = DescriptorHelper.getAttribute(descr, "name", true, service);
    String description = DescriptorHelper.getChildValue(descr, "Comment", false, service);
    String type = DescriptorHelper.getAttribute(descr, "parameterType", true, service);

    return new FormDataParameter(id, name, description, type);
  }

  private FormDataParameter(final String id, final String name, final String description, final String type) throws RTXException {
    this.id = id;
    this.name = name;
    this.description = description;
    // The type is converted last, after the other fields are assigned, but a throw here still
    // aborts the whole construction.
    this.type = FormDataParameterType.of(type);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public FormDataParameterType getType() {
    return type;
  }
}
