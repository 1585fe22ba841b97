/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.objects.IXsdProperty), which no registry
 * serves: the interface as the runtime implements and calls it.
 */
package com.cyderex.xsd.objects;

import com.cyderex.xsd.XsdPath;

/**
 * A field of an IXsdObject, placed in the document by its schema path.
 */
public interface IXsdProperty {

	public String getMappingName();

	/** The path from the owner's schema object to this field's declaration. */
	public XsdPath getXmlSchemaElementPath();
}
