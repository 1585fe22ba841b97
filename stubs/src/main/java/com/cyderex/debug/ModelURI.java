/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug;

/**
 * Points to the model element a thread or variable comes from, as a scheme (e.g. "id") and an id
 * within it. Printed as "scheme:id".
 */
public final class ModelURI {

	private final String scheme;
	private final String id;

	public ModelURI(String scheme, String id) {
		if (scheme == null)
			throw new NullPointerException("scheme");
		this.scheme = scheme;
		this.id = id != null ? id : "";
	}

	public String getScheme() {
		return scheme;
	}

	public String getId() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof ModelURI && scheme.equals(((ModelURI) o).scheme) && id.equals(((ModelURI) o).id);
	}

	public int hashCode() {
		return scheme.hashCode() * 31 + id.hashCode();
	}

	public String toString() {
		return scheme + ":" + id;
	}
}
