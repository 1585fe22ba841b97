/*
 * Runtime manager at application level: it builds its service provider over "descr" and rejects
 * page and content unit service requests with UnsupportedOperationException, leaving those
 * services to module-level managers.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.ServiceProvider;

import java.util.Map;

/**
 * RTX runtime manager working at the level of an
 * {@link EnterpriseApplication}.
 */
public class EnterpriseRTXManager extends DefaultRTXManager {

	public EnterpriseRTXManager(RuntimeConfiguration configuration,
			Map applicationContext, RTXApplication application)
			throws RTXException {
		super(configuration, applicationContext, application);
	}

	protected ServiceProvider createServiceProvider() {
		return new ServiceProvider(this, "descr");
	}

	/**
	 * The exception is unchecked, so callers must avoid asking this manager for these services
	 * rather than catching RTXException.
	 */
	public RTXPageService getPageService(String id) throws RTXException {
		throw new UnsupportedOperationException(
				"Page services are not available at application level");
	}

	public RTXContentUnitService getContentUnitService(String id)
			throws RTXException {
		throw new UnsupportedOperationException(
				"Content unit services are not available at application level");
	}
}
