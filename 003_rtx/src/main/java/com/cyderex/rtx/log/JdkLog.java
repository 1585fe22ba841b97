/*
 * Adapts the Log interface onto a java.util.logging Logger looked up by name. It maps trace to
 * FINEST, debug to FINE, info to INFO and warn to WARNING, and sends both error and fatal to
 * SEVERE. Messages become text through ObjectUtils.toString, so a null message logs as an empty
 * string. Only the name is serialized, and the Logger is rebuilt after deserialization.
 */
package com.cyderex.rtx.log;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Uses J2SE java.util.logging.
 */
public class JdkLog implements Log, Serializable {

  private final static long serialVersionUID = -1L;
  private final String name;
  /**
   * Transient because a Logger is not serializable; readResolve restores it.
   */
  private final transient Logger delegate;

  protected JdkLog(String name) {
    this.name = name;
    delegate = Logger.getLogger(name);
  }

  /**
   * A deserialized instance has a null delegate, so it is replaced by a fresh instance built from
   * the saved name, which looks the Logger up again.
   */
  private Object readResolve() {
    return new JdkLog(name);
  }

  public boolean isDebugEnabled() {
    return delegate.isLoggable(Level.FINE);
  }

  public boolean isErrorEnabled() {
    return delegate.isLoggable(Level.SEVERE);
  }

  /**
   * Same check as isErrorEnabled, since fatal has no level of its own here.
   */
  public boolean isFatalEnabled() {
    return delegate.isLoggable(Level.SEVERE);
  }

  public boolean isInfoEnabled() {
    return delegate.isLoggable(Level.INFO);
  }

  public boolean isTraceEnabled() {
    return delegate.isLoggable(Level.FINEST);
  }

  public boolean isWarnEnabled() {
    return delegate.isLoggable(Level.WARNING);
  }

  public void trace(Object message) {
    delegate.finest(ObjectUtils.toString(message));
  }

  /**
   * The Throwable is not handed to the Logger. Its full stack trace is appended to the message
   * text after a newline, and every level repeats this pattern.
   */
  public void trace(Object message, Throwable t) {
    delegate.finest(ObjectUtils.toString(message) + "\n" + ExceptionUtils.getFullStackTrace(t));
  }

  public void debug(Object message) {
    delegate.fine(ObjectUtils.toString(message));
  }

  public void debug(Object message, Throwable t) {
    delegate.fine(ObjectUtils.toString(message) + "\n" + ExceptionUtils.getFullStackTrace(t));
  }

  public void info(Object message) {
    delegate.info(ObjectUtils.toString(message));
  }

  public void info(Object message, Throwable t) {
    delegate.info(ObjectUtils.toString(message) + "\n" + ExceptionUtils.getFullStackTrace(t));
  }

  public void warn(Object message) {
    delegate.warning(ObjectUtils.toString(message));
  }

  public void warn(Object message, Throwable t) {
    delegate.warning(ObjectUtils.toString(message) + "\n" + ExceptionUtils.getFullStackTrace(t));
  }

  public void error(Object message) {
    delegate.severe(ObjectUtils.toString(message));
  }

  public void error(Object message, Throwable t) {
    delegate.severe(ObjectUtils.toString(message) + "\n" + ExceptionUtils.getFullStackTrace(t));
  }

  public void fatal(Object message) {
    delegate.severe(ObjectUtils.toString(message));
  }

  public void fatal(Object message, Throwable t) {
    delegate.severe(ObjectUtils.toString(message) + "\n" + ExceptionUtils.getFullStackTrace(t));
  }

}
