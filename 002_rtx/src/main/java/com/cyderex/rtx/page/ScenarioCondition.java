/*
 * Tests a navigation and the side effects observed with it against a condition read from an
 * element. An optional "navs" attribute limits which navigation names qualify. The "effects"
 * attribute lists effects of which at least one must have been observed, where "-" stands for "no
 * effects at all".
 */
package com.cyderex.rtx.page;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

class ScenarioCondition {
  private final Set<String> navigations;
  private final Navigations.SideEffects requiredEffects;

  ScenarioCondition(Element elem) {
    if (elem == null) {
      throw new NullPointerException("elem");
    } else {
      String navigationsString = elem.attributeValue("navs", null);
      // An absent navs attribute gives null, meaning any navigation qualifies. An empty one gives
      // an empty set, which no navigation name can satisfy.
      if (navigationsString != null) {
        this.navigations = Collections.unmodifiableSet(new HashSet(
            Arrays.asList(StringUtils.split(elem.attributeValue("navs", ""), '|'))));
      } else {
        this.navigations = null;
      }

      this.requiredEffects = new Navigations.SideEffects(elem);
    }
  }

  /**
   * Example: required {"-", "save"} accepts observed {} and {save} but rejects {delete}. A
   * condition with no required effects accepts any observed set.
   */
  boolean matchesNavigation(Navigations.Navigation navigation, Navigations.SideEffects observedSideEffects) {
    if (this.navigations != null && !this.navigations.contains(navigation.name)) return false;
    else {
      Set<String> effects = observedSideEffects.names;
      if (this.requiredEffects.names.isEmpty()) return true;
      else {
        boolean found = false;
        Iterator<String> effectIter = this.requiredEffects.names.iterator();

        while (effectIter.hasNext()) {
          String effectName = effectIter.next();
          if (!"-".equals(effectName)) {
            if (effects.contains(effectName)) {
              found = true;
              break;
            }
          } else if (effects.isEmpty()) {
            found = true;
            break;
          }
        }

        return !found ? false : true;
      }
    }
  }

  public String toString() {
    return "[?"
        + (this.navigations != null ? this.navigations.toString() : "[]")
        + ","
        + this.requiredEffects
        + "]";
  }
}
