/*
 * Holds a variable definition read from an element, with string attributes defaulting to "". The
 * transformed parameter name is obtained from the RTXManager's model service once, at
 * construction. Nested NavigationCondition elements are parsed in document order into an immutable
 * list.
 */
package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class Variable {
  final String id;
  final String name;
  final String componentId;
  final String parameter;
  final String sessionParameter;
  final String transformedParameter;
  final int indexCount;
  final String type;
  final String value;
  final List<NavigationCondition> navConditions;

  Variable(Element elem, RTXManager rtx) throws RTXException {
    this.id = elem.attributeValue("id", "");
    this.name = elem.attributeValue("name", "");
    this.componentId = elem.attributeValue("componentId", "");
    this.parameter = elem.attributeValue("parameter", "");
    this.sessionParameter = elem.attributeValue("sessionParameter", "");
    // Construction depends on rtx.getModelService(), so a Variable cannot be built without a
    // working RTXManager.
    this.transformedParameter =
        rtx.getModelService().getTransformedParameterName(this.parameter) ;
    // Counts "[]" occurrences in the parameter. Example: "rows[][]" gives 2, and "" gives 0.
    this.indexCount = StringUtils.countMatches(this.parameter, "[]");
    this.type = elem.attributeValue("type", "");
    this.value = elem.attributeValue("value", "");
    List<NavigationCondition> navConditions = new ArrayList();

    // The loop body is empty; each condition is added in the update clause.
    for (Iterator<?> iter = elem.elementIterator("NavigationCondition");
        iter.hasNext();
        navConditions.add(new NavigationCondition((Element) iter.next())))
      ;

    this.navConditions = Collections.unmodifiableList(navConditions);
  }

  /**
   * Example: name "total", id "v1", type "int", componentId "grid", parameter "rows" gives
   * "total[v1][type:int][componentParam:grid.rows]".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(this.name);
    buf.append("[" + this.id + "]");
    buf.append("[type:" + this.type + "]");
    if (!StringUtils.isBlank(this.componentId))
      buf.append("[componentParam:" + this.componentId + "." + this.parameter + "]");

    if (!StringUtils.isBlank(this.sessionParameter))
      buf.append("[sessionParam:" + this.sessionParameter + "]");

    return buf.toString();
  }
}
