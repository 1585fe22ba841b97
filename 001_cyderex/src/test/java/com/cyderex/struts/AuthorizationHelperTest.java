/*
 * Tests AuthorizationHelper.checkAuthorization against a runtime made entirely of dynamic proxies.
 * A request proxy returns a given Authorization header, an operation context and a session proxy
 * whose attributes live in a map. The session's servlet context returns the fake runtime. A good
 * token of the form WR:base64url(user):base64url(password) must put user 7 into the session
 * context. Four forged forms and a missing header must each raise WRSecurityException and leave no
 * user in a fresh session. Every fake throws on any method it does not expect, which pins down the
 * calls the helper makes.
 */
package com.cyderex.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The rule protected web service operations rest on: a call passes only with the authorization of
 * a user whom the runtime's authentication service logs in. The runtime is reached as the helper
 * reaches it (servlet-context attribute "com.cyderex.struts.RTX"); its authentication service here
 * knows one user, alice with password s3cret, and logs her in as user 7 of group 3.
 */
public class AuthorizationHelperTest {

	/**
	 * Only performLogin is answered: the user and password are its first two arguments and the
	 * session context its fourth. Any other pair returns null, and the test expects the helper to
	 * turn that into a WRSecurityException.
	 */
	private final RTXAuthenticationService authentication = fake(RTXAuthenticationService.class, (proxy, method, args) -> {
		if (!"performLogin".equals(method.getName())) {
			throw new UnsupportedOperationException(method.getName());
		}
		if (!"alice".equals(args[0]) || !"s3cret".equals(args[1])) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<Object, Object> sessionContext = (Map<Object, Object>) args[3];
		// These entries are the visible trace of a login, which the test reads back through
		// Requests.getSessionContext.
		sessionContext.put("UserCtxParam", "7");
		sessionContext.put("GroupCtxParam", "3");
		return "home";
	});

	/** Told that the web session begins when its session context is created. */
	private final RTXJobManagerService jobManager = fake(RTXJobManagerService.class, (proxy, method, args) -> {
		if (!"sessionCreate".equals(method.getName())) {
			throw new UnsupportedOperationException(method.getName());
		}
		return null;
	});

	/**
	 * The runtime answers just two calls, getService for the job manager key and
	 * getAuthenticationService; any other call fails the test.
	 */
	private final RTXManager rtx = fake(RTXManager.class, (proxy, method, args) -> {
		if ("getService".equals(method.getName()) && RTXJobManagerService.RTX_KEY.equals(args[0])) {
			return jobManager;
		}
		if (!"getAuthenticationService".equals(method.getName())) {
			throw new UnsupportedOperationException(method.getName());
		}
		return authentication;
	});

	@Test
	public void acceptsAGoodTokenAndRefusesAForgedOne() throws Exception {
		// One map backs the session of both requests, so the second request sees what the login in
		// the first one wrote.
		Map<String, Object> session = new HashMap<String, Object>();
		AuthorizationHelper.checkAuthorization(request(token("alice", "s3cret"), session));
		assertEquals("7", Requests.getSessionContext(request(null, session)).get("UserCtxParam"));

		// The forged forms are an unknown user, a wrong password, a token with no password part,
		// and the good token with its WR: prefix cut off (substring(3) drops W, R and the colon).
		String[] forged = {
			token("mallory", "s3cret"),
			token("alice", "guess"),
			"WR:" + encode("alice"),
			token("alice", "s3cret").substring(3),
		};
		for (String authorization : forged) {
			// A fresh session for each attempt, so a user found there could only have come from
			// that refused attempt.
			Map<String, Object> otherSession = new HashMap<String, Object>();
			try {
				// This overload takes the header value directly; the request itself carries no
				// Authorization header.
				AuthorizationHelper.checkAuthorization(authorization, request(null, otherSession));
				fail("accepted " + authorization);
			} catch (WRSecurityException expected) {
				// A refused call must leave no UserCtxParam in the session context.
				assertFalse(Requests.getSessionContext(request(null, otherSession)).containsKey("UserCtxParam"));
			}
		}
		try {
			// The one-argument form reads the header from the request, and here it is null.
			AuthorizationHelper.checkAuthorization(request(null, new HashMap<String, Object>()));
			fail("accepted a call without Authorization header");
		} catch (WRSecurityException expected) {
			// refused
		}
	}

	private static String token(String user, String password) {
		// For example, token("alice", "s3cret") gives WR:YWxpY2U:czNjcmV0.
		return "WR:" + encode(user) + ":" + encode(password);
	}

	private static String encode(String s) {
		// Uses the URL-safe alphabet without = padding, over UTF-8 bytes, so the result does not
		// depend on the platform's default charset.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A request of the web application with the given Authorization header, an operation context
	 * and an HTTP session holding the given attributes.
	 */
	private HttpServletRequest request(String authorization, Map<String, Object> sessionAttributes) {
		// Any other attribute lookup gets null.
		ServletContext servletContext = fake(ServletContext.class,
			(proxy, method, args) -> "getAttribute".equals(method.getName()) && "com.cyderex.struts.RTX".equals(args[0]) ? rtx : null);
		// The session's attributes live in the caller's map, and getId always returns s1.
		HttpSession session = fake(HttpSession.class, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getServletContext":
				return servletContext;
			case "getId":
				return "s1";
			case "getAttribute":
				return sessionAttributes.get(args[0]);
			case "setAttribute":
				sessionAttributes.put((String) args[0], args[1]);
				return null;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
		// A new operation context for each request, returned for the attribute
		// com.cyderex.struts.OPERATION_CONTEXT; any other attribute gives null.
		Map<Object, Object> operationContext = new HashMap<Object, Object>();
		return fake(HttpServletRequest.class, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getHeader":
				return "Authorization".equals(args[0]) ? authorization : null;
			case "getSession":
				return session;
			case "getAttribute":
				return "com.cyderex.struts.OPERATION_CONTEXT".equals(args[0]) ? operationContext : null;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(AuthorizationHelperTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
