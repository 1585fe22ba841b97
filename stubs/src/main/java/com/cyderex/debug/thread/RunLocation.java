/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

import com.cyderex.debug.profile.ILocationStep;
import com.cyderex.debug.profile.ILocationType;

import org.apache.commons.lang.ObjectUtils;

/**
 * Where a thread runs: a location type, the id of the model item, and a step within it; an
 * optional name tells the place apart for display (such as the parameter a link propagates).
 * Equality ignores the name, so a breakpoint on (type, item, step) matches every such place.
 */
public final class RunLocation {

	private final ILocationType type;
	private final String item;
	private final ILocationStep step;
	private final String name;

	private RunLocation(ILocationType type, String item, ILocationStep step, String name) {
		this.type = type;
		this.item = item;
		this.step = step;
		this.name = name;
	}

	public static RunLocation provideNew(ILocationType type, String item, ILocationStep step) {
		return new RunLocation(type, item, step, null);
	}

	public static RunLocation provideNew(ILocationType type, String item, ILocationStep step, String name) {
		return new RunLocation(type, item, step, name);
	}

	/** The same place at another step. */
	public RunLocation moveTo(ILocationStep step) {
		return new RunLocation(type, item, step, name);
	}

	public ILocationType getType() {
		return type;
	}

	public String getItem() {
		return item;
	}

	public ILocationStep getStep() {
		return step;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object o) {
		if (!(o instanceof RunLocation))
			return false;
		RunLocation that = (RunLocation) o;
		return ObjectUtils.equals(type, that.type) && ObjectUtils.equals(item, that.item)
				&& ObjectUtils.equals(step, that.step);
	}

	public int hashCode() {
		return ObjectUtils.hashCode(type) * 31 * 31 + ObjectUtils.hashCode(item) * 31 + ObjectUtils.hashCode(step);
	}

	public String toString() {
		return type + ":" + item + ":" + step + (name != null ? " (" + name + ")" : "");
	}
}
