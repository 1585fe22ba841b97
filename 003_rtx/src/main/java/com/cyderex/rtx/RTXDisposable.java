/*
 * Gives an object a dispose() hook with no arguments and no checked exceptions.
 */
package com.cyderex.rtx;

public interface RTXDisposable {
    public void dispose();
}
