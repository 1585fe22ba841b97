package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.ApplicationContext;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.ServiceProvider;
import com.cyderex.rtx.page.PageService;

/**
 * An RTXManager implementation for operations relative to enterprise application context.
 */
public class EnterpriseRTXManager extends DefaultRTXManager {

    /**
     * Constructs a new EnterpriseRTXManager.
     * @param configuration the configuration of the runtime
     * @param applicationContext the context of the enterprise application
     * @param application the reference to the enterprise application
     * @throws RTXException if there is an issue on runtime creation
     */
    public EnterpriseRTXManager(RuntimeConfiguration configuration,
                                ApplicationContext applicationContext,
                                RTXApplication application) throws RTXException {
        super(configuration, applicationContext, application);
    }

    @Override
    protected ServiceProvider createServiceProvider() {
        // Application-level services are resolved from the "descr" location.
        return new ServiceProvider(this, "descr");
    }

    @Override
    public PageService getPageService(String id)
			throws RTXException {
        // Page and view component services exist only at module level. Here they fail with an
        // unchecked exception, not RTXException.
        throw new UnsupportedOperationException("Page services are not available at application level");
    }

    @Override
    public ViewComponentService getViewComponentService(String id)
			throws RTXException {
        throw new UnsupportedOperationException("View component services are not available at application level");
    }
}
