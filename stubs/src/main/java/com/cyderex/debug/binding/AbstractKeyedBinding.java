/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import com.cyderex.debug.ModelURI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A binding over a set of keys. Subclasses give the keys and read (and maybe write) the value of
 * a key; a key becomes a local id through encodeKey and back through decodeKey. Two bindings are
 * equal when they are of one class and their identity objects are equal, so a binding read anew
 * for an unchanged value replaces nothing.
 */
public abstract class AbstractKeyedBinding implements IBinding {

	private boolean usePrettyLabels;

	/** With pretty labels, "remoteRequest" or "remote_request" shows as "Remote Request". */
	public void setUsePrettyLabels(boolean usePrettyLabels) {
		this.usePrettyLabels = usePrettyLabels;
	}

	protected abstract Set getKeys();

	protected String encodeKey(String key) {
		return key;
	}

	protected String decodeKey(String localId) {
		return localId;
	}

	protected boolean acceptKey(String key) {
		return true;
	}

	protected String getKeyLabel(String key) {
		if (!usePrettyLabels || key == null || key.length() == 0)
			return key;
		String s = key.replace('_', ' ').replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	protected abstract Object readKeyedValue(String key);

	protected boolean isWriteSupported(String key) {
		return false;
	}

	protected void writeKeyedValue(String key, Object value) {
		throw new UnsupportedOperationException("Cannot write " + key);
	}

	protected ModelURI getKeyedModel(String key) {
		return null;
	}

	protected abstract Object[] getKeyedIdentityObjects();

	public List getLocalIds() {
		List ids = new ArrayList();
		for (Iterator iter = getKeys().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			if (acceptKey(key))
				ids.add(encodeKey(key));
		}
		return ids;
	}

	public String getLabel(String localId) {
		return getKeyLabel(decodeKey(localId));
	}

	public Object read(String localId) {
		return readKeyedValue(decodeKey(localId));
	}

	public boolean isWritable(String localId) {
		return isWriteSupported(decodeKey(localId));
	}

	public void write(String localId, Object value) {
		writeKeyedValue(decodeKey(localId), value);
	}

	public ModelURI getModel(String localId) {
		return getKeyedModel(decodeKey(localId));
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass()
				&& Arrays.equals(getKeyedIdentityObjects(), ((AbstractKeyedBinding) o).getKeyedIdentityObjects());
	}

	public int hashCode() {
		return Arrays.hashCode(getKeyedIdentityObjects());
	}
}
