/*
 * Provider whose schemas come from a dom4j document that callers can retrieve.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.rtx.RTXException;

import org.dom4j.Document;

public interface IDocumentBasedXsdProvider extends IXsdProvider {

	public Document getXsdDocument() throws RTXException;
}
