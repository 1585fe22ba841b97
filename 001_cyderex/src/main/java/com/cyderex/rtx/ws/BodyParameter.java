/*
 * Builds an unchangeable description of one message-body parameter from a descriptor element:
 * which XSD provider and type mapping describe it, and the XML name its node carries. createNew
 * reads the attributes, may generate and register a schema document for the parameter, normalises
 * the mapping string and derives the QName. The private constructor then reads cardinality and the
 * comment, and asks computeXsdBaseType for a base type. That lookup tries the provider's schemas
 * first, then the mapping's name, and falls back to anyType.
 */
package com.cyderex.rtx.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdDocumentFactory;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdObjectType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

public final class BodyParameter {
  private final String id;
  private final String name;
  private final QName qname;
  private final String xsdMapping;
  private final IXsdProvider xsdProvider;
  private final XsdBaseType xsdBaseType;
  private final int minCard;
  private final int maxCard;
  private final String description;

  public static BodyParameter createNew(Element descr, RTXService service) throws RTXException {
    String id = DescriptorHelper.getAttribute(descr, "id", true, service);
    String name = DescriptorHelper.getAttribute(descr, "name", true, service);
    XsdService xsdService = XsdService.get(service);
    IXsdProvider xsdProvider = null;
    String namespaceUri = descr.valueOf("@nsURI");
    String xsdMapping = descr.valueOf("@xsdType");

    boolean createProvider = false;
    // A provider is generated when the descriptor carries inline fragments, or when it names a
    // namespace while the mapping does not already end with the element suffix. Otherwise an
    // existing provider can only be referenced by id.
    if (descr.selectSingleNode("SimpleParameterFragment|ComplexParameterFragment") != null) {
      createProvider = true;
    } else if (!(StringUtils.isBlank(namespaceUri) || xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix)))
      createProvider = true;
    if (createProvider) {
      XsdDocumentFactory factory = new XsdDocumentFactory(xsdService);
      Document xsdDocument = factory.createXsdDocument(id, descr);
      xsdProvider = xsdService.registerXsdProvider(id, xsdDocument);
      // The mapping is rewritten to point at the generated definition. Without a namespace it
      // names a complex type in the "urn:" plus id namespace, so id "p1" and name "order" give
      // "{urn:p1}order" plus the complex-type suffix. With a namespace it names an element called
      // after the parameter.
      if (StringUtils.isBlank(namespaceUri)) {
        xsdMapping = new StringBuilder("{urn:").append(id).append("}").append(name).append(XsdObjectType.COMPLEX_TYPE.suffix).toString();
      } else {
        xsdMapping = new StringBuilder("{").append(namespaceUri).append("}").append(name).append(XsdObjectType.ELEMENT.suffix).toString();
      }
    } else if (!StringUtils.isBlank(descr.valueOf("@xsdProvider"))) {
      xsdProvider = xsdService.getXsdProviderById(descr.valueOf("@xsdProvider"));
    }
    // A parameter with neither a mapping nor a generated schema falls back to the anyType
    // complex-type mapping.
    if (StringUtils.isBlank(xsdMapping))
      xsdMapping = XsdBaseType.ANYTYPE.qName + XsdObjectType.COMPLEX_TYPE.suffix;
    String xsdName = name;
    // For element mappings the node name and namespace come from the mapping itself. A braced
    // mapping yields the text between "}" and the first "[" plus the braced namespace; a mapping
    // without braces yields an unqualified name and discards any nsURI attribute.
    if (xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix)) {
      if (xsdMapping.startsWith("{")) {
        xsdName = StringUtils.substringBetween(xsdMapping, "}", "[");
        namespaceUri = StringUtils.substringBetween(xsdMapping, "{", "}");
      } else {
        xsdName = StringUtils.substringBefore(xsdMapping, "[");
        namespaceUri = null;
      }
    }
    // The parameter id is used as the namespace prefix of a qualified name.
    QName qname = StringUtils.isBlank(namespaceUri) ? QName.get(xsdName) : QName.get(xsdName, id, namespaceUri);
    return new BodyParameter(id, name, qname, xsdMapping, xsdProvider, descr);
  }

  private BodyParameter(String id, String name, QName qName, String xsdMapping, IXsdProvider xsdProvider, Element descr) throws RTXException {
    super();
    this.id = id;
    this.name = name;
    this.qname = qName;
    this.xsdMapping = xsdMapping;
    this.xsdProvider = xsdProvider;
    this.xsdBaseType = computeXsdBaseType(xsdMapping, xsdProvider);
    // A missing or non-numeric minCard means 1, and negative values are clamped to 0. For maxCard
    // only 0 is replaced (by 1), so other values, negatives included, pass through unchanged.
    this.minCard = Math.max(NumberUtils.toInt(descr.valueOf("@minCard"), 1), 0);
    int tempMaxCard = NumberUtils.toInt(descr.valueOf("@maxCard"), 1);
    this.maxCard = tempMaxCard == 0 ? 1 : tempMaxCard;
    this.description = StringUtils.defaultIfEmpty(descr.valueOf("Comment"), null);
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public QName getNodeQName() {
    return this.qname;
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

  public int getMinCard() {
    return this.minCard;
  }

  public int getMaxCard() {
    return this.maxCard;
  }

  public String getDescription() {
    return this.description;
  }

  @Override
  public String toString() {
    return new StringBuilder(String.valueOf(name)).append("[id:").append(id).append("]")
      .append("[qname:{").append(qname.getNamespaceURI()).append("}").append(qname.getName()).append("]").toString();
  }

  private static XsdBaseType computeXsdBaseType(String xsdMapping, IXsdProvider xsdProvider) throws RTXException {
    // try to compute base type by looking up schema definition for type
    // information
    if (xsdProvider != null) {
      // Only a resolved simple type ends the search here; a complex or unresolved type falls
      // through to the name lookup below.
      XmlSchemaObject xmlSchemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdMapping);
      XmlSchemaType xmlSchemaType = XsdHelper.getSchemaType(xmlSchemaObject, xsdProvider.getXmlSchemas());
      if (xmlSchemaType instanceof XmlSchemaSimpleType) {
        return XsdBaseType.get((XmlSchemaSimpleType) xmlSchemaType, xsdProvider.getXmlSchemas());
      }
    }
    XsdBaseType baseType = null;
    // else, try to resolve type name in the internal XSD data entity.. works
    // for anyType, string, int
    if (!StringUtils.isBlank(xsdMapping))
      baseType = XsdBaseType.getByName(XsdObjectType.removeSuffix(xsdMapping));

    // else (purely elemental XSD), fallback to "anyType"
    if (baseType == null)
      return XsdBaseType.ANYTYPE;
    else
      return baseType;
  }
}
