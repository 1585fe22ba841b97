/*
 * Adapts Log to a log4j Logger fetched by name. Only the name is serialized, and readResolve
 * rebuilds the adapter after deserialization, so the logger is fetched again in the receiving JVM.
 * The trace, debug and info checks use the Logger's own methods, while warn, error and fatal go
 * through isEnabledFor.
 */
package com.cyderex.rtx.log;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Uses log4j directly.
 */
public class DirectLog4jLog implements Log, Serializable {

  private final static long serialVersionUID = -1L;
  /**
   * Kept so the logger can be looked up again after deserialization.
   */
  private final String name;
  /**
   * Transient, so it is null in a freshly deserialized object until readResolve replaces that
   * object.
   */
  private final transient Logger delegate;

  protected DirectLog4jLog(String name) {
    this.name = name;
    delegate = Logger.getLogger(name);
  }

  /**
   * Java serialization returns this result in place of the object it read, so getLogger runs again
   * and the replacement has a live delegate.
   */
  private Object readResolve() {
    return new DirectLog4jLog(name);
  }

  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  public boolean isInfoEnabled() {
    return delegate.isInfoEnabled();
  }

  /**
   * Checked with isEnabledFor, which compares the level against the logger's effective level.
   */
  public boolean isWarnEnabled() {
    return delegate.isEnabledFor(Level.WARN);
  }

  public boolean isErrorEnabled() {
    return delegate.isEnabledFor(Level.ERROR);
  }

  public boolean isFatalEnabled() {
    return delegate.isEnabledFor(Level.FATAL);
  }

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
