package com.cyderex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

/**
 * The example's SOAP and REST services, their descriptions and the REST summary, called over
 * HTTP as a client would.
 */
public class WebServicesTest {

	private static final String SOAP_11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP_12 = "http://www.w3.org/2003/05/soap-envelope";

	private HttpURLConnection connection;
	private String body;

	@Test
	public void theSoapPortAddsInBothVersionsAndFaultsOnAnEmptyBody() throws Exception {
		assertEquals(200, call("POST", "/ws/Calculator.do", "text/xml; charset=UTF-8", envelope(SOAP_11, "<c:add xmlns:c=\"urn:example:calc\"><c:a>2</c:a><c:b>3</c:b></c:add>")));
		assertTrue(body, body.contains(SOAP_11) && body.matches("(?s).*<(\\w+:)?sum\\b.*<(\\w+:)?total>5</.*"));
		assertEquals(200, call("POST", "/ws/Calculator.do", "application/soap+xml; charset=UTF-8", envelope(SOAP_12, "<c:add xmlns:c=\"urn:example:calc\"><c:a>40</c:a><c:b>2</c:b></c:add>")));
		assertTrue(body, body.contains(SOAP_12) && body.matches("(?s).*<(\\w+:)?total>42</.*"));
		assertEquals(500, call("POST", "/ws/Calculator.do", "text/xml; charset=UTF-8", envelope(SOAP_11, "")));
		assertTrue(body, body.contains("Fault") && body.contains("Empty SOAP body"));
	}

	@Test
	public void aSoapFaultLeavesItsCauseInTheLogAsTheModelAsks() throws Exception {
		File log = new File(ExampleServer.rtx().getConfiguration().getLogDirectory(), "example.log");
		long length = log.length();
		assertEquals(500, call("POST", "/ws/Calculator.do", "text/xml; charset=UTF-8", envelope(SOAP_11, "<c:add xmlns:c=\"urn:example:calc\"><c:a>x</c:a><c:b>3</c:b></c:add>")));
		assertTrue(body, body.contains("Fault"));
		byte[] logged = FileUtils.readFileToByteArray(log);
		int from = logged.length >= length ? (int) length : 0;
		assertTrue(new String(logged, from, logged.length - from, "UTF-8").contains("Invalid int value 'x'"));
	}

	@Test
	public void theSoapPortReadsTheEnvelopeOfAMessageWithAttachments() throws Exception {
		String attachment = "--XYZ\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"x.bin\"\r\n\r\n\u00e9\u0001\u00ff\r\n";
		assertEquals(200, call("POST", "/ws/Calculator.do", "multipart/related; type=\"text/xml\"; start=\"<root>\"; boundary=XYZ",
				"--XYZ\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n"
						+ envelope(SOAP_11, "<c:add xmlns:c=\"urn:example:calc\"><c:a>1000</c:a><c:b>234</c:b></c:add>") + "\r\n" + attachment + "--XYZ--\r\n"));
		assertTrue(body, body.contains("<ns1:total>1234</ns1:total>"));
		assertEquals(200, call("POST", "/ws/Calculator.do", "multipart/related; type=\"application/soap+xml\"; start=\"<root>\"; boundary=XYZ",
				"--XYZ\r\nContent-Type: application/soap+xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n"
						+ envelope(SOAP_12, "<c:add xmlns:c=\"urn:example:calc\"><c:a>40</c:a><c:b>2</c:b></c:add>") + "\r\n" + attachment + attachment + "--XYZ--\r\n"));
		assertTrue(body, body.contains(SOAP_12) && body.matches("(?s).*<(\\w+:)?total>42</.*"));
	}

	@Test
	public void theRestPortAnswersThroughTheFilter() throws Exception {
		assertEquals(200, call("GET", "/ws/calc/add/2/to/3", null, null));
		assertEquals("{\"total\":5}", body);
		assertEquals(200, call("POST", "/ws/calc/add", "application/json", "{\"a\":4,\"b\":5}"));
		assertEquals("{\"total\":9}", body);
		assertEquals(200, call("OPTIONS", "/ws/calc/add", null, null));
		assertEquals("POST", connection.getHeaderField("Allow"));
		assertEquals(400, call("POST", "/ws/calc/add", "application/json", "{\"a\":\"x\",\"b\":5}"));
		assertTrue(body, body.matches("\\{\"message\":\"Invalid int value 'x'.*\"\\}"));
		// a post without a body or its Content-Type misses the operation's body parameter
		assertEquals(400, call("POST", "/ws/calc/add", null, null));
		assertTrue(body, body.startsWith("{\"message\":\"Missing body parameter add"));
	}

	@Test
	public void theFormDataOperationDigestsThePostedFileWithThePostedAlgorithm() throws Exception {
		byte[] file = "first file \u00e9".getBytes("UTF-8");
		assertEquals(200, call("POST", "/ws/files/digests", "multipart/form-data; boundary=XYZ", formData("MD5", "first file \u00e9")));
		assertEquals("{\"algorithm\":\"MD5\",\"size\":" + file.length + ",\"digest\":\"" + DigestUtils.md5Hex(file) + "\"}", body);
		file = "second\u0000file".getBytes("UTF-8");
		assertEquals(200, call("POST", "/ws/files/digests", "multipart/form-data; boundary=XYZ", formData("SHA-256", "second\u0000file")));
		assertEquals("{\"algorithm\":\"SHA-256\",\"size\":" + file.length + ",\"digest\":\"" + DigestUtils.sha256Hex(file) + "\"}", body);
		assertEquals(400, call("POST", "/ws/files/digests", "multipart/form-data; boundary=XYZ", formData("MD5", null)));
		assertEquals("{\"message\":\"Missing form-data parameter file\"}", body);
		// the part's name is read whatever the order of its parameters
		assertEquals(200, call("POST", "/ws/files/digests", "multipart/form-data; boundary=XYZ", formData("MD5", "third").replace("name=\"file\"; filename=\"f.bin\"", "filename=\"f.bin\"; name=\"file\"")));
		assertEquals("{\"algorithm\":\"MD5\",\"size\":5,\"digest\":\"" + DigestUtils.md5Hex("third") + "\"}", body);
	}

	@Test
	public void theDescriptionsAndTheSummaryShowTheServices() throws Exception {
		assertEquals(200, call("GET", "/wsdl.do", null, null));
		assertTrue(body, body.contains("Calculator12_Port") && body.contains("/example/ws/Calculator.do") && body.contains("xsd.do?res=calc.xsd"));
		assertEquals(200, call("GET", "/wadl.do", null, null));
		assertTrue(body, body.contains("path=\"add/{a}/to/{b}\"") && body.contains("status=\"400\""));
		assertEquals(200, call("GET", "/xsd.do?res=calc.xsd", null, null));
		assertTrue(body, body.contains("targetNamespace=\"urn:example:calc\"") && body.contains("name=\"total\""));
		assertEquals(200, call("GET", "/restSummary.do", null, null));
		assertTrue(body, body.contains("<h1>REST Web Services</h1>") && body.contains("/example/ws/calc/add/{a}/to/{b}")
				&& body.contains("form-data parameters: algorithm (Text), file (File)"));
	}

	private static String envelope(String namespace, String content) {
		return "<env:Envelope xmlns:env=\"" + namespace + "\"><env:Body>" + content + "</env:Body></env:Envelope>";
	}

	/** A multipart/form-data body with the text part "algorithm" and, unless null, the file part "file". */
	private static String formData(String algorithm, String file) {
		return "--XYZ\r\nContent-Disposition: form-data; name=\"algorithm\"\r\n\r\n" + algorithm + "\r\n"
				+ (file == null ? "" : "--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n" + file + "\r\n")
				+ "--XYZ--\r\n";
	}

	private int call(String method, String path, String contentType, String content) throws Exception {
		connection = ExampleServer.call(method, path, contentType, content);
		body = ExampleServer.body(connection);
		return connection.getResponseCode();
	}
}
