/*
 * Builds a SOAP header part from a descriptor element by working out its XSD type mapping, its
 * optional XSD provider and its qualified name. When a namespace is given and @xsdType does not
 * already name an element, it generates an XSD document from the descriptor, registers it under
 * the header id and points the mapping at the generated element. Otherwise it may look up a
 * provider named by @xsdProvider. The qualified name comes from the mapping when that names an
 * element, and from the header name otherwise.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.xsd.XsdDocumentFactory;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdObjectType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

public final class SoapHeader extends TypedPart
{
    public static SoapHeader createNew(Element descr,
                                       Service service)
                                       throws RTXException {
        String id = DescriptorHelper.getAttribute(descr, "id", true, (RTXService) service);
        String name = DescriptorHelper.getAttribute(descr, "name", true, (RTXService) service);
    
        XsdService xsdService = XsdService.get((RTXService) service);
        
        IXsdProvider xsdProvider = null;
        
        String namespaceUri = descr.valueOf("@nsURI");
        String xsdMapping = descr.valueOf("@xsdType");
    
        // A missing @xsdType reads as an empty string, so endsWith is safe here. The generated
        // provider is registered under the header id.
        boolean createProvider = !StringUtils.isBlank(namespaceUri) && !xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix);
        if (createProvider) {
            XsdDocumentFactory factory = new XsdDocumentFactory(xsdService);
            Document xsdDocument = factory.createXsdDocument(id, descr);
    
            xsdProvider = xsdService.registerXsdProvider(id, xsdDocument);
    
            if (StringUtils.isBlank(namespaceUri)) {
                xsdMapping = "{urn:" + id + "}" + name + XsdObjectType.COMPLEX_TYPE.suffix;
            } else {
                // Inside this branch the namespace is non-blank, so namespace "urn:x" and name
                // "Auth" give "{urn:x}Auth" plus the element suffix, which the element parsing
                // below then picks up.
                xsdMapping = "{" + namespaceUri + "}" + name + XsdObjectType.ELEMENT.suffix;
            }
        } else {
            if(!StringUtils.isBlank(descr.valueOf("@xsdProvider"))) {
                xsdProvider = xsdService.getXsdProviderById(descr.valueOf("@xsdProvider"));
            }
        }
    
        if (StringUtils.isBlank(xsdMapping)) {
            // With no mapping at all, the header falls back to the anyType complex type.
            xsdMapping = XsdBaseType.ANYTYPE.qName + XsdObjectType.COMPLEX_TYPE.suffix;
        }
        
        String xsdName = name;
        // For an element mapping, the local name is the text between "}" and the first "[", and
        // the namespace is the text inside the braces. A mapping without braces takes the text
        // before "[" as the name and clears the namespace.
        if (xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix)) {
            if (xsdMapping.startsWith("{")) {
                xsdName = StringUtils.substringBetween(xsdMapping, "}", "[");
                namespaceUri = StringUtils.substringBetween(xsdMapping, "{", "}");
            } else {
                xsdName = StringUtils.substringBefore(xsdMapping, "[");
                namespaceUri = null;
            }
        }
        
        // With no namespace the QName is unqualified. Otherwise the header id is used as its
        // prefix.
        QName qname = StringUtils.isBlank(namespaceUri) ? QName.get(xsdName) : QName.get(xsdName, id, namespaceUri);
        return new SoapHeader(id, name, qname, xsdMapping, xsdProvider, descr);
    }

    private SoapHeader(String id,
                       String name,
                       QName qName,
                       String xsdMapping,
                       IXsdProvider xsdProvider,
                       Element descr) throws RTXException {
        super(id, name, qName, xsdMapping, xsdProvider);
    }
    
    @Override
    public String toString() {
      // Prints the namespace and local name of the resolved QName, not the raw mapping.
      return getName() + "[id:" + getId() + "][qname:{" + getQName().getNamespaceURI() + "}" + getQName().getName() + "]"; 
    }
}
