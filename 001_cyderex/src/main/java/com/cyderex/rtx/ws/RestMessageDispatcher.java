/*
 * Builds one HTTP request from the stored end-point, method, parameters, body, attachments and
 * headers, sends it through a client from the service, and keeps the parsed response for the
 * getters. The setters must run before dispatch(), and the getters only hold results after it
 * returns. The request body is a form-encoded POST, a multipart body with attachment copies, or a
 * text body, and the last two can be gzipped. processResponse sorts the reply by its Content-Type
 * into a text message, one binary blob, or text plus blobs from MultipartHandler.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXHttpClientService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.ExternalBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.HttpClientConfiguration;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Dispatches REST messages over HTTP and collects the response.
 */
public class RestMessageDispatcher implements MessageDispatcher {

	static {
		// Runs once when the class loads and adds a NullAppender to the log4j logger named
		// httpclient.
		Logger.getLogger("httpclient").addAppender(new NullAppender());
	}

	private static final Log LOG = LogFactory
			.getLog(RestMessageDispatcher.class);
	private final String url;
	private final Method requestMethod;
	/**
	 * These entries become POST form fields in the form-encoded branch and the query string in
	 * every other branch.
	 */
	private final Map<String, Object> parameters;
	private final String requestBody;
	/**
	 * Applied last with setRequestHeader, so an entry replaces any earlier header of the same
	 * name, including Content-Type, Accept and Accept-Encoding.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	private final RTXHttpClientService clientService;
	private final HttpClientConfiguration clientConfig;
	private final RTXManager manager;

	private ContentType requestContentType;
	private ContentType acceptedContentType;
	private ContentType responseContentType;
	private boolean gzipRequest;
	private boolean ignoreResponse;
	private String responseContentDisposition;
	/**
	 * Each element is cast to RTXBLOBData in dispatch, and a non-empty array selects the multipart
	 * branch.
	 */
	private Object[] attachmentBlobs;

	/**
	 * Written only by createBlobData, which opens and closes it for each blob copy.
	 */
	private OutputStream outStream = null;
	/**
	 * Stays empty when the response is ignored, has no Content-Type, or is stored as a blob.
	 */
	private String responseMessage = "";
	/**
	 * The multipart branch replaces this list with the handler's list; the other binary branches
	 * append to it.
	 */
	private List<RTXBLOBData> responseBlobs = new ArrayList<RTXBLOBData>();
	private Map<String, String> responseHeaders = new HashMap<String, String>();

	/**
	 * Only stores the references; parameters and requestBody are first used in dispatch, where a
	 * null parameter map fails on size().
	 */
	public RestMessageDispatcher(String endPoint, Method method,
			Map<String, Object> parameters, RTXHttpClientService service,
			ContentType contentType, HttpClientConfiguration clientConfig,
			String requestBody, Object[] atts, RTXManager rtxManager)
			throws RTXException {

		this.url = endPoint;
		this.requestMethod = method;
		this.parameters = parameters;
		this.clientService = service;
		this.requestContentType = contentType;
		this.clientConfig = clientConfig;
		this.requestBody = requestBody;
		this.attachmentBlobs = atts;
		this.manager = rtxManager;
	}

	@Override
	public void setGzipRequest(boolean gzip) {
		this.gzipRequest = gzip;
	}

	@Override
	public void setIgnoreResponse(boolean ignoreResponse) {
		this.ignoreResponse = ignoreResponse;
	}

	@Override
	public void setAcceptedContentType(ContentType contentType) {
		this.acceptedContentType = contentType;
	}

	@Override
	public void setHttpHeader(String name, String value) {
		// Keyed by name in a HashMap, so a repeated name keeps only the latest value.
		headers.put(name, value);
	}

	@Override
	public final void dispatch() throws RTXException {
		HttpMethodBase method = null;
		List<File> tempFiles = new ArrayList<File>();
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Dispatching REST message to end-point: " //$NON-NLS-1$
						+ this.url);
			}

			// The array is sized to the parameter map, so parameters must not be null.
			NameValuePair[] nvp = new NameValuePair[this.parameters.size()];

			// Array order follows the map's iteration order.
			int i = 0;
			for (Map.Entry<?, ?> e : this.parameters.entrySet()) {
				nvp[i] = new NameValuePair(BeanHelper.asString(e.getKey()),
						BeanHelper.asString(e.getValue()));
				i++;
			}

			// A client is fetched from the service on each dispatch, using the stored
			// configuration.
			HttpClient client = this.clientService
					.getHttpClient(this.clientConfig);

			if (Method.PUT == this.requestMethod
					|| Method.POST == this.requestMethod) {
				EntityEnclosingMethod m = null;
				if (Method.POST == this.requestMethod) {
					m = new PostMethod(this.url);
				} else {
					m = new PutMethod(this.url);
				}

				if (ContentType.FORM_URL_ENCODED == requestContentType) {
					m.setRequestHeader("Content-Type",
							requestContentType.value);
					m.getParams().setContentCharset("UTF-8");
					// PUT with a form content type throws here, and the catch below wraps it in a
					// second RTXException.
					if (m instanceof PostMethod) {
						((PostMethod) m).addParameters(nvp);
					} else {
						throw new RTXException("Content type "
								+ requestContentType.value
								+ " is allowed only with POST HTTP method");
					}

				} else if (!ArrayUtils.isEmpty(attachmentBlobs)) {

					List<Part> bodyParts = new ArrayList<Part>();
					// The body always goes first as a UTF-8 string part named DocumentPart, and
					// one file part per attachment follows it.
					bodyParts.add(new StringPart("DocumentPart", requestBody, "UTF-8")); //$NON-NLS-1$

					for (Object att : attachmentBlobs) {
						// A non-RTXBLOBData element fails this cast, and the catch below turns
						// that into an RTXException.
						RTXBLOBData blob = (RTXBLOBData) att;
						InputStream is = blob.openFileInputStream();
						OutputStream out = null;
						File f;
						try {
							// The file is added to tempFiles before any bytes are written, so a
							// partial copy left by a failed copy is still deleted in the finally
							// block.
							f = attachmentTempFile(blob.getName());
							// Temp copies are deleted when the dispatch ends.
							tempFiles.add(f);

							out = new BufferedOutputStream(
									new FileOutputStream(f));
							IOUtils.copy(is, out);
						} finally {
							IOUtils.closeQuietly(is);
							IOUtils.closeQuietly(out);
						}

						// The part name and the file name are both the blob name, and the bytes
						// come from the temp copy.
						bodyParts.add(new FilePart(blob.getName(),
								new FilePartSource(blob.getName(), f)));
					}

					Part[] parts = new Part[bodyParts.size()];
					parts = bodyParts.toArray(parts);

					MultipartRequestEntity multipartEntity = new MultipartRequestEntity(
							parts, m.getParams());

					// Uses the entity's Content-Type, which carries the multipart boundary the
					// server needs to split the parts.
					m.setRequestHeader("Content-Type",
							multipartEntity.getContentType());

					// The whole multipart body is compressed into memory before sending, and the
					// boundary Content-Type stays alongside Content-Encoding: gzip.
					if (gzipRequest) {
						m.setRequestHeader("Content-Encoding", "gzip");
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						GZIPOutputStream out = new GZIPOutputStream(os);

						multipartEntity.writeRequest(out);
						// Closing the gzip stream writes its trailer, so it must come before
						// toByteArray reads the buffer.
						IOUtils.closeQuietly(out);

						m.setRequestEntity(new InputStreamRequestEntity(
								new ByteArrayInputStream(os.toByteArray())));
					} else {
						m.setRequestEntity(multipartEntity);
					}

					// In this branch and the text branch, parameters travel in the URL, not in the
					// body.
					m.setQueryString(nvp);

				} else {
					m.setRequestHeader("Content-Type",
							requestContentType.value);

					RequestEntity textualEntity = null;

					if (this.gzipRequest) {
						m.setRequestHeader("Content-Encoding", "gzip");
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						GZIPOutputStream out = new GZIPOutputStream(os);

						// The body is encoded as UTF-8 before compression.
						out.write(this.requestBody.getBytes("UTF-8"));
						IOUtils.closeQuietly(out);

						byte[] compressedJson = os.toByteArray();
						textualEntity = new InputStreamRequestEntity(
								new ByteArrayInputStream(compressedJson),
								"application/json");
					} else {
						textualEntity = new StringRequestEntity(
								this.requestBody, "application/json", "UTF-8");
					}

					m.setRequestEntity(textualEntity);
					m.setQueryString(nvp);
				}
				method = m;
			} else if (Method.DELETE == this.requestMethod) {
				DeleteMethod m = new DeleteMethod(this.url);
				m.setQueryString(nvp);
				method = m;
			} else {
				GetMethod m = new GetMethod(this.url);
				m.setQueryString(nvp);
				method = m;
			}

			// The Accept value comes from mediaType, while Content-Type headers above use value.
			if (acceptedContentType != null) {
				method.addRequestHeader(new Header("Accept", //$NON-NLS-1$
						acceptedContentType.mediaType));
			}

			method.addRequestHeader(new Header("Accept-Encoding", "gzip,deflate")); //$NON-NLS-1$

			for (Map.Entry<?, ?> e : this.headers.entrySet()) {
				method.setRequestHeader(BeanHelper.asString(e.getKey()),
						BeanHelper.asString(e.getValue()));
			}

			if (LOG.isDebugEnabled()) {
				Header[] headers = method.getRequestHeaders();
				if (!ArrayUtils.isEmpty(headers)) {
					for (int idx = 0; idx < headers.length; idx++) {
						LOG.debug("Request Header: " + headers[idx].getName() //$NON-NLS-1$
								+ "='" + headers[idx].getValue() + "'"); //$NON-NLS-1$
					}
				}
			}

			// Only executeMethod is timed, so the figure covers the network exchange and not
			// request building.
			long startTime = System.currentTimeMillis();
			int statusCode = client.executeMethod(method);
			long endTime = System.currentTimeMillis();

			LOG.info("Network response time: " + (endTime - startTime) //$NON-NLS-1$
					+ " ms"); //$NON-NLS-1$

			if (LOG.isDebugEnabled()) {
				LOG.debug("Response status code: " + statusCode); //$NON-NLS-1$
				LOG.debug("Response status line: " + method.getStatusLine()); //$NON-NLS-1$
				LOG.debug("Response status text: " + method.getStatusText()); //$NON-NLS-1$
				Header header = method.getResponseHeader("Content-Encoding");
				LOG.debug("Response Content-Encoding: "
						+ ((header != null) ? header.getValue() : "null")); //$NON-NLS-1$
			}

			// Status codes 400 and above are treated as failures; any other code goes on to
			// response handling.
			if (statusCode >= 400) {
				throw new Exception("Unexpected response status code '" //$NON-NLS-1$
						+ statusCode + "' " + method.getStatusLine() //$NON-NLS-1$
						+ "\n" + method.getStatusText()); //$NON-NLS-1$
			}

			// The body is read and dropped, and the connection is still released in the finally
			// block. The message, content type and headers keep their start values.
			if (ignoreResponse) {
				method.getResponseBody();
				return;
			}
			processResponse(method);
		} catch (Exception ex) {
			LOG.error("Exception occurred dispatching the message", ex);

			throw new RTXException(
					"Exception occurred dispatching the message", ex);
		} finally {
			// Runs on success and on failure: the connection goes back to the client, and temp
			// copies are deleted without checking the result.
			if (method != null) {
				method.releaseConnection();
			}
			for (File tempFile : tempFiles) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Records all response headers first. For a repeated header name, the last value wins in the
	 * map.
	 */
	private void processResponse(HttpMethodBase response) throws RTXException {
		try {
			for (Header header : response.getResponseHeaders()) {
				this.responseHeaders.put(header.getName(), header.getValue());
			}

			Header contentTypeHeader = response.getResponseHeader("Content-Type");
			// Without a Content-Type only the headers are recorded, and getResponseContentType()
			// returns null.
			if (contentTypeHeader == null) {
				return;
			}
			responseContentType = ContentType.of(contentTypeHeader.getValue());

			if (response.getResponseHeader("Content-Disposition") != null) {
				responseContentDisposition = response.getResponseHeader(
						"Content-Disposition").getValue();
			}

			if (responseContentType.isJson() || responseContentType.isXml()
					|| responseContentType.isText()) {
				// response message
				if (isGzipResponse(response)) {
					// The gzip body is fully inflated into memory and then decoded with the
					// response charset.
					GZIPInputStream in = new GZIPInputStream(
							response.getResponseBodyAsStream());
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					IOUtils.copy(in, os);
					this.responseMessage = new String(os.toByteArray(),
							response.getResponseCharSet());
				} else {
					this.responseMessage = response.getResponseBodyAsString();
				}
			}

			else if (responseContentType.isBynaryStream()) {
				// binary file

				String fileName = null;
				if (responseContentDisposition != null) {
					// Takes the text between filename=" and the next quote; for attachment;
					// filename="report.pdf" the match is report.pdf. If the header has no quoted
					// filename, fileName stays null.
					Pattern regex = Pattern.compile("(?<=filename=\").*?(?=\")");
					Matcher regexMatcher = regex
							.matcher(responseContentDisposition);
					if (regexMatcher.find()) {
						fileName = regexMatcher.group();
					}
				} else {
					// The default name is used only when the Content-Disposition header is
					// missing.
					fileName = "temp.file";
				}

				InputStream in = null;
				if (isGzipResponse(response)) {
					in = new GZIPInputStream(response.getResponseBodyAsStream());
				} else {
					in = response.getResponseBodyAsStream();
				}

				// The stream is copied into a file from the BLOB service, so the blob outlives the
				// released connection.
				RTXBLOBData blobData = createBlobData(fileName, in);
				this.responseBlobs.add(blobData);

			} else if (responseContentType.isMultipart()) {
				// multipart
				MultipartHandler handler = new MultipartHandler(manager);

				String multipartStringResponse = "";
				if (isGzipResponse(response)) {
					GZIPInputStream in = new GZIPInputStream(
							response.getResponseBodyAsStream());
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					IOUtils.copy(in, os);
					multipartStringResponse = new String(os.toByteArray(),
							response.getResponseCharSet());
				} else {
					multipartStringResponse = response
							.getResponseBodyAsString();
				}

				handler.parse(responseContentType, multipartStringResponse);
				responseMessage = handler.getTextContent();
				responseBlobs = handler.getAttachmentBlobs();

			} else {
				// other: considered as binary
				InputStream in = null;
				if (isGzipResponse(response)) {
					in = new GZIPInputStream(response.getResponseBodyAsStream());
				} else {
					in = response.getResponseBodyAsStream();
				}
				responseBlobs.add(createBlobData("temp.file", in));
			}
		} catch (Exception e) {
			throw new RTXException("Unable to process the response", e);
		}

	}

	/**
	 * Checks that an attachment name stays inside java.io.tmpdir and returns a new, uniquely named
	 * file there, so two attachments with the same name never share one file.
	 */
	private static File attachmentTempFile(String name) throws IOException,
			RTXException {
		// The name is only checked, never used as the file name. For a name such as ../x, the
		// canonical path leaves the directory and the check throws. The added separator also stops
		// a sibling such as /tmp2/x from passing for a directory /tmp.
		File dir = new File(System.getProperty("java.io.tmpdir"));
		File f = new File(dir, name);
		String dirPath = dir.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath
				+ File.separator;
		if (!f.getCanonicalPath().startsWith(prefix)) {
			throw new RTXException("Invalid attachment name: " + name);
		}
		// The copy gets a unique name with prefix att and the default .tmp suffix in the same
		// directory.
		return File.createTempFile("att", null, dir);
	}

	private boolean isGzipResponse(HttpMethodBase response) {
		Header header = response.getResponseHeader("Content-Encoding");
		// The test is a case-insensitive substring match, so any Content-Encoding value that
		// contains gzip counts.
		return header != null
				&& header.getValue().toLowerCase().contains("gzip");
	}

	private RTXBLOBData createBlobData(String fileName, InputStream in)
			throws RTXException {
		try {
			// The explicit close flushes the file before the blob wraps it. closeQuietly covers
			// the path where the copy throws, and every Throwable is wrapped as an RTXException.
			File tempFile = manager.getBLOBService().createTempFile(fileName);
			outStream = new FileOutputStream(tempFile);
			try {
				IOUtils.copy(in, outStream);
				outStream.close();
			} finally {
				IOUtils.closeQuietly(outStream);
			}
			return new ExternalBLOBData(tempFile, manager);
		} catch (Throwable t) {
			throw new RTXException("Unable to process the binary response", t);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.cyderex.rtx.ws.MessageDispatcher#getResponseMessage()
	 */
	@Override
	public String getResponseMessage() throws RTXException {

		// Returns the value set by the last dispatch; before any dispatch this is the empty
		// string.
		return this.responseMessage;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.cyderex.rtx.ws.MessageDispatcher#getResponseContentType()
	 */
	@Override
	public ContentType getResponseContentType() throws RTXException {

		// Null until a response with a Content-Type has been processed.
		return this.responseContentType;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.cyderex.rtx.ws.MessageDispatcher#getContentDisposition()
	 */
	@Override
	public String getContentDisposition() throws RTXException {

		// Holds the raw Content-Disposition header value, or null if the response had none.
		return this.responseContentDisposition;
	}

	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * @see com.cyderex.rtx.ws.MessageDispatcher#getResponseBlobs()
	 */
	@Override
	public List<RTXBLOBData> getResponseBlobs() {
		// Returns the field itself, so callers see and share the same list.
		return this.responseBlobs;
	}

	public Map<String, String> getResponseHeaders() {
		// Returns the field itself, and the map is filled only when the response is processed, not
		// when it is ignored.
		return responseHeaders;
	}
}
