/*
 * Contract for supplying a pair of credential strings for a navigation context, failing with
 * PermissionException or RTXException.
 */
package com.cyderex.rtx.security;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;

public interface CredentialsService {
	ImmutablePair<String, String> getCredentials(NavigationContext context,
			RTXManager rtx) throws PermissionException, RTXException;
}
