/*
 * Contract for sending one outgoing message. The caller sets gzip, response handling and HTTP
 * headers, calls dispatch, then reads the response message, its content type, any blobs and the
 * status flag.
 */
package com.cyderex.rtx.ws;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.ws.ContentType;

import java.util.List;

public interface MessageDispatcher {
	
	void setGzipRequest(boolean gzip);

	void setIgnoreResponse(boolean ignoreResponse);
	
	void setHttpHeader(String name, String value);
	
	void dispatch() throws RTXException;
	
	Object getResponseMessage() throws RTXException;

	ContentType getResponseContentType() throws RTXException;

	List<Blob> getResponseBlobs();
	
	boolean unexpectedResponseCode();
	
}
