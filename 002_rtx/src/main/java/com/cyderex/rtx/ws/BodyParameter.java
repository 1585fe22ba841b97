package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.xsd.XsdDocumentFactory;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdObjectType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

public final class BodyParameter extends TypedPart {
  private final String description;
  private final String value;
  private final int minCard;
  private final int maxCard;

  /**
   * Creates a new body parameter from its descriptor.
   * @param descr the body parameter descriptor.
   * @param service the service using the body parameter to be created.
   * @return the body parameter.
   * @throws RTXException if the descriptor cannot be evaluated.
   */
  public static BodyParameter createNew(Element descr, Service service) throws RTXException {
    String id = DescriptorHelper.getAttribute(descr, "id", true, service);
    String name = DescriptorHelper.getAttribute(descr, "name", true, service);
    XsdService xsdService = XsdService.get(service);
    XsdProvider xsdProvider = null;
    String namespaceUri = descr.valueOf("@nsURI");
    String xsdMapping = descr.valueOf("@xsdType");
    boolean createProvider = false;
    // A schema is generated for this parameter when the descriptor has inline fragments. It is
    // also generated when a namespace is given but xsdType does not already name an element.
    if (descr.selectSingleNode("SimpleParameterFragment|ComplexParameterFragment") != null) {
      createProvider = true;
    } else if (!StringUtils.isBlank(namespaceUri) && !xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix)) {
      createProvider = true;
    }
    if (createProvider) {
      XsdDocumentFactory factory = new XsdDocumentFactory(xsdService);
      Document xsdDocument = factory.createXsdDocument(id, descr);
      xsdProvider = xsdService.registerXsdProvider(id, xsdDocument);
      // Without a namespace, the type goes into urn:<id>. For example, id p1 and name order give
      // {urn:p1}order plus the complex-type suffix.
      if (StringUtils.isBlank(namespaceUri)) {
        xsdMapping = new StringBuilder("{urn:").append(id).append("}").append(name).append(XsdObjectType.COMPLEX_TYPE.suffix).toString();
      } else {
        xsdMapping = new StringBuilder("{").append(namespaceUri).append("}").append(name).append(XsdObjectType.ELEMENT.suffix).toString();
      }
    } else if (!StringUtils.isBlank(descr.valueOf("@xsdProvider"))) {
      xsdProvider = xsdService.getXsdProviderById(descr.valueOf("@xsdProvider"));
    }
    // With no mapping at all, the part falls back to an any-type complex type.
    if (StringUtils.isBlank(xsdMapping)) {
      xsdMapping = XsdBaseType.ANYTYPE.qName + XsdObjectType.COMPLEX_TYPE.suffix;
    }
    String xsdName = name;
    // For element mappings the QName comes from the mapping itself. {ns}name[... yields name and
    // ns; the name ends at the first '['. Without braces the namespace is dropped.
    if (xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix)) {
      if (xsdMapping.startsWith("{")) {
        xsdName = StringUtils.substringBetween(xsdMapping, "}", "[");
        namespaceUri = StringUtils.substringBetween(xsdMapping, "{", "}");
      } else {
        xsdName = StringUtils.substringBefore(xsdMapping, "[");
        namespaceUri = null;
      }
    }
    // The id doubles as the namespace prefix. A non-element mapping keeps the parameter name and
    // the @nsURI value.
    QName qname = StringUtils.isBlank(namespaceUri) ? QName.get(xsdName) : QName.get(xsdName, id, namespaceUri);
    return new BodyParameter(id, name, qname, xsdMapping, xsdProvider, descr);
  }

  private BodyParameter(String id, String name, QName qName, String xsdMapping, XsdProvider xsdProvider, Element descr) throws RTXException {
    super(id, name, qName, xsdMapping, xsdProvider);
    // minCard defaults to 1 and is clamped at 0. maxCard defaults to 1, 0 becomes 1, and negative
    // values are kept as given.
    minCard = Math.max(NumberUtils.toInt(descr.valueOf("@minCard"), 1), 0);
    int tempMaxCard = NumberUtils.toInt(descr.valueOf("@maxCard"), 1);
    maxCard = (tempMaxCard == 0 ? 1 : tempMaxCard);
    // Empty comment text or an empty value is stored as null.
    description = StringUtils.defaultIfEmpty(descr.valueOf("Comment"), null);
    value = StringUtils.defaultIfEmpty(descr.valueOf("@value"), null);
  }

  /**
   * Returns the min cardinality of this body part.
   * @return the descriptor min cardinality of this body part.
   */
  public int getMinCard() {
    return minCard;
  }

  /**
   * Returns the max cardinality of this body part.
   * @return the descriptor max cardinality of this body part.
   */
  public int getMaxCard() {
    return maxCard;
  }

  /**
   * Returns the descriptor description of this body part.
   * @return the descriptor description of this body part.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns the descriptor value of this body part.
   * @return the descriptor value of this body part.
   */
  public String getValue() {
    return value;
  }
  
  /**
   * Returns a string representation of this object.
   * @return a string representation of this object.
   */
  @Override
  public String toString() {
    // Format is name[id:x][qname:{ns}local]; a null name prints as "null".
    return new StringBuilder(String.valueOf(getName()))
      .append("[id:")
      .append(getId())
      .append("][qname:{").append(getQName().getNamespaceURI())
      .append("}").append(getQName().getName())
      .append("]")
      .toString();
  }  
}
