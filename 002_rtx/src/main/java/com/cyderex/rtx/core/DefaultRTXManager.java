/*
 * Runtime manager that joins a runtime configuration, a shared application context and an owning
 * application to a registry of services looked up by id. The constructor seeds the context with id
 * and name entries, then builds the service provider and the registry from it. start() loads the
 * model service, sets up each data source, starts the auto-load services and schedules
 * auto-deploy. stop() unschedules operations, disposes the registry and clears disposable context
 * entries. Both lifecycle methods lock runningInfo and install this manager on the thread-local
 * context, restoring the caller's context afterward. Typed getters fetch a service by id and throw
 * a logged RTXException when its type does not match.
 */
package com.cyderex.rtx.core;

import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.data.DisposerProvider;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.Disposable;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Resettable;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.Startable;
import com.cyderex.rtx.application.IdleThread;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.ApplicationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.datasource.HibernateService;
import com.cyderex.rtx.debug.DebugAgent;
import com.cyderex.rtx.debug.DefaultDebugAgent;
import com.cyderex.rtx.events.EventHandler;
import com.cyderex.rtx.links.LinkService;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.Statistics;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.AccessService;
import com.cyderex.rtx.security.AuthenticationService;
import com.cyderex.rtx.security.CredentialsService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * {@link RTXManager} interface implementation.
 * 
 */
public class DefaultRTXManager implements RTXManager {

    protected final RuntimeConfiguration configuration;
    /**
     * Shared mutable context: the constructor seeds it, and stop() locks it while resetting and
     * removing entries.
     */
    protected final ApplicationContext applicationContext;
    protected final RTXApplication application;

    protected Log log;

    /** Tracks the start/stop state of the manager. */
    private final RunningInfo runningInfo;

    /**
     * Answers every getService and serviceExists call and is disposed as a whole by stop().
     */
    private final ServiceRegistry serviceRegistry;

    /** Debug agent. Available only if system property com.cyderex.rtx.debug is true. */
    private DebugAgent debugAgent;
    /**
     * This class is responsible for provide an object which is able to create services on demand.
     */
    private final ServiceProvider serviceProvider;
    /**
     * Null when autoDeployEnabled is false. Otherwise it is scheduled on the application at the
     * end of each start() and unscheduled by stop().
     */
    private IdleThread.IOperation autoDeployOperation;

    /**
     * Creates a new RTX runtime manager.
     * 
     * @param config Runtime configuration
     * @param applicationContext Application context
     * @param application Owning application
     * @throws RTXException If a runtime error prevents the creation of the runtime manager
     */
    public DefaultRTXManager(RuntimeConfiguration config, ApplicationContext applicationContext, RTXApplication application)
            throws RTXException {
        this.runningInfo = new RunningInfo();
        this.configuration = config;
        this.applicationContext = applicationContext;
        this.application = application;
        this.log = LogFactory.getLog(DefaultRTXManager.class);
        // Both modelElementId and modelElementName receive the configuration id; only webAppName
        // takes the configuration name.
        applicationContext.set("modelElementId", config.getId());
        applicationContext.set("modelElementName", config.getId());
        applicationContext.set("webAppName", config.getName());

        // CLASS_LOADER is a static field, so this setting applies to the shared Groovy class
        // loader and not just to this manager.
        GroovyHelper.CLASS_LOADER.setDebugStratumEnabled(false);

        // The provider has to exist first because the registry is built from it. Both come from
        // overridable factory methods.
        serviceProvider = createServiceProvider();
        serviceRegistry = createServiceRegistry(serviceProvider);

        // The second argument is the default, so auto-deploy is on when the property is absent.
        autoDeployOperation = config.getBooleanProperty("autoDeployEnabled", true)
                ? new AutoDeployOperation(this)
                : null;
    }

    protected ServiceProvider createServiceProvider() {
        return new ServiceProvider(this);
    }
    
    protected ServiceRegistry createServiceRegistry(ServiceProvider serviceProvider) {
        // The one-argument lookup supplies the flag telling the registry whether to hold services
        // through soft references.
        return new ServiceRegistry(serviceProvider, configuration.getBooleanProperty("useSoftReference"));
    }

    public String getId() {
        return configuration.getId();
    }

    public void start() {
        // The caller's thread-local context is copied here and restored in the finally block. This
        // keeps the manager set below from leaking into the calling thread after start returns or
        // throws.
        Map<?, ?> oldThreadContext = ThreadLocalContext.getContextCopy();
        try {
            ThreadLocalContext.setRTXManager(this);
            synchronized (runningInfo) {
                // Only a stopped manager starts. Any other state makes a repeated call return at
                // once, and the runningInfo lock serializes concurrent callers.
                if (!runningInfo.isStopped()) {
                    return;
                }
                runningInfo.aboutToStart();
                if (log != null) {
                    log.info("Starting runtime manager");

                    // Version logging is best effort: any Exception from the model service here is
                    // swallowed, and a real model-service failure is reported just below.
                    try {
                        String appVersion = getModelService().getProjectProperty("applicationVersion");
                        if (!StringUtils.isBlank(appVersion)) {
                            log.info("Application Version: " + appVersion);
                        }
                        log.info("CydeRex Version: " + getModelService().getCydeRexVersion());
                        log.info("CydeRex Build Id: " + getModelService().getCydeRexBuildId());
                        log.info("Java Runtime Name: " + SystemUtils.JAVA_RUNTIME_NAME);
                        log.info("Java Runtime Version: " + SystemUtils.JAVA_RUNTIME_VERSION);
                        log.info("Java Vendor: " + SystemUtils.JAVA_VENDOR);
                    } catch (Exception t) {
                        // ignore version info
                    }
                }
                ModelService modelService = null;
                // On failure the state goes back to stopped before the exception is rethrown, so a
                // later start() can try again.
                try {
                    modelService = getModelService();
                } catch (Throwable t) {
                    runningInfo.stopped();
                    throw new RuntimeException("Cannot initialize the model-service", t);
                }
                DomainModel domainModel = null;
                // The finally block resets the state to stopped when no domain model was obtained,
                // whether getDomainModel threw or returned null.
                try {
                    domainModel = modelService.getDomainModel();
                } finally {
                    if (domainModel == null) {
                        runningInfo.stopped();
                    }
                }
                boolean verifyConnection = configuration.getBooleanProperty("verifyDatabaseConnectionsOnStartup");
                // Data sources are handled one at a time, and a failure is logged and skipped, so
                // one bad source does not block the others or the startup. A connection is
                // verified only when the property is true, the service is a HibernateService and
                // its database is not volatile.
                for (DataSourceModel dataSource : domainModel.getDataSourceModels()) {
                    try {
                        DataSourceService dataSourceService = DataSourceService.get(dataSource.getId(), this);
                        if (verifyConnection && dataSourceService instanceof HibernateService) {
                            if (log.isDebugEnabled()) {
                                log.debug("Verifying database connection " + dataSource);
                            }
                            if (!((HibernateService) dataSourceService).isVolatileDatabase()) {
                                ((HibernateService) dataSourceService).verifyConnection();
                                log.debug("Connection verified for database '" + dataSource + '\'');
                            }
                        }
                    } catch (Throwable t) {
                        log.error("Unable to initialize data-source " + dataSource, t);
                    }
                }
                try {
                    // Ids with no registered service are skipped silently. A service that is not
                    // Startable is reported through the RTXException caught below, and each
                    // failure is logged without stopping the rest. The outer catch covers failure
                    // to read the id list itself.
                    for (String serviceId : getModelService().getAutoLoadServiceIds()) {
                        log.debug("Starting service " + serviceId);
                        try {
                            if (serviceExists(serviceId)) {
                                Service service = getService(serviceId);
                                if (service instanceof Startable) {
                                    ((Startable) service).start();
                                } else {
                                    throw new RTXException(
                                            "Class "+service.getClass().getName()+" does not implement interface "+Startable.class.getName()
                                    );
                                }
                            }
                        } catch (Throwable t) {
                            log.error("Unable to start service " + serviceId, t);
                        }
                    }
                } catch (Throwable t) {
                    log.error("Unable to start the auto-load services", t);
                }
                try {
                	// Runs after the auto-load services have started. A failure here is only
                	// logged and does not keep the manager from reaching the started state.
                	new DataSourcesInitializer(this).initialize();
                } catch (Throwable t) {
                    log.error("Unable to initialize the data sources", t);
                }
                
                if (autoDeployOperation != null) {
                    // This manager is passed as owner, which stop() uses to unschedule the
                    // operation again.
                    application.scheduleOperation(autoDeployOperation, this);
                }

                // Reached even when data sources or services failed, since those errors were only
                // logged.
                runningInfo.started();
            }
        } finally {
            ThreadLocalContext.restoreContext(oldThreadContext);
        }
    }

    public void stop() {
        Map<?, ?> oldThreadContext = ThreadLocalContext.getContextCopy();
        try {
            ThreadLocalContext.setRTXManager(this);
            synchronized (runningInfo) {
                // Only a started manager stops; any other state returns at once.
                if (!runningInfo.isStarted()) {
                    return;
                }
                runningInfo.aboutToStop();
                if (log != null) {
                    log.warn("Stopping runtime manager");
                }
                // Scheduled operations are removed before the services and context entries they
                // may use are disposed.
                application.unscheduleOperations(this);
                // The agent exists only if getDebugAgent created it. Any error while stopping it
                // is ignored so shutdown continues.
                if (debugAgent != null) {
                    try {
                        debugAgent.stop();
                    } catch (Throwable t) {
                    }
                }
                // Registry services are disposed before the context entries are cleaned up below.
                serviceRegistry.dispose();
                // Iterating under the context lock holds off writers that synchronize on the same
                // object. Removing through the iterator avoids a ConcurrentModificationException.
                synchronized (applicationContext) {
                    for (Iterator<Object> iterator = applicationContext.keySet().iterator(); iterator.hasNext();) {
                        Object key = iterator.next();
                        Object object = applicationContext.get(key);
                        // A Resettable entry is reset but kept unless it is also Disposable. A
                        // Disposable entry is disposed and removed. A DisposerProvider entry is
                        // disposed through a new disposer and removed even when that fails. All
                        // other entries stay in the context.
                        if (object instanceof Resettable) {
                            ((Resettable) object).reset();
                        }
                        if (object instanceof Disposable) {
                            ((Disposable) object).dispose();
                            iterator.remove();
                        } else if (object instanceof DisposerProvider) {
                            try {
                                ((DisposerProvider) object).createDisposer().dispose();
                            } catch (Throwable t) {
                                log.error("Unable to perform " + object + " diposition", t);
                            }
                            iterator.remove();
                        }
                    }
                }
                runningInfo.stopped();
            }
        } finally {
            ThreadLocalContext.restoreContext(oldThreadContext);
        }
    }

    public ServiceProvider getServiceProvider() {
        return this.serviceProvider;
    }

    /**
     * T is chosen by the caller, so a type mismatch shows up as a ClassCastException at the
     * caller's assignment, not here.
     */
    public <T extends Service> T getService(String id)
            throws RTXException {
        return (T) this.serviceRegistry.getService(id);
    }
    
    public <T extends Service> T getService(String id, Class<T> clazz)
    		throws RTXException {
    	// The class is handed to the registry, which takes part in resolving the service.
    	return (T) this.serviceRegistry.getService(id, clazz);
    }

    public boolean serviceExists(String id) {
        return serviceRegistry.serviceExists(id);
    }

    /**
     *
     * @param id the service descriptor id
     * @param clazz the type to check against
     * @return true if the descriptor which id is {@code id} is compatible with {@code clazz}
     */
    public boolean isCompatibleServiceType(String id, Class<?> clazz) throws RTXException {
        return serviceRegistry.isCompatibleServiceType(id, clazz);
    }

    public LocalizationService getLocalizationService()
            throws RTXException {
        // Fixed ids are used: _i18n here, _auth and _access below. Each of these getters logs and
        // throws RTXException when the stored service has another type.
        Service service = getService("_i18n");
        if (service instanceof LocalizationService) {
            return (LocalizationService) service;
        }
        RTXException ex = new RTXException("Class " + service.getClass().getName()
                + " does not implement interface " + LocalizationService.class.getName());
        log.error("Could not provide i18n service", ex);
        throw ex;
    }

    public AuthenticationService getAuthenticationService()
            throws RTXException {
        Service service = getService("_auth");
        if (service instanceof AuthenticationService) {
            return (AuthenticationService) service;
        }
        RTXException ex = new RTXException(
                "Class " + service.getClass().getName() + " does not implement interface " + AuthenticationService.class.getName()
                );
        log.error("Could not provide authentication service", ex);
        throw ex;
    }

    public AccessService getAccessService()
            throws RTXException {
        Service service = getService("_access");
        if (service instanceof AccessService) {
            return (AccessService) service;
        }
        RTXException ex = new RTXException("Class " + service.getClass().getName() + " does not implement interface " + AccessService.class.getName());
        log.error("Could not provide access service", ex);
        throw ex;
    }

    public CredentialsService getCredentialService() throws RTXException {
        // Returns null when no credentialsService class is configured. Otherwise every call builds
        // a new instance through the no-argument constructor, and the instance is not put in the
        // registry.
        String credentialServiceClass = configuration.getStringProperty("credentialsService");
        if (StringUtils.isBlank(credentialServiceClass)) {
            return null;
        }
        Object service = null;
        
        try {
            // Any failure to load or instantiate the class, including Errors, is wrapped in
            // RTXException without being logged.
            service = ClassUtils.getClass(credentialServiceClass).newInstance();
        } catch (Throwable t) {
            throw new RTXException("Unable to instantiate the credentials service '" + credentialServiceClass + "'", t);
        }
        
        if (service instanceof CredentialsService) {
            return (CredentialsService) service;
        }
        RTXException ex = new RTXException("Class " + credentialServiceClass + " does not implement interface " + CredentialsService.class.getName());
        log.error("Could not provide credentials service", ex);
        throw ex;
    }
    
    public PageService getPageService(String id)
            throws RTXException {
        // Page, view component, operation, event and link services take a caller-given id and are
        // checked the same way, with the id in brackets in the log message.
        Service service = getService(id);
        if (service instanceof PageService) {
            return (PageService) service;
        }
        RTXException ex = new RTXException("Class " + service.getClass().getName() + " does not implement interface " + PageService.class.getName());
        log.error("[" + id + "]Could not provide page service", ex);
        throw ex;
    }

    public ViewComponentService getViewComponentService(String id)
            throws RTXException {
        Service service = getService(id);
        if (service instanceof ViewComponentService) {
            return (ViewComponentService) service;
        }
        RTXException ex = new RTXException("Class " + service.getClass().getName() + " does not implement interface " + ViewComponentService.class.getName());
        log.error("[" + id + "]Could not provide view component service", ex);
        throw ex;
    }

    public OperationService getOperationService(String id)
            throws RTXException {
        Service service = getService(id);
        if (service instanceof OperationService) {
            return (OperationService) service;
        }
        RTXException ex = new RTXException("Class " + service.getClass().getName() + " does not implement interface " + OperationService.class.getName());
        log.error("[" + id + "]Could not provide operation service", ex);
        throw ex;
    }

    public EventHandler getEventHandler(String id)
            throws RTXException {
        Service service = getService(id);
        if (service instanceof EventHandler) {
            return (EventHandler) service;
        }
        RTXException ex = new RTXException("Class " + service.getClass().getName() + " does not implement interface " + EventHandler.class.getName());
        log.error("[" + id + "]Could not provide event service", ex);
        throw ex;
    }

    public LinkService getLinkService(String id)
            throws RTXException {
        Service service = getService(id);
        if (service instanceof LinkService) {
            return (LinkService) service;
        }
        RTXException ex = new RTXException("Class " + service.getClass().getName() + " does not implement interface " + LinkService.class.getName());
        log.error("[" + id + "]Could not provide link service", ex);
        throw ex;
    }

    public ModelService getModelService()
            throws RTXException {
        // Unlike the other getters, any Exception here is logged and rewrapped in a new
        // RTXException, both registry errors and the mismatch thrown just below.
        try {
            Service service = getService("_model");
            if (service instanceof ModelService) {
                return (ModelService) service;
            }
            throw new RTXException("Class " + service.getClass().getName() +
                    " is not compatible with the class " + ModelService.class.getName()
                    );
        } catch (Exception ex) {
            log.error("Could not provide model service", ex);
            throw new RTXException("Could not provide model service", ex);
        }
    }

    public InputStream getResourceStream(String relativePath)
            throws IOException {
        // Relative paths resolve through the configuration's resource locator. getAppResource
        // below also passes a context argument.
        return configuration.getResourceLocator().getInputStream(relativePath);
    }

    public InputStream getAppResource(String context, String path)
            throws IOException {
        return configuration.getResourceLocator().getAppResource(context, path);
    }

    public RuntimeConfiguration getConfiguration() {
        return configuration;
    }

    public RTXApplication getApplication() throws RTXException {
        return application;
    }

    public ScopedContext getApplicationContext() {
        return applicationContext;
    }

    public DebugAgent getDebugAgent() throws RTXException {
        // The agent is created only when the property equals exactly the string true, and the same
        // agent is reused after that. Otherwise this returns whatever agent already exists, or
        // null if none was created.
        if ("true".equals(System.getProperty("com.cyderex.rtx.debug"))) {
            if (debugAgent == null) {
                debugAgent = new DefaultDebugAgent(this);
            }
        }
        return debugAgent;
    }

    public Statistics getStatistics() {
        // Each call returns a new view object whose counts read the registry at call time rather
        // than at creation.
        return new Statistics() {

            public int getReferencedServices() {
                return serviceRegistry.getReferencedServices();
            }

            public int getLoadedServices() {
                return serviceRegistry.getLoadedServices();
            }

        };
    }

    public long getStartTimeMillis() {
        return runningInfo.getStartTimeMillis();
    }

}
