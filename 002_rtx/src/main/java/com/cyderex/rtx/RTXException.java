/*
 * Checked exception that can name the Service it arose in and carry hints for solving the problem;
 * setService and addHint return the exception itself, so calls chain after construction. The hint
 * list is created on the first addHint.
 */
package com.cyderex.rtx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RTXException extends Exception implements ErrorHints {

  private static final long serialVersionUID = 1L;

  private Service service;

  private List<String> hints;

  public RTXException() {
    super();
  }

  public RTXException(String message) {
    super(message);
  }

  public RTXException(Throwable cause) {
    super(cause);
  }

  public RTXException(String message, Throwable cause) {
    super(message, cause);
  }

  public RTXException setService(Service service) {
    this.service = service;
    return this;
  }

  public RTXException addHint(String hint) {
    if (hints == null) {
      hints = new ArrayList<String>();
    }
    hints.add(hint);
    return this;
  }

  @Override
  public List<String> getHints() {
    if (hints == null) {
      return Collections.emptyList();
    } else {
      return Collections.unmodifiableList(hints);
    }
  }

  @Override
  public String getMessage() {
    // With a service of id "pages" and message "boom" this yields "[pages] boom"; without a
    // service the plain message is returned.
    return service != null ? "[" + service.getId() + "] " + super.getMessage()
        : super.getMessage();
  }

  public Service getService() {
    return service;
  }

}
