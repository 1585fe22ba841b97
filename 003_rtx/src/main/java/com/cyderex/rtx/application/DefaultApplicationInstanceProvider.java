/*
 * Supplies RTXApplication instances to ApplicationFactory by building a DefaultApplication from
 * the runtime configuration fixed at construction.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.RuntimeConfiguration;

/**
 * Default implementation of {@link ApplicationFactory.RTXApplicationInstanceProvider}.
 */
public class DefaultApplicationInstanceProvider implements
        ApplicationFactory.RTXApplicationInstanceProvider {

    /**
     * Runtime configuration.
     */
    protected RuntimeConfiguration configuration;

    /**
     * Constructor.
     * 
     * @param configuration runtime configuration
     */
    public DefaultApplicationInstanceProvider(RuntimeConfiguration configuration) {
        this.configuration = configuration;
    }

    public RTXApplication getInstance() throws RTXException {
        // Each call constructs a new application from the same configuration, and nothing is
        // cached here.
        return new DefaultApplication(configuration);
    }
}
