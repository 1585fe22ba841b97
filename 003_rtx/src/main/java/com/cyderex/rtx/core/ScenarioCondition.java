package com.cyderex.rtx.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A scenario condition matches a set of navigations (by name) occurred in a
 * required set of side effects.
 */
class ScenarioCondition {

	private final Set navigations;

	private final Navigations.SideEffects requiredEffects;

	/**
	 * Create a new scenario condition from a metadata element.
	 * 
	 * @param elem
	 *            A metadata element.
	 */
	ScenarioCondition(final Element elem) {
		if (elem == null) {
			throw new NullPointerException("elem");
		}
		// A missing navs attribute leaves navigations null, which matches every navigation. A
		// present but empty attribute gives an empty set, which matches none.
		final String navigationsString = elem.attributeValue("navs", null);
		if (navigationsString != null) {
			// The split drops empty tokens, so "a||b" yields {a, b}.
			final List navigatiionsList = Arrays.asList(StringUtils.split(
					elem.attributeValue("navs", ""), '|'));
			this.navigations = Collections.unmodifiableSet(new HashSet(
					navigatiionsList));
		} else {
			this.navigations = null;
		}
		this.requiredEffects = new Navigations.SideEffects(elem);
	}

	/**
	 * Checks whether the specified navigation is compatible with this scenario
	 * condition.
	 * 
	 * @param navigation
	 *            A navigation object.
	 * @param observedSideEffects
	 *            The side effects observed during the specified navigation.
	 * @return Whether the navigation is compatible with this scenario
	 *         condition.
	 */
	boolean matchesNavigation(Navigations.Navigation navigation,
			Navigations.SideEffects observedSideEffects) {
		if (navigations != null) {
			if (!navigations.contains(navigation.name)) {
				return false;
			}
		}

		final Set effects = observedSideEffects.names;
		// With no required effects, any navigation that passed the name check matches. Otherwise
		// at least one required effect must have been observed.
		if (!requiredEffects.names.isEmpty()) {
			boolean found = false;
			for (final Iterator iter = requiredEffects.names.iterator(); iter
					.hasNext();) {
				String effectName = (String) iter.next();
				// "-" requires that no side effect was observed
				if ("-".equals(effectName)) {
					// If "-" is listed alongside other effect names, the condition accepts either
					// no effects or any of those names.
					if (effects.isEmpty()) {
						found = true;
						break;
					} else {
						continue;
					}
				}
				if (effects.contains(effectName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Returns the string representation of this scenario condition.
	 * 
	 * @return The string representation of this scenario condition.
	 */
	public String toString() {
		return new StringBuffer("[?").append(
				navigations != null ? navigations.toString() : "[]").append(
				",").append(requiredEffects).append("]").toString();
	}

}
