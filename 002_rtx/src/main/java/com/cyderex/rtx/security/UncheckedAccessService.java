/*
 * Access service that performs no checks. Every access check returns true, every group lookup
 * returns "0", and it reports no module domain name. It uses no data source.
 */
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

public class UncheckedAccessService extends AbstractService implements
		AccessService, UncollectableService {

	public UncheckedAccessService(String id, RTXManager rtx, Element descr) {
		super(id, rtx, descr);
	}

	@Override
	public String getModelElementDomainName() {
		return null;
	}

	@Override
	public String getValidGroupOid(String userOid, String protectedModuleId,
			NavigationContext context) throws RTXException {
		return "0";
	}

	@Override
	public boolean isAccessGranted(String groupOid, String protectedModuleId,
			NavigationContext context) throws RTXException {
		return true;
	}

}
