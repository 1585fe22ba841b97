/*
 * Reads a component-computation element from a dom4j tree into immutable data: the component id, a
 * form-based flag, its NavigationCondition children and its RefreshForm or RefreshFormAll
 * children. Each refresh child becomes a RefreshFormInfo carrying a ScenarioCondition and a set of
 * input names.
 */
package com.cyderex.rtx.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class ComponentComputation {

	final String componentId;
	final boolean formBased;
	final List<NavigationCondition> navConditions;
	final List<RefreshFormInfo> refreshFormInfos;
	
	ComponentComputation(Element elem) {
		this.componentId = elem.attributeValue("componentId", StringUtils.EMPTY);
		// Only the exact string "true" sets the flag; an absent attribute or "TRUE" gives false.
		this.formBased = "true".equals(elem.attributeValue("formBased"));

		/* Parse NavigationConditions */
		List<NavigationCondition> navConditions = new ArrayList<NavigationCondition>();
		for(Iterator<?> iter = elem.elementIterator("NavigationCondition"); iter.hasNext(); )
			navConditions.add(new NavigationCondition((Element) iter.next()));
		this.navConditions = Collections.unmodifiableList(navConditions);

		/* Parse RefreshFormActions */
		List<RefreshFormInfo> refreshFormInfos = new ArrayList<RefreshFormInfo>();
		for(Iterator<?> iter = elem.selectNodes("RefreshForm|RefreshFormAll").iterator(); iter.hasNext(); )
			refreshFormInfos.add(new RefreshFormInfo((Element) iter.next()));
		this.refreshFormInfos = Collections.unmodifiableList(refreshFormInfos);
	}
	    
	final static class RefreshFormInfo {
	    
	    final boolean selectiveRefresh;
	    final ScenarioCondition condition;
	    final boolean all;
	    final Set<String> inputs;
	    
	    private RefreshFormInfo(Element elem) {
	    	this.selectiveRefresh = "true".equals(elem.attributeValue("selectiveRefresh"));
			this.condition = new ScenarioCondition(elem);
			// One class serves both element kinds, and the element name alone tells them apart.
			this.all = "RefreshFormAll".equals(elem.getName());
			// The empty-string default yields an empty set when the attribute is absent.
			// StringUtils.split drops empty tokens and the set drops repeats, so "a||b|a" gives
			// {a, b}.
			List<String> inputsList = Arrays.asList(StringUtils.split(elem.attributeValue("inputs", StringUtils.EMPTY), '|'));
			this.inputs = Collections.unmodifiableSet(new HashSet<String>(inputsList));
	    }

		@Override
		public String toString() {
			return new StringBuilder()
				.append(all ? "RefreshAll" : "Refresh")
				.append(selectiveRefresh ? "[sr]" : "[fr]")
				.append(condition)
				.append(inputs)
				.toString();
		}
	}
}
