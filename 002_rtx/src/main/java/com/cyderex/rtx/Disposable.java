/*
 * Single-method contract for objects that release resources through dispose().
 */
package com.cyderex.rtx;

public interface Disposable {

  public abstract void dispose();

}
