/*
 * Rolling file appender that can filter events on the log4j nested diagnostic context, using the
 * stringToMatch and acceptOnMatch options.
 */
package com.cyderex.rtx.log;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

public class NDCFilterRollingFileAppender extends RollingFileAppender {
  private boolean acceptOnMatch = true;
  private String stringToMatch;

  public NDCFilterRollingFileAppender() {
  }

  public NDCFilterRollingFileAppender(Layout layout, String filename) throws IOException {
    super(layout, filename);
  }

  public NDCFilterRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
    super(layout, filename, append);
  }

  public void setAcceptOnMatch(boolean acceptOnMatch) {
    this.acceptOnMatch = acceptOnMatch;
  }

  public void setStringToMatch(String stringToMatch) {
    this.stringToMatch = stringToMatch;
  }

  /**
   * log4j calls this after the setters, so the NDCFilter is built from their values at that
   * moment. Later setter calls do not reach the filter already added. With a blank or null
   * stringToMatch, no filter is added here.
   */
  public void activateOptions() {
    super.activateOptions();
    if (!StringUtils.isBlank(stringToMatch)) {
      NDCFilter filter = new NDCFilter();
      filter.setAcceptOnMatch(acceptOnMatch);
      filter.setStringToMatch(stringToMatch);
      this.addFilter(filter);
    }
  }
}
