/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The change types and change sets. ADDED and REMOVED: a variable came or went in contents already
 * watched. APPEARED and VANISHED: the contents of a variable became watched (it was opened) or
 * stopped being there (the value lost its structure). MODIFIED: the type, text, extended text,
 * editability or structure of the variable changed.
 */
public final class Changes {

	public static final IChangeType APPEARED = new Type("APPEARED");
	public static final IChangeType VANISHED = new Type("VANISHED");
	public static final IChangeType ADDED = new Type("ADDED");
	public static final IChangeType REMOVED = new Type("REMOVED");
	public static final IChangeType MODIFIED = new Type("MODIFIED");

	private Changes() {
	}

	public static IChangeSet newChangeSet() {
		return new ChangeSet();
	}

	public static IChangeSet.Change newChange(String localId, IChangeType type, IChangeSet nested) {
		return new Change(localId, type, nested != null ? nested : newChangeSet());
	}

	private static final class Type implements IChangeType {

		private final String name;

		Type(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	private static final class ChangeSet implements IChangeSet {

		private final List changes = new ArrayList();

		public boolean isEmpty() {
			return changes.isEmpty();
		}

		public Collection getChanges() {
			return Collections.unmodifiableList(changes);
		}

		public void addChange(IChangeSet.Change change) {
			changes.add(change);
		}

		public String toString() {
			return changes.toString();
		}
	}

	private static final class Change implements IChangeSet.Change {

		private final String localId;
		private final IChangeType type;
		private final IChangeSet nested;

		Change(String localId, IChangeType type, IChangeSet nested) {
			this.localId = localId;
			this.type = type;
			this.nested = nested;
		}

		public String getLocalId() {
			return localId;
		}

		public IChangeType getElementaryChange() {
			return type;
		}

		public IChangeSet getNestedChanges() {
			return nested;
		}

		public String toString() {
			return localId + ":" + type + (nested.isEmpty() ? "" : nested.toString());
		}
	}
}
