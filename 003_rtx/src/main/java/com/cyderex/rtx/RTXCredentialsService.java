/*
 * Obtains a Pair of credentials from request and session maps through the manager, and may refuse
 * with RTXPermissionException.
 */
package com.cyderex.rtx;

import java.util.Map;

public interface RTXCredentialsService {
	public Pair getCredentials(Map requestContext, Map sessionContext, RTXManager rtxManager) throws RTXPermissionException, RTXException;
}
