/*
 * Keeps a per-thread map of request state: session id, session context, navigation status, the
 * RTXManager and a stack of service ids. getMap creates the map on first use, so every getter and
 * setter works without setup. resetValues drops the whole map, and the next access starts with an
 * empty one. getContextCopy and restoreContext let a caller take a snapshot of the current
 * thread's map and later install it on a thread.
 */
package com.cyderex.rtx.core;

import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.SessionContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.ArrayUtils;

public final class ThreadLocalContext {

	private ThreadLocalContext() {
	}

	private static final String SESSION_ID_KEY = "__SESSION_ID";

	private static final String SERVICE_STACK_KEY = "__SERVICE_STACK";

	private static final String SESSION_CONTEXT_KEY = "__SESSION_CTX";

	private static final String NAV_STATUS_CONTEXT_KEY = "__NAV_STATUS";

	private static final String RTX_KEY = "__RTX";

	/**
	 * Values are untyped and the typed getters cast them, so storing a value of another type under
	 * one of the reserved keys makes those getters throw ClassCastException.
	 */
	private static final ThreadLocal<Map> context = new SafeThreadLocal<Map>(
			"LOCAL_CONTEXT");

	/**
	 * A null value removes the key, so getValue afterwards returns null exactly as for a key never
	 * set.
	 */
	public static void setValue(String key, Object value) {
		if (value == null) {
			getMap().remove(key);
		} else {
			getMap().put(key, value);
		}
	}

	public static Object getValue(String key) {
		return getMap().get(key);
	}

	public static void setNavigationStatus(NavigationStatus status) {
		setValue(NAV_STATUS_CONTEXT_KEY, status);
	}

	public static NavigationStatus getNavigationStatus() {
		return (NavigationStatus) getValue(NAV_STATUS_CONTEXT_KEY);
	}

	public static void setSessionId(String id) {
		setValue(SESSION_ID_KEY, id);
	}

	public static void setRTXManager(RTXManager rtx) {
		setValue(RTX_KEY, rtx);
	}

	public static RTXManager getRTXManager() {
		return (RTXManager) getValue(RTX_KEY);
	}

	public static String getSessionId() {
		return (String) getValue(SESSION_ID_KEY);
	}

	/**
	 * Sets the thread's map to null rather than clearing it; the next access through getMap builds
	 * a fresh map.
	 */
	public static void resetValues() {
		context.set(null);
	}

	@SuppressWarnings("unchecked")
	public static void pushService(String serviceId) {
		Stack<String> services = (Stack<String>) getMap()
				.get(SERVICE_STACK_KEY);
		if (services == null) {
			services = new Stack<String>();
			getMap().put(SERVICE_STACK_KEY, services);
		}
		services.push(serviceId);
	}

	@SuppressWarnings("unchecked")
	public static void popService() {
		Stack<String> services = (Stack<String>) getMap()
				.get(SERVICE_STACK_KEY);
		if (services != null && !services.isEmpty()) {
			services.pop();
		}
	}

	@SuppressWarnings("unchecked")
	public static String[] getServiceStack() {
		Stack<String> services = (Stack<String>) getMap()
				.get(SERVICE_STACK_KEY);
		return services != null ? services.toArray(ArrayUtils.EMPTY_STRING_ARRAY) : ArrayUtils.EMPTY_STRING_ARRAY;
	}

	public static void setSessionContext(SessionContext sessionContext) {
		setValue(SESSION_CONTEXT_KEY, sessionContext);
	}

	public static SessionContext getSessionContext() {
		return (SessionContext) getValue(SESSION_CONTEXT_KEY);
	}

	@SuppressWarnings("unchecked")
	private static Map getMap() {
		Map map = context.get();
		if (map == null) {
			map = new HashMap();
			context.set(map);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public static Map getContextCopy() {
		Map map = context.get();
		return map != null ? Collections.unmodifiableMap(new HashMap(map)) : null;
	}

	@SuppressWarnings("unchecked")
	public static void restoreContext(Map contextCopy) {
		if (contextCopy != null) {
			Map map = context.get();
			if (map != null) {
				map.clear();
				map.putAll(contextCopy);
			} else {
				map = new HashMap(contextCopy);
			}
			context.set(map);
		} else {
			context.set(contextCopy);
		}
	}

}
