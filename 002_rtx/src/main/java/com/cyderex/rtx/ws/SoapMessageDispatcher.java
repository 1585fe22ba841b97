/*
 * Sends one SOAP document as an HTTP POST and keeps the reply. The constructor serializes the
 * document and infers the SOAP version from the root element's namespace, and the setters
 * configure gzip, response ignoring and extra headers before dispatch. dispatch gets a client from
 * HttpClientService, runs doDispatch and always closes the client. doDispatch sets
 * version-specific headers, sends the body, reads a plain, gzip or multipart reply into
 * responseMessage and turns a 4xx status into RTXException after the body has been read.
 */
package com.cyderex.rtx.ws;

import com.cyderex.data.blob.Blob;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.net.HttpClientConfiguration;
import com.cyderex.rtx.net.HttpClientService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.soap.SoapVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.ParseException;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.dom4j.Document;

public class SoapMessageDispatcher implements MessageDispatcher
{
    
    static
    {
        /*
         * Silence "httpclient" logger
         */
        Logger.getLogger("httpclient").addAppender(new NullAppender());
    }
    
    private static final Log LOG = LogFactory.getLog(SoapMessageDispatcher.class);
    
    private final String url;
    
    private final SoapVersion soapVersion;
    
    private final String soapActionUri;
    
    private final String msg;
    
    /**
     * Setting the same name twice keeps the last value. These headers are applied after the
     * built-in ones, so they replace any Content-Type, SoapAction or Accept-Encoding set by
     * doDispatch.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    
    private final HttpClientService clientService;
    
    private final HttpClientConfiguration clientConfig;
    
    private boolean gzipRequest;
    
    private boolean ignoreResponse;
    
    /**
     * Stays null until dispatch reads a response, and stays null whenever ignoreResponse is set.
     */
    private String responseMessage;
    
    private com.cyderex.ws.ContentType responseContentType;
    
    /**
     * Set only for status codes 400 to 499. A 5xx reply leaves it false and does not throw.
     */
    private boolean unexpectedResponseCode = false;
    
    public SoapMessageDispatcher(String url, String soapActionUri, Document soapDoc, HttpClientService clientService, HttpClientConfiguration clientConfig)
    {
        
        this.url = url;
        // If the result is neither SOAP_11 nor SOAP_12, doDispatch sets no Content-Type and no
        // action header.
        this.soapVersion = SoapVersion.getByNamespaceUri(soapDoc.getRootElement().getNamespaceURI());
        this.soapActionUri = soapActionUri;
        // The document is serialized once here, so changes made to soapDoc afterwards are not
        // sent.
        this.msg = XMLUtils.toString(soapDoc);
        this.clientService = clientService;
        this.clientConfig = clientConfig;
    }
    
    public void setGzipRequest(boolean gzip)
    {
        this.gzipRequest = gzip;
    }
    
    public void setIgnoreResponse(boolean ignoreResponse)
    {
        this.ignoreResponse = ignoreResponse;
    }
    
    public void setHttpHeader(String name, String value)
    {
        this.headers.put(name, value);
    }
    
    /**
     * Closing happens in finally, so the client is released even when doDispatch throws. A close
     * failure is only logged, so it does not hide the dispatch exception.
     */
    public final void dispatch()
        throws RTXException
    {
        CloseableHttpClient client = this.clientService.getHttpClient(clientConfig);
        try
        {
            doDispatch(client);
        }
        finally
        {
            try
            {
                client.close();
            }
            catch (Throwable t)
            {
                SoapMessageDispatcher.LOG.warn("UNable to close HTTP client", t);
            }
        }
    }
    
    private static final ContentType XML_UTF8_CONTENT_TYPE = ContentType.create("text/xml", "UTF-8");

    private final void doDispatch(HttpClient client)
        throws RTXException
    {
        try
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Dispatching SOAP message to end-point: " + url);
            }
            HttpPost request = new HttpPost(url);
            // SOAP 1.1 carries the action in its own quoted SoapAction header. "urn:op" is sent as
            // "\"urn:op\"", a value that already starts or ends with a quote is sent unchanged,
            // and a blank action sends an empty header.
            if (SoapVersion.SOAP_11.equals(this.soapVersion))
            {
                request.setHeader("Content-Type", "text/xml; charset=UTF-8");
                if (!StringUtils.isBlank(soapActionUri))
                {
                    if (StringUtils.startsWith(soapActionUri, "\"") || StringUtils.endsWith(soapActionUri, "\""))
                    {
                        request.setHeader("SoapAction", soapActionUri);
                    }
                    else
                    {
                        request.setHeader("SoapAction", "\"" + soapActionUri + "\"");
                    }
                }
                else
                {
                    request.setHeader("SoapAction", "");
                }
            }
            else if (SoapVersion.SOAP_12.equals(this.soapVersion))
            {
                // SOAP 1.2 carries the action as a parameter of Content-Type instead of a separate
                // header.
                if (!StringUtils.isBlank(soapActionUri))
                {
                    request.setHeader("Content-Type", "application/soap+xml; charset=UTF-8; action=\"" + soapActionUri + "\"");
                }
                else
                {
                    request.setHeader("Content-Type", "application/soap+xml; charset=UTF-8");
                }
            }
            // Only gzip is decoded below, through isGzipResponse on the Content-Encoding header.
            request.setHeader("Accept-Encoding", "gzip,deflate");
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
                request.setHeader(entry.getKey(), entry.getValue());
            }
            
            HttpEntity httpEntity = null;
            // The whole message is compressed in memory. Closing the GZIPOutputStream writes the
            // gzip trailer, so it must come before toByteArray or the body would be truncated. The
            // entity has no content type of its own and relies on the Content-Type header set
            // above.
            if (gzipRequest)
            {
                request.setHeader("Content-Encoding", "gzip");
                // GZIP payload
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                GZIPOutputStream out = new GZIPOutputStream(os);
                out.write(msg.getBytes(StandardCharsets.UTF_8));
                IOUtils.closeQuietly(out);
                httpEntity = new InputStreamEntity(new ByteArrayInputStream(os.toByteArray()));
            }
            else
            {
                // The plain body is encoded as UTF-8, matching the charset declared in the
                // headers.
                httpEntity = new StringEntity(msg, XML_UTF8_CONTENT_TYPE);
            }
            request.setEntity(httpEntity);
            
            if (LOG.isDebugEnabled())
            {
                org.apache.http.Header[] headers = request.getAllHeaders();
                if (!ArrayUtils.isEmpty(headers))
                {
                    for (int i = 0; i < headers.length; i++)
                    {
                        LOG.debug("Request Header: " + headers[i].getName() + "='" + headers[i].getValue() + "'");
                    }
                }
            }
            // The timing covers only execute and reading the status line, and it is logged at info
            // level on every call.
            long startTime = System.currentTimeMillis();
            
            HttpResponse response = client.execute(request);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            
            long endTime = System.currentTimeMillis();
            
            LOG.info("Network response time: " + (endTime - startTime) + " ms");
            
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Response status code: " + statusCode);
                LOG.debug("Response status line: " + statusLine);
                org.apache.http.Header header = response.getFirstHeader("Content-Encoding");
                LOG.debug("Response Content-Encoding: " + ((header != null) ? header.getValue() : "null"));
            }
            
            // With ignoreResponse the body is never read, but the 4xx check below still runs.
            if (!ignoreResponse)
            {
                HttpEntity responseEntity = response.getEntity();
                org.apache.http.Header responseTypeHeader = response.getFirstHeader("Content-Type");
                // Parsed from the raw header and null when the reply has no Content-Type.
                responseContentType = (responseTypeHeader != null) ? com.cyderex.ws.ContentType.of(responseTypeHeader.getValue()) : null;
                // The entity charset may be null. It is used only in the gzip branch, with UTF-8
                // as fallback. EntityUtils.toString applies the library's own default instead.
                Charset charSet = org.apache.http.entity.ContentType.getOrDefault(responseEntity).getCharset();
                LOG.debug("Response charset: " + charSet);
                
                // The multipart check runs first, so a gzip-encoded multipart reply is
                // decompressed inside processMultiPartResponse.
                if (isMultipartResponse(response))
                {
                    responseMessage = processMultiPartResponse(response, responseEntity);
                }
                else
                {
                    if (isGzipResponse(response))
                    {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        IOUtils.copy(new GZIPInputStream(responseEntity.getContent()), os);
                        responseMessage = new String(os.toByteArray(), (charSet != null) ? charSet : StandardCharsets.UTF_8);
                    }
                    else
                    {
                        responseMessage = EntityUtils.toString(responseEntity);
                    }
                }
            }
            
            // The status is checked after the body is read, so for a 4xx reply responseMessage
            // already holds the error body when the exception is raised. The exception is caught
            // just below and wrapped.
            if (statusCode >= 400 && statusCode < 500)
            {
                unexpectedResponseCode = true;
                throw new Exception(String.format("Unexpected response status code %s (%S)", statusCode, statusLine));
            }
        }
        catch (Exception e)
        {
            // Every failure, network, parsing and 4xx alike, reaches the caller as RTXException
            // with this message and the cause attached.
            throw new RTXException("An error occurred dispatching the SOAP message", e);
        }
    }
    
    public String getResponseMessage()
    {
        return responseMessage;
    }
    
    public com.cyderex.ws.ContentType getResponseContentType()
        throws RTXException
    {
        return responseContentType;
    }
    
    public List<Blob> getResponseBlobs()
    {
        // Always empty. From a multipart reply, only the body of the first part is returned, as
        // responseMessage.
        return Collections.emptyList();
    }
    
    /**
     * Case-insensitive substring test, so a value such as "x-gzip" also counts.
     */
    private boolean isGzipResponse(HttpResponse response)
    {
        org.apache.http.Header header = response.getFirstHeader("Content-Encoding");
        if ((header != null) && header.getValue()
            .toLowerCase()
            .contains("gzip"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * True when the Content-Type header has a null value or contains "multipart/related", and
     * false when the header is missing.
     */
    private boolean isMultipartResponse(HttpResponse response)
    {
        org.apache.http.Header contentTypeHeader = response.getFirstHeader("Content-Type");
        if (contentTypeHeader == null)
        {
            return false;
        }
        String contentTypeValue = contentTypeHeader.getValue();
        if (contentTypeValue != null && contentTypeValue.indexOf("multipart/related") == -1)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Parses the boundary with the javax.mail ContentType, turning a parse error into IOException.
     * The Content-Type must carry a boundary parameter. Only the first part is read: its headers
     * are skipped and its body is decoded with the platform default charset. Null is returned when
     * skipPreamble finds no part.
     */
    private String processMultiPartResponse(HttpResponse response, HttpEntity responseEntity)
        throws IOException
    {
        org.apache.http.Header contentTypeHeader = response.getFirstHeader("Content-Type");
        javax.mail.internet.ContentType contentType = null;
        try
        {
            contentType = new javax.mail.internet.ContentType(contentTypeHeader.getValue());
        }
        catch (ParseException e)
        {
            throw new IOException("Invalid content type field : " + e.getMessage());
        }
        InputStream inputStream = responseEntity.getContent();
        
        if (isGzipResponse(response))
        {
            inputStream = new GZIPInputStream(inputStream);
        }
        
        byte[] boundary = contentType.getParameter("boundary")
            .getBytes();
        // The 4096 value is the MultipartStream buffer size in bytes, and no progress notifier is
        // given.
        MultipartStream multipartStream = new MultipartStream(inputStream, boundary, 4096, null);
        multipartStream.setHeaderEncoding("UTF-8");
        
        if (multipartStream.skipPreamble())
        {
            multipartStream.readHeaders();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            multipartStream.readBodyData(out);
            return out.toString();
        }
        return null;
    }
    
    public boolean unexpectedResponseCode()
    {
        return unexpectedResponseCode;
    }
}
