/*
 * Single-method contract for objects started by start(), which may throw RTXException.
 */
package com.cyderex.rtx;

public interface Startable {

  public void start() throws RTXException;

}
