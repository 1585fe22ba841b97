/*
 * Declares a single start() hook, which may fail with RTXException.
 */
package com.cyderex.rtx;

public interface RTXAutoLoadService {
  public void start() throws RTXException;
}
