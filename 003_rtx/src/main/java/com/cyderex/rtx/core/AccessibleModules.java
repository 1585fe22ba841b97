package com.cyderex.rtx.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Collects the accessible units information for the active user, when
 * security support is turned in on.  
 * 
 */
public final class AccessibleModules implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The key under which this class instance is stored in the
	 * session context.
	 */
	public static final String CONTEXT_KEY= "com.cyderex.rtx.ACCESSIBLE_MODULES";
	
	/**
	 * Value during evaluation of permission on a page
	 */
	public static final String ACCESS_GRANT= "ACCESS_GRANT";

	/**
	 * Value during evaluation of permission on a page
	 */
	public static final String ACCESS_DENIED= "ACCESS_DENIED";
	
	/**
	 * Value during evaluation of permission on a page
	 */
	public static final String UNKNOWN= "UNKNOWN";

	/**
	 * The String field contains the moduleId and on the value of the set of
	 * groups oid for which the moduleId is accessible.
	 */
	private final Map grantModules= new HashMap();

	/**
	 * The String field contains the moduleId and on the value of the set of
	 * groups oid for which the moduleId is not accessible.
	 */
	private final Map deniedModules= new HashMap();


	/**
	 * Creates a new empty instance.
	 */
	private AccessibleModules()
	{
	}

	/**
	 * Locates the instance associated with the given session context.
	 * Creates and initializes one if necessary.
	 * 
	 * @param sessionContext The current session context.
	 * @return An AccessibleModues instance.
	 */
	public static AccessibleModules locate(Map sessionContext)
	{
		// Locking the session map ensures concurrent requests of one session create and share a
		// single instance.
		synchronized(sessionContext)
		{
			AccessibleModules accessibleModules = (AccessibleModules)sessionContext.get(CONTEXT_KEY);
			if (accessibleModules == null)
			{
				accessibleModules= new AccessibleModules();
				sessionContext.put(CONTEXT_KEY, accessibleModules);
			}
			return accessibleModules;
		}		
	}
	
	/**
	 * Removes the instance associated with the given session context.
	 * 
	 * @param sessionContext The current session context.
	 */
	public static void invalidate(Map sessionContext)
	{
		synchronized(sessionContext)
		{
			sessionContext.remove(CONTEXT_KEY);
		}		
	}
	
	/**
	 * Registers a module as accessible by the given group.
	 * 
	 * @param domain The domain of this module.
	 * @param moduleId The ID of the module.
	 * @param groupOid The OID of the accessing  group.
	 */
	public synchronized void registerAccessibleModule(String domain, String moduleId, String groupOid)
	{
		// Grant and deny are exclusive per group. Registering one removes the group from the
		// other, so the last registration wins.
		getGroups(domain, moduleId, grantModules, true).add(groupOid);
		Set invalidGroupOids= getGroups(domain, moduleId, deniedModules, false);
		if (invalidGroupOids != null)
			invalidGroupOids.remove(groupOid);
	}
	
	/**
	 * Registers a module as not accessible by the given group.
	 * 
	 * @param domain The domain of this module.
	 * @param moduleId The ID of the module.
	 * @param groupOid The OID of the denied group.
	 */
	public synchronized void registerUnaccessibleModule(String domain, String moduleId, String groupOid)
	{
		getGroups(domain, moduleId, deniedModules, true).add(groupOid);
		Set validGroupOids= getGroups(domain, moduleId, grantModules, false);
		if (validGroupOids != null)
			validGroupOids.remove(groupOid);
	}
	
	/**
	 * Returns the set of group OIDs known to have access to the specified module.
	 * 
	 * @param domain The domain of this module.
	 * @param moduleId The ID of the module.
	 * @return A Set containing the group OIDs, or null if none is registered.
	 */
	public Set getValidGroupOids(String domain, String moduleId)
	{
		// Returns the stored set itself, not a copy.
		return getGroups(domain, moduleId, grantModules, false);
	}
	
	/**
	 * Evaluates if a module is accessible to the specified group.
	 * 
	 * @param domain The domain of this module.
	 * @param moduleId The ID of the module.
	 * @param groupOid The OID of the group to check.
	 * @return ACCESS_GRANT, ACCESS_DENIED or UNKNOWN.
	 */
	public synchronized String isAccessGranted(String domain, String moduleId, String groupOid)
	{
		// A grant is checked before a denial.
		Set validGroupOids= getGroups(domain, moduleId, grantModules, false);
		if (validGroupOids != null && !validGroupOids.isEmpty())
			if (validGroupOids.contains(groupOid))
				return AccessibleModules.ACCESS_GRANT;
		
		Set invalidGroupOids= getGroups(domain, moduleId, deniedModules, false);
		if (invalidGroupOids != null && !invalidGroupOids.isEmpty())
			if (invalidGroupOids.contains(groupOid))
				return AccessibleModules.ACCESS_DENIED;
				
		// UNKNOWN means the group was registered neither way for this module.
		return AccessibleModules.UNKNOWN;		
	}
		
	/**
	 * Finds the set of domain groups that a module or page has been registered
	 * with.
	 * 
	 * @param domain The domain of the module or page.
	 * @param moduleId The ID of the module or page.
	 * @param map The map to search in.
	 * @param autoCreate Specifies if a new, empty set should be created and
	 *  returned if no group was found.
	 */
	private Set getGroups(String domain, String moduleId, Map map, boolean autoCreate)
	{
		// Each map is locked separately. Register and check calls also lock this instance.
		synchronized(map)
		{
			// The key is "<domain>_<moduleId>", or just the module id when the domain is blank.
			// For example, "d1" and "m2" give "d1_m2".
			String id= StringUtils.isBlank(domain)
							? moduleId
							: domain + "_" + moduleId;
							
			Object groups= map.get(id);
			if(groups == null && autoCreate)
				// Preserves insertion order
				map.put(id, groups= new LinkedHashSet());
			return (Set) groups;
		}
	}

}
