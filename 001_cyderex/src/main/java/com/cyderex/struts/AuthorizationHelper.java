package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Authorizes the calls of protected web service operations. The authorization is
 * "WR:" + base64(user name) + ":" + base64(password), both UTF-8 (standard or URL-safe base64),
 * e.g. "WR:YWxpY2U:czNjcmV0" for alice/s3cret. It is checked by logging the user in with the
 * runtime's authentication service (RTXManager.getAuthenticationService, the "_auth" service),
 * which on success puts the user and group into the session context for the access-rights check.
 */
public final class AuthorizationHelper {

	private static final String PREFIX = "WR:";

	private AuthorizationHelper() {
	}

	/**
	 * Checks the HTTP Authorization header (REST calls).
	 */
	public static void checkAuthorization(HttpServletRequest request) throws WRSecurityException, RTXException {
		String authorization = request.getHeader("Authorization");
		if (StringUtils.isBlank(authorization)) {
			throw new WRSecurityException("Missing Authorization header");
		}
		checkAuthorization(authorization, request);
	}

	/**
	 * Checks the given authorization (SOAP calls: the SOAP header's Authorization, or the HTTP
	 * header). The login gets the operation context of the request
	 * ("com.cyderex.struts.OPERATION_CONTEXT") and the session context.
	 */
	public static void checkAuthorization(String authorization, HttpServletRequest request) throws WRSecurityException, RTXException {
		String[] parts = StringUtils.startsWith(authorization, PREFIX)
			? authorization.substring(PREFIX.length()).trim().split(":", -1) : null;
		if (parts == null || parts.length != 2) {
			throw new WRSecurityException("Malformed authorization");
		}
		String userName = new String(Base64.decodeBase64(parts[0]), StandardCharsets.UTF_8);
		String password = new String(Base64.decodeBase64(parts[1]), StandardCharsets.UTF_8);
		RTXManager rtx = (RTXManager) request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
		Map operationContext = (Map) request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		// The implementation (db.AuthenticationService) takes the local context before the
		// session context and answers null when the login fails.
		if (rtx.getAuthenticationService().performLogin(userName, password, operationContext,
			Requests.getSessionContext(request)) == null) {
			throw new WRSecurityException("Authorization refused for user '" + userName + "'");
		}
	}
}
