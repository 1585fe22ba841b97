/*
 * Checked exception that carries, along with its message, the id of a target and the id of the
 * protected module involved, both as given by the caller.
 */
package com.cyderex.rtx.security;

public class PermissionException extends Exception {
	private static final long serialVersionUID = 1L;

	private String targetId;

	private String protectedModuleId;

	public PermissionException(String msg, String targetId,
			String protectedModuleId) {
		super(msg);
		this.targetId = targetId;
		this.protectedModuleId = protectedModuleId;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getProtectedModuleId() {
		return protectedModuleId;
	}
}
