/*
 * Single-model application in which one DefaultRTXManager serves every request. Per-module lookups
 * and createRuntimeManager all return that shared manager. Name and id queries answer with the
 * configuration's own values whatever the argument, and there is no session manager.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DefaultApplication extends AbstractApplication {

    public DefaultApplication(RuntimeConfiguration configuration) throws RTXException {
        super(configuration);
    }

    protected RTXManager createApplicationRuntimeManager() throws RTXException {
        return new DefaultRTXManager(appConfig, getApplicationContext(), this);
    }

    protected SessionManager createApplicationSessionManager() throws RTXException {
        return null;
    }

    /**
     * Returns null directly, without the base class's lazy creation.
     */
    @Override
    public SessionManager getSessionManager() throws RTXException {
        return null;
    }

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
     * Holds exactly the configuration's id, and the returned set cannot be modified.
     */
    public Set<String> getModelIds() {
        Set<String> temp = new HashSet<String>();
        temp.add(getConfiguration().getId());
        return Collections.unmodifiableSet(temp);
    }

}
