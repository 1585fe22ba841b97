/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.IDistinctStep;
import com.cyderex.debug.profile.ILocationStep;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.debug.profile.INumberedStep;

/**
 * Where a frame stands: a location type, a model item and a step. A distinct step travels by its
 * protocol code, a numbered step as "#" and its number.
 */
public final class LocationPart extends Part {

	private final ILocationType type;
	private final String item;
	private final ILocationStep step;

	public LocationPart(ILocationType type, String item, IDistinctStep step) {
		this(type, item, (ILocationStep) step);
	}

	public LocationPart(ILocationType type, String item, INumberedStep step) {
		this(type, item, (ILocationStep) step);
	}

	private LocationPart(ILocationType type, String item, ILocationStep step) {
		this.type = type;
		this.item = item;
		this.step = step;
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

	void write(Wire w) {
		w.put(type).put(item);
		w.put(step instanceof INumberedStep ? "#" + ((INumberedStep) step).getNumber() : step.getProtocolCode());
	}

	/** A numbered step read from the wire. */
	static final class NumberedStep implements INumberedStep {

		private final int number;

		NumberedStep(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public String name() {
			return "#" + number;
		}

		public String getProtocolCode() {
			return name();
		}

		public String getDescription() {
			return "Step " + number;
		}

		public boolean equals(Object o) {
			return o instanceof NumberedStep && ((NumberedStep) o).number == number;
		}

		public int hashCode() {
			return number;
		}

		public String toString() {
			return name();
		}
	}
}
