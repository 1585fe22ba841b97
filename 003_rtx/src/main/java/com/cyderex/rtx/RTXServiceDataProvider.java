package com.cyderex.rtx;

/**
 * This interface is implemented by all services that provide data (typically MetaServices).
 * 
 */
public interface RTXServiceDataProvider {

	/**
	 * This has the same signature as RTXService.getId, so one class can satisfy both interfaces
	 * with a single method.
	 */
	public abstract String getId();

}
