/*
 * Declares a single initialize hook that takes request and session maps and the manager.
 */
package com.cyderex.rtx;

import java.util.Map;

public interface RTXMultiSessionHandler {
	public void initialize(Map requestContext, Map sessionContext, RTXManager rtxManager) throws RTXException;
}
