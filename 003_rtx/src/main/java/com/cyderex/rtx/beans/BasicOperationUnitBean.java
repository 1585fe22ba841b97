/*
 * Serializable JavaBean carrying an operation unit's outcome: a result code that starts as
 * ExtendedOperationUnitBean's success code, plus an optional error message and exception. The
 * setters accept anything, and nothing ties the three values together.
 */
package com.cyderex.rtx.beans;

import java.io.Serializable;

/**
 * Basic operation unit bean: the plain JavaBean form of ExtendedOperationUnitBean.
 */
public class BasicOperationUnitBean implements Serializable {
  private static final long serialVersionUID = 1L;

  /** success | error | forward.&lt;forwardId&gt; */
  private String resultCode = ExtendedOperationUnitBean.SUCCESS_CODE;

  /**
   * Null until set; setting it does not change the result code.
   */
  private String errorMessage;

  private Throwable exception;

  public String getResultCode() {
    return resultCode;
  }

  /**
   * Any string is accepted, null included; nothing checks it against the forms listed on the
   * field.
   */
  public void setResultCode(String resultCode) {
    this.resultCode = resultCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public Throwable getException() {
    return exception;
  }

  public void setException(Throwable exception) {
    this.exception = exception;
  }
}
