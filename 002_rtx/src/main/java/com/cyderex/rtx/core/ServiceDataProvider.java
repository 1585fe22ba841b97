package com.cyderex.rtx.core;

/**
 * Defines methods to facilitate the interaction of the web application with a service. 
 * <p>
 * For example to obtain the service identifier.
 */
public interface ServiceDataProvider {
	
	/**
	 * Identifier of the service this provider refers to.
	 */
	public String getId();

}
