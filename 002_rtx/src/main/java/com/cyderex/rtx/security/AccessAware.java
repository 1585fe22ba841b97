/*
 * Contract for an object that decides whether it is accessible in a given navigation context.
 */
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;

public interface AccessAware {
	boolean isAccessible(NavigationContext rtx) throws RTXException;
}
