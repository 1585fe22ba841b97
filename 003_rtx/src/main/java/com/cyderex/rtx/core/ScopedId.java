package com.cyderex.rtx.core;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * The unique key used by the runtime for storing and retrieving objects
 * (beans). The variable generated in the IDS are always associated to additional
 * module context scope which links them to a particular aggregating unit. 
 */
public class ScopedId implements Serializable {
	
	/**
	 * Keep this value fixed so that previously serialized instances still deserialize.
	 */
	private static final long serialVersionUID = 7606745998886754687L;
	
	private final String id;
	
	private final String moduleContextId;
	
	private ScopedId(final String id, final String moduleContextId) {
		if (id == null) {
			throw new NullPointerException("id");
		}
		this.id = id;
		this.moduleContextId = moduleContextId;
	}
	
	/**
	 * Creates a scoped id without a module context id.
	 * @param id The id, non null.
	 * @return The scoped id.
	 */
	public static ScopedId of(final String id) {
		return new ScopedId(id, null);
	}
	
	/**
	 * Creates a scoped id.
	 * @param id The id, non null.
	 * @param moduleContextId The optional scope, null if missing.
	 * @return The scoped id.
	 */
	public static ScopedId of(final String id, final String moduleContextId) {
		return new ScopedId(id, moduleContextId);
	}
	
	/**
	 * Creates a scoped id.
	 * @param id The non null id.
	 * @param moduleContext The optional module context.
	 * @return The scoped id.
	 */
	public static ScopedId of(final String id, final ModuleContext moduleContext) {
		// An empty module context is treated as no scope, so of("a", emptyContext) equals of("a").
		if (moduleContext == null || moduleContext.isEmpty()) {
			return new ScopedId(id, null);
		}
		return new ScopedId(id, moduleContext.getContextValue("."));
	}
	
	/**
	 * Return the non null local id, composed of IDS namespace and the variable
	 * identifier.
	 * @return The non null id.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Return the scope id, composed of module context ids.
	 * @return The scope id or <code>null</code> if not scoped.
	 */
	public String getModuleContextId() {
		return moduleContextId;
	}
	
	/**
	 * Two ids are equal only when both id and moduleContextId match; two null scopes count as
	 * equal.
	 */
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ScopedId)) {
			return false;
		}
		final ScopedId that = (ScopedId) obj;
		if (!ObjectUtils.equals(this.id, that.id)) {
			return false;
		}
		if (!ObjectUtils.equals(this.moduleContextId, that.moduleContextId)) {
			return false;
		}
		return true;
	}
	
	public int hashCode() {
		return id.hashCode() * 31 + (moduleContextId != null ? moduleContextId.hashCode() : 0);
	}
	
	public String toString() {
		// An unscoped id prints as the bare id, and a scoped one as id.scope, for example x.ctx.
		return id + (moduleContextId != null ? "." + moduleContextId : "");
	}

}
