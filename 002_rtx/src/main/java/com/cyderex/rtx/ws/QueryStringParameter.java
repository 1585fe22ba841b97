/*
 * Parses a query-string parameter definition from a dom4j descriptor element into an immutable
 * value object. createNew reads the id and name, looks up an optional XSD provider, defaults the
 * type mapping to the string simple type and splits a pipe-separated default value. The
 * constructor then derives the XsdBaseType through computeXsdBaseType and takes the description
 * from the Comment child.
 */
package com.cyderex.rtx.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdObjectType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class QueryStringParameter {
    
    private final String id;
    private final String name;
    private final String xsdMapping;
    private final XsdBaseType xsdBaseType;
    private final XsdProvider xsdProvider;
    private final String description;
    /**
     * Holds a String, a String array or null, so callers must check the runtime type of
     * getDefaultValue.
     */
    private final Object defaultValue;
    
    public static QueryStringParameter createNew(Element descr,
                                                Service service)
                                                throws RTXException {
      String id = DescriptorHelper.getAttribute(descr, "id", true, service);
      // All spaces are stripped from the name, so "page size" becomes "pagesize".
      String name = StringUtils.remove(DescriptorHelper.getAttribute(descr, "name", true, service), " ");
  
      XsdService xsdService = XsdService.get(service);
      XsdProvider xsdProvider = null;
      // The provider is looked up only when the @xsdProvider attribute is non-blank. Otherwise it
      // stays null and computeXsdBaseType resolves the type by name alone.
      if(!StringUtils.isBlank(descr.valueOf("@xsdProvider"))) {
        xsdProvider = xsdService.getXsdProviderById(descr.valueOf("@xsdProvider"));
      }
      
      String xsdMapping = descr.valueOf("@xsdType");
      if (StringUtils.isBlank(xsdMapping)) {
          // With no @xsdType, the mapping becomes the string base type's qualified name followed
          // by the simple-type suffix, which computeXsdBaseType later resolves back to STRING.
          xsdMapping = (XsdBaseType.STRING.qName.toString()+XsdObjectType.SIMPLE_TYPE);
      }
      
      Object defaultValue = null;
      String _value = descr.valueOf("@value");
      if(!StringUtils.isBlank(_value)) {
        // A value with a pipe becomes an array, so "a|b|c" gives {"a","b","c"}, while "a" stays a
        // String. StringUtils.split drops empty tokens, so "a||b" gives two elements.
        if(StringUtils.contains(_value, "|")) {
          defaultValue = StringUtils.split(_value, "|");
        } else {
          defaultValue = _value;
        }
        
        
      }
      return new QueryStringParameter(id, name, xsdMapping, xsdProvider, defaultValue, descr);
    }

    private QueryStringParameter(String id,
                                 String name,
                                 String xsdMapping,
                                 XsdProvider xsdProvider,
                                 Object defaultValue,
                                 Element descr) throws RTXException {
      this.id = id;
      this.name = name;
      this.xsdMapping = xsdMapping;
      this.xsdBaseType = computeXsdBaseType(xsdMapping, xsdProvider);
      this.xsdProvider = xsdProvider;
      this. defaultValue = defaultValue;
      // An empty or missing Comment yields null and not an empty string.
      this.description = StringUtils.defaultIfEmpty(descr.valueOf("Comment"), null);
  }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getXsdMapping() {
        return xsdMapping;
    }

    public XsdBaseType getXsdBaseType() {
        return xsdBaseType;
    }

    public XsdProvider getXsdProvider() {
        return xsdProvider;
    }

    public String getDescription() {
        return description;
    }
    
    public Object getDefaultValue() {
      return defaultValue;
    }

    /**
     * The type is resolved in order: first the provider's schema object for the mapping if it is a
     * simple type, then a base type looked up by the mapping with its suffix removed, and STRING
     * when neither gives a result. A blank mapping skips straight to STRING.
     */
    private static XsdBaseType computeXsdBaseType(String xsdMapping,
                                                  XsdProvider xsdProvider)
                                                  throws RTXException {
      if(xsdProvider != null) {
        XmlSchemaObject xmlSchemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdMapping);
        if(xmlSchemaObject instanceof XmlSchemaSimpleType) {
          XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType)xmlSchemaObject;
          return XsdBaseType.get(simpleType, xsdProvider.getXmlSchemas());
        }
      }
      
      XsdBaseType baseType = null;
      if(!StringUtils.isBlank(xsdMapping)) {
        baseType = XsdBaseType.getByName(XsdObjectType.removeSuffix(xsdMapping));
      }
      if(baseType == null) {
        return XsdBaseType.STRING;
      }
      return baseType;
    }
    
    @Override
    public String toString() {
      return name +  "[id:" + id + "][type:" + xsdMapping + "]";  
    }
}
