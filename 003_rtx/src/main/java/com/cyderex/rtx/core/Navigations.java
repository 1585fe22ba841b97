/*
 * Builds an immutable set of named navigations from a navigation descriptor element, plus
 * prefix-tree lookup tables, and resolves a visited link sequence to the navigations it matches.
 * The constructor parses each Navigation child. It then builds one table per refresh mode and a
 * set of every first link. Each table is keyed by the pair of first and last link and holds a tree
 * of link steps ending in lists of navigations. lookup picks a tree from the earliest usable first
 * link and the sequence's last link. It walks that tree with doLookupStep and can retry with a
 * literal "*" middle link.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.Pair;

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

/**
 * Internal representation of the navigation descriptors.
 *
 */
public class Navigations {
    /**
     * Effect names from the pipe-separated knownEffects attribute; empty tokens are dropped, and a
     * missing attribute gives an empty set.
     */
    final Set knownEffects;
    /**
     * Navigations by name; when two elements share a name, the later one replaces the earlier.
     */
    final Map navigations;
    /**
     * Maps each (first link, last link) Pair to the root of a link tree for full-refresh
     * navigations; inner nodes map the next link to a subtree Map and the null key to the List of
     * navigations whose path ends at that depth.
     */
    final Map lookupsFullRefresh;
    /**
     * Same layout as lookupsFullRefresh, built only from navigations with selectiveRefresh set.
     */
    final Map lookupsSelectiveRefresh;
    /**
     * First link of every navigation; doLookup and getMaxLength use it to find where a matching
     * sequence may start.
     */
    final Set firstLinks;

    /**
     * All tables are derived once here from the parsed navigations and are exposed only as
     * unmodifiable views.
     */
    Navigations(final Element elem) {
        knownEffects = Collections.unmodifiableSet(new HashSet(Arrays.asList(StringUtils.split(elem.attributeValue("knownEffects", ""), '|'))));
        
        Map navigations = new HashMap(); 
        Iterator iter = elem.elementIterator("Navigation");
        while (iter.hasNext()) {
            Navigation nav = new Navigation((Element) iter.next());
            navigations.put(nav.name, nav);
        }
        this.navigations = Collections.unmodifiableMap(navigations);
        
        // Both tables start from all navigations; computeLookups keeps only those of the requested
        // refresh mode.
        lookupsFullRefresh = computeLookupsByLinks(false, this.navigations.values());
        lookupsSelectiveRefresh = computeLookupsByLinks(true, this.navigations.values());
        
        firstLinks = computeFirstLinks(this.navigations.values());
    }

    /**
     * One navigation parsed from a Navigation element: its ordered link path, refresh mode, caused
     * effects and the parameter conditions that tell it apart from others ending on the same path.
     */
    static final class Navigation {
        final String name;
        final boolean nonContextual, interPageAlways, interPageDynamic;
        final List links;
        final boolean selectiveRefresh;
        final String postPropagatedLink;
        final SideEffects causedEffects;
        final List paramConditions;

        @SuppressWarnings("unchecked")
        Navigation(final Element elem) {
            name = elem.attributeValue("name", "");
            nonContextual = "true".equals(elem.attributeValue("nonContextual"));
            // The interPage values "always" and "dynamic" exclude each other, so at most one of
            // the two flags is set; any other value leaves both false.
            interPageAlways = "always".equals(elem.attributeValue("interPage"));
            interPageDynamic = "dynamic".equals(elem.attributeValue("interPage"));
            // Links are split on '|' with empty tokens dropped; computeLookupsByLinks and
            // computeFirstLinks read links.get(0), so each navigation needs at least one link.
            links = Collections.unmodifiableList(Arrays.asList(StringUtils.split(elem.attributeValue("links", ""), '|')));
            selectiveRefresh = "true".equals(elem.attributeValue("selectiveRefresh"));
            
            // Null when the attribute is absent.
            postPropagatedLink = elem.attributeValue("postPropagatedLink");
            
            // Effects come from this element's own effects attribute.
            causedEffects = new SideEffects(elem);
            
            List paramConditions = new ArrayList();
            Iterator iter = elem.elementIterator("ParameterCondition");
            while (iter.hasNext()) {
                paramConditions.add(new ParameterCondition((Element) iter.next()));
            }
            // Order matters here: computeLookups compares whole lists, so the same conditions in
            // another order count as different.
            this.paramConditions = Collections.unmodifiableList(paramConditions);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append('[').append(name).append(']');
            if (nonContextual) {
                buffer.append("[nc]");
            }
            if (interPageAlways) {
                buffer.append("[inter]");
            } else if (interPageDynamic) {
                buffer.append("[inter?]");
            }
            if (selectiveRefresh) {
                buffer.append("[sr]");
            }
            buffer.append('{').append(StringUtils.join(links, ", ")).append('}');
            buffer.append(paramConditions);
            return buffer.toString();
        }
        
        /**
         * Restricts a page-context parameter and its previous value, stored under param + ".prev",
         * to allowed sets; a null set means that value is not checked.
         */
        static final class ParameterCondition {
            final String param;
            final String valuesString;
            final String prevValuesString;
            private final Set validValues, validPrevValues;
            
            private ParameterCondition(final Element elem) {
                param = elem.attributeValue("param");
                valuesString = elem.attributeValue("values");
                prevValuesString = elem.attributeValue("prevValues");
                Set validValues, validPrevValues;
                // Example: values "a|" splits into "a" and an empty token, giving {a, null, "",
                // $$NULL$$}, so an absent or blank parameter also passes; an absent values
                // attribute leaves validValues null.
                if (valuesString != null) {
                    validValues = new HashSet();
                    if (!StringUtils.isEmpty(valuesString)) {
                        String[] values = StringUtils.splitPreserveAllTokens(valuesString, '|');
                        for (int i = 0; i < values.length; i++) {
                            if (!"".equals(values[i])) {
                                validValues.add(values[i]); 
                            } else {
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
                // Unlike values, an empty prevValues token admits "" and $$NULL$$ but not null, so
                // a missing previous value fails whenever prevValues is given.
                if (prevValuesString != null) {
                    validPrevValues = new HashSet();
                    if (!StringUtils.isEmpty(prevValuesString)) {
                        String[] values = StringUtils.splitPreserveAllTokens(prevValuesString, '|');
                        for (int i = 0; i < values.length; i++) {
                            if (!"".equals(values[i])) {
                                validPrevValues.add(values[i]);
                            } else {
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
                this.validPrevValues = validPrevValues != null ? Collections.unmodifiableSet(validPrevValues) : null;
            }
            
            @SuppressWarnings("unchecked")
            boolean matchesContext(Map pageContext, Map sessionContext) {
                // Values are compared as strings: ObjectUtils.toString turns a non-null entry into
                // its toString and keeps null as null, matching the null entries added above.
                if (validValues != null) {
                    Object actualValue = ObjectUtils.toString(pageContext.get(param), null);
                    if (!validValues.contains(actualValue)) {
                        return false;
                    }
                }
                if (validPrevValues != null) {
                    // String.valueOf lets the key be built even when param is absent, giving
                    // "null.prev".
                    Object actualPrevValue = ObjectUtils.toString(pageContext.get(new StringBuffer(String.valueOf(param)).append(".prev").toString()), null);
                    if (!validPrevValues.contains(actualPrevValue)) {
                        return false;
                    }
                }
                return true;
            }
            
            /**
             * Equality uses the raw attribute strings, not the parsed sets, so "a|b" and "b|a"
             * differ; computeLookups relies on this to detect duplicate navigations.
             */
            public boolean equals(final Object obj) {
                if (!(obj instanceof ParameterCondition)) {
                    return false;
                }
                ParameterCondition that = (ParameterCondition) obj;
                if (ObjectUtils.equals(param, that.param) &&
                      ObjectUtils.equals(valuesString, that.valuesString) &&
                      ObjectUtils.equals(prevValuesString, that.prevValuesString)) {
                    return true;
                }
                return false;
            }
            
            public int hashCode() {
                // XOR of the same three strings keeps hashCode consistent with equals.
                return ObjectUtils.hashCode(param) ^ ObjectUtils.hashCode(valuesString) ^ ObjectUtils.hashCode(prevValuesString);
            }
            
            public String toString() {
                return new StringBuffer().append(param).append("=").append(valuesString).append(prevValuesString != null ? new StringBuffer(" (was ").append(prevValuesString).append(")").toString() : "").toString();
            }
        }
    }
    
    /**
     * Immutable set of effect names read from a pipe-separated effects attribute, with empty
     * tokens dropped.
     */
    static final class SideEffects {
        static final String NONE_NAME = "-";
        
        /**
         * Shared instance with no names, returned by filter when this instance has no names.
         */
        static final SideEffects EMPTY = new SideEffects();
        
        final Set names;
        
        private SideEffects() {
            names = Collections.EMPTY_SET;
        }
        
        private SideEffects(final Set names) {
            this.names = names;
        }
        
        SideEffects(final Element elem) {
            List namesList = Arrays.asList(StringUtils.split(elem.attributeValue("effects", ""), '|'));
            names = Collections.unmodifiableSet(new HashSet(namesList));
        }
        
        /**
         * Returns the intersection with filteredNames in a new instance; example: {a, b} filtered
         * by {b, c} gives {b}. An empty intersection of non-empty names still yields a new
         * instance, not EMPTY.
         */
        SideEffects filter(final Set filteredNames) {
            if (names.isEmpty()) {
                return EMPTY;
            }
            Set resultingNames = new HashSet(names);
            resultingNames.retainAll(filteredNames);
            return new SideEffects(resultingNames);
        }
        
        public String toString() {
            return new StringBuffer().append(names).toString();
        }
    }
    
    /**
     * Groups navigations by their (first link, last link) Pair, then builds one link tree per
     * group for the given refresh mode; a group with no navigation of that mode gives an empty
     * tree and is left out, so doLookup gets null for that pair.
     */
    private static Map computeLookupsByLinks(boolean selectiveRefresh, 
          final Collection navs) {
        Map navsByLinks = new HashMap();
        Iterator iter = navs.iterator();
        while (iter.hasNext()) {
            Navigation nav = (Navigation) iter.next();
            // A one-link navigation gets the pair (link, link).
            Pair linksPair = new Pair(nav.links.get(0), nav.links.get(nav.links.size() - 1)); 
            List navsForLinks = (List) navsByLinks.get(linksPair);
            if (navsForLinks == null) {
                navsByLinks.put(linksPair, navsForLinks = new ArrayList());
            }
            navsForLinks.add(nav);
        }
        
        Map lookupsByLinks = new HashMap();
        iter = navsByLinks.keySet().iterator();
        while (iter.hasNext()) {
            Pair linksPair = (Pair) iter.next();
            List navsForLinks = (List) navsByLinks.get(linksPair); 
            Map lookups = computeLookups(Collections.EMPTY_LIST, selectiveRefresh, navsForLinks);
            if (!lookups.isEmpty()) {
                lookupsByLinks.put(linksPair, Collections.unmodifiableMap(lookups));
            }
        }
        
        return Collections.unmodifiableMap(lookupsByLinks);
    }

    /**
     * Builds one tree level for navigations sharing linksPrefix. Each navigation of the requested
     * mode is grouped by the link right after the prefix, or by null when its path ends at the
     * prefix. Each non-null group recurses with the prefix extended by that link. Example: A=[p,q]
     * and B=[p,x,q] give {p:{q:{null:[A]}, x:{q:{null:[B]}}}}.
     */
    @SuppressWarnings("unchecked")
    private static Map computeLookups(final List linksPrefix, 
          boolean selectiveRefresh, final Collection viableNavs) {
        Map lookups = new HashMap();
        
        Map nextViableNavs = new HashMap();
        Iterator iter = viableNavs.iterator();
        while (iter.hasNext()) {
            Navigation nav = (Navigation) iter.next();
            if (nav.selectiveRefresh != selectiveRefresh) {
                continue;
            }
            String stepLink = null;
            // A navigation whose path equals the prefix gets the null step, marking it as ending
            // at this node.
            if (nav.links.size() > linksPrefix.size()) {
                stepLink = (String) nav.links.get(linksPrefix.size());
            }
            List l = (List) nextViableNavs.get(stepLink);
            if (l == null) {
                nextViableNavs.put(stepLink, l = new ArrayList());
            }
            l.add(nav);
        }
        iter = nextViableNavs.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String stepLink = (String) entry.getKey();
            List navs = (List) entry.getValue();
            
            // Equal condition lists collapse in this set, so its size falls below the group size
            // exactly when two navigations share conditions.
            Set uniqueConditionSets = new HashSet();
            Iterator navIter = navs.iterator();
            while (navIter.hasNext()) {
                uniqueConditionSets.add(((Navigation) navIter.next()).paramConditions);    
            }
            
            // Navigations ending at the same node may share a path only if their condition lists
            // differ; otherwise the match would be ambiguous, so building fails with
            // IllegalArgumentException.
            if (stepLink == null) {
                if (navs.size() != uniqueConditionSets.size()) {
                    throw new IllegalArgumentException(new StringBuffer().append("Found multiple matching navigations for prefix ").append(linksPrefix).append(" with ").append(selectiveRefresh ? "selective" : "full").append(" refresh").toString());
                }
                lookups.put(null, Collections.unmodifiableList(navs));
            } else {
                List nextPrefix = new ArrayList(linksPrefix);
                nextPrefix.add(stepLink);
                Map nextLookups = computeLookups(nextPrefix, selectiveRefresh, navs);
                lookups.put(stepLink, nextLookups);
            }
        }
        
        return Collections.unmodifiableMap(lookups);
    }

    /**
     * Collects the first link of each navigation regardless of refresh mode.
     */
    private static Set computeFirstLinks(final Collection navs) {
        Set firstLinks = new HashSet();
        Iterator iter = navs.iterator();
        while (iter.hasNext()) {
            Navigation nav = (Navigation) iter.next();
            firstLinks.add(nav.links.get(0));
        }
        return Collections.unmodifiableSet(firstLinks);
    }

    /**
     * Counts links from the earliest position holding any first link to the end, or 0 when none
     * does; scanning backwards leaves the smallest such index. Example: [x, p, y, p, z] with p a
     * first link gives 5 - 1 = 4.
     */
    int getMaxLength(final List links) {
        int firstLinkIndex = -1;
        for (int i = links.size() - 1; i >= 0; i--) {
            String link = (String) links.get(i);
            if (firstLinks.contains(link)) {
                firstLinkIndex = i;
            }
        }
        return firstLinkIndex >= 0 ? links.size() - firstLinkIndex : 0;
    }
    
    /**
     * Tries the given walk first. When it finds nothing, minMatches is at most 2 and there are two
     * or more links, it retries with [first, "*", last] and minMatches 3. A navigation declared
     * with a literal "*" middle link can then match any path between those ends. Example: [a, b,
     * c, d] falls back to [a, *, d].
     */
    List lookup(final List links, boolean selectiveRefresh, int minMatches) {
        List navigations = doLookup(links, selectiveRefresh, minMatches);
        
        if (navigations.isEmpty() && minMatches <= 2 && links.size() >= 2) {
            List links2 = new ArrayList(3);
            links2.add(links.get(0));
            links2.add("*");
            links2.add(links.get(links.size() - 1));
            navigations = doLookup(links2, selectiveRefresh, 3);
        }
        return navigations;
    }
    
    /**
     * Picks the table for the refresh mode, then uses the earliest link that is a first link and
     * has a tree for the pair (that link, last link); links before it are ignored. links must be
     * non-empty, since its last element is read first.
     */
    @SuppressWarnings("unchecked")
    private List doLookup(final List links, boolean selectiveRefresh, int minMatches) {
        Map lookupsByPair = selectiveRefresh ? lookupsSelectiveRefresh : lookupsFullRefresh;
        String lastLink = (String) links.get(links.size() - 1);
        
        int firstLinkIndex = 0;
        Map lookups = null;
        for (int i = 0; i < links.size(); i++) {
            String link = (String) links.get(i);
            if (firstLinks.contains(link)) {
                lookups = (Map) lookupsByPair.get(new Pair(link, lastLink));
                if (lookups != null) {
                    firstLinkIndex = i;
                    break;
                }
            }
        }
        
        if (lookups == null) {
            return Collections.EMPTY_LIST;
        }
        
        // doLookupStep consumes its list with remove(0), so it gets a fresh copy rather than a
        // view of the caller's list.
        return doLookupStep(new ArrayList(links.subList(firstLinkIndex, links.size())), minMatches, lookups);
    }
    
    /**
     * Walks one tree level per call: removes the next link and looks it up, using the null key
     * once links run out to reach navigations ending at this node. minMatches counts levels that
     * must match exactly. Once it reaches 0 or less, unknown links are dropped until one matches,
     * and a walk that still finds nothing returns every navigation below the current node.
     */
    @SuppressWarnings("unchecked")
    private List doLookupStep(final List links, int minMatches, final Map lookups) {
        boolean skipUnknown = minMatches <= 0;
        
        Object foundObj;
        // Example: tree {p:{q:{null:[A]}}}, links [p, x, q], minMatches 1. p must match and does;
        // with skipping on, x is dropped and q matches; the empty list then reaches the null key
        // and returns [A].
        do {
            String nextLink = null;
            if (!links.isEmpty()) {
                nextLink = (String) links.remove(0);
            }
            foundObj = lookups.get(nextLink);
        } while (foundObj == null && !links.isEmpty() && skipUnknown);
        
        // A Map is a deeper tree level; a List is a leaf reached through the null key.
        if (foundObj instanceof Map) {
            return doLookupStep(links, minMatches - 1, (Map) foundObj);
        }
        if (foundObj != null) {
            return (List) foundObj;
        }
        if (skipUnknown) {
            List navigations = new ArrayList();
            collectNavigations(navigations, lookups);
            return navigations;
        }
        // In strict mode a miss yields the shared immutable empty list.
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Adds every leaf list under lookups, depth-first; the order follows HashMap iteration and is
     * therefore unspecified.
     */
    @SuppressWarnings("unchecked")
    private void collectNavigations(final List navigations, final Map lookups) {
        Iterator iter = lookups.values().iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof Map) {
                collectNavigations(navigations, (Map) obj);
            } else {
                navigations.addAll((List) obj);
            }
        }
    }
    
    public String toString() {
        return new StringBuffer().append(navigations).toString();
    }
}
