/*
 * Service contract, registered under the key "_access". It reports a model-element domain name,
 * whether a group may use a module in a navigation context, and a group OID to use for a module.
 */
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

public interface AccessService extends Service {
	String RTX_KEY = "_access";
	String getModelElementDomainName();
	boolean isAccessGranted(String groupOid, String moduleId, NavigationContext rtx) throws RTXException;
	String getValidGroupOid(String groupOid, String moduleId, NavigationContext rtx) throws RTXException;
}
