package com.cyderex.rtx.beans;

/**
 * Interface implemented by beans representing the result of an operation.
 */
public interface OperationBean {

	/**
	 * Retrieves the result code of the operation.
	 * 
	 * @return the result code
	 */
	public String getResultCode();

	/**
	 * Retrieves the error message of the operation.
	 * 
	 * @return the error message
	 */
	public String getErrorMessage();

	/**
	 * Retrieves the exception of the operation.
	 * 
	 * @return the exception
	 */
	public Throwable getException();
}
