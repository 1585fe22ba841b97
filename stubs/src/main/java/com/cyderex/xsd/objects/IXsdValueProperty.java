/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.objects.IXsdValueProperty), which no registry
 * serves: the interface as the runtime implements and calls it.
 */
package com.cyderex.xsd.objects;

/**
 * A field holding one simple value. setValue takes the text of the document and converts it.
 */
public interface IXsdValueProperty extends IXsdProperty {

	public Object getValue() throws Exception;

	public void setValue(Object value) throws Exception;
}
