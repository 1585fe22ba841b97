/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.ConvertException),
 * which no registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.transform;

/**
 * Failure to convert a script parameter value to its declared type.
 */
public class ConvertException extends TransformException {

	private static final long serialVersionUID = 1L;

	public ConvertException(String message, Throwable cause) {
		super(message, cause);
	}
}
