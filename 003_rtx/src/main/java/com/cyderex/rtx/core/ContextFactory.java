package com.cyderex.rtx.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the application, session and local (request) contexts: synchronized maps,
 * on which callers synchronize while they iterate.
 */
public final class ContextFactory {

	private ContextFactory() {
	}

	public static Map createNewApplicationContext() {
		return Collections.synchronizedMap(new HashMap());
	}

	public static Map createNewSessionContext() {
		return Collections.synchronizedMap(new HashMap());
	}

	public static Map createNewSessionContext(Map copy) {
		return Collections.synchronizedMap(new HashMap(copy));
	}

	public static Map createNewLocalContext() {
		return Collections.synchronizedMap(new HashMap());
	}
}
