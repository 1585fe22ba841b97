/*
 * Holds one session's validity rules: construction stamps the creation time and registers the bean
 * in the given context under its id, and isValid applies page binding and age.
 */
package com.cyderex.rtx.beans;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * SessionBean represents an CydeRex session.
 */
public final class SessionBean extends HashMap implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String id;
  private long creationTime;
  private long expiry = -1;
  private String validPage;
  private boolean pageDuration;
  private boolean requestDuration;

  public SessionBean(String id, Map sessionContext) {
    this.id = id;
    this.creationTime = System.currentTimeMillis();
    sessionContext.put(id, this);
  }

  public void setMaxAge(long expiry) {
    this.expiry = expiry;
  }

  public void setPageDuration(boolean enable) {
    this.pageDuration = enable;
  }

  public void setRequestDuration(boolean enable) {
    this.requestDuration = enable;
  }

  /**
   * With page duration on, the first page id checked becomes the only valid one. Expiry at or
   * below zero, default -1, means no age limit; with 1000, a check 999 ms after creation passes.
   */
  public boolean isValid(String pageId) {
    if (pageDuration) {
      if (validPage == null)
        validPage = pageId;
      else if (!validPage.equals(pageId))
        return false;
    }
    if (expiry > 0) {        
      return System.currentTimeMillis() - creationTime < expiry;
    }
    
    return true;
  }

  public boolean isRequestDuration() {
    return requestDuration;
  }
  
  public String toString() {
    return id;
  }
}
