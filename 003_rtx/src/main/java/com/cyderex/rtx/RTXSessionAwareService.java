package com.cyderex.rtx;

/**
 * Failover can be applied to all services implementing this interfaces.
 */
public interface RTXSessionAwareService {
	
	/**
	 * Return true if the service is stateful
	 * @return true if the service is stateful
	 * @throws RTXException
	 */
	boolean isStateful() throws RTXException;
}
