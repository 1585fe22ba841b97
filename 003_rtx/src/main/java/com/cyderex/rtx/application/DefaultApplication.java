/*
 * Runtime application with a single runtime manager built from the application configuration and
 * no session manager. Each lookup by module id, model name or configuration ignores its argument
 * and answers with the result of getRuntimeManager() or with the name and id of the one
 * configuration.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete implementation of an {@link RTXApplication},
 * i.e., a runtime application with a single runtime manager and
 * no session manager.
 */
public final class DefaultApplication extends AbstractApplication {

    /**
     * Constructor method.
     *
     * @param configuration runtime configuration.
     *
     * @throws RTXException if an error occurred during instantiation.
     */
    public DefaultApplication(RuntimeConfiguration configuration) throws RTXException {
        super(configuration);
    }

    protected RTXManager createApplicationRuntimeManager() throws RTXException {
        // The manager receives the application configuration, the application context and this
        // application itself.
        return new DefaultRTXManager(appConfig, getApplicationContext(), this);
    }

    /**
     * Returning null means no session manager is created, and getSessionManager likewise returns
     * null.
     */
    protected RTXSessionManager createApplicationSessionManager() throws RTXException {
        return null;
    }

    public RTXSessionManager getSessionManager() throws RTXException {
        return null;
    }

    /**
     * The passed configuration is not used; callers get whatever getRuntimeManager() returns.
     */
    public RTXManager createRuntimeManager(RuntimeConfiguration configuration) throws RTXException {
        return getRuntimeManager();
    }

    public RTXManager getRuntimeManager(String moduleId) throws RTXException {
        return getRuntimeManager();
    }

    public String getName() {
        return getConfiguration().getName();
    }

    public String getModelName(String moduleId) {
        return getConfiguration().getName();
    }

    public String getModelId(String modelName) {
        return getConfiguration().getId();
    }

    /**
     * The set holds exactly one id, the configuration's own.
     */
    public Set getModelIds() {
        HashSet temp = new HashSet();
        temp.add(getConfiguration().getId());
        return Collections.unmodifiableSet(temp);
    }
}
