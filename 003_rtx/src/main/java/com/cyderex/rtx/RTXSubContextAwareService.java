package com.cyderex.rtx;

import java.util.Map;

/**
 * Some services can programmatically open and close a context
 */
public interface RTXSubContextAwareService {
	
	/**
	 * Provide a context to a service to synchronize its state with the context
	 * 
	 * @param parameters
	 * @param request
	 * @throws RTXException
	 */
	void openSubContext(Map parameters, Map request) throws RTXException;
	
	/**
	 * Close a context on a service and rollback the state changes
	 * 
	 * @param parameters
	 * @param request
	 * @throws RTXException
	 */
	void closeSubContext(Map parameters, Map request) throws RTXException;
}
