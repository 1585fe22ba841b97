/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import com.cyderex.debug.profile.GenericVariableType;

import java.util.Map;

import org.apache.commons.lang.ClassUtils;

/** Shows a map as "HashMap (3 entries)" with its entries as structure. */
public class MapValueHandler extends DefaultValueHandler {

	public Object identifyType(Object target) {
		return GenericVariableType.MAP;
	}

	public String readValue(Object target) {
		if (!(target instanceof Map))
			return super.readValue(target);
		int size = ((Map) target).size();
		return ClassUtils.getShortClassName(target.getClass()) + " (" + size + (size == 1 ? " entry)" : " entries)");
	}

	public boolean isStructured() {
		return true;
	}

	public IBinding readStructure(Object source) {
		return source instanceof Map ? new MapBinding((Map) source) : null;
	}
}
