/*
 * Content unit service that can also build its unit bean from request and session maps.
 */
package com.cyderex.rtx;

import java.util.Map;

public interface RTXCachedContentUnitService extends RTXContentUnitService {
	Object createUnitBean(Map requestContext, Map sessionContext) throws RTXException;
}
