/*
 * Turns a unit computation element into a read-only value: the unit id, whether it is form based,
 * its NavigationCondition children and its RefreshForm or RefreshFormAll children as
 * RefreshFormInfo entries. Both lists are built locally and then wrapped as unmodifiable, so
 * callers cannot change them after construction.
 */
package com.cyderex.rtx.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class UnitComputation {
	final String unit;
	final boolean formBased;
	final List navConditions;
	final List refreshFormInfos;

	UnitComputation(Element elem) {
		super();
		// A missing "unit" attribute gives an empty string, not null.
		unit = elem.attributeValue("unit", "");
		// Only the exact text "true" sets the flag; a missing attribute or "TRUE" leaves it false.
		formBased = "true".equals(elem.attributeValue("formBased"));
		List navConditions = new ArrayList();
		for (Iterator iter = elem.elementIterator("NavigationCondition"); iter.hasNext();) {
			navConditions.add(new NavigationCondition((Element) iter.next()));
		}
		this.navConditions = Collections.unmodifiableList(navConditions);
		List refreshFormInfos = new ArrayList();
		// The XPath union picks up both element kinds in one pass, and "all" below tells them
		// apart by element name.
		for (Iterator iter = elem.selectNodes("RefreshForm|RefreshFormAll").iterator(); iter.hasNext();) {
			refreshFormInfos.add(new RefreshFormInfo((Element) iter.next()));
		}
		this.refreshFormInfos = Collections.unmodifiableList(refreshFormInfos);
	}
	static final class RefreshFormInfo {
		final boolean selectiveRefresh;
		final ScenarioCondition condition;
		final boolean all;
		final Set inputs;

		private RefreshFormInfo(Element elem) {
			super();
			selectiveRefresh = "true".equals(elem.attributeValue("selectiveRefresh"));
			condition = new ScenarioCondition(elem);
			all = "RefreshFormAll".equals(elem.getName());
			// StringUtils.split drops empty tokens, so "a||b" gives {a, b}, a missing attribute
			// gives an empty set, and repeated names collapse in the HashSet.
			final List inputsList = Arrays.asList(StringUtils.split(elem.attributeValue("inputs", ""), '|'));
			inputs = Collections.unmodifiableSet(new HashSet(inputsList));
		}

		public String toString() {
			// For a RefreshFormAll without selective refresh this starts "RefreshAll[fr]",
			// followed by the condition text and the input set.
			return new StringBuffer(String.valueOf(all ? "RefreshAll" : "Refresh")).append(selectiveRefresh ? "[sr]" : "[fr]").append(
					condition).append(inputs).toString();
		}
	}
}
