/*
 * Declares what the application offers its parts: configuration property keys, the application
 * context and domain model, and runtime managers looked up by model id or created from a
 * configuration. It also exposes the session manager, resource streams, mappings between model ids
 * and names, start and stop with per-model notifications, and scheduling of idle operations.
 * EnterpriseSessionManager reads descriptors through getResourceStream, walks getModelIds and
 * getRuntimeManager(modelId), and registers its validator through scheduleOperation.
 */
package com.cyderex.rtx.application;

import com.cyderex.commons.lang.StringCache;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.ApplicationContext;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public interface RTXApplication {

	String APP_CLUSTERED_FLAG_CONF_PROP_KEY = "clusteredDeploy";

	String CLUSTER_NODE_CONF_PROP_KEY = "clusterNode";

	String APPLICATION_CONTEXT_PATH_PROP_KEY = "applicationContextPath";

	String APPLICATION_DOMAIN_PROP_KEY = "applicationDomain";

	public ApplicationContext getApplicationContext();

	public DomainModel getDomainModel();

	public RTXManager createRuntimeManager(RuntimeConfiguration conf)
			throws RTXException;

	public RTXManager getRuntimeManager(String modelId) throws RTXException;

	public RTXManager getRuntimeManager() throws RTXException;

	public SessionManager getSessionManager() throws RTXException;

	public InputStream getResourceStream(String path) throws IOException;

	public RuntimeConfiguration getConfiguration();

	public StringCache getStringCache();

	public String getName();

	public String getModelName(String modelId);

	public String getModelId(String modelName);

	public Set<String> getModelIds();

	void notifyCanStart(String modelId);

	public void start();

	public void stop();

	void notifyCanStop(String modelId);

	/**
	 * EnterpriseSessionManager uses this single-argument form for its session validator.
	 */
	public void scheduleOperation(IdleThread.IOperation operation);

	public void scheduleOperation(IdleThread.IOperation operation, RTXManager pageManager);

	public void unscheduleOperation(IdleThread.IOperation operation);

	public void unscheduleOperations(RTXManager pageManager);

}
