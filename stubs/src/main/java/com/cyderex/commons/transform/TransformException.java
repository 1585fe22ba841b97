/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.TransformException),
 * which no registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.transform;

/**
 * Failure to read, compile or run a script or template.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformException(String message, Throwable cause) {
		super(message, cause);
	}
}
