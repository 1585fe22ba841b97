/*
 * Declares an outgoing message sender: flags for gzipping the request and ignoring the response,
 * HTTP headers and an accepted content type, a dispatch call, and accessors for the response text,
 * content type, disposition and BLOBs.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.ws.ContentType;

import java.util.List;

public interface MessageDispatcher {

  public void setGzipRequest(boolean gzipRequest);
  
  public void setIgnoreResponse(boolean ignoreResponse);

  public void setHttpHeader(String key, String value);

  public void setAcceptedContentType(ContentType contentType);

  public void dispatch() throws RTXException;

  public String getResponseMessage() throws RTXException;

  public ContentType getResponseContentType() throws RTXException;

  public String getContentDisposition() throws RTXException;
  
  public List<RTXBLOBData> getResponseBlobs();
}
