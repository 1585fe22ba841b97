/*
 * Supplies the debugger's value handler for runtime context maps. Two box types wrap a
 * ScopedContext, and readValue and readExtendedValue give the boxes empty text. readStructure
 * turns each box into a MapBinding subclass built over the context's toMap() result. Both bindings
 * filter keys through static state built once in the static initializer: the promoted-key maps, an
 * exact-key set and a compiled prefix/suffix pattern. The local binding also drops entries by
 * their value, while the session binding filters by key alone.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.binding.IBinding;
import com.cyderex.debug.binding.MapBinding;
import com.cyderex.debug.binding.MapValueHandler;
import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.links.LinkInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

class ContextValueHandler extends MapValueHandler {
    /**
     * A key matches if it starts with a *_PREFIX constant, "com.cyderex." or "_", or ends with a
     * *_SUFFIX constant. Each prefix or suffix must be followed or preceded by at least one
     * character.
     */
    private static final Pattern SUPPRESSED_KEY_PATTERN;

    /**
     * Exact keys hidden from both bindings. It holds the two servlet names plus every public
     * static final String declared in RTXConstants. That also covers the bare *_PREFIX and
     * *_SUFFIX values, which the pattern cannot match because its .+ needs at least one more
     * character.
     */
    private static final Set SUPPRESSED_KEYS = new HashSet();

    /**
     * Map containing mappings from suppressed local context keys to the
     * corresponding node objects.
     */
    static final Map LOCAL_PROMOTED_KEYS;

    /**
     * Map containing mappings from suppressed session context keys to the
     * corresponding node objects.
     */
    static final Map SESSION_PROMOTED_KEYS;

    static {
        SUPPRESSED_KEYS.add("http-servlet-request");
        SUPPRESSED_KEYS.add("http-servlet-response");

        Set allConstants = new HashSet();
        Set prefixes = new HashSet();
        Set suffixes = new HashSet();
        // Only fields declared directly on RTXConstants whose type is exactly String and that are
        // public static final are collected. The regex overloads below narrow this by field name:
        // a field named X_PREFIX qualifies, and its value is what becomes a prefix.
        allConstants.addAll(Reflections.getConstantFieldValues(
                RTXConstants.class, String.class));
        prefixes.addAll(Reflections.getConstantFieldValues(RTXConstants.class,
                String.class, "^.*_PREFIX$"));
        prefixes.add("com.cyderex.");
        prefixes.add("_"); // special suppression
        suffixes.addAll(Reflections.getConstantFieldValues(RTXConstants.class,
                String.class, "^.*_SUFFIX$"));
        // With the prefix "_", the key "_tmp" matches the pattern, but "_" alone is hidden only
        // because it is in this exact set.
        SUPPRESSED_KEYS.addAll(allConstants);
        // With the prefixes "com.cyderex." and "_", the prefix half becomes
        // ^((?:\Qcom.cyderex.\E|\Q_\E).+|...)$.
        SUPPRESSED_KEY_PATTERN = Pattern.compile("^("
                + buildAlternativesPattern(prefixes) + ".+|.+"
                + buildAlternativesPattern(suffixes) + ")$");

        // LinkedHashMap keeps insertion order. acceptKey only checks containsKey, so these keys
        // are hidden from the local listing whatever their values.
        Map promoted = new LinkedHashMap();
        promoted.put("HTTP_SERVLET_REQUEST", "remoteRequest");
        promoted.put("com.cyderex.rtx.PAGE_FORM_BEAN", "pageForm");
        promoted.put("com.cyderex.rtx.CONDITIONS", "conditions");
        LOCAL_PROMOTED_KEYS = Collections.unmodifiableMap(promoted);

        // Empty, so SESSION_PROMOTED_KEYS never hides a session key; only the pattern and the
        // exact set do.
        promoted = new LinkedHashMap();
        SESSION_PROMOTED_KEYS = Collections.unmodifiableMap(promoted);
    }

    /**
     * Wrapper for local context exposure.
     */
    static class LocalContextBox {
        private ScopedContext localContext;

        LocalContextBox(ScopedContext localContext) {
            this.localContext = localContext;
        }
    }

    /**
     * Wrapper for session context exposure.
     */
    static class SessionContextBox {
        private ScopedContext sessionContext;

        SessionContextBox(ScopedContext sessionContext) {
            this.sessionContext = sessionContext;
        }
    }

    /**
     * Boxes have no scalar text of their own, so both value reads return an empty string for them
     * and pass every other target to MapValueHandler.
     */
    public String readValue(Object target) {
        if (target instanceof LocalContextBox
                || target instanceof SessionContextBox) {
            return "";
        }
        return super.readValue(target);
    }

    public String readExtendedValue(Object target) {
        if (target instanceof LocalContextBox
                || target instanceof SessionContextBox) {
            return "";
        }
        return super.readExtendedValue(target);
    }

    /**
     * A box is unwrapped into a new binding on each call; any other target uses the inherited map
     * handling.
     */
    public IBinding readStructure(Object target) {
        if (target instanceof LocalContextBox) {
            return new LocalContextBinding(
                    ((LocalContextBox) target).localContext);
        } else if (target instanceof SessionContextBox) {
            return new SessionContextBinding(
                    ((SessionContextBox) target).sessionContext);
        }
        return super.readStructure(target);
    }

    /**
     * Provides exposure of a {@link ScopedContext}.
     */
    private static class LocalContextBinding extends MapBinding {
        private ScopedContext localContext;

        public LocalContextBinding(ScopedContext localContext) {
            super(localContext.toMap());
            this.localContext = localContext;
        }

        /**
         * Checks run cheapest first: promoted keys, then the pattern and the exact set, and only
         * then a value lookup through the context. LinkInfo values and empty collections are
         * rejected. Null values and empty maps pass, since neither is a LinkInfo or a Collection.
         */
        protected boolean acceptKey(String key) {
            if (LOCAL_PROMOTED_KEYS.containsKey(key)) {
                return false;
            } else if (SUPPRESSED_KEY_PATTERN.matcher(key).matches()
                    || SUPPRESSED_KEYS.contains(key)) {
                return false;
            }
            Object value = this.localContext.get(key);
            if (value instanceof LinkInfo) {
                return false;
            } else if (value instanceof Collection
                    && ((Collection) value).isEmpty()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Provides exposure of a {@link ScopedContext}.
     */
    private static class SessionContextBinding extends MapBinding {

        public SessionContextBinding(ScopedContext sessionContext) {
            super(sessionContext.toMap());
        }

        /**
         * Unlike the local binding, no value is fetched, so LinkInfo entries and empty collections
         * in the session stay visible.
         */
        protected boolean acceptKey(String key) {
            if (SESSION_PROMOTED_KEYS.containsKey(key)) {
                return false;
            } else if (SUPPRESSED_KEY_PATTERN.matcher(key).matches()
                    || SUPPRESSED_KEYS.contains(key)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds a non-capturing group of literal alternatives, longest first, with each one wrapped
     * in \Q...\E. Example: {"_", "com.cyderex."} yields (?:\Qcom.cyderex.\E|\Q_\E). An empty
     * collection yields "(?:)", which matches the empty string.
     */
    private static String buildAlternativesPattern(Collection alternatives) {
        List sorted = new ArrayList(alternatives);
        Collections.sort(sorted, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Length subtraction cannot overflow because lengths are non-negative.
                // Collections.sort is stable, so alternatives of equal length keep the input
                // collection's iteration order.
                return ((String) o2).length() - ((String) o1).length();
            }
        });
        StringBuffer s = new StringBuffer();
        s.append("(?:");
        for (Iterator iter = sorted.iterator(); iter.hasNext();) {
            String alt = (String) iter.next();
            s.append("\\Q");
            s.append(StringUtils.replace(alt, "\\E", "\\E\\E\\Q"));
            s.append("\\E");
            if (iter.hasNext()) {
                s.append('|');
            }
        }
        s.append(')');
        return s.toString();
    }
}
