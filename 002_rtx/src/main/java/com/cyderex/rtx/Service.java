/*
 * Contract for a runtime component: it has an id and a name, knows its RTXManager and its dom4j
 * descriptor element, logs at five levels, can be disposed, and can be adapted to another type
 * through getAdapter.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.log.Log;

import org.dom4j.Element;

public interface Service{

  public abstract String getId();

  public abstract String getName();

  public abstract RTXManager getManager();

  public abstract Element getDescriptor();

  public abstract Log getLog();

  public abstract void logTrace(String message);

  public abstract void logDebug(String message);

  public abstract void logInfo(String message);

  public abstract void logWarning(String message);

  public abstract void logError(String message, Throwable t);

  public abstract void dispose();

  public abstract <T> T getAdapter(Class<T> adapter) throws RTXException;

}
