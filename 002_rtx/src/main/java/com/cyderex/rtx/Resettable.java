/*
 * Single-method contract for objects whose state is reset through reset().
 */
package com.cyderex.rtx;

public interface Resettable {

  public abstract void reset();

}
