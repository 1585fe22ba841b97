/*
 * Holds one immutable layout node parsed from an XML element: its id and unitId, each empty when
 * the attribute is absent; its NavigationCondition children in document order, in an unmodifiable
 * list; and the parent layout the caller passes in.
 */
package com.cyderex.rtx.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class Layout {
  final String id;
  
  final String unitId;
  
  final List navConditions;
  
  final Layout parent;
  
  Layout(Element elem, Layout parent) {
    String id = elem.attributeValue("id", "");
    String unitId = elem.attributeValue("unitId", "");
    
    List navConditions = new ArrayList();
    Iterator i = elem.elementIterator("NavigationCondition");
    while (i.hasNext()) {
      navConditions.add(new NavigationCondition((Element) i.next()));
    }
    navConditions = Collections.unmodifiableList(navConditions);
    
    this.id = id;
    this.unitId = unitId;
    this.navConditions = navConditions;
    this.parent = parent;
  }
  
  /**
   * Prints the id and appends the unit in brackets only when unitId is not blank, giving
   * "main[unitId:u1]" or just "main".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(id);
    if (!StringUtils.isBlank(unitId)) {
      buf.append("[unitId:" + unitId + "]");
    }
    return buf.toString();
  }
}
