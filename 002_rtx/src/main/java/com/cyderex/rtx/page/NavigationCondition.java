/*
 * Navigation rule read from an XML element: a scenario condition plus a flag that is set only by
 * the exact attribute value "true".
 */
package com.cyderex.rtx.page;

import org.dom4j.Element;

final class NavigationCondition {
  
  final boolean selectiveRefresh;

  final ScenarioCondition condition;

  NavigationCondition(Element elem) {
    this.selectiveRefresh = "true".equals(elem.attributeValue("selectiveRefresh"));
    this.condition = new ScenarioCondition(elem);
  }

  public String toString() {
    return (selectiveRefresh ? "[sr]" : "[fr]") + condition;
  }
}
