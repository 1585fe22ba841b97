package com.cyderex.rtx.beans;

import java.util.HashMap;

/**
 * Extended operation unit bean
 */
public class ExtendedOperationUnitBean extends HashMap {
  private static final long serialVersionUID = -919530489934181712L;

  /** Success result code */
  public static final String SUCCESS_CODE = "success";

  /** Error result code */
  public static final String ERROR_CODE = "error";

  /** Base identifier for forward result code */
  public static final String FORWARD_CODE = "forward.";

  /**
   * Builds a <code>ExtendedOperationUnitBean</code> with success state.
   */
  public ExtendedOperationUnitBean() {
    // The default is success. Failure has to be requested through the boolean constructor or
    // setResultCode.
    this(true);
  }

  /**
   * Builds a <code>ExtendedOperationUnitBean</code> with the given success
   * state.
   * 
   * @param success the success
   */
  public ExtendedOperationUnitBean(boolean success) {
    // The result code is always set here, so it stays non-null unless a caller later stores null.
    setResultCode(success ? SUCCESS_CODE : ERROR_CODE);
  }

  /**
   * Returns the code identifying the operation result: success | error |
   * forward.&lt;forwardId&gt;
   * 
   * @return the resultCode
   */
  public String getResultCode() {
    // Every property is a map entry under a fixed key. A non-String put under resultCode makes
    // this cast throw.
    return (String) get("resultCode");
  }

  /**
   * Sets operation result code: success | error | forward.&lt;forwardId&gt;
   * 
   * @param resultCode the resultCode to set
   */
  public void setResultCode(String resultCode) {
    put("resultCode", resultCode);
  }

  /**
   * Returns the error message if operation fails.
   * 
   * @return the errorMessage
   */
  public String getErrorMessage() {
    return (String) get("errorMessage");
  }

  /**
   * Sets the error message
   * 
   * @param errorMessage the errorMessage to set
   */
  public void setErrorMessage(String errorMessage) {
    // The error message and exception are separate entries. Setting them never changes the result
    // code, so callers must also set ERROR_CODE.
    put("errorMessage", errorMessage);
  }

  /**
   * Returns the failure root cause.
   * 
   * @return the exception
   */
  public Throwable getException() {
    return (Throwable) get("exception");
  }

  /**
   * Sets the failure root cause
   * 
   * @param exception the exception to set
   */
  public void setException(Throwable exception) {
    put("exception", exception);
  }
}
