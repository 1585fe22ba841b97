/*
 * Runtime service for access checks: it tells whether a privilege is granted for a domain id and
 * picks a valid group oid for a privilege from session data.
 */
package com.cyderex.rtx;

import java.util.Map;

public interface RTXAccessService extends RTXService {
  public static final String RTX_KEY = "_access";

  public String getModuleDomainName();
	public boolean isAccessGranted(String domainId, String accessPrivilege, Map requestContext, Map sessionContext) throws RTXException;
	public String getValidGroupOid(String defaultGroupOid, String accessPrivilege, Map oidFilter, Map sessionContext) throws RTXException;
}
