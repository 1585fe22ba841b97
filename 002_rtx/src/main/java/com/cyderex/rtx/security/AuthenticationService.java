/*
 * Service contract, registered under "_auth", that logs a user in by username and password or by
 * an authorization token and returns the resulting identity.
 */
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

public interface AuthenticationService extends Service {
	String RTX_KEY = "_auth";

	UserIdentity performLogin(String username, String password,
			NavigationContext context) throws RTXException;
	UserIdentity performLoginWithAuthorizationToken(String authToken,
			NavigationContext context) throws RTXException;
}
