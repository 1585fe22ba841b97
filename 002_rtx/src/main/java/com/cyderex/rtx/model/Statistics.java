package com.cyderex.rtx.model;

/**
 * Provides statistics about the application services.
 */
public interface Statistics {
	
	/**
	 * Number of services currently loaded versus referenced.
	 */
	public int getLoadedServices();
	public int getReferencedServices();

}
