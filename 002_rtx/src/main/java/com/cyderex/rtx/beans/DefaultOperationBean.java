package com.cyderex.rtx.beans;

/**
 * Default implementation of a result class.
 */
public class DefaultOperationBean extends ComponentBean implements OperationBean {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The error message key.
	 */
	public static final String ERROR_MESSAGE_KEY = "errorMessage";

	/**
	 * The exception key.
	 */
	public static final String EXCEPTION_KEY = "exception";

	/**
	 * Constructor.
	 */
	public DefaultOperationBean() {
		// A bean made with no arguments reports success until setResultCode changes it.
		this(true);
	}

	/**
	 * Constructor.
	 * @param success whether the result is successful.
	 */
	public DefaultOperationBean(boolean success) {
		// The result code is only ever "success" or "error" here. Callers may store any other
		// string through setResultCode.
		setResultCode(success ? "success" : "error");
	}

	/**
	 * @see com.cyderex.rtx.beans.OperationBean#getResultCode()
	 */
	public String getResultCode() {
		// The cast throws if a non-String value was stored under "resultCode".
		return (String) safeGet("resultCode");
	}

	/**
	 * Sets the result code of the operation.
	 * 
	 * @param resultCode the result code
	 */
	public void setResultCode(String resultCode) {
		put("resultCode", resultCode);
	}

	/**
	 * @see com.cyderex.rtx.beans.OperationBean#getErrorMessage()
	 */
	public String getErrorMessage() {
		return (String) safeGet(ERROR_MESSAGE_KEY);
	}

	/**
	 * Sets the error message of the operation.
	 * 
	 * @param errorMessage the error message
	 */
	public void setErrorMessage(String errorMessage) {
		put(ERROR_MESSAGE_KEY, errorMessage);
	}

	/**
	 * @see com.cyderex.rtx.beans.OperationBean#getException()
	 */
	public Throwable getException() {
		return (Throwable) safeGet(EXCEPTION_KEY);
	}

	/**
	 * Sets the exception of the operation.
	 * 
	 * @param exception the exception
	 */
	public void setException(Throwable exception) {
		put(EXCEPTION_KEY, exception);
	}
}
