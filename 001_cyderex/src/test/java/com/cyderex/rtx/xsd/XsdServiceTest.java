/*
 * Tests the schema services on provider shop. One order read from XML and from JSON must give the
 * same value tree, and that tree written back must match both inputs. The validation rule skuRule
 * must accept a well-formed SKU and reject a malformed one with a pattern error. The rule is given
 * an RTXField built as a dynamic proxy that answers only getValue and addError and collects the
 * errors in a list.
 */
package com.cyderex.rtx.xsd;

import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.application.TestApplication;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXFieldValidationRuleService;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.junit.Test;

/**
 * The schema services of the runtime, over the provider "shop" of _xsd.descr (WEB-INF/schemas/shop.xsd).
 */
public class XsdServiceTest {

	/**
	 * Names the component, element order of namespace urn:shop, for which every reader and builder
	 * below is made.
	 */
	private static final String ORDER = "{urn:shop}order[element]";

	@Test
	public void readsAndWritesXmlAndJsonDocumentsOfAProviderSchema() throws Exception {
		IXsdProvider shop = XsdService.get(TestApplication.rtx()).getXsdProviderById("shop");
		Document xml = XMLUtils.parse("<s:order xmlns:s='urn:shop' id='7'><s:line><s:sku>AB-123</s:sku><s:quantity>2</s:quantity></s:line>"
				+ "<s:date>2024-05-01</s:date></s:order>");
		JsonNode json = JsonDocumentUtils.parse("{\"id\":7,\"line\":[{\"sku\":\"AB-123\",\"quantity\":2}],\"date\":\"2024-05-01\"}");

		// The XML is read first and the JSON reading must equal it, so both readers must map the
		// same order to the same maps, lists and typed values.
		Object values = XsdService.createXmlDocumentReader(shop, null, ORDER).read(xml.getRootElement());
		assertEquals(values, XsdService.createJsonDocumentReader(shop, null, ORDER).read(json));
		// The expected line. quantity must come out as the Integer 2, not the text "2", because
		// Map equality compares values with equals; the 7 checked for id below is boxed to an
		// Integer in the same way.
		Map<String, Object> line = new LinkedHashMap<String, Object>();
		line.put("sku", "AB-123");
		line.put("quantity", 2);
		assertEquals(7, ((Map<?, ?>) values).get("id"));
		// Even one line element reads as a one-item list, matching the JSON array of the input.
		assertEquals(Arrays.asList(line), ((Map<?, ?>) values).get("line"));

		Document written = XsdService.createXmlDocumentBuilder(shop, null, ORDER).build(values);
		// The root of the built document must be in the input's namespace, urn:shop.
		assertEquals(xml.getRootElement().getNamespaceURI(), written.getRootElement().getNamespaceURI());
		assertEquals("7|AB-123|2|2024-05-01", written.valueOf("concat(/*/@id, '|', /*/*/*[1], '|', /*/*/*[2], '|', /*/*[2])"));
		assertEquals(json, XsdService.createJsonDocumentBuilder(shop, null, ORDER).build(values));
	}

	@Test
	public void theXsdTypeRuleAcceptsAGoodValueAndRejectsABadOneWithItsMessage() throws Exception {
		RTXManager rtx = TestApplication.rtx();
		// skuRule is looked up by id among the test application's services.
		RTXFieldValidationRuleService rule = (RTXFieldValidationRuleService) rtx.getService("skuRule");
		List<ValidationError> errors = new ArrayList<ValidationError>();

		// AB-123 matches [A-Z]{2}-[0-9]{3}, so the result is CONTINUE and no error is added.
		assertEquals(NextValidationPolicy.CONTINUE, rule.validate(field("AB-123", errors)));
		assertEquals(0, errors.size());

		// ab-1234 fails in two ways, lower case and four digits, yet exactly one error is
		// recorded, for the pattern, and the rule answers SKIP.
		assertEquals(NextValidationPolicy.SKIP, rule.validate(field("ab-1234", errors)));
		assertEquals(1, errors.size());
		// The error carries its bundle key, the pattern and the rejected value as entries.
		assertEquals("XsdTypeValidationRule.pattern", errors.get(0).get(ValidationError.BUNDLE_KEY));
		assertEquals("[A-Z]{2}-[0-9]{3}", errors.get(0).get("pattern"));
		assertEquals("ab-1234", errors.get(0).get("value"));
	}

	/** A form field holding the value, which collects the errors added to it. */
	private static RTXField field(Object value, List<ValidationError> errors) {
		// Any other RTXField method throws, including toString or equals on the proxy, so the test
		// fails if the rule calls something it did not expect.
		return (RTXField) Proxy.newProxyInstance(XsdServiceTest.class.getClassLoader(), new Class<?>[] { RTXField.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getValue":
				return value;
			case "addError":
				// The first argument becomes the bundle key of the new error. The error is
				// returned to the rule, which may then add entries to it.
				ValidationError error = new ValidationError((String) args[0]);
				errors.add(error);
				return error;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}
}
