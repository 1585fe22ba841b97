/*
 * Runs the stylesheet WEB-INF/xsl/total.xsl of the shared rtxapp runtime over an order of two
 * items and checks both the result document and the output parameters.
 */
package com.cyderex.rtx.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.application.TestApplication;

import java.util.Collections;
import java.util.HashMap;

import org.dom4j.Document;
import org.junit.Test;

/**
 * An XSL stylesheet of the application, read through the runtime, transforms a document.
 */
public class XMLTransformerTest {

	@Test
	public void aStylesheetTransformsTheDocumentAndGivesItsOutputParameters() throws Exception {
		XMLTransformer transformer = new XMLTransformer("WEB-INF/xsl/total.xsl", TestApplication.rtx());
		assertTrue(transformer.isXSL());
		// Prices 2 and 3 make the expected total 5; the currency parameter EUR is expected back as
		// an attribute of the root.
		Document order = XMLUtils.parse("<order><item price='2'/><item price='3'/></order>");
		XMLTransformer.Result result = transformer.transform(order,
				Collections.singletonMap("currency", "EUR"), null, new HashMap(), new HashMap());
		assertEquals("5", result.getDocument().getRootElement().getTextTrim());
		assertEquals("EUR", result.getDocument().getRootElement().attributeValue("currency"));
		// The output parameter items is expected as a one-element list holding the text 2.
		assertEquals(Collections.singletonList("2"), result.getOutputParameters().get("items"));
	}
}
