/*
 * Checked runtime exception that can carry the failing service and a list of hint strings.
 * setService and addHint return the exception itself, so calls can be chained before throwing.
 * getMessage prefixes the service id when a service is set.
 */
package com.cyderex.rtx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generic exception for WR runtime art.
 */
public class RTXException extends Exception implements ErrorHints {
  private static final long serialVersionUID = 0x1L;

  private RTXService service;
  /**
   * Stays null until the first addHint call, and getHints treats null as no hints.
   */
  private List hints;

  public RTXException() {
    super();
  }
  
	public RTXException(String message) {
    super(message);
  }

  public RTXException(Throwable throwable) {
    super(throwable);
  }

  public RTXException(String message, Throwable throwable) {
    super(message, throwable);
  }
  
  public RTXException setService(RTXService service) {
  	this.service = service;
  	return this;
  }
  
  public RTXException addHint(String hint) {
  	if (hints == null) {
  		hints  = new ArrayList();
  	}
  	hints.add(hint);
  	return this;
  }
  
  /* (non-Javadoc)
	 * @see com.cyderex.rtx.ErrorHints#getHints()
	 */
	public List getHints() {
		if(hints == null) {
			return Collections.EMPTY_LIST;
		} else {
			// Callers get a read-only view, so hints can only be added through addHint.
			return Collections.unmodifiableList(hints);
		}
	}

	public String getMessage() {
  	// Example: a service with id page1 and message Not found gives "[page1] Not found"; with no
  	// service the plain message is returned.
  	return service != null ? new StringBuffer("[")
  			.append(service.getId())
  			.append("] ")
  			.append(super.getMessage()).toString() : super.getMessage();
  }
  
  public RTXService getService() {
  	return service;
  }
}
