package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;

/**
 * An internal service for stateful services.
 */
public interface SessionAwareService {

	/**
	 * Checks if a service is stateful.
	 * @return <code>true</code> if service is stateful, <code>false</code> otherwise.
	 * @throws RTXException
	 */
	boolean isStateful() throws RTXException;
	
}
