/*
 * Describes one query-string parameter read from a descriptor element: its id, a name with spaces
 * removed, an optional XSD provider referenced by id, a type mapping, a default value and a
 * comment. createNew prepares these, and the private constructor derives the base type through
 * computeXsdBaseType. That lookup prefers a simple type found through the provider, then a lookup
 * by the mapping's name, and finally falls back to string.
 */
package com.cyderex.rtx.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdObjectType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class QueryStringParameter {
  private final String id;
  private final String name;
  private final IXsdProvider xsdProvider;
  private final String xsdMapping;
  private final XsdBaseType xsdBaseType;
  private final Object defaultValue;
  private final String description;

  public static QueryStringParameter createNew(Element descr, RTXService service) throws RTXException {
    String id = DescriptorHelper.getAttribute(descr, "id", true, service);
    // Every space is stripped from the name, so "page size" becomes "pageSize".
    String name = StringUtils.remove(DescriptorHelper.getAttribute(descr, "name", true, service), " ");
    IXsdProvider xsdProvider = null;
    XsdService xsdService = XsdService.get(service);
    if (!StringUtils.isBlank(descr.valueOf("@xsdProvider"))) {
      xsdProvider = xsdService.getXsdProviderById(descr.valueOf("@xsdProvider"));
    }
    String xsdMapping = descr.valueOf("@xsdType");
    // A blank xsdType falls back to a mapping built from the string type's qualified name.
    if (StringUtils.isBlank(xsdMapping))
      xsdMapping = new StringBuilder(String.valueOf(XsdBaseType.STRING.qName.toString())).append(XsdObjectType.SIMPLE_TYPE).toString();

    Object defaultValue = null;
    String _value = descr.valueOf("@value");
    if (!StringUtils.isBlank(_value)) {
      // A value containing "|" becomes a String array. StringUtils.split drops empty tokens, so
      // "a||b" gives ["a", "b"] and "|" alone gives an empty array. Any other value stays a single
      // String, and a blank value leaves the default null.
      if (StringUtils.contains(_value, "|")) {
        defaultValue = StringUtils.split(_value, "|");
      } else {
        defaultValue = _value;
      }
    }
    return new QueryStringParameter(id, name, xsdMapping, xsdProvider, defaultValue, descr);
  }

  private QueryStringParameter(String id, String name, String xsdMapping, IXsdProvider xsdProvider, Object defaultValue, Element descr) throws RTXException {
    super();
    this.id = id;
    this.name = name;
    this.xsdMapping = xsdMapping;
    this.xsdBaseType = computeXsdBaseType(xsdMapping, xsdProvider);
    this.xsdProvider = xsdProvider;
    this.defaultValue = defaultValue;
    this.description = StringUtils.defaultIfEmpty(descr.valueOf("Comment"), null);
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getXsdMapping() {
    return this.xsdMapping;
  }

  public XsdBaseType getXsdBaseType() {
    return this.xsdBaseType;
  }

  public IXsdProvider getXsdProvider() {
    return this.xsdProvider;
  }

  public String getDescription() {
    return this.description;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  private static XsdBaseType computeXsdBaseType(String xsdMapping, IXsdProvider xsdProvider) throws RTXException {
    if (xsdProvider != null) {
      XmlSchemaObject xmlSchemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdMapping);
      // Unlike the body-parameter lookup, the schema object itself must be a simple type and is
      // not resolved further. Any other kind of object falls through to the name lookup.
      if (xmlSchemaObject instanceof XmlSchemaSimpleType) {
        return XsdBaseType.get((XmlSchemaSimpleType) xmlSchemaObject, xsdProvider.getXmlSchemas());
      }
    }
    XsdBaseType baseType = null;
    // else, try to resolve type name in the internal XSD data entity.. works
    // for anyType, string, int
    if (!StringUtils.isBlank(xsdMapping))
      baseType = XsdBaseType.getByName(XsdObjectType.removeSuffix(xsdMapping));

    // else, fallback to "string"
    if (baseType == null)
      return XsdBaseType.STRING;
    else
      return baseType;
  }

  @Override
  public String toString() {
    return new StringBuilder(String.valueOf(name)).append("[id:").append(id).append("]").append("[type:")
      .append(xsdMapping).append("]").toString();
  }
}
