package com.cyderex.rtx;

/**
 * A RTXStatistics provide access to some runtime statistics for a RTXManager
 */
public interface RTXStatistics {

	/**
	 * Returns the number of loaded services.
	 * @return the number of loaded services.
	 */
	public int getLoadedServices();
	
	/**
	 * Returns the number of referenced services.
	 * @return the number of referenced services.
	 */
	public int getReferencedServices();
}
