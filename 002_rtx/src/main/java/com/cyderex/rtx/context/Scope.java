/*
 * The lifetimes a context can have. EmptyContext keeps one instance per value.
 */
package com.cyderex.rtx.context;

public enum Scope {

	REQUEST, SESSION, FORM, APPLICATION; 
	
}
