/*
 * Lets an object decide whether it is accessible, given request and session context maps.
 */
package com.cyderex.rtx;

import java.util.Map;

public interface RTXAccessAware {
	public boolean isAccessible(Map requestContext, Map sessionContext) throws RTXException;
}
