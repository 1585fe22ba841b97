/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.XsdBaseType), which no registry serves:
 * a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.mapping.XsdObjectType;

import javax.xml.namespace.QName;

/**
 * The built-in XML Schema types that values are converted from and to. Built-in types not listed
 * here, lists and unions count as string.
 */
public enum XsdBaseType {
	ANYTYPE("anyType"), ANYSIMPLETYPE("anySimpleType"), STRING("string"), NORMALIZEDSTRING("normalizedString"),
	TOKEN("token"), LANGUAGE("language"), NAME("Name"), NCNAME("NCName"), ID("ID"), IDREF("IDREF"),
	NMTOKEN("NMTOKEN"), ANYURI("anyURI"), QNAME("QName"), BOOLEAN("boolean"), DECIMAL("decimal"),
	INTEGER("integer"), NONPOSITIVEINTEGER("nonPositiveInteger"), NEGATIVEINTEGER("negativeInteger"),
	NONNEGATIVEINTEGER("nonNegativeInteger"), POSITIVEINTEGER("positiveInteger"), UNSIGNEDLONG("unsignedLong"),
	LONG("long"), INT("int"), SHORT("short"), BYTE("byte"), UNSIGNEDINT("unsignedInt"),
	UNSIGNEDSHORT("unsignedShort"), UNSIGNEDBYTE("unsignedByte"), FLOAT("float"), DOUBLE("double"),
	DATETIME("dateTime"), DATE("date"), TIME("time"), DURATION("duration"), BASE64BINARY("base64Binary"),
	HEXBINARY("hexBinary");

	private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	public final QName qName;
	public final String name;

	private XsdBaseType(String name) {
		this.name = name;
		this.qName = new QName(XSD_NAMESPACE, name);
	}

	/**
	 * The base type of a simple type, found by following its restrictions down to a built-in
	 * type. Schemas may be null when every base type is reachable from the type itself.
	 */
	public static XsdBaseType get(XmlSchemaSimpleType simpleType, XmlSchemaCollection schemas) {
		XmlSchemaType type = simpleType;
		for (int i = 0; i < 50 && type instanceof XmlSchemaSimpleType; i++) {
			QName qName = type.getQName();
			if (qName != null && XSD_NAMESPACE.equals(qName.getNamespaceURI())) {
				return byLocalName(qName.getLocalPart(), STRING);
			}
			if (!(((XmlSchemaSimpleType) type).getContent() instanceof XmlSchemaSimpleTypeRestriction)) {
				return STRING;
			}
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) ((XmlSchemaSimpleType) type).getContent();
			QName base = restriction.getBaseTypeName();
			type = restriction.getBaseType();
			if (type == null && base != null) {
				if (XSD_NAMESPACE.equals(base.getNamespaceURI())) {
					return byLocalName(base.getLocalPart(), STRING);
				}
				type = schemas == null ? null : schemas.getTypeByQName(base);
			}
		}
		return STRING;
	}

	/**
	 * The type named "{http://www.w3.org/2001/XMLSchema}local", or plain "local"; null for other
	 * names.
	 */
	public static XsdBaseType getByName(String name) {
		if (name == null) {
			return null;
		}
		QName qName = QName.valueOf(name);
		if (qName.getNamespaceURI().length() > 0 && !XSD_NAMESPACE.equals(qName.getNamespaceURI())) {
			return null;
		}
		return byLocalName(qName.getLocalPart(), null);
	}

	private static XsdBaseType byLocalName(String localName, XsdBaseType fallback) {
		for (XsdBaseType type : values()) {
			if (type.name.equals(localName)) {
				return type;
			}
		}
		return fallback;
	}

	/** The mapping name of the type, e.g. "{http://www.w3.org/2001/XMLSchema}int[simpleType]". */
	@Override
	public String toString() {
		return qName + (this == ANYTYPE ? XsdObjectType.COMPLEX_TYPE : XsdObjectType.SIMPLE_TYPE).suffix;
	}
}
