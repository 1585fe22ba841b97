/*
 * Parses a dom4j element into named navigations and answers which navigations match a sequence of
 * link ids. Each navigation is a chain of links with flags, side effects and parameter conditions.
 * The constructor fills the name map first and then builds two lookup tables from it, one for
 * full-refresh and one for selective-refresh navigations, plus the set of all first links. Each
 * table maps a (first link, last link) pair to a trie walked one link per level. A null key in the
 * trie holds the navigations whose links end at that depth. Nothing changes after construction.
 */
package com.cyderex.rtx.page;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Navigations {
  /**
   * Split on '|' with empty tokens dropped, so a missing attribute gives an empty set.
   */
  final Set<String> knownEffects;
  final Map<String, Navigation> navigations;
  /**
   * Key is the first and last link of a navigation. The value is a trie whose keys are the link at
   * each depth and whose null key holds a leaf list of navigations.
   */
  final Map<ImmutablePair<String, String>, Map<String, Object>> lookupsFullRefresh;
  final Map<ImmutablePair<String, String>, Map<String, Object>> lookupsSelectiveRefresh;
  final Set<String> firstLinks;

  Navigations(Element elem) {
    this.knownEffects =
        Collections.unmodifiableSet(
            new HashSet(
                Arrays.asList(StringUtils.split(elem.attributeValue("knownEffects", ""), '|'))));
    Map<String, Navigation> navigations = new HashMap();
    for (Iterator<?> iter = elem.elementIterator("Navigation"); iter.hasNext(); ) {
      Navigation nav = new Navigation((Element) iter.next());
      // Names are map keys, so a later Navigation element with the same name replaces the earlier
      // one.
      navigations.put(nav.name, nav);
    }
    // The lookups and first links below are derived from this map, so it must be complete before
    // they are computed.
    this.navigations = Collections.unmodifiableMap(navigations);
    this.lookupsFullRefresh = computeLookupsByLinks(false, this.navigations.values());
    this.lookupsSelectiveRefresh = computeLookupsByLinks(true, this.navigations.values());
    this.firstLinks = computeFirstLinks(this.navigations.values());
  }

  static final class Navigation {
    final String name;
    final boolean nonContextual;
    final boolean interPageAlways;
    final boolean interPageDynamic;
    final List<String> links;
    final boolean selectiveRefresh;
    final String postPropagatedLink;
    final SideEffects causedEffects;
    final List<ParameterCondition> paramConditions;

    Navigation(Element elem) {
      this.name = elem.attributeValue("name", "");
      // Only the exact string "true" enables the flag; an absent attribute gives false.
      this.nonContextual = "true".equals(elem.attributeValue("nonContextual"));
      // The two interPage flags are exclusive: "always" sets the first, "dynamic" the second, and
      // any other value leaves both false.
      this.interPageAlways = "always".equals(elem.attributeValue("interPage"));
      this.interPageDynamic = "dynamic".equals(elem.attributeValue("interPage"));
      // Empty tokens are dropped. computeLookupsByLinks and computeFirstLinks read entry 0, so
      // every navigation is expected to list at least one link.
      this.links =
          Collections.unmodifiableList(
              Arrays.asList(StringUtils.split(elem.attributeValue("links", ""), '|')));
      this.selectiveRefresh = "true".equals(elem.attributeValue("selectiveRefresh"));
      // No default is given, so this is null when the attribute is absent.
      this.postPropagatedLink = elem.attributeValue("postPropagatedLink");
      // Effects come from the "effects" attribute of this same element.
      this.causedEffects = new SideEffects(elem);
      List<ParameterCondition> paramConditions = new ArrayList();
      for (Iterator<?> iter = elem.elementIterator("ParameterCondition"); iter.hasNext(); ) {
        paramConditions.add(new ParameterCondition((Element) iter.next()));
      }
      this.paramConditions = Collections.unmodifiableList(paramConditions);
    }

    /**
     * Example: name "open", nonContextual, interPage "dynamic", links a|b and no conditions gives
     * "[open][nc][inter?]{a, b}[]".
     */
    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append('[');
      buffer.append(this.name);
      buffer.append(']');
      if (this.nonContextual) buffer.append("[nc]");
      if (this.interPageAlways) buffer.append("[inter]");
      else if (this.interPageDynamic) buffer.append("[inter?]");
      if (this.selectiveRefresh) buffer.append("[sr]");
      buffer.append('{');
      buffer.append(StringUtils.join(this.links, ", "));
      buffer.append('}');
      buffer.append(this.paramConditions);
      return buffer.toString();
    }

    /**
     * Tests a request parameter and its ".prev" companion against allowed values. A null set
     * imposes no constraint.
     */
    static final class ParameterCondition {
      final String param;
      final String valuesString;
      final String prevValuesString;
      private final Set<String> validValues;
      private final Set<String> validPrevValues;

      private ParameterCondition(Element elem) {
        this.param = elem.attributeValue("param");
        this.valuesString = elem.attributeValue("values");
        this.prevValuesString = elem.attributeValue("prevValues");
        Set<String> validValues;
        // An absent "values" attribute means any value. Tokens are split with empty ones kept, and
        // an empty value or empty token accepts null, "" and "$$NULL$$". Example: "a|" gives {"a",
        // null, "", "$$NULL$$"}.
        if (this.valuesString != null) {
          validValues = new HashSet();
          if (!StringUtils.isEmpty(this.valuesString)) {
            String[] values = StringUtils.splitPreserveAllTokens(this.valuesString, '|');
            for (int i = 0; i < values.length; ++i) {
              if (!"".equals(values[i])) validValues.add(values[i]);
              else {
                validValues.add(null);
                validValues.add("");
                validValues.add("$$NULL$$");
              }
            }
          } else {
            validValues.add(null);
            validValues.add("");
            validValues.add("$$NULL$$");
          }
        } else {
          validValues = null;
        }

        Set<String> validPrevValues;
        // Same parsing as values, except that an empty prevValues token does not accept null.
        if (this.prevValuesString != null) {
          validPrevValues = new HashSet();
          if (!StringUtils.isEmpty(this.prevValuesString)) {
            String[] values = StringUtils.splitPreserveAllTokens(this.prevValuesString, '|');
            for (int i = 0; i < values.length; ++i) {
              if (!"".equals(values[i])) validPrevValues.add(values[i]);
              else {
                validPrevValues.add("");
                validPrevValues.add("$$NULL$$");
              }
            }
          } else {
            validPrevValues.add("");
            validPrevValues.add("$$NULL$$");
          }
        } else if (validValues != null) {
          validPrevValues = new HashSet(validValues);
          validPrevValues.add(null);
        } else {
          validPrevValues = null;
        }

        this.validValues = validValues != null ? Collections.unmodifiableSet(validValues) : null;
        this.validPrevValues =
            validPrevValues != null ? Collections.unmodifiableSet(validPrevValues) : null;
      }

      /**
       * Both checks must pass. ObjectUtils.toString(x, null) maps a missing value to null and
       * anything else to its string form, so non-string context values compare as text.
       */
      boolean matchesContext(NavigationContext context) {
        if (this.validValues != null) {
          Object actualValue = ObjectUtils.toString(context.get(this.param, Scope.REQUEST), null);
          if (!this.validValues.contains(actualValue)) return false;
        }

        if (this.validPrevValues != null) {
          Object actualPrevValue =
              ObjectUtils.toString(
                  context.get(this.param + ".prev", Scope.REQUEST), null);
          if (!this.validPrevValues.contains(actualPrevValue)) return false;
        }

        return true;
      }

      /**
       * Compares the raw attribute strings, not the parsed sets. computeLookups relies on this
       * when it puts condition lists into a HashSet to find duplicates.
       */
      public boolean equals(Object obj) {
        if (!(obj instanceof ParameterCondition)) return false;
        else {
          ParameterCondition that = (ParameterCondition) obj;
          return ObjectUtils.equals(this.param, that.param)
              && ObjectUtils.equals(this.valuesString, that.valuesString)
              && ObjectUtils.equals(this.prevValuesString, that.prevValuesString);
        }
      }

      /**
       * XOR of the same three fields that equals compares, keeping the two consistent.
       */
      public int hashCode() {
        return ObjectUtils.hashCode(this.param)
            ^ ObjectUtils.hashCode(this.valuesString)
            ^ ObjectUtils.hashCode(this.prevValuesString);
      }

      /**
       * Example: param "mode", values "edit|view", prevValues "list" gives "mode=edit|view (was
       * list)".
       */
      public String toString() {
        return this.param
            + "="
            + this.valuesString
            + (this.prevValuesString != null ? " (was " + this.prevValuesString + ")" : "");
      }
    }
  }

  /**
   * A set of effect names. NONE_NAME is the "-" token that ScenarioCondition treats as "no effects
   * observed".
   */
  static final class SideEffects {
    static final String NONE_NAME = "-";
    static final SideEffects EMPTY = new SideEffects();
    final Set<String> names;

    private SideEffects() {
      this.names = Collections.emptySet();
    }

    private SideEffects(Set<String> names) {
      // Stores the given set without wrapping; filter passes a freshly built set.
      this.names = names;
    }

    SideEffects(Element elem) {
      this.names = Collections.unmodifiableSet(new HashSet(
          Arrays.asList(StringUtils.split(elem.attributeValue("effects", ""), '|'))));
    }

    /**
     * Intersects this set with filteredNames and shares EMPTY when there is nothing to intersect.
     * Example: {a, b} filtered by {b, c} gives {b}.
     */
    SideEffects filter(Set<String> filteredNames) {
      if (this.names.isEmpty()) return EMPTY;
      else {
        Set<String> resultingNames = new HashSet(this.names);
        resultingNames.retainAll(filteredNames);
        return new SideEffects(resultingNames);
      }
    }

    public String toString() {
      return this.names.toString();
    }
  }

  /**
   * Groups navigations by their (first link, last link) pair, then builds one trie per group with
   * computeLookups.
   */
  private static Map<ImmutablePair<String, String>, Map<String, Object>> computeLookupsByLinks(
      boolean selectiveRefresh, Collection<Navigation> navs) {
    Map<ImmutablePair<String, String>, Collection<Navigation>> navsByLinks = new HashMap();
    Iterator<Navigation> iter = navs.iterator();

    Collection<Navigation> navsForLinks;
    while (iter.hasNext()) {
      Navigation nav = iter.next();
      // Example: links a|b|c give the pair (a, c); a single link a gives (a, a).
      ImmutablePair<String, String> linksPair =
          ImmutablePair.of(nav.links.get(0), nav.links.get(nav.links.size() - 1));
      navsForLinks = (Collection) navsByLinks.get(linksPair);
      if (navsForLinks == null) {
        navsByLinks.put(linksPair, navsForLinks = new ArrayList());
      }

      navsForLinks.add(nav);
    }

    Map<ImmutablePair<String, String>, Map<String, Object>> lookupsByLinks = new HashMap();
    Iterator<ImmutablePair<String, String>> pairIter = navsByLinks.keySet().iterator();

    while (pairIter.hasNext()) {
      ImmutablePair<String, String> linksPair = (ImmutablePair) pairIter.next();
      navsForLinks = (Collection) navsByLinks.get(linksPair);
      // Each group gets its own trie rooted at an empty prefix. A group with no navigation of this
      // refresh mode yields an empty map and is left out.
      Map<String, Object> lookups =
          computeLookups(Collections.EMPTY_LIST, selectiveRefresh, navsForLinks);
      if (!lookups.isEmpty()) {
        lookupsByLinks.put(linksPair, Collections.unmodifiableMap(lookups));
      }
    }

    return Collections.unmodifiableMap(lookupsByLinks);
  }

  /**
   * Builds the trie level for depth linksPrefix.size(). Navigations of the requested refresh mode
   * are bucketed by their link at that depth, and a navigation whose links end here goes under key
   * null. Null buckets become leaf lists and other buckets recurse with the prefix extended.
   * Example in group (a, c): navs a|c and a|b|c give {a: {c: {null: [a|c]}, b: {c: {null:
   * [a|b|c]}}}}.
   */
  private static Map<String, Object> computeLookups(
      List<String> linksPrefix, boolean selectiveRefresh, Collection<Navigation> viableNavs) {
    Map<String, Object> lookups = new HashMap();
    Map<String, List<Navigation>> nextViableNavs = new HashMap();
    Iterator<Navigation> iter = viableNavs.iterator();

    // The loop body returns at its end, so it runs once.
    while (true) {
      while (iter.hasNext()) {
        Navigation nav = iter.next();
        if (nav.selectiveRefresh == selectiveRefresh) {
          String stepLink = null;
          if (nav.links.size() > linksPrefix.size()) stepLink = nav.links.get(linksPrefix.size());

          List<Navigation> l = (List) nextViableNavs.get(stepLink);

          if (l == null) {
            nextViableNavs.put(stepLink, l = new ArrayList());
          }

          l.add(nav);
        }
      }

      Iterator<Map.Entry<String, List<Navigation>>> entryIter = nextViableNavs.entrySet().iterator();

      while (entryIter.hasNext()) {
        Map.Entry<String, List<Navigation>> entry = (Map.Entry) entryIter.next();
        String stepLink = entry.getKey();
        List<Navigation> navs = (List) entry.getValue();
        Set<List<Navigation.ParameterCondition>> uniqueConditionSets = new HashSet();
        Iterator<Navigation> navIter = navs.iterator();

        while (navIter.hasNext()) {
          Navigation nav = navIter.next();
          uniqueConditionSets.add(nav.paramConditions);
        }

        if (stepLink == null) {
          // Two navigations ending at the same prefix with equal condition lists shrink the set.
          // Example: two navigations with identical links and no conditions give 2 against 1 and
          // throw.
          if (navs.size() != uniqueConditionSets.size()) {
            throw new IllegalArgumentException(
                "Found multiple matching navigations for prefix "
                    + linksPrefix
                    + " with "
                    + (selectiveRefresh ? "selective" : "full")
                    + " refresh");
          }

          lookups.put(null, Collections.unmodifiableList(navs));
        } else {
          List<String> nextPrefix = new ArrayList(linksPrefix);
          nextPrefix.add(stepLink);
          Map<String, Object> nextLookups = computeLookups(nextPrefix, selectiveRefresh, navs);
          lookups.put(stepLink, nextLookups);
        }
      }

      return Collections.unmodifiableMap(lookups);
    }
  }

  private static Set<String> computeFirstLinks(Collection<Navigation> navs) {
    Set<String> firstLinks = new HashSet();
    Iterator<Navigation> navIter = navs.iterator();

    while (navIter.hasNext()) {
      Navigation nav = navIter.next();
      firstLinks.add(nav.links.get(0));
    }

    return Collections.unmodifiableSet(firstLinks);
  }

  /**
   * Iterates from the end, so the last assignment is the smallest index whose link starts some
   * navigation. The result is the count of links from there on, or 0 if none. Example: [x, a, b]
   * with a a first link gives 3 - 1 = 2.
   */
  int getMaxLength(List<String> links) {
    int firstLinkIndex = -1;

    for (int i = links.size() - 1; i >= 0; --i) {
      String link = links.get(i);
      if (this.firstLinks.contains(link)) firstLinkIndex = i;
    }

    return firstLinkIndex >= 0 ? links.size() - firstLinkIndex : 0;
  }

  /**
   * minMatches is the number of leading trie levels that must match exactly before unknown links
   * may be skipped. A value of 0 or less allows skipping from the start.
   */
  List<Navigation> lookup(List<String> links, boolean selectiveRefresh, int minMatches) {
    List<Navigation> navigations = this.doLookup(links, selectiveRefresh, minMatches);
    // Fall back to matching only the first and last links around a wildcard
    if (navigations.isEmpty() && minMatches <= 2 && links.size() >= 2) {
      List<String> wildcardLinks = new ArrayList<>(3);
      wildcardLinks.add(links.get(0));
      wildcardLinks.add("*");
      wildcardLinks.add(links.get(links.size() - 1));
      navigations = this.doLookup(wildcardLinks, selectiveRefresh, 3);
    }
    return navigations;
  }

  /**
   * Expects a non-empty list, since the last link is read unconditionally.
   */
  private List<Navigation> doLookup(List<String> links, boolean selectiveRefresh, int minMatches) {
    Map<ImmutablePair<String, String>, Map<String, Object>> lookupsByPair =
        selectiveRefresh ? this.lookupsSelectiveRefresh : this.lookupsFullRefresh;
    String lastLink = links.get(links.size() - 1);
    int firstLinkIndex = 0;
    Map<String, Object> lookups = null;

    // Picks the leftmost link that both starts some navigation and forms a known pair with the
    // last link. Links before it are ignored. Example: [x, a, b, c] with pair (a, c) known
    // continues with [a, b, c].
    for (int i = 0; i < links.size(); ++i) {
      String link = links.get(i);

      if (this.firstLinks.contains(link)) {
        lookups = (Map) lookupsByPair.get(ImmutablePair.of(link, lastLink));

        if (lookups != null) {
          firstLinkIndex = i;
          break;
        }
      }
    }

    return lookups == null ? Collections.emptyList()
        : this.doLookupStep(
        new ArrayList(links.subList(firstLinkIndex, links.size())), minMatches, lookups);
  }

  /**
   * Consumes links from the front, one trie level per call. Once the links run out, the null key
   * reaches the leaf list. While skipping is allowed, a link missing at this level is dropped and
   * the next one tried. A nested map recurses with minMatches lowered by one. Example: links [a,
   * x, b, c], trie for a|b|c, minMatches 1: a matches exactly, x is skipped at level 1, b and c
   * match, and the empty list reaches the leaf.
   */
  private List<Navigation> doLookupStep(
      List<String> links, int minMatches, Map<String, Object> lookups) {
    boolean skipUnknown = minMatches <= 0;
    Object foundObj;
    do {
      String nextLink = null;
      if (!links.isEmpty()) nextLink = links.remove(0);

      foundObj = lookups.get(nextLink);
    } while (foundObj == null && !links.isEmpty() && skipUnknown);

    if (foundObj instanceof Map)
      return this.doLookupStep(links, minMatches - 1, (Map<String, Object>) foundObj);
    else {
      List<Navigation> typedFoundObj;
      if (foundObj != null) typedFoundObj = (List<Navigation>) foundObj;
      else if (skipUnknown) {
        List<Navigation> navigations = new ArrayList();
        this.collectNavigations(navigations, lookups);
        return navigations;
      } else {
        typedFoundObj = Collections.emptyList();
      }

      return typedFoundObj;
    }
  }

  /**
   * Depth-first gathering of all leaf lists under a node. The order follows HashMap iteration and
   * is not defined.
   */
  private void collectNavigations(List<Navigation> navigations, Map<String, Object> lookups) {
    Iterator<Object> valueIter = lookups.values().iterator();

    while (valueIter.hasNext()) {
      Object obj = valueIter.next();
      List<Navigation> typedObj;
      if (obj instanceof Map)
        this.collectNavigations(navigations, (Map<String, Object>) obj);
      else {
        typedObj = (List<Navigation>) obj;
        navigations.addAll(typedObj);
      }
    }
  }

  public String toString() {
    return this.navigations.toString();
  }
}
