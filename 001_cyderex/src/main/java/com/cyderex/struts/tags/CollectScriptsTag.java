/*
 * Buffers the tag body and rewrites its markup so that no JavaScript is left inline. doEndTag
 * scans the HTML with ELEMENT_PATTERN, removes inline JavaScript script elements and collects
 * their text. It also moves on* event attributes of other elements into generated binding
 * statements that find the element by id or by an added class. The collected code is joined into
 * one string stored in the page attribute named by var, while the rewritten markup is written in
 * place of the body. doStartTag resets the per-use id counter and flag that generateId and
 * stripEventAttributes rely on, so generated ids are unique within one use of the handler.
 */
package com.cyderex.struts.tags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class CollectScriptsTag extends BodyTagSupport {

    private static final long serialVersionUID = -1759524897585415009L;

    /**
     * Group 1 is the name, 2 a double-quoted value, 3 a single-quoted value and 4 an unquoted
     * value. All value groups are null for a bare attribute such as "disabled".
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern
            .compile(
                    "([^\\s/<>\"'=]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s<\"'=]*)))?",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The first branch matches a whole script element (1 "script", 2 attributes, 3 body, lazy up
     * to the first closing tag). The second matches any other start or self-closing tag (4 name, 5
     * attributes). The attribute pattern is embedded through toSubPattern so its groups do not
     * shift these numbers.
     */
    private static final Pattern ELEMENT_PATTERN = Pattern
            .compile(
                    "<(script)((?:\\s+"
                            + toSubPattern(ATTRIBUTE_PATTERN)
                            + ")*)?\\s*>(.*?)</script\\s*>|<([^\\s>]+)((?:\\s+"
                            + toSubPattern(ATTRIBUTE_PATTERN)
                            + ")+)?\\s*/?"
                            + ">",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern EVENT_ATTRIBUTE_NAME_PATTERN = Pattern.compile(
            "on([a-z]+)", Pattern.CASE_INSENSITIVE);

    /**
     * A cheap word-bounded check on the raw attribute text. The exact per-name test is done later
     * with EVENT_ATTRIBUTE_NAME_PATTERN.matches.
     */
    private static final Pattern EVENT_ATTRIBUTES_PATTERN = Pattern.compile("\\b"
            + toSubPattern(EVENT_ATTRIBUTE_NAME_PATTERN) + "\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Script types that count as JavaScript, compared exactly as written in the type attribute.
     */
    private static final Set<String> JAVASCRIPT_TYPES;

    static {
        Set<String> s = new HashSet<String>();
        s.add("text/javascript");
        s.add("application/javascript");
        JAVASCRIPT_TYPES = Collections.unmodifiableSet(s);
    }

    private static final String BASE_ID;

    static {
        // Takes the last six digits of the class-load time in milliseconds, padded so the
        // substring cannot fail. For example, ...1234567 gives "wrid234567_".
        String ts = StringUtils.leftPad(Long.toString(System.currentTimeMillis()),
                6, '0');
        BASE_ID = "wrid" + ts.substring(ts.length() - 6, ts.length()) + "_";
    }

    private String var;
    private boolean enabled = true;
    private String eventHandlerWrapper = null;
    /**
     * Kept across uses of the same handler instance and wrapped at 100000, so consecutive uses get
     * different prefixes such as "wrid234567_0_" and "wrid234567_1_".
     */
    private int startCounter = 0;

    private String localBaseId;
    private int idCounter;
    /**
     * Ensures the lookup helpers are added only once per use.
     */
    private boolean eventsStrippedOnce;

    public void setVar(String var) {
        this.var = var;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEventHandlerWrapper(String eventHandlerWrapper) {
        // An empty wrapper becomes null, which means handlers are not wrapped.
        this.eventHandlerWrapper = StringUtils.defaultIfEmpty(eventHandlerWrapper,
                null);
    }

    @Override
    public int doStartTag() throws JspException {
        localBaseId = BASE_ID + Integer.toString(startCounter) + "_";
        startCounter = (startCounter + 1) % 100000;
        idCounter = 0;
        eventsStrippedOnce = false;
        // When disabled, the body is written straight through and doEndTag returns without setting
        // var.
        return enabled ? EVAL_BODY_BUFFERED : EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        if (!enabled) {
            return EVAL_PAGE;
        }

        BodyContent bc = getBodyContent();
        String body = bc.getString();

        StringBuffer result = new StringBuffer();
        List<String> scripts = new ArrayList<String>();
        Matcher m = ELEMENT_PATTERN.matcher(body);
        while (m.find()) {
            String replacement;
            if (m.group(1) != null) {
                Map<String, String> attributes = parseAttributes(m.group(2));
                // defaultIfEmpty makes both a missing and an empty type count as text/javascript.
                String type = StringUtils.defaultIfEmpty(attributes.get("type"),
                        "text/javascript");
                // Only inline JavaScript is removed. Scripts with src and other types are kept
                // verbatim.
                if (JAVASCRIPT_TYPES.contains(type) && !attributes.containsKey("src")) {
                    collectScript(m.group(3), scripts);
                    replacement = "";
                } else {
                    replacement = m.group();
                }
            } else if (m.group(5) != null && EVENT_ATTRIBUTES_PATTERN.matcher(m.group(5)).find()) {
                // Reached only when the quick check found an on* word in the attribute text, so
                // other tags are copied verbatim without re-serialization.
                Map<String, String> attributes = parseAttributes(m.group(5));
                stripEventAttributes(attributes, scripts);
                // Rebuilds the tag by keeping the text before and after the attribute group and
                // inserting the serialized attributes. Offsets are relative to m.start() because
                // they index into m.group().
                replacement = m.group()
                        .substring(0, m.start(5) - m.start())
                        + serializeAttributes(attributes)
                        + m.group().substring(m.end(5) - m.start(),
                                m.end() - m.start());
            } else {
                replacement = m.group();
            }
            // quoteReplacement stops "$" or "\" in markup or scripts from being read as group
            // references.
            m.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(result);
        // Chunks are joined with a line holding ";" so each ends as its own statement. For
        // example, ["a()", "b()"] becomes "a()", ";", "b()" on three lines.
        pageContext.setAttribute(var, StringUtils.join(scripts, SystemUtils.LINE_SEPARATOR + ";"
                + SystemUtils.LINE_SEPARATOR));
        try {
            pageContext.getOut().write(result.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }

    private Map<String, String> parseAttributes(String attrsString) {
        if (StringUtils.isBlank(attrsString)) {
            // The shared empty map is immutable. doEndTag only hands non-blank attribute text on
            // to stripEventAttributes, so that method gets a mutable map.
            return Collections.emptyMap();
        } else {
            Map<String, String> result = new HashMap<String, String>();
            Matcher m = ATTRIBUTE_PATTERN.matcher(attrsString);
            while (m.find()) {
                String name = m.group(1);
                String escapedValue;
                if (m.group(2) != null) {
                    escapedValue = m.group(2);
                } else if (m.group(3) != null) {
                    escapedValue = m.group(3);
                } else if (m.group(4) != null) {
                    escapedValue = m.group(4);
                } else {
                    escapedValue = null;
                }
                // Values are stored unescaped, a repeated name keeps the last value, and a bare
                // attribute keeps null.
                result.put(name, StringEscapeUtils.unescapeHtml(escapedValue));
            }
            return result;
        }
    }

    private String serializeAttributes(Map<String,String> attributes) {
        if (attributes.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String,String> attribute : attributes.entrySet()) {
                String name = attribute.getKey();
                String value = attribute.getValue();
                sb.append(" ");
                sb.append(name);
                // Null values are written as bare names, and others are re-escaped and
                // double-quoted. The original quoting and attribute order are not kept, since
                // output follows HashMap order.
                if (value != null) {
                    sb.append("=\"");
                    sb.append(StringEscapeUtils.escapeHtml(value));
                    sb.append("\"");
                }
            }
            return sb.toString();
        }
    }

    private void collectScript(String scriptText, List<String> scripts) {
        scripts.add(scriptText);
    }

    private void stripEventAttributes(Map<String,String> attributes, List<String> scripts) {
        String id = attributes.get("id");
        String idClass = null;
        // Without an id, the element gets a generated one and is bound by id. With an existing id,
        // a generated "wr-" class is appended instead and binding goes through that class, leaving
        // the id untouched.
        if (StringUtils.isEmpty(id)) {
            id = generateId();
            attributes.put("id", id);
        } else {
            idClass = "wr-" + generateId();
            String className = attributes.get("class");
            if (StringUtils.isEmpty(className)) {
                className = idClass;
            } else {
                className = className + " " + idClass;
            }
            attributes.put("class", className);
        }
        Iterator<Map.Entry<String,String>> iter = attributes.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,String> attribute = iter.next();
            String name = attribute.getKey();
            String value = attribute.getValue();
            Matcher m = EVENT_ATTRIBUTE_NAME_PATTERN.matcher(name);
            if (m.matches()) {
                String eventType = m.group(1);
                if (!eventsStrippedOnce) {
                    // Lookup helpers go to index 0 so they precede every collected script,
                    // including ones collected earlier in the body.
                    scripts.add(0, buildElementLookupFunctions());
                    eventsStrippedOnce = true;
                }
                scripts.add(buildEventBindCode(id, idClass, eventType, value));
                // Removing through the iterator lets the map shrink while it is being walked
                // without a ConcurrentModificationException.
                iter.remove();
            }
        }
    }

    private String generateId() {
        // Because of the post-increment, the first id of a use ends in "_0".
        return localBaseId + Integer.toString(idCounter++);
    }

    /**
     * Produces code such as _byId("wrid234567_0_0").onclick = function(event) { go()};, or with
     * wrapper "wrap", ... = wrap(function(event) { go()});. The element key is JavaScript-escaped,
     * while the handler code is inserted as is.
     */
    private String buildEventBindCode(String elementId, String elementIdClass, String eventType,
                                      String handlerCode) {
        StringBuilder sb = new StringBuilder();
        if (elementIdClass != null) {
            sb.append("_byCls(\"");
            sb.append(StringEscapeUtils.escapeJavaScript(elementIdClass));
        } else {
            sb.append("_byId(\"");
            sb.append(StringEscapeUtils.escapeJavaScript(elementId));
        }
        sb.append("\").on");
        sb.append(eventType);
        sb.append(" = ");
        if (eventHandlerWrapper != null) {
            sb.append(eventHandlerWrapper);
            sb.append("(");
        }
        sb.append("function(event) { ");
        sb.append(handlerCode);
        sb.append("}");
        if (eventHandlerWrapper != null) {
            sb.append(")");
        }
        sb.append(";");
        return sb.toString();
    }

    private String buildElementLookupFunctions() {
        StringBuilder sb = new StringBuilder();
        // Both helpers fall back to an empty object when nothing is found, so the later
        // ".on<event> =" assignment does not throw for a missing element. _byCls uses
        // querySelectorAll when getElementsByClassName is not a function.
        sb.append("function _byId(id) { return document.getElementById(id) || {}; }" + SystemUtils.LINE_SEPARATOR);
        sb.append("function _byCls(c) { return ((typeof document.getElementsByClassName === \"function\" ? document.getElementsByClassName(c) : document.querySelectorAll(\".\" + c))[0]) || {}; }");
        return sb.toString();
    }

    private static String toSubPattern(Pattern p) {
        // Turns every unescaped "(" not already followed by "?:" into "(?:", making the pattern's
        // groups non-capturing. For example, "on([a-z]+)" becomes "on(?:[a-z]+)".
        return p.pattern().replaceAll("(?<!\\\\)\\((?!\\?:)", "(?:");
    }
}
