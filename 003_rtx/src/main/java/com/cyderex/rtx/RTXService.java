package com.cyderex.rtx;

import com.cyderex.rtx.log.Log;

import org.dom4j.Element;

/**
 * This interface is implemented by all services. It provides access to service configuration data and referenced
 * services by id.
 * The RTXService instances are thread safe.
 */
public interface RTXService {

	/**
	 * Returns the service id
	 * @return the service id
	 */
	String getId();
	
	/**
	 * Returns the service name
	 * @return the service name
	 */
	String getName();
	
	/**
	 * Returns the related RTXManager
	 * @return the related RTXManager
	 */
	RTXManager getManager();
	
	/**
	 * Returns the service descriptor.
	 * @return the service descriptor.
	 */
	Element getDescriptor();
	
	/**
	 * Returns a Log associated with the service
	 * @return a Log associated with the service
	 */
	Log getLog();
	
	/**
	 * Logs a trace message 
	 * @param message
	 */
	void logTrace(String message);
	
	/**
	 * Logs a debug message 
	 * @param message
	 */
	void logDebug(String message);
	
	/**
	 * Logs an info message 
	 * @param message
	 */
	void logInfo(String message);
	
	/**
	 * Logs a warning message 
	 * @param message
	 */
	void logWarning(String message);
	
	/**
	 * Logs an error message
	 * @param message
	 * @param e the Throwable
	 */
	void logError(String message, Throwable e);
	
	/**
	 * Releases any resource associated with the service
	 */
	void dispose();

}
