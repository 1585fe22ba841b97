/*
 * Reads a multipart HTTP request body by taking the boundary from the request's Content-Type and
 * passing the stream, gunzipped when the caller says the body is gzip-encoded, to the inherited
 * MultipartHandler parser. If parsing fails it calls deleteTempFiles before rethrowing, and the
 * finally block closes the stream on every path.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.MultipartHandler;
import com.cyderex.struts.MultipartHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class HttpRequestMultipartHandler extends MultipartHandler {

	public HttpRequestMultipartHandler(RTXManager rtx) throws RTXException {
		super(rtx);
	}
	
	public void parse(HttpServletRequest request, boolean isGzipRequest) throws IOException, RTXException {
		String contentType = request.getContentType();
		String boundary = MultipartHelper.getBoundary(contentType);
		// A Content-Type with no boundary parameter fails here, before the body is read.
		if (boundary == null) {
			throw new IllegalArgumentException("Could not find boundary in content type: " + contentType);
		}
		InputStream input = null;
		try {
			input = request.getInputStream();
			if (isGzipRequest)  {
				input = new GZIPInputStream(input);
			}
			super.parse(input, boundary, true);
		} catch (Exception e) {
			deleteTempFiles();
			throw e;
		} finally {
			IOUtils.closeQuietly(input);
		}
	}
	

}
