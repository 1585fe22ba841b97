/*
 * Declares what an application exposes to the runtime. This covers its context map, data model,
 * per-model runtime managers, session manager, descriptor resources, configuration, model id and
 * name lookups, and start and stop. It also covers the scheduling of periodic operations,
 * optionally grouped by runtime manager.
 */
package com.cyderex.rtx.application;

import com.cyderex.commons.lang.StringCache;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public interface RTXApplication {
    /**
     * Names of configuration properties; each constant holds the key string itself.
     */
    final String APP_CLUSTERED_FLAG_CONF_PROP_KEY = "clusteredDeploy";
    final String CLUSTER_NODE_CONF_PROP_KEY = "clusterNode";
    final String APPLICATION_CONTEXT_PATH_PROP_KEY = "applicationContextPath";
    final String APPLICATION_DOMAIN_PROP_KEY = "applicationDomain";

    /**
     * Returns a <tt>Map</tt> containing the context of this
     * <tt>RTXApplication</tt>.
     * 
     * @return A <tt>Map</tt> containing the context of this
     * <tt>RTXApplication</tt>.
     */
    Map getApplicationContext();

    RTXDataModel getDataModel();

    RTXManager createRuntimeManager(RuntimeConfiguration runtimeConfig)
            throws RTXException;

    RTXManager getRuntimeManager(String modelId) throws RTXException;

    RTXManager getRuntimeManager() throws RTXException;

    RTXSessionManager getSessionManager() throws RTXException;

    /**
     * EnterpriseSessionManager opens /descr/_application.descr and /descr/_model.descr through
     * this and closes the streams itself.
     */
    InputStream getResourceStream(String fileName) throws IOException;

    RuntimeConfiguration getConfiguration();

    StringCache getStringCache();

    /**
     * Returns the name of this <tt>RTXApplication</tt>.
     * 
     * @return the name of this <tt>RTXApplication</tt>.
     */
    String getName();

    String getModelName(String modelId);

    String getModelId(String modelName);

    Set getModelIds();

    void notifyCanStart(String modelId);

    /**
     * Starts this <tt>RTXApplication</tt>.
     */
    void start();

    /**
     * Stops this <tt>RTXApplication</tt>.
     */
    void stop();

    void notifyCanStop(String modelId);

    /**
     * EnterpriseSessionManager hands its timeout sweep to this. When the operation is run by
     * IdleThread, its execute must return true for it to stay scheduled.
     */
    void scheduleOperation(IdleThread.IOperation operation);

    void scheduleOperation(IdleThread.IOperation operation,
            RTXManager runtimeManager);

    void unscheduleOperation(IdleThread.IOperation operation);

    void unscheduleOperations(RTXManager runtimeManager);

}
