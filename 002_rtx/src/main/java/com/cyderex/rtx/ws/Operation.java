/*
 * Maps the codes "C", "R", "U" and "D" to CRUD operations, and any other string, null included, to
 * NONE.
 */
package com.cyderex.rtx.ws;

public enum Operation {
	CREATE, READ, UPDATE, DELETE, NONE;

	public static Operation of(String operationStr) {
		if("C".equals(operationStr)) 
			return CREATE;
		if("R".equals(operationStr)) 
			return READ;
		if("U".equals(operationStr)) 
			return UPDATE;
		if("D".equals(operationStr)) 
			return DELETE;
		return NONE;
	}
}
