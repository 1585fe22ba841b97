/*
 * Builds the application from the Model entries of /descr/_application.descr and keeps one runtime
 * manager per module, running their lifecycle together with its own. The constructor fills a
 * two-way id/name map from the descriptor. createRuntimeManager rebuilds a module's configuration
 * around the application's work, log and upload directories and stores the resulting manager by
 * module id. start and stop run the application's own lifecycle and every stored module manager,
 * guarded by runningInfo; notifyCanStart and notifyCanStop call them only once every model id has
 * reported. Where both locks are held, runningInfo is taken before runtimeMap.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.RunningInfo;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * RTX application based on one or more modules.
 */
public final class EnterpriseApplication extends AbstractApplication {

	/**
	 * Model id to model name; being a BidiMap, it also answers name to id, and a repeated id or a
	 * repeated name replaces the earlier entry on that side.
	 */
	private final BidiMap models = new DualHashBidiMap();
	/**
	 * Module id to the manager built by createRuntimeManager, guarded by its own monitor.
	 */
	private final Map runtimeMap = new HashMap();
	private final RunningInfo runningInfo = new RunningInfo();
	/**
	 * Ids reported since the last completed round, shared by notifyCanStart and notifyCanStop and
	 * cleared whenever a round completes.
	 */
	private final Set notifiedModuleIds = new HashSet();

	protected EnterpriseApplication(RuntimeConfiguration configuration)
			throws RTXException {
		super(configuration);

		InputStream input = null;
		try {
			input = configuration.getResourceLocator().getInputStream(
					"/descr/_application.descr");
			Element app = new SAXReader().read(input).getRootElement();

			// A Model element without an id attribute is stored under the empty string; the
			// element text is the name.
			for (Iterator iterator = app.selectNodes("Model").iterator(); iterator
					.hasNext();) {
				Element element = (Element) iterator.next();
				models.put(
						StringUtils.defaultIfEmpty(element
								.valueOf("@id"), ""), element.getText());
			}
		} catch (Exception e) {
			// Any failure, including an unreadable or malformed descriptor, surfaces as one
			// RTXException.
			throw new RTXException("Unable to initialize the application", e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	protected RTXManager createApplicationRuntimeManager() throws RTXException {
		return new EnterpriseRTXManager(appConfig, getApplicationContext(),
				this);
	}

	protected RTXSessionManager createApplicationSessionManager()
			throws RTXException {

		// Session managers can only be created while the application is starting or started;
		// otherwise the exception reports the current status.
		synchronized (runningInfo) {
			if (!runningInfo.isStarting() && !runningInfo.isStarted()) {
				throw new RTXException(new StringBuffer(
						"Application not already started (status: ").append(
						runningInfo).append(")").toString());
			}
		}

		return new EnterpriseSessionManager(this);
	}

	public RTXManager createRuntimeManager(RuntimeConfiguration config)
			throws RTXException {
		RTXManager rtx;
		synchronized (runtimeMap) {

			// Only one manager is allowed per module id; a second call for the same id throws.
			if (runtimeMap.containsKey(config.getId())) {
				throw new RTXException(new StringBuffer(
						"Runtime manager already created for module '").append(
						config.getName()).append("[").append(config.getId())
						.append("]'").toString());
			}
			// The first module to register starts the application-level runtime manager from the
			// superclass.
			if (runtimeMap.isEmpty()) {
				getRuntimeManager().start();
			}
			// The module's properties, variables, name and class loader are captured first,
			// because config is then replaced by a new configuration rooted at the application
			// work directory.
			String moduleWorkDir = appConfig.getWorkDirectory();

			Map origProperties = config.getProperties();
			Map origVariables = config.getVariables();
			String name = config.getName();
			ClassLoader origClassLoader = config.getClassLoader();
			config = new RuntimeConfiguration(config.getId(), config.getName(),
					config.getResourceLocator(), moduleWorkDir);
			config.getProperties().putAll(origProperties);
			config.getVariables().putAll(origVariables);
			config.loadProperties("WEB-INF/conf/RTXConfig.properties",
					"/CydeRex.properties");

			// These entries are put after loadProperties, so they override any loaded value; for a
			// module named "shop" the redeploy file is "_redeploy.shop".
			config.getProperties().put("redeployDirectory", "");
			config.getProperties().put("redeployFile",
					new StringBuffer("_redeploy.").append(name).toString());

			config.getProperties().put("logDirectoryIsAbsolute", "true");
			config.getProperties().put("logDirectory",
					appConfig.getLogDirectory());

			config.getProperties().put("uploadDirectoryIsAbsolute", "true");
			config.getProperties().put("uploadDirectory",
					appConfig.getUploadDirectory());

			// The new configuration does not carry the class loader over, so the original one is
			// set again before configure.
			config.setClassLoader(origClassLoader);
			config.configure();

			rtx = new ApplicationDelegatedRTXManager(config, ContextFactory
					.createNewApplicationContext(), this);
			runtimeMap.put(config.getId(), rtx);
		}
		return rtx;
	}

	public RTXManager getRuntimeManager(String moduleId) throws RTXException {
		synchronized (runtimeMap) {
			return (RTXManager) runtimeMap.get(moduleId);
		}
	}

	public String getName() {
		return getConfiguration().getName();
	}

	public String getModelName(String modelId) {
		return (String) models.get(modelId);
	}

	public String getModelId(String modelName) {
		return (String) models.getKey(modelName);
	}

	public Set getModelIds() {
		return Collections.unmodifiableSet(models.keySet());
	}

	/**
	 * For models {a, b}: notifying a does nothing; notifying b makes the set contain both, so it
	 * is cleared and start runs. Ids not in the model map never block a round, and with no models
	 * the first notice triggers at once.
	 */
	public void notifyCanStart(String modelId) {
		synchronized (notifiedModuleIds) {
			notifiedModuleIds.add(modelId);
			if (notifiedModuleIds.containsAll(models.keySet())) {
				notifiedModuleIds.clear();
				start();
			}
		}
	}

	public void notifyCanStop(String modelId) {
		synchronized (notifiedModuleIds) {
			notifiedModuleIds.add(modelId);
			if (notifiedModuleIds.containsAll(models.keySet())) {
				notifiedModuleIds.clear();
				stop();
			}
		}
	}

	public void start() {
		synchronized (runningInfo) {
			// Starting is allowed only from the stopped state, so repeated calls do nothing; the
			// application starts before its modules and, in stop, after them.
			if (!runningInfo.isStopped()) {
				return;
			}
			runningInfo.aboutToStart();
			super.start();
			synchronized (runtimeMap) {
				for (Iterator iterator = runtimeMap.values().iterator(); iterator
						.hasNext();) {
					RTXManager module = (RTXManager) iterator.next();
					module.start();
				}
			}
			runningInfo.started();
		}
	}

	public void stop() {
		synchronized (runningInfo) {
			// Stopping is allowed only from the started state, so a stop during start-up does
			// nothing.
			if (!runningInfo.isStarted()) {
				return;
			}
			runningInfo.aboutToStop();
			synchronized (runtimeMap) {
				for (Iterator iterator = runtimeMap.values().iterator(); iterator
						.hasNext();) {
					RTXManager module = (RTXManager) iterator.next();
					module.stop();
				}
			}
			super.stop();
			runningInfo.stopped();
		}
	}

}
