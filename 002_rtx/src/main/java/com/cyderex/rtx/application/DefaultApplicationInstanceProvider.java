/*
 * Default provider used by ApplicationFactory. Each getInstance call builds a new
 * DefaultApplication from the stored configuration.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.RuntimeConfiguration;

public class DefaultApplicationInstanceProvider implements ApplicationInstanceProvider {
    protected RuntimeConfiguration configuration;
    
    public DefaultApplicationInstanceProvider(RuntimeConfiguration configuration) {
        this.configuration = configuration;
    }

    public RTXApplication getInstance() throws RTXException {
        return new DefaultApplication(configuration);
    }

}
