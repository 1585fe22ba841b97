package com.cyderex.rtx.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdObjectType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.QName;

/**
 * The Class TypedPart is the base class of a web service parameter (a {@link Parameter}) or a Part (a {@link Part}).
 * 
 */
public abstract class TypedPart {

    /** The id. */
    private final String id;

    /** The name. */
    private final String name;

    /** The qname. */
    private final QName qname;

    /** The xsd mapping. */
    private final String xsdMapping;

    /** The xsd provider. */
    private final IXsdProvider xsdProvider;

    /** The xsd base type. */
    private final XsdBaseType xsdBaseType;

    /**
     * Instantiates a new typed part.
     * 
     * @param id
     *            the id
     * @param name
     *            the name
     * @param qname
     *            the qname
     * @param xsdMapping
     *            the xsd mapping
     * @param xsdProvider
     *            the xsd provider
     * @throws RTXException
     */
    protected TypedPart(String id, String name, QName qname, String xsdMapping, IXsdProvider xsdProvider) throws RTXException {
        this.id = id;
        this.name = name;
        this.qname = qname;
        this.xsdMapping = xsdMapping;
        this.xsdProvider = xsdProvider;
        // Computed once from the mapping and provider. The static helper reads no fields, so the
        // order of the assignments above does not matter.
        this.xsdBaseType = computeXsdBaseType(xsdMapping, xsdProvider);
    }

    /**
     * Gets the id.
     * 
     * @return the id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Gets the qname.
     * 
     * @return the qname
     */
    public QName getQName() {
        return this.qname;
    }

    /**
     * Gets the xsd mapping.
     * 
     * @return the xsd mapping
     */
    public String getXsdMapping() {
        return this.xsdMapping;
    }

    /**
     * Gets the xsd base type.
     * 
     * @return the xsd base type
     */
    public XsdBaseType getXsdBaseType() {
        return this.xsdBaseType;
    }

    /**
     * Gets the xsd provider.
     * 
     * @return the xsd provider
     */
    public IXsdProvider getXsdProvider() {
        return xsdProvider;
    }

    /**
     * Compute xsd base type.
     * 
     * @param xsdMapping
     *            the xsd mapping
     * @param xsdProvider
     *            the xsd provider
     * @return the xsd base type
     * @throws RTXException
     */
    private static XsdBaseType computeXsdBaseType(String xsdMapping, IXsdProvider xsdProvider) throws RTXException {
        // With a provider, the mapping is resolved to a schema type, and only a simple type yields
        // its base type here. A complex or unresolved type falls through to the name lookup below.
        if (xsdProvider != null) {
            XmlSchemaObject schemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdMapping);
            XmlSchemaType schemaType = XsdHelper.getSchemaType(schemaObject, xsdProvider.getXmlSchemas());
            if (schemaType instanceof XmlSchemaSimpleType) {
                XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) schemaType;
                return XsdBaseType.get(simpleType, xsdProvider.getXmlSchemas());
            }
        }
        XsdBaseType baseType = null;
        // Reached when there is no provider or the schema type is not simple. A blank mapping
        // skips the lookup; otherwise the mapping name without its suffix is looked up.
        if (!StringUtils.isBlank(xsdMapping)) {
            baseType = XsdBaseType.getByName(XsdObjectType.removeSuffix(xsdMapping));
        }
        // An unknown or blank name ends as ANYTYPE, so this path never returns null.
        if (baseType == null) {
            baseType = XsdBaseType.ANYTYPE;
        }
        return baseType;
    }

}
