/*
 * Unchecked exception that carries the name of a fallback site view along with its message.
 */
package com.cyderex.rtx;

public class RTXExpirationException extends RuntimeException {
  private static final long serialVersionUID = 1270299643597863514L;
  /**
   * Set once in the constructor and never changed; it holds whatever the thrower passed, null
   * included.
   */
  private final String fallbackSiteView;

  public RTXExpirationException(String message, String fallbackSiteView) {
    super(message);
    this.fallbackSiteView = fallbackSiteView;
  }

  public String getFallbackSiteView() {
    return fallbackSiteView;
  }
}
