package com.cyderex.rtx.context;

/**
 * A {@link ScopedContext} holding values only for the current form.
 */
public interface FormContext extends ScopedContext {

}
