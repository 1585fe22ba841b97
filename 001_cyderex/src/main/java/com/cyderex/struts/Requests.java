package com.cyderex.struts;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

/**
 * Request helpers of the Struts handlers: URI builders over the current request, the secure
 * check, resource fingerprints, parameter values as strings and the session context.
 */
public final class Requests {

	static final String SESSION_CONTEXT_KEY = "com.cyderex.struts.SESSION_CONTEXT";

	private static final String FINGERPRINT_PARAMETER = "fp";

	private Requests() {
	}

	/**
	 * A builder with the scheme, host, port and context path of the request.
	 */
	public static UriBuilder newUriBuilder(HttpServletRequest request) {
		return new UriBuilder(request, isSecure(request));
	}

	/**
	 * A builder for the given scheme (https when secure) on the host and context path of the
	 * request.
	 */
	public static UriBuilder newUriBuilder(HttpServletRequest request, boolean secure) {
		return new UriBuilder(request, secure);
	}

	public static boolean isSecure(HttpServletRequest request) {
		return request.isSecure();
	}

	/**
	 * Adds the last-modified time of the web resource at path as the "fp" parameter, so that a
	 * changed resource gets a new URL and is not taken from a cache. Nothing is added when the
	 * resource is not a file of the web application.
	 */
	public static void addResourceFingerprint(UriBuilder uri, String path, HttpServletRequest request) {
		String realPath = request.getSession().getServletContext().getRealPath("/" + StringUtils.removeStart(path, "/"));
		long lastModified = realPath != null ? new File(realPath).lastModified() : 0;
		if (lastModified > 0) {
			uri.addParameter(FINGERPRINT_PARAMETER, Long.toString(lastModified, 36));
		}
	}

	/**
	 * The string form of a parameter value: null gives RTXConstants.NULL_PARAMETER_VALUE, an array
	 * its elements joined by commas, anything else its toString().
	 */
	public static String serializeValue(Object value) {
		if (value == null) {
			return RTXConstants.NULL_PARAMETER_VALUE;
		}
		if (value.getClass().isArray()) {
			return StringUtils.join(BeanHelper.asStringArray(value), ',');
		}
		return value.toString();
	}

	/**
	 * The runtime's session context of the request's HTTP session, created on first use: its
	 * creation begins the runtime's session of the web session (RTXStartupListener.sessionEvent).
	 */
	public static Map getSessionContext(HttpServletRequest request) {
		HttpSession session = request.getSession();
		synchronized (session) {
			Map sessionContext = (Map) session.getAttribute(SESSION_CONTEXT_KEY);
			if (sessionContext == null) {
				sessionContext = ContextFactory.createNewSessionContext();
				session.setAttribute(SESSION_CONTEXT_KEY, sessionContext);
				RTXStartupListener.sessionEvent(session, sessionContext, false);
			}
			return sessionContext;
		}
	}
}
