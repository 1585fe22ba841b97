/*
 * Session-scoped cache of access decisions. For each domain and module it keeps the group OIDs
 * granted and the group OIDs denied. locate fetches or creates the single instance stored in the
 * session under CONTEXT_KEY, and invalidate removes it, so the next locate starts empty.
 * Registering a group on one side removes it from the other, so a group OID sits in at most one of
 * the two sets for a key.
 */
package com.cyderex.rtx.security;

import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.SessionContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class AccessibleModules implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String CONTEXT_KEY = "com.cyderex.rtx.ACCESSIBLE_MODULES";
	public static final String ACCESS_GRANT = "ACCESS_GRANT";
	public static final String ACCESS_DENIED = "ACCESS_DENIED";
	public static final String UNKNOWN = "UNKNOWN";
	/**
	 * Values are LinkedHashSet<String> sets of group OIDs, keyed as built in getGroups.
	 */
	private final Map<String, Object> grantModules = new HashMap<String, Object>();
	private final Map<String, Object> deniedModules = new HashMap<String, Object>();

	private AccessibleModules() {
		// Nothing
	}

	public static AccessibleModules locate(NavigationContext context) {
		// Holding the session lock makes the check-and-create atomic, so concurrent requests in
		// one session share one instance.
		synchronized (context.getLock(Scope.SESSION)) {
			AccessibleModules map = (AccessibleModules) context.get(CONTEXT_KEY,
					Scope.SESSION);
			if (map == null) {
				map = new AccessibleModules();
				context.set(CONTEXT_KEY, map, Scope.SESSION);
			}
			return map;
		}
	}

	public static void invalidate(NavigationContext context) {
		invalidate(context.getSessionContext());
	}

	public static void invalidate(SessionContext context) {
		synchronized (context) {
			context.remove(CONTEXT_KEY);
		}
	}

	public void registerAccessibleModule(String domain, String moduleId,
			String groupOid) {
		synchronized (this) {
			getGroups(domain, moduleId, grantModules, true).add(groupOid);
			Set<String> invalidGroupOids = getGroups(domain, moduleId, deniedModules, false);
			if (invalidGroupOids != null) {
				invalidGroupOids.remove(groupOid);
			}
		}
	}

	public void registerUnaccessibleModule(String domain, String moduleId,
			String groupOid) {
		synchronized (this) {
			getGroups(domain, moduleId, deniedModules, true).add(groupOid);
			Set<String> validGroupOids = getGroups(domain, moduleId, grantModules, false);
			if (validGroupOids != null) {
				validGroupOids.remove(groupOid);
			}
		}
	}

	/**
	 * Returns the live granted set, or null when nothing was registered for the key.
	 */
	public Set<?> getValidGroupOids(String domain, String moduleId) {
		return getGroups(domain, moduleId, grantModules, false);
	}

	/**
	 * Checks the granted set first, then the denied set. For example, a group registered as
	 * granted gives ACCESS_GRANT, one registered as denied gives ACCESS_DENIED, and a group never
	 * registered gives UNKNOWN.
	 */
	public synchronized String isAccessGranted(String domain, String moduleId,
			String groupOid) {
		Set<?> validGroupOids = getGroups(domain, moduleId, grantModules,
				false);
		if (validGroupOids != null && !validGroupOids.isEmpty()
				&& validGroupOids.contains(groupOid)) {
			return ACCESS_GRANT;
		} else {
			Set<?> invalidGroupOids = getGroups(domain, moduleId, deniedModules,
					false);
			if (invalidGroupOids != null && !invalidGroupOids.isEmpty()
					&& invalidGroupOids.contains(groupOid)) {
				return ACCESS_DENIED;
			}
		}
		return UNKNOWN;
	}

	@SuppressWarnings("unchecked")
	private Set<String> getGroups(String domain, String moduleId,
			Map<String, Object> map, boolean create) {
		synchronized (map) {
			// A blank domain gives the module ID alone, for example "orders"; otherwise domain
			// "sales" with module "orders" gives "sales_orders".
			String key = StringUtils.isBlank(domain) ? moduleId : domain + "_"
					+ moduleId;
			Set<String> oids = (Set<String>) map.get(key);
			// A set is only created when create is true, so lookups never add empty entries.
			if (oids == null && create) {
				oids = new LinkedHashSet<String>();
				map.put(key, oids);
			}
			return oids;
		}
	}
}
