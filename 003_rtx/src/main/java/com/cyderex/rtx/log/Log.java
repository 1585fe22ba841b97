/*
 * Logging contract of the runtime with six levels from trace to fatal. For each level it has a
 * check whether the level is enabled, and a log call with and without a throwable.
 */
package com.cyderex.rtx.log;

/**
 * The runtime's logging interface; LogFactory hands out its implementations.
 */
public interface Log {

  /**
   * The checks let callers skip building messages for a level that is turned off.
   */
  boolean isTraceEnabled();

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

  boolean isFatalEnabled();

  /**
   * The message may be any object, not only a string.
   */
  void trace(Object message);

  void trace(Object message, Throwable t);

  void debug(Object message);

  void debug(Object message, Throwable t);

  void info(Object message);

  void info(Object message, Throwable t);

  void warn(Object message);

  void warn(Object message, Throwable t);

  void error(Object message);

  void error(Object message, Throwable t);

  void fatal(Object message);

  void fatal(Object message, Throwable t);

}
