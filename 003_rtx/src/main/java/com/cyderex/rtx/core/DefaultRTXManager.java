/*
 * Runtime manager for one configured module. The constructor seeds the shared application context
 * with the module id and name, registers bean converters and builds a ServiceProvider and then a
 * ServiceRegistry over it. start() logs version details, optionally opens and closes a session per
 * database to check connectivity, starts auto-load services and schedules the auto-deploy
 * operation. stop() undoes this in reverse. Both run under a lock on runningInfo with this manager
 * bound to the thread context. The typed getters look a service up by id in the registry and throw
 * RTXException when it lacks the expected interface.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXAccessService;
import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXAutoLoadService;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXBeanClassService;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXCredentialsService;
import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXStatistics;
import com.cyderex.rtx.application.IdleThread;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.debug.DebugAgent;
import com.cyderex.rtx.debug.RTXDebugAgent;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.hibernate.Session;

public class DefaultRTXManager implements RTXManager {

	/**
	 * Supplies id, name, properties, resource locator and directories; most getters below delegate
	 * to it.
	 */
	protected final RuntimeConfiguration configuration;
	/**
	 * Shared by the whole application; stop() locks it while it disposes and removes RTXDisposable
	 * entries, so any other code that iterates it should lock it the same way.
	 */
	protected final Map applicationContext;
	protected final RTXApplication application;
	protected Log log;
	private final ServiceProvider serviceProvider;
	private final ServiceRegistry serviceRegistry;
	private RTXDebugAgent debugAgent;
	/**
	 * Tracks the start/stop lifecycle and is the monitor for start() and stop(), so those two
	 * never overlap on one manager.
	 */
	private final RunningInfo runningInfo;
	/**
	 * Created once in the constructor and reused. It is scheduled on each start() and removed with
	 * every other operation owned by this manager on stop().
	 */
	private IdleThread.IOperation autoDeployOperation;

	/**
	 * Seeds moduleId, moduleName and webAppName into the caller's map before any service exists.
	 * moduleName and webAppName both get the configuration name.
	 */
	public DefaultRTXManager(RuntimeConfiguration configuration,
			Map applicationContext, RTXApplication application)
			throws RTXException {
		this.runningInfo = new RunningInfo();
		this.configuration = configuration;
		this.applicationContext = applicationContext;
		this.application = application;
		this.log = LogFactory.getLog(DefaultRTXManager.class);
		applicationContext.put("moduleId", configuration.getId());
		applicationContext.put("moduleName", configuration.getName());
		applicationContext.put("webAppName", configuration.getName());
		// ConvertUtils keeps a static converter registry in commons-beanutils. These registrations
		// replace the converters for these five types for every caller that shares that registry,
		// not just this manager.
		ConvertUtils.register(SafeIntegerConverter.INSTANCE, Integer.TYPE);
		ConvertUtils.register(SafeIntegerConverter.INSTANCE, Integer.class);
		ConvertUtils.register(SafeSqlDateConverter.INSTANCE, java.sql.Date.class);
		ConvertUtils.register(SafeSqlTimeConverter.INSTANCE, java.sql.Time.class);
		ConvertUtils.register(SafeSqlTimestampConverter.INSTANCE, java.sql.Timestamp.class);
		// Order matters: the registry is built from the provider, and both exist before
		// AutoDeployOperation gets a reference to this manager.
		this.serviceProvider = this.createServiceProvider();
		this.serviceRegistry = this.createServiceRegistry(this.serviceProvider);
		this.autoDeployOperation = new AutoDeployOperation(this);
	}

	/**
	 * Protected factory hook, called from the constructor before the registry is built, so an
	 * override must not depend on serviceRegistry.
	 */
	protected ServiceProvider createServiceProvider() {
		return new ServiceProvider(this);
	}

	/**
	 * The useSoftReference configuration flag is passed through to the registry unchanged. What it
	 * changes is decided inside ServiceRegistry.
	 */
	protected ServiceRegistry createServiceRegistry(
			ServiceProvider serviceProvider) {
		return new ServiceRegistry(serviceProvider, this.configuration
				.getBooleanProperty("useSoftReference"));
	}

	public String getId() {
		return this.configuration.getId();
	}

	/**
	 * The caller's thread context is copied first and restored in the finally block, even on the
	 * early return. This lets service lookups during startup see this manager without leaving it
	 * bound to the calling thread.
	 */
	public void start() {
		Map originalContext = ThreadLocalContext.getContextCopy();

		try {
			ThreadLocalContext.setRTXManager(this);
			synchronized (this.runningInfo) {
				// Only a stopped manager can start, so a second start() on a running manager
				// returns without repeating the work.
				if (!this.runningInfo.isStopped()) {
					return;
				}

				this.runningInfo.aboutToStart();
				if (this.log != null) {
					this.log.info("Starting runtime manager");

					// The model service may be unavailable this early. Any failure while reading
					// the version lines is swallowed, so logging can never block startup.
					try {
						String appVersion = this.getModelService().getProjectProperty("applicationVersion");
						if (!StringUtils.isBlank(appVersion)) {
							this.log.info(new StringBuffer("Application Version: ").append(appVersion).toString());
						}

						this.log.info(new StringBuffer("CydeRex Version: ").append(this.getModelService().getCydeRexVersion()).toString());
						this.log.info(new StringBuffer("CydeRex Build Id: ").append(this.getModelService().getCydeRexBuildId()).toString());
						this.log.info(new StringBuffer("Java Runtime Name: ").append(SystemUtils.JAVA_RUNTIME_NAME).toString());
						this.log.info(new StringBuffer("Java Runtime Version: ").append(SystemUtils.JAVA_RUNTIME_VERSION).toString());
						this.log.info(new StringBuffer("Java Vendor: ").append(SystemUtils.JAVA_VENDOR).toString());
					} catch (Exception e) {
						// version information is optional
					}
				}

				// Runs only when verifyDatabaseConnectionsOnStartup is true. Failures are logged
				// but never stop startup.
				if (this.configuration
						.getBooleanProperty("verifyDatabaseConnectionsOnStartup")) {
					try {
						if (this.log.isDebugEnabled()) {
							this.log.debug(new StringBuffer(
									"Verifying database connections (").append(
									this.configuration.getName()).append(")...")
									.toString());
							this.log.debug(new StringBuffer("Found databases: ")
									.append(
											StringUtils.join(this
													.getModelService()
													.getDatabaseIds(), ", "))
									.toString());
						}

						// A single local context and session context are created here and shared
						// by every database checked in the loop below.
						Map localContext = ContextFactory.createNewLocalContext();
						Map sessionContext = ContextFactory
								.createNewSessionContext();
						Iterator dbIterator = this.getModelService().getDatabaseIds()
								.iterator();

						while (dbIterator.hasNext()) {
							String id = (String) dbIterator.next();
							Session session = null;

							try {
								// Volatile databases are skipped with no session opened, so they
								// produce no "verified" debug line.
								HibernateService hbService = HibernateService.get(id,
										this);
								if (!hbService.isVolatileDatabase()) {
									session = hbService
											.openSession(localContext, sessionContext);
									this.log.debug(new StringBuffer(
											"Connection verified for database '")
											.append(id).append("'").toString());
								}
							} catch (Throwable e) {
								this.log.error(new StringBuffer(
										"Unable to verify connection for database '")
										.append(id).append("'").toString(),
										e);
							} finally {
								// The session is closed whether or not verification succeeded. A
								// failure while closing is ignored so it cannot mask the original
								// error.
								if (session != null) {
									try {
										session.close();
									} catch (Exception e) {
										// ignore close failures
									}
								}

							}
						}
					} catch (Throwable e) {
						this.log.error("Unable to verify databases connections",
								e);
					}
				}

				// Each auto-load id runs in its own try block, so one failing service does not
				// stop the ones after it. Ids with no registered service are skipped without a log
				// entry.
				try {
					Iterator serviceIterator = this.getModelService()
							.getAutoLoadServiceIds().iterator();

					while (serviceIterator.hasNext()) {
						String serviceId = (String) serviceIterator.next();
						this.log.debug(new StringBuffer("Starting service ")
								.append(serviceId).toString());

						try {
							if (this.serviceExists(serviceId)) {
								RTXService service = this.getService(serviceId);
								// A service that exists but does not implement RTXAutoLoadService
								// is reported through the same per-service error log and is not
								// started.
								if (!(service instanceof RTXAutoLoadService)) {
									throw new RTXException(new StringBuffer(
											"Class ").append(
											service.getClass().getName()).append(
											" does not implement interface ")
											.append(
													RTXAutoLoadService.class
															.getName())
											.toString());
								}

								((RTXAutoLoadService) service).start();
							}
						} catch (Throwable e) {
							this.log.error(
									new StringBuffer(String.valueOf(LogHelper
											.getQualifier())).append(
											"Unable to start service ").append(
											serviceId).toString(), e);
						}
					}
				} catch (Throwable e) {
					this.log.error("Unable to start the auto-load services",
							e);
				}

				// Auto-deploy is scheduled only after the auto-load services have been started.
				// runningInfo is marked started last, so getStartTimeMillis and isStarted reflect
				// a finished startup.
				this.application.scheduleOperation(this.autoDeployOperation,
						this);
				this.runningInfo.started();
			}
		} finally {
			ThreadLocalContext.restoreContext(originalContext);
		}

	}

	/**
	 * Mirrors start(): the thread context is swapped in and restored, the same lock is taken, and
	 * the method returns at once unless the manager is started.
	 */
	public void stop() {
		Map originalContext = ThreadLocalContext.getContextCopy();

		try {
			ThreadLocalContext.setRTXManager(this);
			synchronized (this.runningInfo) {
				if (!this.runningInfo.isStarted()) {
					return;
				}

				this.runningInfo.aboutToStop();
				if (this.log != null) {
					this.log.warn("Stopping runtime manager");
				}

				// Scheduled operations, including auto-deploy, are removed before any service is
				// disposed, so none of them runs against a half torn-down registry.
				this.application.unscheduleOperations(this);
				if (this.debugAgent != null) {
					try {
						this.debugAgent.stop();
					} catch (Throwable e) {
						// ignore debug agent failures
					}
				}

				// Registry services are disposed before the context entries, so services can still
				// reach context values while they dispose.
				this.serviceRegistry.dispose();
				synchronized (this.applicationContext) {
					Iterator entryIterator = this.applicationContext.entrySet().iterator();

					// Entries are removed through the iterator to avoid
					// ConcurrentModificationException. Values that are not RTXDisposable, such as
					// the module id and name put in by the constructor, stay in the map.
					while (entryIterator.hasNext()) {
						Map.Entry entry = (Map.Entry) entryIterator.next();
						if (entry.getValue() instanceof RTXDisposable) {
							((RTXDisposable) entry.getValue()).dispose();
							entryIterator.remove();
						}
					}
				}

				this.runningInfo.stopped();
			}
		} finally {
			ThreadLocalContext.restoreContext(originalContext);
		}

	}

	public ServiceProvider getServiceProvider() {
		return this.serviceProvider;
	}

	public ServiceRegistry getServiceRegistry() {
		return this.serviceRegistry;
	}

	/**
	 * The lookup methods below all delegate to the registry. Creating and caching the services is
	 * left to ServiceRegistry.
	 */
	public RTXService getService(String id) throws RTXException {
		return this.serviceRegistry.getService(id);
	}

	public RTXService getService(String id, Class type) throws RTXException {
		return this.serviceRegistry.getService(id, type);
	}

	public boolean serviceExists(String id) {
		return this.serviceRegistry.serviceExists(id);
	}

	public boolean isCompatibleServiceType(String id, Class type)
			throws RTXException {
		return this.serviceRegistry.isCompatibleServiceType(id, type);
	}

	/**
	 * Each typed getter follows the same pattern: look up a fixed or given id, check the interface
	 * with instanceof, and on mismatch log with the LogHelper qualifier and throw the same
	 * exception it logged.
	 */
	public RTXLocalizationService getLocalizationService() throws RTXException {
		RTXService srvc = this.getService("_i18n");
		if (!(srvc instanceof RTXLocalizationService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(srvc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXLocalizationService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier()))
					.append("Could not provide i18n service").toString(), ex);
			throw ex;
		} else {
			return (RTXLocalizationService) srvc;
		}
	}

	public RTXAuthenticationService getAuthenticationService()
			throws RTXException {
		RTXService svc = this.getService("_auth");
		if (!(svc instanceof RTXAuthenticationService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXAuthenticationService.class.getName())
					.toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append(
					"Could not provide authentication service").toString(), ex);
			throw ex;
		} else {
			return (RTXAuthenticationService) svc;
		}
	}

	public RTXAccessService getAccessService() throws RTXException {
		RTXService svc = this.getService("_access");
		if (!(svc instanceof RTXAccessService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXAccessService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append(
					"Could not provide access service").toString(), ex);
			throw ex;
		} else {
			return (RTXAccessService) svc;
		}
	}

	/**
	 * Not taken from the registry. Each call loads the class named by the credentialsService
	 * property and creates a new instance, so nothing is cached between calls. A blank or missing
	 * property returns null.
	 */
	public RTXCredentialsService getCredentialService() throws RTXException {
		String serviceClass = this.configuration
				.getStringProperty("credentialsService");
		if (StringUtils.isBlank(serviceClass)) {
			return null;
		} else {
			Object svc = null;

			try {
				svc = ClassUtils.getClass(serviceClass).newInstance();
			} catch (Throwable e) {
				// Any failure from class loading or the no-argument constructor is wrapped,
				// including a missing class or an inaccessible constructor. Callers see only
				// RTXException.
				throw new RTXException(
						new StringBuffer(
								"Unable to instantiate the credentials service '")
								.append(serviceClass).append("'").toString(),
						e);
			}

			if (!(svc instanceof RTXCredentialsService)) {
				RTXException ex = new RTXException(new StringBuffer("Class ")
						.append(serviceClass).append(
								" does not implement interface ").append(
								RTXCredentialsService.class.getName())
						.toString());
				this.log.error(new StringBuffer(String.valueOf(LogHelper
						.getQualifier())).append(
						"Could not provide credentials service").toString(), ex);
				throw ex;
			} else {
				return (RTXCredentialsService) svc;
			}
		}
	}

	public RTXBeanClassService getBeanClassService() throws RTXException {
		// Unlike the other getters, this passes DefaultBeanClassService.class as the type argument
		// of the two-argument registry lookup.
		RTXService svc = this.getService("rtx/core/bean-class",
				DefaultBeanClassService.class);
		if (!(svc instanceof RTXBeanClassService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXBeanClassService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append(
					"Could not provide bean class service").toString(), ex);
			throw ex;
		} else {
			return (RTXBeanClassService) svc;
		}
	}

	public RTXBLOBService getBLOBService() throws RTXException {
		RTXService svc = this.getService("_blob");
		if (!(svc instanceof RTXBLOBService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXBLOBService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append("Could not provide BLOB service")
					.toString(), ex);
			throw ex;
		} else {
			return (RTXBLOBService) svc;
		}
	}

	/**
	 * The caller-supplied id is included in brackets in the error log, so a misconfigured page can
	 * be traced.
	 */
	public RTXPageService getPageService(String id) throws RTXException {
		RTXService svc = this.getService(id);
		if (!(svc instanceof RTXPageService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXPageService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append('[')
					.append(id).append("]Could not provide page service")
					.toString(), ex);
			throw ex;
		} else {
			return (RTXPageService) svc;
		}
	}

	public RTXContentUnitService getContentUnitService(String id)
			throws RTXException {
		RTXService svc = this.getService(id);
		if (!(svc instanceof RTXContentUnitService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXContentUnitService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append('[')
					.append(id).append("]Could not provide content unit service")
					.toString(), ex);
			throw ex;
		} else {
			return (RTXContentUnitService) svc;
		}
	}

	public RTXOperationUnitService getOperationUnitService(String id)
			throws RTXException {
		RTXService svc = this.getService(id);
		if (!(svc instanceof RTXOperationUnitService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXOperationUnitService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append('[')
					.append(id).append("]Could not provide operation unit service")
					.toString(), ex);
			throw ex;
		} else {
			return (RTXOperationUnitService) svc;
		}
	}

	public RTXLinkService getLinkService(String id) throws RTXException {
		RTXService svc = this.getService(id);
		if (!(svc instanceof RTXLinkService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXLinkService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append('[')
					.append(id).append("]Could not provide link service")
					.toString(), ex);
			throw ex;
		} else {
			return (RTXLinkService) svc;
		}
	}

	public RTXOperationContextService getOperationContextService(String id)
			throws RTXException {
		// The service id is derived by adding ".params" to the caller's id, so "orderForm" looks
		// up "orderForm.params". A null id becomes "null.params" through String.valueOf.
		RTXService svc = this.getService((new StringBuffer(String.valueOf(id)))
				.append(".params").toString());
		if (!(svc instanceof RTXOperationContextService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXOperationContextService.class.getName())
					.toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append('[')
					.append(id).append(".params").append(
							"]Could not provide operation context service")
					.toString(), ex);
			throw ex;
		} else {
			return (RTXOperationContextService) svc;
		}
	}

	public RTXParameterService getParameterService(String id)
			throws RTXException {
		// Uses the same derived id as getOperationContextService. One registered service can serve
		// both getters if it implements both interfaces.
		RTXService svc = this.getService((new StringBuffer(String.valueOf(id)))
				.append(".params").toString());
		if (!(svc instanceof RTXParameterService)) {
			RTXException ex = new RTXException(new StringBuffer("Class ")
					.append(svc.getClass().getName()).append(
							" does not implement interface ").append(
							RTXParameterService.class.getName()).toString());
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append('[')
					.append(id).append(".params").append(
							"]Could not provide parameter service").toString(),
					ex);
			throw ex;
		} else {
			return (RTXParameterService) svc;
		}
	}

	/**
	 * Every failure, including the type mismatch thrown just inside the try, is logged and
	 * rewrapped. Callers always get an RTXException with the message "Could not provide model
	 * service" and the real cause attached.
	 */
	public ModelService getModelService() throws RTXException {
		try {
			RTXService service = this.getService("_model");
			if (!(service instanceof ModelService)) {
				throw new RTXException(new StringBuffer("Class ").append(
						service.getClass().getName()).append(
						" is not compatible with the class ").append(
						ModelService.class.getName()).toString());
			} else {
				return (ModelService) service;
			}
		} catch (Exception e) {
			this.log.error(new StringBuffer(String.valueOf(LogHelper
					.getQualifier())).append(
					"Could not provide model service").toString(), e);
			throw new RTXException("Could not provide model service", e);
		}
	}

	public InputStream getResourceStream(String resourcePath)
			throws IOException {
		// Resolution goes through the configuration's resource locator. A missing resource is
		// reported however that locator reports it.
		return this.configuration.getResourceLocator().getInputStream(
				resourcePath);
	}

	public Map getConfigurationProperties() {
		return this.configuration.getProperties();
	}

	public Map getVariableProperties() {
		return this.configuration.getVariables();
	}

	public RuntimeConfiguration getConfiguration() {
		return this.configuration;
	}

	public String getWorkDirectory() {
		return this.configuration.getWorkDirectory();
	}

	public String getLogDirectory() {
		return this.configuration.getLogDirectory();
	}

	public String getUploadDirectory() {
		return this.configuration.getUploadDirectory();
	}

	public RTXApplication getApplication() throws RTXException {
		return this.application;
	}

	public Map getApplicationContext() {
		return this.applicationContext;
	}

	/**
	 * The agent is created lazily, and only when the com.cyderex.rtx.debug system property is
	 * exactly "true". Otherwise null is returned. Once created, it is kept even if the property
	 * later changes, and stop() stops it.
	 */
	public RTXDebugAgent getDebugAgent() throws RTXException {
		if ("true".equals(System.getProperty("com.cyderex.rtx.debug"))
				&& this.debugAgent == null) {
			this.debugAgent = new DebugAgent(this);
		}

		return this.debugAgent;
	}

	/**
	 * Returns a live view rather than a snapshot. Each getter asks the registry again, so values
	 * can change between calls on the same object.
	 */
	public RTXStatistics getStatistics() {
		return new RTXStatistics() {
			public int getReferencedServices() {
				return DefaultRTXManager.this.serviceRegistry
						.getReferencedServices();
			}

			public int getLoadedServices() {
				return DefaultRTXManager.this.serviceRegistry
						.getLoadedServices();
			}
		};
	}

	/**
	 * The value comes from runningInfo, which start() marks as started only at the end of its
	 * work.
	 */
	public long getStartTimeMillis() {
		return this.runningInfo.getStartTimeMillis();
	}
}
