package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;

/**
 * Contract for creating, finding, checking and ending sessions by id. Only lookupSession is
 * documented to return null for an unknown id; getSession makes no such promise.
 */
public interface RTXSessionManager {
  /** Session id key in application context */
  String APP_SESSION_ID_KEY = "com.cyderex.rtx.session.APP_SESSION_ID";

  /** Shared key prefix */
  String SHARED_KEY_PREFIX = "WR_SHARED.";

  /**
   * Creates a new session.
   * 
   * @return the newly created session.
   * @throws RTXException when an error occurs
   */
  RTXSession createNewSession() throws RTXException;

  /**
   * Retrieves a session by given session id.
   * 
   * @param sessionId the session id
   * @return the session attached to the given session id.
   * @exception RTXException when an error occurs
   */
  RTXSession getSession(String sessionId) throws RTXException;

  /**
   * Retrieves a session by given session id or <code>null</code> if no session
   * with given id exists.
   * 
   * @param sessionId the session id
   * @return the session or <tt>null</tt>.
   * @exception RTXException when an error occurs
   */
  RTXSession lookupSession(String sessionId) throws RTXException;

  /**
   * Checks if the given session is still valid.
   * 
   * @param sessionId the session id
   * @return the boolean value.
   * @throws RTXException when an error occurs
   */
  boolean isValidSession(String sessionId) throws RTXException;

  /**
   * Invalidates the given session.
   * 
   * @param sessionId the session id
   * @throws RTXException when an error occurs
   */
  void invalidateSession(String sessionId) throws RTXException;
}
