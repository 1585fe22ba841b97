/*
 * Parses one condition element into a refresh mode, selective only when the attribute is exactly
 * "true", and a ScenarioCondition read from the same element.
 */
package com.cyderex.rtx.core;

import org.dom4j.Element;

final class NavigationCondition {
    final boolean selectiveRefresh;
    final ScenarioCondition condition;

    NavigationCondition(final Element elem) {
        selectiveRefresh = "true".equals(elem.attributeValue("selectiveRefresh"));
        condition = new ScenarioCondition(elem);
    }

    public String toString() {
        return new StringBuffer().append(selectiveRefresh ? "[sr]" : "[fr]").append(condition).toString();
    }
}
