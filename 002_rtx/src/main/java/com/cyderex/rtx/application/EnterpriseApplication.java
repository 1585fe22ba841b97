/*
 * Runs the application that several modules share. Model ids and names come from the application
 * descriptor. Each module gets its own runtime manager, whose directories are replaced by the
 * application's work, log and upload directories. Modules report when they are ready or done, and
 * once every model id has reported, the application starts or stops. On start the application's
 * own runtime comes up before the module managers; on stop the order is reversed.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.ContextFactory;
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
 * An enterprise application implementation.
 */
public final class EnterpriseApplication extends AbstractApplication {

    /**
     * A two-way map from model id to model name. A model without an id is stored under "". Putting
     * a name that is already mapped removes its old id, so ids and names stay one-to-one.
     */
    private final BidiMap models;
    private final Map<String, RTXManager> runtimeMap;
    private final RunningInfo runningInfo;
    /**
     * Model ids that have reported readiness since the set was last cleared.
     */
    private final Set<String> notifiedModuleIds;

    /**
     * Constructs a new EnterpriseApplication starting from a specified configuration.
     * @param configuration the configuration of the enterprise application
     * @throws RTXException if there is an issue on instantiating the application
     */
    protected EnterpriseApplication(RuntimeConfiguration configuration)
			throws RTXException {
        super(configuration);
        models = new DualHashBidiMap();
        runtimeMap = new HashMap<String, RTXManager>();
        runningInfo = new RunningInfo();
        notifiedModuleIds = new HashSet<String>();
        InputStream input = null;
        try {
            // The descriptor is read before any start or session call can happen. A missing or
            // unreadable file fails construction with an RTXException, and the stream is closed
            // either way.
            input = configuration.getResourceLocator().getInputStream(
                    "/descr/_application.descr");
            Element app = new SAXReader().read(input).getRootElement();
            Iterator<?> iterator = app.selectNodes("Model").iterator();
            while (iterator.hasNext()) {
                Element element = (Element) iterator.next();
                // Every Model element adds one entry, id to element text. If two elements have no
                // id, both map to "", and the later one replaces the earlier.
                models.put(StringUtils.defaultIfEmpty(element.valueOf("@id"), ""), element.getText());
            }
        } catch (Exception e) {
            throw new RTXException("Unable to initialize the application", e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    @Override
    protected RTXManager createApplicationRuntimeManager()
			throws RTXException {
        return new EnterpriseRTXManager(
                appConfig,
                getApplicationContext(),
                this);
    }

    @Override
    protected SessionManager createApplicationSessionManager()
			throws RTXException {
        // Sessions can be created only while the application is starting or started. In any other
        // state this throws.
        synchronized (runningInfo) {
            if (!runningInfo.isStarting() && !runningInfo.isStarted()) {
                throw new RTXException("Application not already started");
            }
        }
        return new EnterpriseSessionManager(this);
    }

    @Override
    public RTXManager createRuntimeManager(
            RuntimeConfiguration config) throws RTXException {
        RTXManager rtx;
        synchronized (runtimeMap) {
            // Each module id may be registered only once. A second call with the same id throws
            // and leaves the first manager in place.
            if (runtimeMap.containsKey(config.getId())) {
                throw new RTXException("Runtime manager already created for module '" + config.getName()+ "[" + config.getId() + "]'");
            }
            // The first module registered also starts the application-level runtime manager, so
            // that it is running before any module manager exists.
            if (runtimeMap.isEmpty()) {
                getRuntimeManager().start();
            }
            String moduleWorkDir = appConfig.getWorkDirectory();
            Map<String, String> origProperties = config.getProperties();
            Map<String, String> origVariables = config.getVariables();
            String name = config.getName();
            // The module keeps its own id, name, resource locator and class loader, but uses the
            // application's work directory.
            RuntimeConfiguration rtxConfig = new RuntimeConfiguration(config.getId(), config.getName(), 
                    config.getResourceLocator(), moduleWorkDir);
            rtxConfig.getProperties().putAll(origProperties);
            rtxConfig.getVariables().putAll(origVariables);
            rtxConfig.loadProperties("WEB-INF/conf/RTXConfig.properties", "/CydeRex.properties");
            // These puts come after the property files are loaded, so they replace any loaded
            // value for the same keys. With a name of "crm", redeployFile becomes "_redeploy.crm",
            // and logs and uploads go to the application's absolute directories.
            rtxConfig.getProperties().put("redeployDirectory", "");
            rtxConfig.getProperties().put("redeployFile", "_redeploy." + name);
            rtxConfig.getProperties().put("logDirectoryIsAbsolute", "true");
            rtxConfig.getProperties().put("logDirectory", appConfig.getLogDirectory());
            rtxConfig.getProperties().put("uploadDirectoryIsAbsolute", "true");
            rtxConfig.getProperties().put("uploadDirectory", appConfig.getUploadDirectory());
            rtxConfig.setClassLoader(config.getClassLoader());
            rtxConfig.configure();
            rtx = new ApplicationDelegatedRTXManager(
                    rtxConfig,
                    ContextFactory.createNewApplicationContext(applicationContext),
                    this);
            // The map is keyed by the id of the copied configuration, which equals config.getId().
            // That is the same key the duplicate check above tests.
            runtimeMap.put(rtxConfig.getId(), rtx);
        }
        return rtx;
    }

    @Override
    public RTXManager getRuntimeManager(String moduleId) throws RTXException {
        synchronized (runtimeMap) {
            return runtimeMap.get(moduleId);
        }
    }

    @Override
    public String getName() {
        return getConfiguration().getName();
    }

    @Override
    public String getModelName(String modelId) {
        return (String) models.get(modelId);
    }

    @Override
    public String getModelId(String modelName) {
        return (String) models.getKey(modelName);
    }

    @Override
    public Set<String> getModelIds() {
        return Collections.unmodifiableSet(models.keySet());
    }

    @Override
    public void notifyCanStart(String modelId) {
        synchronized (notifiedModuleIds) {
            notifiedModuleIds.add(modelId);
            // Start fires only when every model id from the descriptor is in the set. With models
            // {"", "crm"}, reports for "crm" and then "" trigger it. The set is then cleared, so
            // the next round of reports begins empty.
            if (notifiedModuleIds.containsAll(models.keySet())) {
                notifiedModuleIds.clear();
                start();
            }
        }
    }

    @Override
    public void notifyCanStop(String modelId) {
        synchronized (notifiedModuleIds) {
            notifiedModuleIds.add(modelId);
            // This uses the same set that notifyCanStart fills, and it clears the set once all
            // model ids are present.
            if (notifiedModuleIds.containsAll(models.keySet())) {
                notifiedModuleIds.clear();
                stop();
            }
        }
    }

    @Override
    public void start() {
        synchronized (runningInfo) {
            // Only a stopped application starts, so repeated or concurrent calls do nothing while
            // it is starting or started. Holding runningInfo for the whole sequence keeps
            // createApplicationSessionManager from seeing a half-finished state.
            if (!runningInfo.isStopped()) {
                return;
            }
            runningInfo.aboutToStart();
            // The application runtime comes up before each registered module manager. A module
            // registered later is started in createRuntimeManager instead.
            super.start();
            synchronized (runtimeMap) {
                for (RTXManager rtx : runtimeMap.values()) {
                    rtx.start();
                }
            }
            runningInfo.started();
        }
    }

    @Override
    public void stop() {
        synchronized (runningInfo) {
            // Only a fully started application stops. A call during start-up or shutdown returns
            // without effect.
            if (!runningInfo.isStarted()) {
                return;
            }
            runningInfo.aboutToStop();
            // Module managers stop before the application runtime they were created under, which
            // is the reverse of the start order.
            synchronized (runtimeMap) {
                for (RTXManager rtx : runtimeMap.values()) {
                    rtx.stop();
                }
            }
            super.stop();
            runningInfo.stopped();
        }
    }
}
