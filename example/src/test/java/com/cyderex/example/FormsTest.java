/*
 * Drives page3's form over HTTP on the embedded server, as a browser would. session() loads page3
 * to get a session cookie and checks that the form is multipart with age and upload fields.
 * submit() posts a hand-built multipart body with the link ln4 and the fields, and target()
 * follows the 302 redirect with the same cookie and returns the page it reaches. Valid values, a
 * non-ASCII name and a binary file must arrive on page4, and invalid values must bring page3 back
 * with its messages.
 */
package com.cyderex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Test;

/** page3's form (unit personForm), submitted through its link ln4 to page4. */
public class FormsTest {

	@Test
	public void theFormsValuesReachTheTargetOfItsLink() throws Exception {
		String session = session();
		// the page is UTF-8, and so is the text that a browser posts
		for (String[] person : new String[][] {{"Ada", "36"}, {"Zo\u00eb \u00d1\u00fa\u00f1ez", "41"}}) {
			// unescapeHtml turns character entities back into characters, so a name the page
			// writes as entities still matches.
			String page4 = StringEscapeUtils.unescapeHtml(target(submit(session, person[0], person[1], null), session));
			assertTrue(page4, page4.contains("<title>page4</title>") && page4.contains("Name: " + person[0])
					&& page4.contains("Age: " + person[1]));
		}
	}

	@Test
	public void aBadNumberAndAnEmptyRequiredFieldBringBackTheFormWithTheRulesMessages() throws Exception {
		// An empty name and the non-integer age 4x fail validation, so the answer is 200 with
		// page3 rather than a redirect, keeping the age as typed.
		HttpURLConnection submit = submit(session(), "", "4x", null);
		assertEquals(200, submit.getResponseCode());
		String page3 = ExampleServer.body(submit);
		assertTrue(page3, page3.contains("<title>page3</title>") && page3.contains("value=\"4x\""));
		assertTrue(page3, page3.contains("age must be a whole number") && page3.contains("name is required"));
	}

	@Test
	public void theChosenFileIsReadAfterTheSubmissionAsTheFieldsBlob() throws Exception {
		String session = session();
		// The bytes include a zero, 0xff and CRLF, which would change if the upload were read as
		// text or cut at a line end; page4 must report a length of 8 and the SHA-256.
		byte[] file = {'n', 'o', 't', 'e', 0, (byte) 0xff, '\r', '\n'};
		String page4 = target(submit(session, "Ada", "36", file), session);
		assertTrue(page4, page4.contains("File: notes.bin, " + file.length + " bytes, SHA-256 " + DigestUtils.sha256Hex(file)));
	}

	/** The session cookie of a new session that shows page3's form. */
	private static String session() throws Exception {
		HttpURLConnection page3 = open(ExampleServer.baseURL() + "/page3.do", null);
		String html = ExampleServer.body(page3);
		assertTrue(html, html.contains("enctype=\"multipart/form-data\"") && html.contains("name=\"age\"")
				&& html.contains("type=\"file\" name=\"upload\""));
		// Only the name=value part before the first ';' of Set-Cookie is sent back as the Cookie
		// header.
		return page3.getHeaderField("Set-Cookie").split(";")[0];
	}

	/** page3's form sent as the browser sends it, with the file notes.bin when file is not null. */
	private static HttpURLConnection submit(String session, String name, String age, byte[] file) throws Exception {
		HttpURLConnection connection = open(ExampleServer.baseURL() + "/page3.do", session);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// The boundary here must match the one written around each part below.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = {{"link", "ln4"}, {"name", name}, {"age", age}};
		for (String[] field : fields) {
			// Each part is the boundary line, its header, a blank line, then the value and CRLF,
			// all encoded in UTF-8.
			body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes("UTF-8"));
		}
		if (file != null) {
			body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"notes.bin\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(file);
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing boundary ends with two dashes, marking the end of the body.
		body.write("--b0undary--\r\n".getBytes("UTF-8"));
		try (OutputStream out = connection.getOutputStream()) {
			body.writeTo(out);
		}
		return connection;
	}

	/** The page that a submission redirects to. */
	private static String target(HttpURLConnection submit, String session) throws Exception {
		assertEquals(ExampleServer.body(submit), 302, submit.getResponseCode());
		HttpURLConnection target = open(submit.getHeaderField("Location"), session);
		assertEquals(200, target.getResponseCode());
		return ExampleServer.body(target);
	}

	private static HttpURLConnection open(String url, String session) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so target() can check the 302 itself and send the cookie
		// with the follow-up request.
		connection.setInstanceFollowRedirects(false);
		if (session != null) {
			connection.setRequestProperty("Cookie", session);
		}
		return connection;
	}
}
