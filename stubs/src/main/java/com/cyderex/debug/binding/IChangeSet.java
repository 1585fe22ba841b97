/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import java.util.Collection;

/** The changes of the variables of one level, each with the changes of its children. */
public interface IChangeSet {

	boolean isEmpty();

	Collection getChanges();

	void addChange(Change change);

	/** The change of one variable. */
	interface Change {

		String getLocalId();

		/** The change of the variable itself, or null when only its children changed. */
		IChangeType getElementaryChange();

		/** The changes of its children; never null. */
		IChangeSet getNestedChanges();
	}
}
