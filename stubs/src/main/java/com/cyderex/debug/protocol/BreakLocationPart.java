/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.ILocationStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;

/**
 * Where a breakpoint stops: a location type, a model item, and either a step group (any of its
 * steps) or one step. Groups and steps travel by protocol code, looked up in the location type.
 */
public final class BreakLocationPart extends Part {

	private final ILocationType type;
	private final String item;
	private final ILocationStepGroup stepGroup;
	private final ILocationStep step;

	public BreakLocationPart(ILocationType type, String item, ILocationStepGroup stepGroup) {
		this(type, item, stepGroup, null);
	}

	public BreakLocationPart(ILocationType type, String item, ILocationStep step) {
		this(type, item, null, step);
	}

	BreakLocationPart(ILocationType type, String item, ILocationStepGroup stepGroup, ILocationStep step) {
		this.type = type;
		this.item = item;
		this.stepGroup = stepGroup;
		this.step = step;
	}

	public ILocationType getType() {
		return type;
	}

	public String getItem() {
		return item;
	}

	public ILocationStepGroup getStepGroup() {
		return stepGroup;
	}

	public ILocationStep getStep() {
		return step;
	}

	void write(Wire w) {
		w.put(type).put(item);
		w.put(stepGroup != null ? stepGroup.getProtocolCode() : null);
		w.put(step != null ? step.getProtocolCode() : null);
	}
}
