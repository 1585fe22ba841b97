/*
 * Sends one SOAP envelope by HTTP POST and keeps the reply as text. The constructor serializes the
 * dom4j document once and takes the SOAP version from the root element's namespace. The setters
 * fill the header map and flags that a later dispatch reads. dispatch builds the version-specific
 * headers, posts the body (gzipped on request), and stores responseMessage and responseContentType
 * for the getters. Multipart/related replies go through processMultiPartResponse, other replies
 * are read whole, and every failure becomes an RTXException after the connection is released.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXHttpClientService;
import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.soap.SoapVersion;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.ParseException;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.dom4j.Document;

public class SoapMessageDispatcher implements MessageDispatcher {
	static {
		// Attach a no-op appender to the Apache httpclient logger
		Logger.getLogger("httpclient").addAppender(new NullAppender());
	}

	private static final Log LOG = LogFactory
			.getLog(SoapMessageDispatcher.class);

	private final String url;
	private final SoapVersion soapVersion;
	private final String soapActionUri;
	private final String msg;
	private final RTXHttpClientService clientService;
	private final HttpClientConfiguration clientConfig;
	/**
	 * Extra request headers keyed by name, so setting a name again replaces its earlier value;
	 * they are added after the built-in headers, so an entry such as Content-Type is sent in
	 * addition to them, not instead.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();

	private boolean gzipRequest;
	private boolean ignoreResponse;

	/**
	 * responseMessage and responseContentType stay null until a dispatch gets past the status
	 * check without ignoreResponse set.
	 */
	private String responseMessage;
	private ContentType responseContentType;

	public SoapMessageDispatcher(String url, String soapActionUri,
			Document soapDoc, RTXHttpClientService clientService,
			HttpClientConfiguration clientConfig) {
		this.url = url;
		this.soapVersion = SoapVersion.getByNamespaceUri(soapDoc
				.getRootElement().getNamespaceURI());
		this.soapActionUri = soapActionUri;
		this.msg = XMLUtils.toString(soapDoc);
		this.clientService = clientService;
		this.clientConfig = clientConfig;
	}

	public void setGzipRequest(boolean gzip) {
		gzipRequest = gzip;
	}

	public void setIgnoreResponse(boolean ignoreResponse) {
		this.ignoreResponse = ignoreResponse;
	}

	public void setHttpHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setAcceptedContentType(ContentType contentType) {
		// Stored in the same map as setHttpHeader, so whichever of the two sets the exact name
		// "Accept" last wins.
		headers.put("Accept", contentType.mediaType);
	}

	public final void dispatch() throws RTXException {
		PostMethod method = null;

		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Dispatching SOAP message to end-point: " + url);
			}

			HttpClient client = clientService.getHttpClient(clientConfig);

			method = new PostMethod(url);
			// Authentication is switched on for any username other than the empty string, null
			// included, because "".equals(null) is false.
			if (!"".equals(clientConfig.httpAuthUsername)) {
				method.setDoAuthentication(true);
			}

			// A version matching neither branch gets no Content-Type or SoapAction header from
			// here, only whatever the header map supplies.
			if (SoapVersion.SOAP_11.equals(soapVersion)) {
				method.addRequestHeader("Content-Type", "text/xml; charset=UTF-8");
				if (!StringUtils.isBlank(soapActionUri)) {
					// SOAP 1.1 always sends SoapAction, with an empty value when the action is
					// blank.
					method.addRequestHeader("SoapAction", soapActionUri);
				} else {
					method.addRequestHeader("SoapAction", "");
				}
			} else if (SoapVersion.SOAP_12.equals(soapVersion)) {
				if (!StringUtils.isBlank(soapActionUri)) {
					// SOAP 1.2 carries the action as a Content-Type parameter, e.g. action urn:x
					// gives application/soap+xml; charset=UTF-8; action="urn:x".
					method.addRequestHeader("Content-Type",
							"application/soap+xml; charset=UTF-8; action=\""
									+ soapActionUri + "\"");
				} else {
					method.addRequestHeader("Content-Type", "application/soap+xml; charset=UTF-8");
				}
			}

			// Compressed replies are accepted; a reply marked gzip is decompressed further down.
			method.addRequestHeader("Accept-Encoding", "gzip,deflate");

			for (Map.Entry<String, String> entry : headers.entrySet()) {
				method.addRequestHeader(entry.getKey(), entry.getValue());
			}
			if (gzipRequest) {
				method.addRequestHeader("Content-Encoding", "gzip");
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				GZIPOutputStream out = new GZIPOutputStream(os);
				out.write(msg.getBytes("UTF-8"));
				// The gzip stream must be closed before toByteArray so its trailer is written into
				// os; reading earlier would give a truncated archive.
				IOUtils.closeQuietly(out);
				byte[] compressedMsg = os.toByteArray();
				method.setRequestEntity(new InputStreamRequestEntity(
						new ByteArrayInputStream(compressedMsg), "text/xml"));
			} else {
				method.setRequestEntity(new StringRequestEntity(msg,
						"text/xml", "UTF-8"));
			}

			if (LOG.isDebugEnabled()) {
				Header[] headers = method.getRequestHeaders();
				if (!ArrayUtils.isEmpty(headers)) {
					for (int i = 0; i < headers.length; i++) {
						LOG.debug("Request Header: " + headers[i].getName()
								+ "='" + headers[i].getValue() + "'");
					}
				}
			}

			long t1 = System.currentTimeMillis();
			// The logged time covers only executeMethod, i.e. sending and receiving headers, not
			// reading the body.
			final int statusCode = client.executeMethod(method);
			long t2 = System.currentTimeMillis();
			LOG.info("Network response time: " + (t2 - t1) + " ms");

			if (LOG.isDebugEnabled()) {
				LOG.debug("Response status code: " + statusCode);
				LOG.debug("Response status line: " + method.getStatusLine());
				LOG.debug("Response status text: " + method.getStatusText());
				org.apache.commons.httpclient.Header header = method
						.getResponseHeader("Content-Encoding");
				LOG.debug("Response Content-Encoding: "
						+ (header != null ? header.getValue() : "null"));
			}

			// Only 4xx codes are rejected; a 5xx reply, such as a SOAP fault, falls through and
			// its body becomes the response message.
			if (statusCode >= 400 && statusCode < 500) {
				throw new Exception("Unexpected response status code '"
						+ statusCode + "' " + method.getStatusLine() + "\n"
						+ method.getStatusText());
			} else if (ignoreResponse) {
				// The body is read and dropped, leaving responseMessage and responseContentType
				// unchanged; the finally block still releases the connection.
				method.getResponseBody();
				return;
			}

			// A reply with no Content-Type header makes getResponseHeader return null, so this
			// line throws and the caller sees an RTXException.
			responseContentType = ContentType.of(method.getResponseHeader(
					"Content-Type").getValue());
			LOG.debug("Response charset: " + method.getResponseCharSet());

			// PROCESS - MTOM
			responseMessage = processMultiPartResponse(method);
			// Null here means the body was not multipart/related (or had no part), so it is read
			// as a single document instead.
			if (responseMessage == null) {
				if (isGzipResponse(method)) {
					GZIPInputStream zippedInputStream = new GZIPInputStream(
							method.getResponseBodyAsStream());
					StringWriter responseBody = new StringWriter();
					PrintWriter responseWriter = new PrintWriter(responseBody);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(zippedInputStream,
									method.getResponseCharSet()));
					String line = null;
					// Reading line by line re-emits each line with the platform line separator and
					// adds one after the last line, so line endings can differ from the wire
					// bytes.
					while ((line = reader.readLine()) != null) {
						responseWriter.println(line);
					}
					responseMessage = responseBody.toString();
				} else {
					responseMessage = method.getResponseBodyAsString();
				}
			}

		} catch (Exception e) {
			// Every failure, whether I/O, status, gzip or parse, is wrapped in this one exception,
			// with the cause kept.
			throw new RTXException("An error occurred dispatching the SOAP message", e);
		} finally {
			if (method != null) {
				// Runs on success, on the ignoreResponse return and on failure, so the pooled
				// connection is always given back.
				method.releaseConnection();
			}
		}
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public ContentType getResponseContentType() throws RTXException {
		return responseContentType;
	}

	/**
	 * SOAP responses are read as text only, so no disposition is kept.
	 */
	public String getContentDisposition() {
		// Always null, since only the text of the first part is kept.
		return null;
	}

	/**
	 * Always empty, because processMultiPartResponse drops every part after the first.
	 */
	public List<RTXBLOBData> getResponseBlobs() {
		return Collections.emptyList();
	}

	private boolean isGzipResponse(PostMethod method) {
		Header header = method.getResponseHeader("Content-Encoding");
		// A case-insensitive substring match, so "GZIP" or "x-gzip" also count as gzip.
		if (header != null && header.getValue().toLowerCase().contains("gzip")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first part of a multipart/related (MTOM) body, gunzipped if needed, decoded as
	 * UTF-8. Other parts are dropped, and null is returned when the
	 * response is not multipart or has no part.
	 */
	private String processMultiPartResponse(PostMethod method)
			throws IOException {
		// check whether or not this method returned multipart content type
		Header contentTypeHeader = method.getResponseHeader("Content-Type");
		if (contentTypeHeader == null) {
			return null;
		}
		String contentTypeValue = contentTypeHeader.getValue();
		// A substring test, so "multipart/related; type=..." matches wherever the token appears.
		if (contentTypeValue == null
				|| contentTypeValue.indexOf("multipart/related") == -1) {
			return null;
		}
		// read the first part of the multipart body
		javax.mail.internet.ContentType contentType = null;
		try {
			contentType = new javax.mail.internet.ContentType(
					contentTypeHeader.getValue());
		} catch (ParseException e) {
			throw new IOException("Invalid content type field : "
					+ e.getMessage());
		}
		InputStream inputStream = method.getResponseBodyAsStream();
		// The whole stream is gunzipped before the multipart split, because Content-Encoding
		// applies to the entire body.
		if (isGzipResponse(method)) {
			inputStream = new GZIPInputStream(inputStream);
		}
		byte boundary[] = contentType.getParameter("boundary").getBytes();
		MultipartStream multipartStream = new MultipartStream(inputStream, boundary);
		multipartStream.setHeaderEncoding("UTF-8");
		// skipPreamble is false when no boundary line is found, which yields the null return at
		// the end.
		boolean nextPart = multipartStream.skipPreamble();
		if (nextPart) {
			// The part's own headers are consumed to reach its body, and their values are not
			// used.
			multipartStream.readHeaders();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			multipartStream.readBodyData(out);
			return out.toString("UTF-8");
		}
		return null;
	}
}
