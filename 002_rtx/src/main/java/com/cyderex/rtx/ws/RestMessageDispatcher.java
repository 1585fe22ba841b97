/*
 * Sends one HTTP request built from the constructor arguments and setters, then keeps the reply
 * for reading through getters. dispatch gets a client from the HttpClientService and calls
 * doDispatch. doDispatch picks a request class and body encoder from the method, the request
 * content type and any attachments, adds query parameters and headers, executes the request and
 * passes the response to processResponse. processResponse turns the body into a JSON tree, an XML
 * document, text or temp-file blobs. Files written for multipart bodies are listed in
 * requestTempFiles and deleted when dispatch ends, and the client is closed then too.
 */
package com.cyderex.rtx.ws;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.FileBlob;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.net.HttpClientConfiguration;
import com.cyderex.rtx.net.HttpClientService;
import com.cyderex.rtx.resource.BlobWithCid;
import com.cyderex.rtx.resource.MultipartHandler;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Each instance holds both the request settings and the response state, so it carries one
 * exchange, and setters must be called before dispatch. The binary and default response branches
 * append to responseBlobs rather than replacing it.
 */
public class RestMessageDispatcher implements MessageDispatcher {
  static {
    // Attaches a NullAppender, which discards the events it receives, to the log4j logger named
    // httpclient, once when the class loads.
    Logger.getLogger("httpclient").addAppender(
        new NullAppender());
  }

  private static final Log LOG = LogFactory
      .getLog(RestMessageDispatcher.class);

  private final String url;
  private final Method requestMethod;
  /**
   * Raw request parameters, which must not be null because doDispatch iterates them. Values are
   * converted with BeanHelper.asString and empty ones are dropped before they are used as query
   * string or form fields.
   */
  private final Map<String, Object> parameters;
  /**
   * Named parts for a multipart form-data body. Only the third constructor sets it, and only the
   * MULTIPART_FORM_DATA branch reads it. String values become text parts, Blob values become file
   * parts, and values of other types are skipped.
   */
  private final Map<String, Object> formDataParameters;
  /**
   * Textual body read by the document and DocumentPart branches; the Blob constructors leave it
   * null.
   */
  private final String requestBody;
  /**
   * A repeated name keeps only the last value given to setHttpHeader.
   */
  private final Map<String, String> headers = new HashMap<String, String>();
  private final HttpClientService clientService;
  private final HttpClientConfiguration clientConfig;
  private final RTXManager manager;
  private ContentType requestContentType;
  /**
   * When set, this type is sent as Accept and also replaces the received content type when the
   * response parser is chosen.
   */
  private ContentType acceptedContentType;
  /**
   * Taken from the response Content-Type header, or TEXT when that header is missing; it stays
   * null until processResponse runs.
   */
  private ContentType responseContentType;
  /**
   * When true, the request body is compressed in memory and Content-Encoding: gzip is added. The
   * octet-stream, form-data, multipart and document encoders honour it; the form-url-encoded one
   * does not.
   */
  private boolean gzipRequest;
  /**
   * When true, processResponse is skipped, so headers, content type and body stay unread, but the
   * status check still runs.
   */
  private boolean ignoreResponse;
  private String responseContentDisposition;

  /**
   * Elements must be Blob instances. A non-empty array sends document bodies down the multipart
   * branch.
   */
  private Object[] attachmentBlobs;
  private Object responseMessage = null;
  /**
   * Blobs taken from the response. A multipart reply replaces the list; binary and default replies
   * append to it.
   */
  private List<Blob> responseBlobs = new ArrayList<Blob>();
  private Map<String, String> responseHeaders = new HashMap<String, String>();
  private Blob requestBlob;
  /**
   * Files written under the temp directory while multipart bodies are built; dispatch deletes them
   * and clears the list after the exchange.
   */
  private final List<File> requestTempFiles = new ArrayList<File>();
  private boolean unexpectedResponseCode = false;
  /**
   * Stays zero until a response arrives.
   */
  private int statusCode;

  /**
   * Constructor for a String request body.
   */
  public RestMessageDispatcher(
      final String url,
      final Method requestMethod,
      final Map<String, Object> parameters,
      final HttpClientService clientService,
      final ContentType requestContentType,
      final HttpClientConfiguration clientConfig,
      final String requestBody,
      final Object[] attachmentBlobs,
      final RTXManager manager) throws RTXException {
    // requestBlob is left null here, so OCTET_STREAM bodies, which read requestBlob, need one of
    // the Blob constructors.
    this.url = url;
    this.requestMethod = requestMethod;
    this.parameters = parameters;
    this.formDataParameters = null;
    this.clientService = clientService;
    this.requestContentType = requestContentType;
    this.clientConfig = clientConfig;
    this.requestBody = requestBody;
    this.requestBlob = null;
    this.attachmentBlobs = attachmentBlobs;
    this.manager = manager;
  }

  /**
   * Constructor for a Blob request body.
   */
  public RestMessageDispatcher(
      final String url,
      final Method requestMethod,
      final Map<String, Object> parameters,
      final HttpClientService clientService,
      final ContentType requestContentType,
      final HttpClientConfiguration clientConfig,
      final Blob requestBlob,
      final Object[] attachmentBlobs,
      final RTXManager manager) throws RTXException {
    // requestBody is null here, so this instance suits OCTET_STREAM bodies; the document and
    // DocumentPart branches read requestBody instead.
    this.url = url;
    this.requestMethod = requestMethod;
    this.parameters = parameters;
    this.formDataParameters = null;
    this.clientService = clientService;
    this.requestContentType = requestContentType;
    this.clientConfig = clientConfig;
    this.requestBody = null;
    this.requestBlob = requestBlob;
    this.attachmentBlobs = attachmentBlobs;
    this.manager = manager;
  }

  /**
   * Constructor for form-data in request
   */
  public RestMessageDispatcher(
      final String url,
      final Method requestMethod,
      final Map<String, Object> parameters,
      final Map<String, Object> formDataParameters,
      final HttpClientService clientService,
      final ContentType requestContentType,
      final HttpClientConfiguration clientConfig,
      final Blob requestBlob,
      final Object[] attachmentBlobs,
      final RTXManager manager) throws RTXException {
    // The only constructor that supplies formDataParameters, which the MULTIPART_FORM_DATA branch
    // reads.
    this.url = url;
    this.requestMethod = requestMethod;
    this.parameters = parameters;
    this.formDataParameters = formDataParameters;
    this.clientService = clientService;
    this.requestContentType = requestContentType;
    this.clientConfig = clientConfig;
    this.requestBody = null;
    this.requestBlob = requestBlob;
    this.attachmentBlobs = attachmentBlobs;
    this.manager = manager;
  }

  @Override
  public void setGzipRequest(final boolean gzip) {
    gzipRequest = gzip;
  }

  @Override
  public void setIgnoreResponse(final boolean ignoreResponse) {
    this.ignoreResponse = ignoreResponse;
  }

  public void setAcceptedContentType(final ContentType contentType) {
    acceptedContentType = contentType;
  }

  @Override
  public void setHttpHeader(final String name, final String value) {
    headers.put(name, value);
  }

  @Override
  public final void dispatch() throws RTXException {
    // A new client is built from clientConfig for every dispatch and closed below whatever the
    // outcome, so the response body has to be fully read inside doDispatch.
    final CloseableHttpClient httpClient = clientService
        .getHttpClient(clientConfig);
    try {
      doDispatch(httpClient);
    } finally {
      // Runs after the response has been processed, when the spooled multipart file parts are no
      // longer needed; a failed delete is ignored.
      for (final File tempFile : requestTempFiles) {
        tempFile.delete();
      }
      requestTempFiles.clear();
      // A close failure is only logged, so it never hides an exception thrown by doDispatch.
      try {
        httpClient.close();
      } catch (final Throwable t) {
        LOG.warn("UNable to close HTTP client", t);
      }
    }
  }

  private final void doDispatch(final HttpClient httpClient)
      throws RTXException {
    HttpUriRequest httpRequest = null;
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("Dispatching REST message to end-point: ")
            .append(url).toString());
      }

      // StringUtils.isEmpty rejects both null and the empty string. Example: values that convert
      // to "7", "" and null leave only the first entry.
      final Map<String, String> requestParameters = Maps.newHashMap();
      for (final Map.Entry<String, Object> entry : parameters.entrySet()) {
        final String paramValue = BeanHelper.asString(entry.getValue());
        if (!StringUtils.isEmpty(paramValue)) {
          requestParameters.put(entry.getKey(), paramValue);
        }
      }
      // Build the HTTP request
      if (Method.PUT == requestMethod || Method.POST == requestMethod) {
        // Only PUT and POST carry a body. The content type picks the encoder; when it matches none
        // of the three explicit types, including when it is null, the presence of attachments
        // chooses between a single document body and a multipart one.
        final HttpEntityEnclosingRequest entityRequest = requestMethod == Method.POST
            ? new HttpPost()
            : new HttpPut();
        if (ContentType.OCTET_STREAM == requestContentType) {
          codeCoverage(getClass().getName() + " OCTET_STREAM");
          configureOctectStream(entityRequest);
        } else if (ContentType.FORM_URL_ENCODED == requestContentType) {
          codeCoverage(getClass().getName() + " FORM_URL_ENCODED");
          configureFormUrlEncoded(entityRequest, requestParameters);
        } else if (ContentType.MULTIPART_FORM_DATA == requestContentType) {
          codeCoverage(getClass().getName() + " MULTIPART_FORM_DATA");
          configureMultipartFormData(entityRequest);
        }
        // handles multipart request
        else if (ArrayUtils.isEmpty(this.attachmentBlobs)) {
          codeCoverage(getClass().getName() + " NO BLOBS");
          configureDocumentData(entityRequest);
        } else {
          codeCoverage(getClass().getName() + " WITH BLOBS");
          configureMultipartMixed(entityRequest);
        }
        httpRequest = (HttpUriRequest) entityRequest;
      } else if (Method.DELETE == requestMethod) {
        codeCoverage(getClass().getName() + " DELETE");
        httpRequest = new HttpDelete();
      } else {
        // Every Method value other than PUT, POST and DELETE falls back to GET.
        codeCoverage(getClass().getName() + " GET");
        httpRequest = new HttpGet();
      }
      // Enrich URL with parameters in query string, just in case...
      final URIBuilder uriBuilder = new URIBuilder(url);
      // Form-url-encoded requests already carry the filtered parameters in the body, so they are
      // not repeated in the URL. The test is on the raw map, so a map whose values are all empty
      // passes it but adds nothing.
      if (!parameters.isEmpty() && ContentType.FORM_URL_ENCODED != requestContentType) {
        codeCoverage(getClass().getName() + " PARAMETERS");
        for (final Map.Entry<String, String> parameter : requestParameters
            .entrySet()) {
          uriBuilder.addParameter(parameter.getKey(), parameter.getValue());
        }
      }
      ((HttpRequestBase) httpRequest).setURI(uriBuilder.build());

      // Set the response content type
      if (acceptedContentType != null) {
        httpRequest.setHeader("Accept", acceptedContentType.mediaType);
      }
      // Add Accept-Encoding with the allowed content compressions
      httpRequest.setHeader("Accept-Encoding", "gzip,deflate");

      // Set request headers
      for (final Map.Entry<?, ?> header : headers.entrySet()) {
        // setHeader replaces any header of the same name, so a caller-supplied Accept or
        // Accept-Encoding overrides the values set above.
        httpRequest.setHeader(BeanHelper.asString(header.getKey()),
            BeanHelper.asString(header.getValue()));
      }

      // Print request headers
      if (LOG.isDebugEnabled()) {
        for (final org.apache.http.Header header : httpRequest
            .getAllHeaders()) {
          LOG.debug(new StringBuilder("Request Header: ")
              .append(header.getName()).append("='").append(header.getValue())
              .append("'").toString());
        }
      }

      // fire the request and calculate network time
      final long t1 = System.currentTimeMillis();
      final HttpResponse response = httpClient.execute(httpRequest);
      final StatusLine statusLine = response.getStatusLine();
      statusCode = statusLine.getStatusCode();

      // Only execute is timed; the body is read later in processResponse, so the time to download
      // it is not counted.
      final long t2 = System.currentTimeMillis();
      LOG.info(new StringBuilder("Network response time: ").
          append(t2 - t1).append(" ms").toString());

      // print the status code

      if (LOG.isDebugEnabled()) {
        LOG.debug(new StringBuilder("Response status code: ")
            .append(statusCode).toString());
        LOG.debug(new StringBuilder("Response status line: ")
            .append(statusLine).toString());

        final org.apache.http.Header contentEncoding = response
            .getFirstHeader("Content-Encoding");

        LOG.debug(new StringBuilder("Response Content-Encoding: ")
            .append(contentEncoding != null ? contentEncoding.getValue()
                : "null").toString());
      }

      // process the response
      if (!ignoreResponse) {
        // A 204 carries no body, so only the headers and content type are captured. Other
        // statuses, error statuses included, have their body parsed, so an error payload is
        // available to callers.
        final boolean ignoreBody = (statusCode == 204); // no body
        processResponse(response, ignoreBody);
      }

      // Statuses of 400 or higher are flagged only after processResponse has run, so the response
      // message, headers and blobs stay readable through the getters. The flag is set before the
      // throw. The catch below wraps the exception into an RTXException. Redirects are not
      // flagged.
      if (statusCode >= 400) {
        unexpectedResponseCode = true;
        throw new Exception(String.format(
            "Unexpected response status code %s (%S)", statusCode,
            statusLine));
      }
    }

    catch (final Exception e) {
      // Every failure is logged and rewrapped, so callers see one more RTXException layer over the
      // cause. This covers the status exception above and the RTXExceptions thrown by the encoders
      // or by processResponse.
      LOG.error("Exception occurred dispatching the message", e);
      throw new RTXException("Exception occurred dispatching the message", e);
    }
  }

  /**
   * Sends requestBlob as the body, with Content-Type taken from requestContentType.value. With
   * gzip the whole blob is first copied into memory and then compressed into a second buffer, so
   * both copies are held at once. Without gzip the blob stream goes straight into an entity whose
   * length is not given.
   */
  private void configureOctectStream(final HttpEntityEnclosingRequest httpRequest)
      throws Exception {
    httpRequest.setHeader("Content-Type", requestContentType.value);
    HttpEntity entity = null;
    if (gzipRequest) {
      httpRequest.setHeader("Content-Encoding", "gzip");
      final ByteArrayOutputStream out0 = new ByteArrayOutputStream();
      final InputStream blobIn = requestBlob.getInputStream();
      try {
        IOUtils.copy(blobIn, out0);
      } finally {
        IOUtils.closeQuietly(blobIn);
      }
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
      gzipOut.write(out0.toByteArray());
      // Closing the GZIP stream writes its trailer; reading bos before this would give a truncated
      // archive.
      IOUtils.closeQuietly(gzipOut);
      entity = new ByteArrayEntity(bos.toByteArray());
    } else {
      entity = new InputStreamEntity(requestBlob.getInputStream());
    }
    httpRequest.setEntity(entity);
  }

  private void configureFormUrlEncoded(
      final HttpEntityEnclosingRequest httpRequest,
      final Map<String, String> requestParameters) throws Exception {
    // PUT is refused here, and doDispatch's catch wraps the RTXException once more.
    if (!(httpRequest instanceof HttpPost)) {
      throw new RTXException(new StringBuilder("Content type ")
          .append(requestContentType.value)
          .append(" is allowed only with POST HTTP method").toString());
    }
    httpRequest.setHeader("Content-Type", requestContentType.value);
    final List<BasicNameValuePair> params = Lists.newArrayList();
    for (final Map.Entry<String, String> param : requestParameters.entrySet()) {
      params.add(new BasicNameValuePair(param.getKey(), param.getValue()));
    }
    // The pairs come from the filtered map, so empty parameters are absent; names and values are
    // percent-encoded as UTF-8.
    httpRequest.setEntity(new UrlEncodedFormEntity(params, Charsets.UTF_8));
  }

  /**
   * Builds the body from formDataParameters in map iteration order. Each Blob part is first copied
   * to a file under the temp directory named after the blob, and that file is handed to the
   * builder. The file must therefore survive until the request is sent; dispatch deletes it
   * afterwards.
   */
  private void configureMultipartFormData(final HttpEntityEnclosingRequest httpRequest)
      throws Exception {
    HttpEntity httpEntity = null;
    final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
        .create();
    for (final String key : this.formDataParameters.keySet()) {
      final Object value = this.formDataParameters.get(key);
      if (value instanceof String) { // form-data with simple values
        multipartEntityBuilder.addTextBody(key, (String) value,
            org.apache.http.entity.ContentType.create("text/plain", Charsets.UTF_8));
      } else if (value instanceof Blob) { // form-data with Blob
        Blob blob = (Blob) value;
        File file = tempDirFile(blob.getName());
        // Registered before the copy, so dispatch deletes even a partly written file.
        requestTempFiles.add(file);
        // Closer closes registered streams in reverse order, so the buffered file stream is
        // flushed and closed before the blob stream. rethrow keeps the original failure as the one
        // thrown.
        Closer closer = Closer.create();
        try {
          IOUtils.copy(closer.register(blob.getInputStream()),
              closer.register(new BufferedOutputStream(new FileOutputStream(file))));
        } catch (Throwable t) {
          throw closer.rethrow(t);
        } finally {
          closer.close();
        }
        // The blob name serves as both the part name and the filename that is sent.
        multipartEntityBuilder.addBinaryBody(blob.getName(), file,
            org.apache.http.entity.ContentType.DEFAULT_BINARY, blob.getName());
      }
    }
    httpEntity = multipartEntityBuilder.build();

    // Copied from the built entity because it includes the generated boundary, which
    // requestContentType cannot know.
    httpRequest.setHeader("Content-Type", httpEntity.getContentType().getValue());
    // The compressed bytes go into an entity with no content type of its own; they rely on the
    // header set just above.
    if (gzipRequest) {
      httpRequest.setHeader("Content-Encoding", "gzip");
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
      httpEntity.writeTo(gzipOut);
      IOUtils.closeQuietly(gzipOut);
      httpRequest.setEntity(new InputStreamEntity(new ByteArrayInputStream(bos.toByteArray())));
    } else {
      httpRequest.setEntity(httpEntity);
    }
  }

  /**
   * Used for types other than octet-stream and form types when attachments are present.
   * requestBody becomes a text part named DocumentPart, typed with requestContentType. Each
   * attachment blob is copied to a temp file and added as a binary part. Header and gzip handling
   * follow configureMultipartFormData.
   */
  private void configureMultipartMixed(final HttpEntityEnclosingRequest httpRequest) throws Exception {
    HttpEntity httpEntity = null;
    final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
    final org.apache.http.entity.ContentType httpContentType = org.apache.http.entity.ContentType
        .parse(requestContentType.toString());
    multipartEntityBuilder.addTextBody("DocumentPart", requestBody,
        httpContentType);

    for (final Object file : this.attachmentBlobs) {
      // A non-Blob element fails this cast, and the error reaches the caller wrapped by
      // doDispatch.
      final Blob blob = (Blob) file;
      File javaFile = tempDirFile(blob.getName());
      requestTempFiles.add(javaFile);
      Closer closer = Closer.create();
      try {
        IOUtils.copy(closer.register(blob.getInputStream()),
            closer.register(new BufferedOutputStream(new FileOutputStream(javaFile))));
      } catch (Throwable t) {
        throw closer.rethrow(t);
      } finally {
        closer.close();
      }
      multipartEntityBuilder.addBinaryBody(blob.getName(), javaFile,
          org.apache.http.entity.ContentType.DEFAULT_BINARY, blob.getName());
    }
    httpEntity = multipartEntityBuilder.build();
    httpRequest.setHeader("Content-Type", httpEntity.getContentType().getValue().toString());
    if (gzipRequest) {
      httpRequest.setHeader("Content-Encoding", "gzip");

      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
      httpEntity.writeTo(gzipOut);
      IOUtils.closeQuietly(gzipOut);

      httpRequest.setEntity(new InputStreamEntity(new ByteArrayInputStream(bos.toByteArray())));
    } else {
      httpRequest.setEntity(httpEntity);
    }
  }

  /**
   * Resolves name against the canonical temp directory and refuses any result that is the
   * directory itself or lies outside it. Example: with temp dir /tmp, "a/../b.bin" becomes
   * /tmp/b.bin and is accepted, "../b.bin" becomes /b.bin and is refused, and "." gives /tmp and
   * is refused. Subdirectories named in the path are not created here.
   */
  private static File tempDirFile(final String name) throws IOException {
    final File base = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
    final File file = new File(base, name).getCanonicalFile();
    // Both paths are canonical, so .. segments and symbolic links are resolved before the
    // containment test.
    if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
      throw new IOException("File name outside the temporary directory: " + name);
    }
    return file;
  }

  /**
   * Sends requestBody as one body, leaving out the Content-Type header when requestContentType is
   * null or NO_CONTENT. With gzip the text is encoded with the charset from the content type, or
   * UTF-8 when it names none, and then compressed. Example: with "text/xml; charset=ISO-8859-1", é
   * is written as one byte before compression.
   */
  private void configureDocumentData(final HttpEntityEnclosingRequest httpRequest)
      throws Exception {
    if (requestContentType != null && ContentType.NO_CONTENT != requestContentType) {
      httpRequest.setHeader("Content-Type", requestContentType.value);
    }
    final org.apache.http.entity.ContentType entityContentType = requestContentType != null
        ? org.apache.http.entity.ContentType.parse(requestContentType.toString())
        : null;
    HttpEntity httpEntity = null;
    if (gzipRequest) {
      httpRequest.setHeader("Content-Encoding", "gzip");

      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final GZIPOutputStream gzipOut = new GZIPOutputStream(bos);
      final Charset bodyCharset = entityContentType != null && entityContentType.getCharset() != null
          ? entityContentType.getCharset()
          : Charsets.UTF_8;
      gzipOut.write(requestBody.getBytes(bodyCharset));
      IOUtils.closeQuietly(gzipOut);
      final byte[] body = bos.toByteArray();

      httpEntity = new InputStreamEntity(new ByteArrayInputStream(body),
          entityContentType);
    } else {
      // Without gzip, StringEntity encodes the text using entityContentType.
      httpEntity = new StringEntity(requestBody, entityContentType);
    }
    httpRequest.setEntity(httpEntity);
  }

  /**
   * Records all headers, then the content type and disposition, and then, unless ignoreBody is
   * set, decodes the body. The multipart test uses the received type, but every other branch is
   * chosen by expectedContentType. So an accepted type of JSON makes a text/plain reply parse as
   * JSON. Every branch decompresses when Content-Encoding mentions gzip, and any failure becomes
   * an RTXException.
   */
  private void processResponse(final HttpResponse response,
      final boolean ignoreBody) throws RTXException {
    try {
      for (final org.apache.http.Header header : response.getAllHeaders()) {
        // A header repeated in the response keeps only its last value in this map.
        responseHeaders.put(header.getName(), header.getValue());
      }
      if (response.getFirstHeader("Content-Type") != null) {
        responseContentType = ContentType.of(response.getFirstHeader("Content-Type").getValue());
      } else {
        responseContentType = ContentType.TEXT;
      }
      if (response.getFirstHeader("Content-Disposition") != null) {
        responseContentDisposition = response.getFirstHeader(
            "Content-Disposition").getValue();
      }

      if (ignoreBody) {
        return;
      }

      final HttpEntity responseEntity = response.getEntity();

      final ContentType expectedContentType = acceptedContentType != null
          ? acceptedContentType
          : responseContentType;
      // MultipartHandler splits the decoded text into a text part and attachment blobs. The text
      // part is parsed by the expected type, and the attachments are kept without their cids.
      if (responseContentType != null && responseContentType.isMultipart()) {
        codeCoverage(getClass().getName() + " MULTIPART RESPONSE");
        String multipartStringResponse = "";
        final Charset charSet = org.apache.http.entity.ContentType.getOrDefault(
            responseEntity).getCharset();
        final MultipartHandler multipartHandler = new MultipartHandler(
            manager);
        if (isGzipResponse(response)) {
          codeCoverage(getClass().getName() + " MULTIPART RESPONSE GZIP");
          final GZIPInputStream gzipStream = new GZIPInputStream(
              responseEntity.getContent());
          final ByteArrayOutputStream out0 = new ByteArrayOutputStream();
          IOUtils.copy(gzipStream, out0);
          // Without a declared charset, the gzip path decodes with ISO-8859-1, the same fallback
          // passed to the parser below.
          multipartStringResponse = new String(out0.toByteArray(),
              charSet != null ? charSet : Charsets.ISO_8859_1);

        } else {
          multipartStringResponse = EntityUtils.toString(responseEntity, charSet);
        }
        multipartHandler.parse(responseContentType, multipartStringResponse,
            charSet != null ? charSet : Charsets.ISO_8859_1);
        final String textContent = multipartHandler.getTextContent();
        if (expectedContentType.isJson()) {
          responseMessage = new ObjectMapper().readTree(textContent);
        } else if (expectedContentType.isXml()) {
          responseMessage = XMLUtils.parse(textContent);
        } else {
          responseMessage = textContent;
        }
        responseBlobs = new ArrayList<Blob>();
        for (final BlobWithCid attachBlobWithCid : multipartHandler
            .getAttachmentBlobs()) {
          responseBlobs.add(attachBlobWithCid.blob);
        }
      } else if (expectedContentType.isJson()) {
        codeCoverage(getClass().getName() + " JSON RESPONSE");
        final Charset charSet = org.apache.http.entity.ContentType.getOrDefault(
            responseEntity).getCharset();
        if (isGzipResponse(response)) {
          codeCoverage(getClass().getName() + " JSON RESPONSE GZIP");
          final GZIPInputStream gzipStream = new GZIPInputStream(
              responseEntity.getContent());
          final ByteArrayOutputStream out0 = new ByteArrayOutputStream();
          IOUtils.copy(gzipStream, out0);
          // Without a declared charset, Jackson reads the raw bytes and detects the encoding
          // itself; with one, the bytes are decoded to text first.
          responseMessage = charSet == null
              ? new ObjectMapper().readTree(out0.toByteArray())
              : new ObjectMapper().readTree(new String(out0.toByteArray(), charSet));
        } else {
          final ObjectMapper requestJsonMapper = new ObjectMapper();
          if (charSet == null) {
            responseMessage = requestJsonMapper.readTree(responseEntity
                .getContent());
          } else {
            responseMessage = requestJsonMapper.readTree(EntityUtils.toString(responseEntity));
          }
        }
      } else if (expectedContentType.isXml()) {
        codeCoverage(getClass().getName() + " XML RESPONSE");
        final Charset charSet = org.apache.http.entity.ContentType.getOrDefault(
            responseEntity).getCharset();
        if (isGzipResponse(response)) {
          codeCoverage(getClass().getName() + " XML GZIP");
          final GZIPInputStream gzipStream = new GZIPInputStream(
              responseEntity.getContent());
          // The XML parser reads the decompressed stream directly, whatever charset is declared.
          responseMessage = XMLUtils.parse(gzipStream);
        } else if (charSet == null) {
          responseMessage = XMLUtils.parse(responseEntity.getContent());
        } else {
          responseMessage = XMLUtils.parse(EntityUtils.toString(responseEntity));
        }
      } else if (expectedContentType.isText()) {
        codeCoverage(getClass().getName() + " TEXT RESPONSE");
        final Charset charSet = org.apache.http.entity.ContentType.getOrDefault(
            responseEntity).getCharset();
        if (isGzipResponse(response)) {
          codeCoverage(getClass().getName() + " TEXT RESPONSE GZIP");
          final GZIPInputStream gzipStream = new GZIPInputStream(
              responseEntity.getContent());
          final ByteArrayOutputStream out0 = new ByteArrayOutputStream();
          IOUtils.copy(gzipStream, out0);
          responseMessage = new String(out0.toByteArray(),
              charSet != null ? charSet : Charsets.ISO_8859_1);
        } else {
          responseMessage = EntityUtils.toString(responseEntity, charSet);
        }
      } else if (expectedContentType.isBinaryStream()) {
        codeCoverage(getClass().getName() + " BINARY RESPONSE");
        // Example: 'attachment; filename="report.pdf"' yields report.pdf through the lookbehind
        // regex. 'attachment; filename=report.pdf; size=10' misses the regex and yields the text
        // between filename= and the next semicolon, also report.pdf.
        String fileName = "temp.file";
        if (this.responseContentDisposition != null) {
          final Pattern regex = Pattern.compile("(?<=filename=\").*?(?=\")");
          final Matcher regexMatcher = regex
              .matcher(this.responseContentDisposition);
          if (regexMatcher.find())
          // parse the filename from the Content-Disposition
          {
            fileName = regexMatcher.group();
          } else if (StringUtils.contains(
              this.responseContentDisposition, "filename")) {
            fileName = StringUtils
                .substringBefore(
                    StringUtils
                        .substringAfter(this.responseContentDisposition,
                            "filename="),
                    ";");
          }
        } else {
          fileName = "temp.file";
        }

        InputStream in = null;
        if (isGzipResponse(response)) {
          codeCoverage(getClass().getName() + " BINARY RESPONSE GZIP");
          in = new GZIPInputStream(responseEntity.getContent());
        } else {
          in = responseEntity.getContent();
        }
        // createBlob copies the stream into a temp file and closes it, which consumes the entity.
        this.responseBlobs.add(createBlob(fileName, in));
      } else {
        // Any other expected type, including a null one, is stored as a blob in the same way as
        // binary content.
        codeCoverage(getClass().getName() + " DEF RESPONSE");
        InputStream in = null;
        if (isGzipResponse(response)) {
          codeCoverage(getClass().getName() + " DEF RESPONSE GZIP");
          in = new GZIPInputStream(responseEntity.getContent());
        } else {
          in = responseEntity.getContent();
        }

        // As in the binary branch, "temp.file" is kept when the disposition has no
        // filename.
        String fileName = "temp.file";
        if (this.responseContentDisposition != null) {
          final Pattern regex = Pattern.compile("(?<=filename=\").*?(?=\")");
          final Matcher regexMatcher = regex
              .matcher(this.responseContentDisposition);
          if (regexMatcher.find())
          // parse the filename from the Content-Disposition
          {
            fileName = regexMatcher.group();
          } else if (StringUtils.contains(
              this.responseContentDisposition, "filename")) {
            fileName = StringUtils
                .substringBefore(
                    StringUtils
                        .substringAfter(this.responseContentDisposition,
                            "filename="),
                    ";");
          }
        }
        this.responseBlobs.add(createBlob(fileName, in));
      }
    } catch (final Exception exc) {
      throw new RTXException("Unable to process the response", exc);
    }
  }

  /**
   * A case-insensitive substring test, so a value such as "x-gzip" also counts; only the first
   * Content-Encoding header is checked.
   */
  private boolean isGzipResponse(final HttpResponse response) {
    final org.apache.http.Header contentEncoding = response
        .getFirstHeader("Content-Encoding");
    if ((contentEncoding != null)
        && contentEncoding.getValue().toLowerCase().contains("gzip")) {
      return true;
    }
    return false;
  }

  /**
   * Copies in to a new temp file and wraps it in a FileBlob, closing both streams whether the copy
   * succeeds or fails. fileName is the prefix and "rest" the suffix, so report.pdf gives a name
   * like report.pdf, then random digits, then rest. The file is marked for deletion when the JVM
   * exits.
   */
  private Blob createBlob(final String fileName, final InputStream in)
      throws RTXException {

    FileOutputStream fos = null;
    try {
      final File temp = File.createTempFile(fileName, "rest");
      temp.deleteOnExit();
      fos = new FileOutputStream(temp);
      IOUtils.copy(in, fos);
      return new FileBlob(temp);
    } catch (final Throwable exc) {
      throw new RTXException("Unable to process the binary response", exc);
    } finally {
      IOUtils.closeQuietly(fos);
      IOUtils.closeQuietly(in);

    }
  }

  @Override
  public Object getResponseMessage() throws RTXException {
    return responseMessage;
  }

  @Override
  public ContentType getResponseContentType() throws RTXException {
    return responseContentType;
  }

  public String getContentDisposition() throws RTXException {
    return responseContentDisposition;
  }

  /**
   * Returns the internal list itself, not a copy, so callers see later changes and can modify it.
   */
  @Override
  public List<Blob> getResponseBlobs() {
    return responseBlobs;
  }

  /**
   * Returns the internal map itself; each header name maps to the last value received.
   */
  public Map<String, String> getResponseHeaders() {
    return responseHeaders;
  }

  /**
   * True only when a response arrived with status 400 or higher; it stays false when the request
   * failed before any status was received.
   */
  @Override
  public boolean unexpectedResponseCode() {
    return unexpectedResponseCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Appends the tag and a newline to a fixed file path, creating the file first when it is
   * missing. Any failure is ignored, so this never affects the dispatch.
   */
  private void codeCoverage(final String code) {
    try {
      final File f = new File("c:/temp/code_cover.txt");
      if (!f.exists()) {
        f.createNewFile();
      }
      Files.append(code + "\n", f, Charsets.UTF_8);

    } catch (final Throwable e) {
      // swallow
    }

  }
}
