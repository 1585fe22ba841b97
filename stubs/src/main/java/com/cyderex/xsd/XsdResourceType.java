/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.XsdResourceType), which no registry
 * serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd;

/**
 * What an XsdResource of a provider descriptor points to: a schema, or a WSDL or WADL document
 * whose embedded schemas are read.
 */
public enum XsdResourceType {
	XSD("xsd"), EMBEDDED_WSDL_SCHEMA("wsdl"), EMBEDDED_WADL_SCHEMA("wadl");

	public final String value;

	private XsdResourceType(String value) {
		this.value = value;
	}

	/** The type of a value or constant name, in any case; XSD when blank or unknown. */
	public static XsdResourceType getByValue(String value) {
		for (XsdResourceType type : values()) {
			if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return XSD;
	}
}
