/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.thread;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.binding.Changes;
import com.cyderex.debug.binding.IBinding;
import com.cyderex.debug.binding.IChangeSet;
import com.cyderex.debug.binding.IChangeType;
import com.cyderex.debug.binding.IVariable;
import com.cyderex.debug.binding.IVariableContents;
import com.cyderex.debug.binding.IVariableInfo;
import com.cyderex.debug.binding.ValueHandlersBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The variables of a frame: the entries of its scopes (local id "scopeId:entryId") and the values
 * bound as locals (local id = name). A variable's id is the path of local ids down to it, joined
 * by '/' (see {@link #childId}). collectChanges tells what changed, for the top level and for the
 * contents that were opened, since the last call.
 */
public final class FrameContext {

	private final ScopeProvider scopeProvider;
	private final List scopes = new ArrayList();
	private final Map locals = new LinkedHashMap();
	private final IBinding localsBinding = new LocalsBinding();
	private final Set openIds = new HashSet();
	private final Map structures = new HashMap();
	private Map snapshot;
	private Map known = new HashMap();
	private Map stale = new HashMap();

	public FrameContext(ScopeProvider scopeProvider) {
		this.scopeProvider = scopeProvider;
	}

	/** Adds the scope the provider makes of the context, if it makes one. */
	public void addScope(Object context, Object hint) {
		Scope scope = scopeProvider.newSharedScope(context, hint);
		if (scope != null)
			scopes.add(scope);
	}

	public LocalRef bindLocal(String name, Object value) {
		return bindLocal(name, value, false);
	}

	public LocalRef bindLocal(String name, Object value, boolean writable) {
		LocalRef ref = new LocalRef(value, writable);
		locals.put(name, ref);
		return ref;
	}

	/** The top-level variables: the entries of every scope, then the locals. */
	public Collection getVariables() {
		List vars = new ArrayList();
		for (Iterator iter = scopes.iterator(); iter.hasNext();) {
			Scope scope = (Scope) iter.next();
			for (Iterator ids = scope.getBinding().getLocalIds().iterator(); ids.hasNext();) {
				String entryId = (String) ids.next();
				vars.add(newVariable(null, scope.getId() + ":" + entryId, scope.getBinding(), entryId));
			}
		}
		for (Iterator ids = localsBinding.getLocalIds().iterator(); ids.hasNext();) {
			String name = (String) ids.next();
			vars.add(newVariable(null, name, localsBinding, name));
		}
		return vars;
	}

	/**
	 * The variable with the given id, or null. With openPath the variables on the way are opened;
	 * without it a variable under contents that were never opened is not found. A variable gone
	 * at the last collectChanges is still found until the next one, so its removal can be told.
	 */
	public IVariable getVariable(String id, boolean openPath) {
		String[] path = splitId(id);
		IVariable var = topVariable(path[0]);
		for (int i = 1; var != null && i < path.length; i++) {
			if (!var.isOpen()) {
				if (!openPath)
					return (IVariable) stale.get(id);
				var.openContents();
			}
			IVariableContents contents = var.getContents();
			var = contents != null ? contents.getLocalVariable(path[i]) : null;
		}
		return var != null ? var : (IVariable) stale.get(id);
	}

	/** The changes since the last call; the first call only takes the baseline. */
	public IChangeSet collectChanges() {
		Map nowKnown = new HashMap();
		Map now = snap(getVariables(), nowKnown);
		IChangeSet changes = snapshot != null ? diff(snapshot, now) : Changes.newChangeSet();
		stale = new HashMap(known);
		stale.keySet().removeAll(nowKnown.keySet());
		known = nowKnown;
		snapshot = now;
		return changes;
	}

	/** The id of a child variable: the parent's id, '/', and the local id with '%' and '/' escaped. */
	public static String childId(String parentId, String localId) {
		String segment = localId.replace("%", "%25").replace("/", "%2F");
		return parentId == null ? segment : parentId + "/" + segment;
	}

	static String[] splitId(String id) {
		String[] path = id.split("/", -1);
		for (int i = 0; i < path.length; i++)
			path[i] = path[i].replace("%2F", "/").replace("%25", "%");
		return path;
	}

	ValueHandlersBean getValueHandlers() {
		return scopeProvider.getValueHandlers();
	}

	boolean isOpen(String id) {
		return openIds.contains(id);
	}

	void open(String id) {
		openIds.add(id);
	}

	IVariable staleVariable(String id) {
		return (IVariable) stale.get(id);
	}

	/** Keeps the structure read before for a variable while the one read now equals it. */
	IBinding sharedStructure(String id, IBinding structure) {
		if (structure == null) {
			structures.remove(id);
			return null;
		}
		IBinding before = (IBinding) structures.get(id);
		if (structure.equals(before))
			return before;
		structures.put(id, structure);
		return structure;
	}

	IVariable newVariable(String parentId, String localId, IBinding binding, String entryId) {
		return new FrameVariable(this, childId(parentId, localId), localId, binding, entryId);
	}

	private IVariable topVariable(String localId) {
		int colon = localId.indexOf(':');
		if (colon < 0)
			return locals.containsKey(localId) ? newVariable(null, localId, localsBinding, localId) : null;
		String scopeId = localId.substring(0, colon);
		String entryId = localId.substring(colon + 1);
		for (Iterator iter = scopes.iterator(); iter.hasNext();) {
			Scope scope = (Scope) iter.next();
			if (scope.getId().equals(scopeId) && scope.getBinding().getLocalIds().contains(entryId))
				return newVariable(null, localId, scope.getBinding(), entryId);
		}
		return null;
	}

	// Snapshots: local id -> Snap, for the top level and, under each opened variable, its contents.

	private static final class Snap {

		final String signature;
		final Map children;

		Snap(String signature, Map children) {
			this.signature = signature;
			this.children = children;
		}
	}

	private static Map snap(Collection vars, Map known) {
		Map snaps = new LinkedHashMap();
		for (Iterator iter = vars.iterator(); iter.hasNext();) {
			IVariable var = (IVariable) iter.next();
			known.put(var.getId(), var);
			IVariableInfo info = var.getInfo();
			String signature = info.getType() + "\n" + info.getValue() + "\n" + info.getExtendedValue() + "\n"
					+ info.isEditable() + info.isStructured();
			Map children = var.isOpen() ? snap(var.getContents().getVariables(), known) : null;
			snaps.put(var.getLocalId(), new Snap(signature, children));
		}
		return snaps;
	}

	private static IChangeSet diff(Map before, Map now) {
		IChangeSet changes = Changes.newChangeSet();
		for (Iterator iter = now.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			Snap s = (Snap) entry.getValue();
			Snap b = (Snap) before.get(entry.getKey());
			if (b == null) {
				changes.addChange(Changes.newChange((String) entry.getKey(), Changes.ADDED, all(s.children, Changes.APPEARED)));
				continue;
			}
			IChangeSet nested;
			if (b.children == null)
				nested = all(s.children, Changes.APPEARED);
			else if (s.children == null)
				nested = all(b.children, Changes.VANISHED);
			else
				nested = diff(b.children, s.children);
			IChangeType type = b.signature.equals(s.signature) ? null : Changes.MODIFIED;
			if (type != null || !nested.isEmpty())
				changes.addChange(Changes.newChange((String) entry.getKey(), type, nested));
		}
		for (Iterator iter = before.keySet().iterator(); iter.hasNext();) {
			String localId = (String) iter.next();
			if (!now.containsKey(localId))
				changes.addChange(Changes.newChange(localId, Changes.REMOVED, null));
		}
		return changes;
	}

	private static IChangeSet all(Map snaps, IChangeType type) {
		IChangeSet changes = Changes.newChangeSet();
		if (snaps != null)
			for (Iterator iter = snaps.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				changes.addChange(Changes.newChange((String) entry.getKey(), type, all(((Snap) entry.getValue()).children, type)));
			}
		return changes;
	}

	/** The locals as a binding: read-only unless bound writable. */
	private final class LocalsBinding implements IBinding {

		public List getLocalIds() {
			return new ArrayList(locals.keySet());
		}

		public String getLabel(String localId) {
			return localId;
		}

		public Object read(String localId) {
			return ((LocalRef) locals.get(localId)).get();
		}

		public boolean isWritable(String localId) {
			return ((LocalRef) locals.get(localId)).isWritable();
		}

		public void write(String localId, Object value) {
			((LocalRef) locals.get(localId)).set(value);
		}

		public ModelURI getModel(String localId) {
			return null;
		}
	}
}
