/*
 * Describes one layout read from a descriptor element: its id, an optional component id, its
 * NavigationCondition children and a link to an enclosing Layout, stored as passed in.
 */
package com.cyderex.rtx.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class Layout {

	final String id;
	final String componentId;
	final List<NavigationCondition> navConditions;

	final Layout parent;
	
	Layout(Element elem, Layout parent) {
		this.id = elem.attributeValue("id", StringUtils.EMPTY);
		this.componentId = elem.attributeValue("componentId", StringUtils.EMPTY);

		/* Parse NavigationConditions */
		List<NavigationCondition> navConditions = new ArrayList<NavigationCondition>();
		for(Iterator<?> iter = elem.elementIterator("NavigationCondition"); iter.hasNext(); )
			navConditions.add(new NavigationCondition((Element) iter.next()));
		this.navConditions = Collections.unmodifiableList(navConditions);
		
		this.parent = parent;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(id);
		// A blank component id is left out, so a layout "main" with component "c1" prints
		// "main[componentId:c1]", and without one it prints just "main".
		if(!StringUtils.isBlank(componentId))
			buf.append("[componentId:" + componentId + "]");
		return buf.toString();
	}
}
