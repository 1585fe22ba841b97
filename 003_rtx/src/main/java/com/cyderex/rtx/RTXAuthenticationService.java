/*
 * Runtime service that logs a user in from a username and password, working on session and action
 * context maps and returning a string result.
 */
package com.cyderex.rtx;

import java.util.Map;

public interface RTXAuthenticationService extends RTXService {
  public static final String RTX_KEY = "_auth";
  
  public String performLogin(String username, String password, Map sessionContext, Map actionContext) throws RTXException;
}
