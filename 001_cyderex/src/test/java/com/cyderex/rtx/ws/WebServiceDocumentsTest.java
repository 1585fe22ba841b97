/*
 * Checks that the WSDL and WADL generators describe the operations of the runtime's web-services
 * model, and that SOAP envelopes read back. The first test gathers the SOAP-aware operations of
 * every port, writes a WSDL and parses it again, then checks its target namespace and the three
 * getItem operation elements. It then checks that the GET items/{id} response representation of a
 * generated WADL names an element declared in an embedded schema. The second test builds and reads
 * one envelope per SoapVersion.
 */
package com.cyderex.rtx.ws;

import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.application.TestApplication;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.ws.WebServicesModel.PortModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.ws.soap.SoapVersion;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.junit.Test;

/**
 * The service descriptions of the web-services model of _ws.descr (a SOAP port Shop with getItem,
 * a REST port orders with GET items/{id}), and SOAP envelopes.
 */
public class WebServiceDocumentsTest {

	@Test
	public void theGeneratorsDescribeTheOperationsOfTheModel() throws Exception {
		RTXManager rtx = TestApplication.rtx();
		WebServicesModel model = WSService.get(rtx).getWebServicesModel();
		List<OperationModel> soapOperations = new ArrayList<OperationModel>();
		for (PortModel port : model.getPorts()) {
			for (OperationModel operation : port.getOperations()) {
				// Only operations flagged SOAP-aware go into the WSDL.
				if (operation.isSoapAware) {
					soapOperations.add(operation);
				}
			}
		}
		WSDLGenerator wsdlGenerator = new WSDLGenerator(soapOperations, rtx);
		// The namespace comes from the model, which is what the assertion below expects it to be.
		wsdlGenerator.setTargetNamespace(model.getTargetNamespaceURI());
		StringWriter wsdl = new StringWriter();
		// Written out to text and parsed again, so the assertions run XPath over a dom4j document.
		wsdlGenerator.newWSDLWriter().writeWSDL(wsdlGenerator.generate(), wsdl);
		Document wsdlDocument = XMLUtils.parse(wsdl.toString());
		assertEquals("urn:shop:ws", wsdlDocument.valueOf("/*/@targetNamespace"));
		// the port type and the SOAP 1.1 and 1.2 bindings
		assertEquals(3, wsdlDocument.selectNodes("//*[local-name()='operation'][@name='getItem']").size());

		// Built with null in place of an operation list; the assertions then look for the
		// items/{id} resource in its output.
		Document wadl = new WADLGenerator(null, rtx).generate();
		Element representation = (Element) wadl.selectSingleNode("//*[local-name()='resource'][@path='items/{id}']"
				+ "/*[local-name()='method'][@name='GET']/*[local-name()='response']/*[local-name()='representation']");
		// The element attribute holds a prefixed name. getQName resolves the prefix against the
		// namespaces in scope on the representation, so for example s:item, with s bound to
		// urn:shop, gives {urn:shop}item.
		QName element = representation.getQName(representation.attributeValue("element"));
		// Exactly one child with that local name must sit in a schema of that target namespace
		// inside the WADL.
		assertEquals(1, wadl.selectNodes("//*[local-name()='schema'][@targetNamespace='" + element.getNamespaceURI()
				+ "']/*[@name='" + element.getName() + "']").size());
	}

	@Test
	public void soapEnvelopesOfBothVersionsReadBack() throws Exception {
		// Runs once per constant of SoapVersion, so an added version is covered without changing
		// the test.
		for (SoapVersion version : SoapVersion.values()) {
			Document document = DocumentHelper.createDocument();
			Element body = SoapDocumentBuilder.addSOAPBody(SoapDocumentBuilder.addSOAPEnvelope(document, version));
			body.addElement(QName.get("sku", "s", "urn:shop")).setText("AB-123");

			// Serialized and parsed again, so the reader works on namespaces as written rather
			// than on the builder's in-memory tree.
			Element envelope = XMLUtils.parse(document.asXML()).getRootElement();
			Element bodyRead = SoapDocumentReader.getSOAPBody(envelope);
			// The body read back must carry the qualified name that belongs to its version.
			assertEquals(version.bodyQName, bodyRead.getQName());
			// The child is looked up by namespace and local name, so the prefix s plays no part.
			assertEquals("AB-123", bodyRead.elementText(QName.get("sku", "urn:shop")));
		}
	}
}
