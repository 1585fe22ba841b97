/*
 * Builds the display text for a validation error by looking up its BUNDLE_KEY in the application's
 * I18N bundle and replacing each ${name} placeholder with data from the error. It is a static-only
 * utility.
 */
package com.cyderex.rtx.validation;

import com.cyderex.data.validation.ValidationError;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.I18NBundle;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class ValidationErrors {
  /**
   * Matches one placeholder with a non-empty name and no inner closing brace, e.g. ${min}.
   */
  private static final Pattern WILDCARD_MATCHER = Pattern.compile("\\$\\{[^\\}]+\\}");
  
  private ValidationErrors(){
    
  }
  
  /**
   * Compute the message associated with the validation error.
   * @param error the validation error.
   * @param locale the locale.
   * @param rtx the RTXManager instance.
   */
  public static String computeMessage(ValidationError error, Locale locale, RTXManager rtx) {
    I18NBundle bundle = (I18NBundle)rtx.getApplicationContext().get("com.cyderex.rtx.localization.BUNDLE");
    String bundleKey = (String)error.get("BUNDLE_KEY");
    String msg = bundle.getMessage(bundleKey, null, locale);
    // A blank message is returned as is, with no substitution.
    if (!StringUtils.isBlank(msg)) {
      Matcher matcher = WILDCARD_MATCHER.matcher(msg);
      boolean result = matcher.find();
      if (result) {
        StringBuffer sb = new StringBuffer();
        while (result) {
          String wildCard = StringUtils.substringBetween(matcher.group(), "${", "}");
          String value = null;
          // These two names hold bundle keys and are localized; if the error lacks the name, value
          // stays null and the placeholder becomes empty text.
          if ("propertyName".equals(wildCard) || "objectName".equals(wildCard)) {
            String name = (String)error.get(wildCard);
            if (!StringUtils.isBlank(name)) {
              value = bundle.getMessage(name, null, locale);
              // Skipping appendReplacement leaves the placeholder in the unappended region, so it
              // is later copied verbatim.
              if (StringUtils.isBlank(value)) { 
                result = matcher.find();
                continue;
              }
            }
          } else {
            // A missing attribute falls back to the placeholder name, e.g. ${min} becomes min.
            value = StringUtils.defaultIfEmpty(ObjectUtils.toString(error.get(wildCard)), wildCard);
          }
          // quoteReplacement stops $ and \ in values from being read as group references.
          matcher.appendReplacement(sb, Matcher.quoteReplacement(StringUtils.defaultString(value)));
          result = matcher.find();
        }
        matcher.appendTail(sb);
        msg = sb.toString();
      }
    }
    return msg;
  }
}
