package com.cyderex.rtx.log;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class NDCFilter extends Filter {

  private boolean acceptOnMatch = true;

  private String stringToMatch;

  public void setAcceptOnMatch(boolean acceptOnMatch) {
    this.acceptOnMatch = acceptOnMatch;
  }

  public void setStringToMatch(String stringToMatch) {
    this.stringToMatch = stringToMatch;
  }

  /**
   * Returns <code>Filter.ACCEPT</code> if the <code>LoggingEvent</code> matches the string specified in the option <code>StringToMatch</code>, meaning that the event will be passed on to the
   * next node.
   */
  public int decide(LoggingEvent event) {
    if (stringToMatch == null) {
      return NEUTRAL;
    }
    String ndcVal = StringUtils.defaultString(NDC.get());
    if (acceptOnMatch) {
      return ndcVal.indexOf(stringToMatch) != -1 ? ACCEPT : DENY;
    } else {
      return ndcVal.indexOf(stringToMatch) != -1 ? DENY : ACCEPT;
    }
  }
}
