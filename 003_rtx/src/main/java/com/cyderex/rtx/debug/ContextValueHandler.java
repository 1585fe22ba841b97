/*
 * Presents runtime context maps to the debugger as filtered structures. LocalContextBox and
 * SessionContextBox wrap the raw maps so that readStructure can pick a binding that hides internal
 * keys; any other source goes to the superclass. The static block builds the filter in three
 * parts: exact keys, a prefix/suffix regex, and promoted-key maps whose entries are left out of
 * the generic listing. readValue and readExtendedValue return empty strings, so a context map
 * shows no inline value.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.binding.IBinding;
import com.cyderex.debug.binding.MapBinding;
import com.cyderex.debug.binding.MapValueHandler;
import com.cyderex.rtx.RTXLinkInfo;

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

   private static final Pattern SUPPRESSED_KEY_PATTERN;
   private static final Set SUPPRESSED_KEYS;

   static final Map LOCAL_PROMOTED_KEYS;
   static final Map SESSION_PROMOTED_KEYS;

   static {
      SUPPRESSED_KEYS = new HashSet();
      SUPPRESSED_KEYS.add("http-servlet-request");
      SUPPRESSED_KEYS.add("http-servlet-response");

      Set allConstants = new HashSet();
      Set prefixes = new HashSet();
      Set suffixes = new HashSet();
      try {
         Class class1 = Class.forName("com.cyderex.rtx.RTXConstants");
         // Every exact key comes from Reflections.getConstantFieldValues on RTXConstants with
         // String; the prefix and suffix sets take the values it returns for the _PREFIX and
         // _SUFFIX name patterns.
         allConstants.addAll(
               Reflections.getConstantFieldValues(class1, Class.forName("java.lang.String")));
         prefixes.addAll(
               Reflections.getConstantFieldValues(class1, Class.forName("java.lang.String"), "^.*_PREFIX$"));
         prefixes.add("com.cyderex.");
         prefixes.add("_");
         suffixes.addAll(
               Reflections.getConstantFieldValues(class1, Class.forName("java.lang.String"), "^.*_SUFFIX$"));
      } catch (ClassNotFoundException e) {
         // Turns the checked exception into an Error so that class initialization fails.
         throw new NoClassDefFoundError(e.getMessage());
      }
      SUPPRESSED_KEYS.addAll(allConstants);
      // Has the shape ^((?:prefixes).+|.+(?:suffixes))$. A key must have at least one character
      // beyond a prefix or suffix to match, so "_x" is suppressed here while "_" alone is not.
      SUPPRESSED_KEY_PATTERN = Pattern
            .compile(new StringBuffer("^(").append(buildAlternativesPattern(prefixes)).append(".+|.+")
                  .append(buildAlternativesPattern(suffixes)).append(")$").toString());

      Map localKeys = new LinkedHashMap();
      // Keys map to display names; LinkedHashMap keeps the listed order, and acceptKey drops these
      // keys from the generic listing.
      localKeys.put("HTTP_SERVLET_REQUEST", "remoteRequest");
      localKeys.put("com.cyderex.rtx.WR_SERVICE_MODE", "serviceMode");
      localKeys.put("com.cyderex.rtx.WR_REQUEST_PARAMETERS", "serviceRequest");
      localKeys.put("com.cyderex.rtx.PAGE_FORM_BEAN", "pageForm");
      localKeys.put("com.cyderex.rtx.CONDITIONS", "conditions");
      LOCAL_PROMOTED_KEYS = Collections.unmodifiableMap(localKeys);

      Map sessionKeys = new LinkedHashMap();
      // Empty, so the promoted-key check in SessionContextBinding never excludes anything.
      SESSION_PROMOTED_KEYS = Collections.unmodifiableMap(sessionKeys);
   }

   /**
    * Marks a map as the local context so that readStructure chooses LocalContextBinding for it
    * instead of the plain map binding.
    */
   static class LocalContextBox {
      private Map localContext;

      LocalContextBox(Map localContext) {
         this.localContext = localContext;
      }
   }

   static class SessionContextBox {
      private Map sessionContext;

      SessionContextBox(Map sessionContext) {
         this.sessionContext = sessionContext;
      }
   }

   public String readValue(Object source) {
      return "";
   }

   public String readExtendedValue(Object source) {
      return "";
   }

   public IBinding readStructure(Object source) {
      if (source instanceof LocalContextBox)
         return new LocalContextBinding(((LocalContextBox) source).localContext);
      if (source instanceof SessionContextBox)
         return new SessionContextBinding(((SessionContextBox) source).sessionContext);
      return super.readStructure(source);
   }

   private static class LocalContextBinding extends MapBinding {
      private Map localContext;

      public LocalContextBinding(Map localContext) {
         super(localContext);
         this.localContext = localContext;
      }

      protected boolean acceptKey(String key) {
         // The cheap key checks run first; the value is looked up only for keys that pass them.
         if (LOCAL_PROMOTED_KEYS.containsKey(key))
            return false;
         if (SUPPRESSED_KEY_PATTERN.matcher(key).matches() || SUPPRESSED_KEYS.contains(key))
            return false;
         Object value = this.localContext.get(key);
         if (value instanceof RTXLinkInfo)
            return false;
         // Empty collections are hidden, while null and other non-collection values are still
         // shown.
         if (value instanceof Collection && ((Collection) value).isEmpty())
            return false;
         return true;
      }
   }

   private static class SessionContextBinding extends MapBinding {

      public SessionContextBinding(Map sessionContext) {
         super(sessionContext);
      }

      protected boolean acceptKey(String key) {
         if (SESSION_PROMOTED_KEYS.containsKey(key))
            return false;
         if (SUPPRESSED_KEY_PATTERN.matcher(key).matches() || SUPPRESSED_KEYS.contains(key))
            return false;
         return true;
      }

   }

   /**
    * For example, {"_", "com.cyderex."} becomes (?:\Qcom.cyderex.\E|\Q_\E). Longest alternatives
    * come first, and \Q…\E quoting makes characters such as the dots match literally.
    */
   private static String buildAlternativesPattern(Collection alternatives) {
      List sorted = new ArrayList(alternatives);
      Collections.sort(sorted, new Comparator() {
         public int compare(Object o1, Object o2) {
            return ((String) o2).length() - ((String) o1).length();
         }
      });
      StringBuffer pattern = new StringBuffer("(?:");
      Iterator iter = sorted.iterator();
      while (iter.hasNext()) {
         String alt = (String) iter.next();
         pattern.append("\\Q");
         pattern.append(StringUtils.replace(alt, "\\E", "\\E\\E\\Q"));
         pattern.append("\\E");
         if (iter.hasNext()) {
            pattern.append('|');
         }
      }
      pattern.append(')');
      return pattern.toString();
   }

}
