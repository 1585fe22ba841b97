/*
 * Runtime service for a content unit: it executes against request and session maps and computes
 * named parameter values from them.
 */
package com.cyderex.rtx;

import java.util.Map;

public interface RTXContentUnitService extends RTXService {
  public Object execute(Map requestContext, Map sessionContext) throws RTXException;
  public Object computeParameterValue(String parameterName, Map request, Map sessionContext) throws RTXException;
}
