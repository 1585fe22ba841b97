/*
 * Reads '|'-separated lists of parameter names from the "futile" and "renewed" attributes,
 * together with a ScenarioCondition parsed from the same element.
 */
package com.cyderex.rtx.page;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

class UselessPreserve {
  final List<String> futileParams;
  final List<String> renewedParams;
  final ScenarioCondition condition;

  UselessPreserve(Element elem) {
    // Arrays.asList gives a fixed-size list. A missing attribute yields an empty list.
    this.futileParams = Arrays.asList(StringUtils.split(elem.attributeValue("futile", ""), '|'));
    this.renewedParams = Arrays.asList(StringUtils.split(elem.attributeValue("renewed", ""), '|'));
    this.condition = new ScenarioCondition(elem);
  }

  public String toString() {
    return this.futileParams.toString() + this.renewedParams.toString() + this.condition;
  }
}
