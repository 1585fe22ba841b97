package com.cyderex.rtx.xsd;

import com.cyderex.rtx.RTXException;

import org.dom4j.Document;

/**
 * <code>DocumentBasedXsdProvider</code> interface describes the XSD providers
 * whose XML schema collection is built from an XSD document.
 */
public interface DocumentBasedXsdProvider 
		extends XsdProvider {
	
	/**
	 * Returns the xsd document representing the XML schema collection.
	 * 
	 * @return the xsd document.
	 * @throws RTXException
	 */
	Document getXsdDocument() throws RTXException;
	
}
