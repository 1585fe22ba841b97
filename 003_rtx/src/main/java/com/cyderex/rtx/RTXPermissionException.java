package com.cyderex.rtx;

/**
 * This class represents a permission exception.
 */
public class RTXPermissionException extends Exception{
	/**
	 * The UID is fixed, so serialized instances stay readable after edits that keep the fields
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Both ids are stored exactly as given, with no null check, and can only be read back.
	 */
	private String targetId;
	private String protectedModuleId;
	
	/**
	 * Creates a new permission exception with the given attributes.
	 * @param msg exception message
	 * @param targetId name of the target service of the blocked access
	 * @param protectedModuleId protected module name.
	 */
	public RTXPermissionException(String msg, String targetId, String protectedModuleId) {
		super(msg);
		this.targetId = targetId;
		this.protectedModuleId = protectedModuleId;
	}
	
	/**
	 * Returns the name of the target service of the blocked access.
	 * @return the name of the target service of the blocked access.
	 */
	public String getTargetId(){
		return targetId;
	}
	
	/**
	 * @return the name of the highest protected module.
	 */
	public String getProtectedModuleId() {
		return protectedModuleId;
	}
	
}
