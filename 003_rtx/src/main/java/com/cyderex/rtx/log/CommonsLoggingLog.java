/*
 * Adapts the runtime's Log interface to a commons-logging logger obtained by name when the adapter
 * is built. Every method forwards unchanged to that logger, so which messages appear, and where,
 * follows the commons-logging configuration.
 */
package com.cyderex.rtx.log;

import java.io.Serializable;

import org.apache.commons.logging.LogFactory;

/**
 * Uses Jakarta commons-logging.
 */
public class CommonsLoggingLog implements Log, Serializable {

  private final static long serialVersionUID = -1L;
  private final org.apache.commons.logging.Log delegate;

  /**
   * Protected, so only subclasses and classes of this package can create instances.
   */
  protected CommonsLoggingLog(String name) {
    delegate = LogFactory.getLog(name);
  }

  /**
   * Each check reports whether the delegate would emit at that level, so callers can skip building
   * costly messages.
   */
  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  public boolean isInfoEnabled() {
    return delegate.isInfoEnabled();
  }

  public boolean isWarnEnabled() {
    return delegate.isWarnEnabled();
  }

  public boolean isErrorEnabled() {
    return delegate.isErrorEnabled();
  }

  public boolean isFatalEnabled() {
    return delegate.isFatalEnabled();
  }

  /**
   * Messages are plain objects; the delegate turns them into text only when the level is enabled.
   */
  public void trace(Object message) {
    delegate.trace(message);
  }

  public void trace(Object message, Throwable t) {
    delegate.trace(message, t);
  }

  public void debug(Object message) {
    delegate.debug(message);
  }

  public void debug(Object message, Throwable t) {
    delegate.debug(message, t);
  }

  public void info(Object message) {
    delegate.info(message);
  }

  public void info(Object message, Throwable t) {
    delegate.info(message, t);
  }

  public void warn(Object message) {
    delegate.warn(message);
  }

  public void warn(Object message, Throwable t) {
    delegate.warn(message, t);
  }

  public void error(Object message) {
    delegate.error(message);
  }

  public void error(Object message, Throwable t) {
    delegate.error(message, t);
  }

  public void fatal(Object message) {
    delegate.fatal(message);
  }

  public void fatal(Object message, Throwable t) {
    delegate.fatal(message, t);
  }

}
