/*
 * Access service that grants everything: it reports group "0" as valid for any user and module,
 * grants access for any group and module, and has no module domain name, while dispose does
 * nothing.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXAccessService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;

import java.util.Map;

import org.dom4j.Element;

public class UncheckedAccessService extends AbstractService implements RTXAccessService, RTXUncollectableService {
	public UncheckedAccessService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}
	public String getModuleDomainName() {
		return null;
	}
	public String getValidGroupOid(String userOid, String protectedModuleId, Map localContext, Map sessionContext)
			throws RTXException {
		// The same group id is returned whatever the user or module, and neither context map is
		// read.
		return "0";
	}
	public boolean isAccessGranted(String groupOid, String protectedModuleId, Map localContext, Map sessionContext)
			throws RTXException {
		return true;
	}
	public void dispose() {
	}
}
