/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

/** The kind of change of a variable; the values are the constants of {@link Changes}. */
public interface IChangeType {
}
