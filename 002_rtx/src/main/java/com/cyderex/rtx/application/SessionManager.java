/*
 * The contract for creating, looking up and invalidating application sessions by string id,
 * together with three string key constants.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;

public interface SessionManager {

	String APP_SESSION_ID_KEY = "com.cyderex.rtx.session.APP_SESSION_ID";
	String SESSION_BOUND_FLAG_KEY = "com.cyderex.rtx.session.BOUND_FLAG";
	String SHARED_KEY_PREFIX = "WR_SHARED.";

	ApplicationSession createNewSession() throws RTXException;

	ApplicationSession lookupSession(String sessionId) throws RTXException;

	void invalidateSession(String sessionId) throws RTXException;

}
