/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.profile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The registered profiles, by which protocol codes read from the wire turn back into thread,
 * location and variable types. The generic variable types are always known.
 */
public final class DebugProfiles {

	private static final Map THREAD_TYPES = new HashMap();
	private static final Map LOCATION_TYPES = new HashMap();
	private static final Map VARIABLE_TYPES = new HashMap();

	static {
		GenericVariableType[] generic = GenericVariableType.values();
		for (int i = 0; i < generic.length; i++)
			VARIABLE_TYPES.put(generic[i].getProtocolCode(), generic[i]);
	}

	private DebugProfiles() {
	}

	/**
	 * Adds the profile's types by protocol code. A code registered before is taken over by the
	 * later profile (such as the same runtime loaded again).
	 */
	public static synchronized void register(IDebugProfile profile) {
		for (Iterator iter = profile.getThreadTypes().iterator(); iter.hasNext();) {
			IThreadType type = (IThreadType) iter.next();
			THREAD_TYPES.put(type.getProtocolCode(), type);
		}
		for (Iterator iter = profile.getLocationTypes().iterator(); iter.hasNext();) {
			ILocationType type = (ILocationType) iter.next();
			LOCATION_TYPES.put(type.getProtocolCode(), type);
		}
		for (Iterator iter = profile.getVariableTypes().iterator(); iter.hasNext();) {
			IVariableType type = (IVariableType) iter.next();
			VARIABLE_TYPES.put(type.getProtocolCode(), type);
		}
	}

	public static synchronized IThreadType getThreadType(String code) {
		return (IThreadType) THREAD_TYPES.get(code);
	}

	public static synchronized ILocationType getLocationType(String code) {
		return (ILocationType) LOCATION_TYPES.get(code);
	}

	public static synchronized IVariableType getVariableType(String code) {
		return (IVariableType) VARIABLE_TYPES.get(code);
	}
}
