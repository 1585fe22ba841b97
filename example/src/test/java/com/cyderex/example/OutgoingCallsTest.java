/*
 * Four tests make real outgoing calls from the running runtime. The first sends SOAP and REST
 * requests through HttpClientService to the example's own calculator endpoints. The next two start
 * a JDK HttpServer on a free port to serve a multipart answer, record a request body, or answer
 * 507. The last starts a GreenMail SMTP server and sends mail through SMTPServer. Each test stops
 * the server it started in a finally block, so a failed assertion does not leave the port bound.
 */
package com.cyderex.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.blob.ExternalBLOBData;
import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.core.HttpClientService;
import com.cyderex.rtx.core.SMTPServer;
import com.cyderex.rtx.ws.RestMessageDispatcher;
import com.cyderex.rtx.ws.SoapMessageDispatcher;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Outgoing calls as a unit makes them: the SOAP and REST dispatchers call the example's own
 * services through the _httpClient service, and SMTPServer sends mail through the _model service
 * data provider "mail" to a local SMTP server.
 */
public class OutgoingCallsTest {

	/**
	 * Calculator add request in namespace urn:example:calc with operands 2 and 3; both dispatches
	 * using it expect a total of 5.
	 */
	private static final String ADD = "<c:add xmlns:c=\"urn:example:calc\"><c:a>2</c:a><c:b>3</c:b></c:add>";

	@Test
	public void theDispatchersCallTheExampleServices() throws Exception {
		RTXManager rtx = ExampleServer.rtx();
		String base = ExampleServer.baseURL();
		HttpClientService http = HttpClientService.get(rtx);
		// 5 s connect and socket timeouts, so a hung endpoint fails the test instead of blocking
		// it.
		HttpClientConfiguration config = HttpClientConfiguration.Builder.newInstance().setTimeout(5000).setSoTimeout(5000).build();

		// SOAP 1.2, the request gzipped, the answer gzipped by the port
		Document envelope = DocumentHelper.parseText("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>" + ADD + "</env:Body></env:Envelope>");
		// The SOAP action urn:example:calc:add goes to Calculator.do; the envelope uses the SOAP
		// 1.2 namespace.
		SoapMessageDispatcher soap = new SoapMessageDispatcher(base + "/ws/Calculator.do", "urn:example:calc:add", envelope, http, config);
		soap.setGzipRequest(true);
		soap.dispatch();
		// The XPath matches by local-name, so the prefixes the answer uses do not matter.
		assertEquals("5", DocumentHelper.parseText(soap.getResponseMessage()).valueOf("//*[local-name()='sum']/*[local-name()='total']"));
		assertTrue(soap.getResponseContentType().isXml());

		// REST: a posted JSON document, gzipped, and a path with its parameters
		RestMessageDispatcher rest = new RestMessageDispatcher(base + "/ws/calc/add", Method.POST, Collections.<String, Object>emptyMap(), http, ContentType.JSON, config, "{\"a\":4,\"b\":5}", null, rtx);
		rest.setAcceptedContentType(ContentType.JSON);
		rest.setGzipRequest(true);
		rest.dispatch();
		assertEquals(9, new ObjectMapper().readTree(rest.getResponseMessage()).get("total").asInt());
		assertTrue(rest.getResponseContentType().isJson());
		// A GET with no content type and no body: the operands 2 and 3 travel in the path only.
		rest = new RestMessageDispatcher(base + "/ws/calc/add/2/to/3", Method.GET, Collections.<String, Object>emptyMap(), http, null, config, null, null, rtx);
		rest.dispatch();
		assertEquals(5, new ObjectMapper().readTree(rest.getResponseMessage()).get("total").asInt());

		// NTLM credentials go to the client through CredentialsUtils, with or without workstation and domain
		HttpClient ntlm = http.getHttpClient(HttpClientConfiguration.Builder.newInstance().setNTLMHttpAuthentication("ann", "secret", "ws1", "CORP").build());
		assertEquals("CORP", ((NTCredentials) ntlm.getState().getCredentials(AuthScope.ANY)).getDomain());
		ntlm = http.getHttpClient(HttpClientConfiguration.Builder.newInstance().setNTLMHttpAuthentication("dave", "pa55", "", "").build());
		assertEquals("", ((NTCredentials) ntlm.getState().getCredentials(AuthScope.ANY)).getDomain());

		// nothing listens on a port just freed
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// A null SOAP action is accepted here; the failure must come from the connection alone.
		soap = new SoapMessageDispatcher("http://localhost:" + socket.getLocalPort() + "/ws", null, envelope, http, config);
		try {
			soap.dispatch();
			fail();
		} catch (RTXException e) {
			assertEquals("An error occurred dispatching the SOAP message", e.getMessage());
			assertTrue(e.getCause() instanceof ConnectException);
		}
	}

	@Test
	public void theRestDispatcherSplitsAMultipartAnswerIntoItsTextAndItsAttachment() throws Exception {
		// The byte cast wraps, for example 256 becomes 0, so every byte value occurs and any
		// charset conversion of the attachment would break the comparison.
		final byte[] attachment = new byte[600];
		for (int i = 0; i < attachment.length; i++) {
			attachment[i] = (byte) i;
		}
		// a test-only endpoint, as no example service answers multipart
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/parts", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The JSON part declares UTF-8 and holds a non-ASCII é, which checks that the text
				// part is decoded by its own charset.
				out.write(("--XYZ\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"name\":\"caf\u00e9\"}\r\n--XYZ\r\n"
						+ "Content-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"x.bin\"\r\n\r\n").getBytes("UTF-8"));
				out.write(attachment);
				out.write("\r\n--XYZ--\r\n".getBytes("UTF-8"));
				exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=XYZ");
				// The exact length from out.size() is sent before writing, so the body goes out
				// with a Content-Length instead of chunked.
				exchange.sendResponseHeaders(200, out.size());
				exchange.getResponseBody().write(out.toByteArray());
				exchange.close();
			}
		});
		server.start();
		try {
			RTXManager rtx = ExampleServer.rtx();
			RestMessageDispatcher rest = new RestMessageDispatcher("http://localhost:" + server.getAddress().getPort() + "/parts", Method.GET,
					Collections.<String, Object>emptyMap(), HttpClientService.get(rtx), null, HttpClientConfiguration.Builder.newInstance().build(), null, null, rtx);
			rest.dispatch();
			assertEquals("{\"name\":\"caf\u00e9\"}", rest.getResponseMessage());
			assertEquals(1, rest.getResponseBlobs().size());
			// The single blob must hold the 600 bytes unchanged, with the CRLF before the closing
			// boundary excluded.
			assertArrayEquals(attachment, IOUtils.toByteArray(rest.getResponseBlobs().get(0).openFileInputStream()));
		} finally {
			// A delay of 0 stops the server immediately.
			server.stop(0);
		}
	}

	@Test
	public void theRestDispatcherSendsEachAttachmentTakesAnEmptyAnswerAndFailsOnEveryServerError() throws Exception {
		// Declared final so the anonymous handler can write into it; the test thread reads it
		// after dispatch returns.
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		// test-only endpoints: one takes the request and answers 204 without a Content-Type, one answers 507
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/in", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				IOUtils.copy(exchange.getRequestBody(), received);
				// A length of -1 means no body is sent, and no Content-Type header is set, so the
				// dispatcher has to accept an empty, untyped answer.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		});
		server.createContext("/full", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				// The declared length 4 matches the four bytes of "full" written next.
				exchange.sendResponseHeaders(507, 4);
				exchange.getResponseBody().write("full".getBytes("UTF-8"));
				exchange.close();
			}
		});
		server.start();
		try {
			RTXManager rtx = ExampleServer.rtx();
			String base = "http://localhost:" + server.getAddress().getPort();
			// Both blobs have the same file name, so the assertion checks that a duplicate name
			// does not drop either part's content.
			Object[] attachments = { new ByteArrayBLOBData("a.txt", "one".getBytes("UTF-8")), new ByteArrayBLOBData("a.txt", "two".getBytes("UTF-8")) };
			new RestMessageDispatcher(base + "/in", Method.POST, Collections.<String, Object>emptyMap(), HttpClientService.get(rtx), ContentType.XML,
					HttpClientConfiguration.Builder.newInstance().build(), "<x>caf\u00e9</x>", attachments, rtx).dispatch();
			String body = received.toString("UTF-8");
			assertTrue(body, body.contains("one") && body.contains("two") && body.contains("filename=\"a.txt\"") && body.contains("<x>caf\u00e9</x>"));
			// form parameters arrive as they were given
			received.reset();
			new RestMessageDispatcher(base + "/in", Method.POST, Collections.<String, Object>singletonMap("note", "Tom & \u0416"), HttpClientService.get(rtx),
					ContentType.FORM_URL_ENCODED, HttpClientConfiguration.Builder.newInstance().build(), null, null, rtx).dispatch();
			// Form encoding turns the space into '+', '&' into %26, and Ж (U+0416, UTF-8 bytes D0
			// 96) into %D0%96.
			assertEquals("note=Tom+%26+%D0%96", received.toString("UTF-8"));

			RestMessageDispatcher rest = new RestMessageDispatcher(base + "/full", Method.GET, Collections.<String, Object>emptyMap(),
					HttpClientService.get(rtx), null, HttpClientConfiguration.Builder.newInstance().build(), null, null, rtx);
			try {
				rest.dispatch();
				fail();
			} catch (RTXException e) {
				// The 507 status is expected in the cause's message, not in the RTXException's
				// own.
				assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("507"));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void smtpServerSendsWithTheModelSettings() throws Exception {
		RTXManager rtx = ExampleServer.rtx();
		// The port comes from the system property example.smtpPort, and Integer.parseInt throws if
		// the property is not set.
		GreenMail mail = new GreenMail(new ServerSetup(Integer.parseInt(System.getProperty("example.smtpPort")), "localhost", "smtp"));
		mail.start();
		try {
			// Reads the settings of the "mail" data provider from the model service; the second
			// argument is null.
			SMTPServer smtp = new SMTPServer("mail", null, rtx.getModelService());
			File file = rtx.getBLOBService().createTempFile("report.pdf");
			// 3000 bytes in the same wrapping 0 to 255 pattern, so any change to the attachment
			// bytes shows up in the comparison.
			byte[] pdf = new byte[3000];
			for (int i = 0; i < pdf.length; i++) {
				pdf[i] = (byte) i;
			}
			FileUtils.writeByteArrayToFile(file, pdf);
			// One To and one CC address: GreenMail keeps one received copy per recipient, hence
			// two messages below.
			smtp.createNewMailMessage(true, "UTF-8").addTo("ann@localhost").addCC("bob@localhost").setSubject("Report")
					.setBody("<p>The <b>report</b></p>", null).addAttachment(new ExternalBLOBData("report.pdf", file, rtx), null).send();

			MimeMessage[] received = mail.getReceivedMessages();
			assertEquals(2, received.length);
			// The sender is never set on the message, so this address comes from the model
			// settings.
			assertEquals("example@localhost", received[0].getFrom()[0].toString());
			assertEquals("Report", received[0].getSubject());
			Multipart parts = (Multipart) received[0].getContent();
			// Part 0 holds the HTML body and part 1 the attachment.
			assertEquals("report.pdf", parts.getBodyPart(1).getFileName());
			assertArrayEquals(pdf, IOUtils.toByteArray(parts.getBodyPart(1).getInputStream()));

			// a dollar sign beside an embedded image stays as written
			smtp.createNewMailMessage(true, "UTF-8").addTo("ann@localhost").setSubject("Price")
					.setBody("<p><img alt=\"Price $5\" src=\"data:image/gif;base64,R0lGODlhAQABAAAAACw=\"></p>", null).send();
			received = mail.getReceivedMessages();
			// getReceivedMessages returns all messages so far: the two earlier copies plus this
			// one.
			assertEquals(3, received.length);
			Object html = null;
			// The message is picked by subject, so the test does not depend on the order of
			// delivery.
			for (MimeMessage message : received) {
				html = "Price".equals(message.getSubject()) ? message.getContent() : html;
			}
			// Descends through first body parts until it reaches non-multipart content, the HTML
			// string.
			while (html instanceof Multipart) {
				html = ((Multipart) html).getBodyPart(0).getContent();
			}
			assertTrue((String) html, ((String) html).contains("alt=\"Price $5\" src=\"cid:1\""));

			// a quoted local part the server refuses (501)
			try {
				// A text message with a null charset. The server refuses the quoted local part
				// containing '>', and the exception lists it in its angle-bracket form.
				smtp.createNewTextMailMessage(null).addTo("\"no>one\"@localhost").setSubject("Lost").setBody("text", null).send();
				fail();
			} catch (SMTPServer.SendFailedException e) {
				assertEquals(Collections.singleton("<\"no>one\"@localhost>"), e.getInvalidAddresses());
			}
		} finally {
			mail.stop();
		}
	}
}
