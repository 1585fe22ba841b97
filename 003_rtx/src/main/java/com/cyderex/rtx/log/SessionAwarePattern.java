/*
 * Log4j layout that fills in every %X{name} in the conversion pattern by copying values into the
 * event's properties before PatternLayout formats it. Each value comes from ThreadLocalContext,
 * then the session context map, and otherwise emptyValue; SESSION_ID is set the same way. A
 * positive time threshold also drops messages ending in a millisecond count below it.
 */
package com.cyderex.rtx.log;

import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ThreadLocalContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The purpose of SessionAwarePattern layout is to populate the variables specified in the pattern with the values coming from the ThreadLocalContext value bag
 */
public class SessionAwarePattern extends PatternLayout {
  /**
   * Captures the name inside %X{...}; for example, "%d %X{user} %m" yields user.
   */
  private static final Pattern patter = Pattern.compile("\\%X\\{(\\w*)\\}");
  private static final String NULL_VALUE = "<NULL>";
  private Set propNames;
  private int timeThreshold = -1;
  private String emptyValue = NULL_VALUE;

  public SessionAwarePattern() {
  }

  public void setEmptyValue(String value) {
    this.emptyValue = value;
  }

  public void setTimeThreshold(String value) {
    // Unparseable text gives -1, which turns the threshold check off in format.
    this.timeThreshold = NumberUtils.toInt(value, -1);
  }

  public SessionAwarePattern(String pattern) {
    super(pattern);
  }

  public String format(LoggingEvent event) {
    Object message = event.getMessage();
    if (message == null) {
      return "";
    }
    if (timeThreshold > 0) {
      String messageString = message.toString();
      // Example with a threshold of 500: "query took 120 ms" matches 120, which is below 500, so
      // the event prints as an empty string. "took 900 ms" is formatted normally. "took x ms"
      // fails the digit match and is kept.
      if(messageString.endsWith(" ms")) {
        Pattern millisecondsPattern = Pattern.compile("\\d+ ms$");
        Matcher matcher = millisecondsPattern.matcher(messageString);
        if (matcher.find()) {
          int milliseconds = new Integer(matcher.group().replaceAll(" ms", "")).intValue();
          if (milliseconds < timeThreshold) {
            return "";
          }
        }
      }      
    }
    // Names are parsed once per layout under a lock and then frozen, so a conversion pattern
    // changed after the first format is not rescanned.
    if (propNames == null) {
      synchronized (this) {
        if (propNames == null) {
          Set temp = new HashSet();
          Matcher matcher = patter.matcher(this.getConversionPattern());
          while (matcher.find()) {
            temp.add(matcher.group(1));
          }
          propNames = Collections.unmodifiableSet(temp);
        }
      }
    }
    Map sessionContext = ThreadLocalContext.getSessionContext();
    Iterator iterator = propNames.iterator();
    while (iterator.hasNext()) {
      String propName = (String) iterator.next();
      Object value = ThreadLocalContext.getValue(propName);
      // A thread-local value wins over a session value with the same name.
      if (value == null && sessionContext != null) {
        value = sessionContext.get(propName);
      }
      if (value != null) {
        event.setProperty(propName, BeanHelper.asString(value));
      } else {
        event.setProperty(propName, emptyValue);
      }
    }
    if (sessionContext != null) {
      // A null or empty session id also falls back to emptyValue.
      event.setProperty("SESSION_ID", StringUtils.defaultIfEmpty(ThreadLocalContext.getSessionId(), emptyValue));
    } else {
      event.setProperty("SESSION_ID", emptyValue);
    }
    return super.format(event);
  }

  public int getTimeTreshold() {
    return timeThreshold;
  }

  public void setTimeTreshold(int timeTreshold) {
    this.timeThreshold = timeTreshold;
  }
  
  
}
