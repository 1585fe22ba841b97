/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The entries of a map, keyed by the string form of the map keys, sorted; entries are writable. */
public class MapBinding extends AbstractKeyedBinding {

	private final Map map;

	public MapBinding(Map map) {
		if (map == null)
			throw new NullPointerException("map");
		this.map = map;
	}

	protected Set getKeys() {
		Set keys = new TreeSet();
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();)
			keys.add(String.valueOf(iter.next()));
		return keys;
	}

	protected Object readKeyedValue(String key) {
		return map.get(mapKey(key));
	}

	protected boolean isWriteSupported(String key) {
		return true;
	}

	protected void writeKeyedValue(String key, Object value) {
		map.put(mapKey(key), value);
	}

	/** The map's own key whose string form is the given key. */
	private Object mapKey(String key) {
		if (map.containsKey(key))
			return key;
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			Object k = iter.next();
			if (key.equals(String.valueOf(k)))
				return k;
		}
		return key;
	}

	protected Object[] getKeyedIdentityObjects() {
		return new Object[] { map };
	}
}
