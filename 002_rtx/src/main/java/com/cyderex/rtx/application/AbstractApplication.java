/*
 * Base for an application object. The constructor resets the JVM-wide commons-beanutils
 * converters, configures logging from merged property files, creates an application context, and
 * parses DomainModel.xml from the resource locator into a domain model. Only then does it ask the
 * subclass for the runtime manager. Subclasses also supply the session manager, which is built
 * lazily on first request. Operations go to one idle thread that is started on demand, and stop()
 * signals it to end before stopping the runtime manager and disposing the string cache.
 */
package com.cyderex.rtx.application;

import com.cyderex.commons.lang.StringCache;
import com.cyderex.data.model.DomainModel;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.SafeIntegerConverter;
import com.cyderex.rtx.SafeSqlDateConverter;
import com.cyderex.rtx.SafeSqlTimeConverter;
import com.cyderex.rtx.SafeSqlTimestampConverter;
import com.cyderex.rtx.context.ApplicationContext;
import com.cyderex.rtx.context.ContextFactory;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.apache.commons.beanutils.converters.BigIntegerConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class AbstractApplication implements RTXApplication {
	protected final RuntimeConfiguration appConfig;
	protected final StringCache stringCache;

	protected final ApplicationContext applicationContext;
	protected final DomainModel domainModel;

	private final RTXManager appRuntimeManager;
    /**
     * Created on first use by getSessionManager with double-checked locking. It is volatile so
     * that a thread seeing a non-null value also sees a fully built manager.
     */
    private volatile SessionManager sessionManager;
    /**
     * Read and replaced under this object's monitor in scheduleOperation. A new thread is created
     * once the previous one has stopped running.
     */
    protected IdleThread idleThread;
	/**
	 * Read once from the enableIdleThread property, which defaults to true. When false, the
	 * scheduling and unscheduling methods do nothing.
	 */
	private final boolean enableIdleThread;

	/**
	 * Order matters: converters and logging are set up before the domain model is read, and
	 * createApplicationRuntimeManager runs last. When that factory method runs, the subclass's own
	 * fields are not yet initialized.
	 */
	protected AbstractApplication(RuntimeConfiguration configuration) throws RTXException {
		this.appConfig = configuration;

		this.stringCache = new StringCache();
		
		//read whether the idle thread is enabled
		enableIdleThread = configuration.getBooleanProperty("enableIdleThread", true);
		
		//configure commons-beanutils converters
		ConvertUtils.deregister();
		// Passing null as the default makes each converter return null instead of throwing when a
		// value cannot be converted.
		ConvertUtils.register(new BigDecimalConverter(null), BigDecimal.class);
		ConvertUtils.register(new BigIntegerConverter(null), BigInteger.class);
		ConvertUtils.register(new BooleanConverter(null), Boolean.class);
		ConvertUtils.register(new ByteConverter(null), Byte.class);
		ConvertUtils.register(new CharacterConverter(null), Character.class);
		ConvertUtils.register(new DoubleConverter(null), Double.class);
		ConvertUtils.register(new FloatConverter(null), Float.class);
		ConvertUtils.register(new IntegerConverter(null), Integer.class);
		ConvertUtils.register(new LongConverter(null), Long.class);
		ConvertUtils.register(new ShortConverter(null), Short.class);
		// The Integer registration on the next line replaces the IntegerConverter registered
		// above, because a later register call for the same class overrides the earlier one.
		ConvertUtils.register(SafeIntegerConverter.INSTANCE, int.class);
		ConvertUtils.register(SafeIntegerConverter.INSTANCE, Integer.class);
		ConvertUtils.register(SafeSqlDateConverter.INSTANCE, Date.class);
		ConvertUtils.register(SafeSqlTimeConverter.INSTANCE, Time.class);
		ConvertUtils.register(SafeSqlTimestampConverter.INSTANCE, Timestamp.class);

		//initialize logging
		initLog(configuration);
		
		this.applicationContext = ContextFactory.createNewApplicationContext(null);
		InputStream input = null;
		Element domainModelElement;
		// Any failure while reading, parsing or building the model is logged and rethrown as
		// RTXException, which aborts construction. The stream is closed in every case.
		try {
			input = getResourceStream("DomainModel.xml");
			domainModelElement = new SAXReader().read(input).getRootElement();
			this.domainModel = DomainModelFactory.createNew(domainModelElement, getConfiguration());
		} catch (Exception e) {
			LogFactory.getLog(getClass()).error("Unable to create the application domain-model", e);
			throw new RTXException("Unable to create the application domain-model", e);
		} finally {
			IOUtils.closeQuietly(input);
		}
		// Called last so the subclass factory can rely on applicationContext, domainModel and
		// stringCache already being assigned.
		appRuntimeManager = createApplicationRuntimeManager();
	}

	/**
	 * Returns at once when no log configuration names are given. Otherwise it loads each named
	 * file into one Properties object, so a key in a later file overrides the same key from an
	 * earlier one. A file that cannot be found or read is reported on stderr and skipped.
	 * Placeholders are then substituted, and the result is handed to LogFactory.
	 */
	private void initLog(RuntimeConfiguration configuration) {
		if (configuration.getLogConfigurationNames().isEmpty()) {
			return;
		}
		
		File logDir = new File(configuration.getLogDirectory());
		try {
			// An exception while creating the directory is printed and ignored, and setup
			// continues with the same path.
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
		} catch (Exception e) {
			System.err.println("Unable to create log directory");
			e.printStackTrace();
		}
		
		Properties logConfigProperties = new Properties();
		for (String logConfigName : configuration.getLogConfigurationNames()) {
			InputStream inStream = null;
			try {
				inStream = newLogConfigInputStream(logConfigName, configuration);
				if (inStream == null) {
					throw new IOException("Could not find file '" + logConfigName + "LogConfig.properties' in any scope");
				}
				logConfigProperties.load(inStream);
			} catch (IOException e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
		
		// Both ${webAppName} and ${moduleName} become the configuration name. For example,
		// '${logDirectory}/${moduleName}.log' with name crm and directory /var/log becomes
		// '/var/log/crm.log'.
		for (Map.Entry<Object, Object> entry:logConfigProperties.entrySet()) {
			entry.setValue(StringUtils.replace((String) entry.getValue(), "${logDirectory}", logDir.getAbsolutePath()));
			entry.setValue(StringUtils.replace((String) entry.getValue(), "${webAppName}", configuration.getName()));
			entry.setValue(StringUtils.replace((String) entry.getValue(), "${moduleName}", configuration.getName()));
		}

		LogFactory.configure(logConfigProperties);
		// Makes the SESSION_ID, SERVICE_QUALIFIER and MODEL_ID variables available to log
		// patterns.
		LogFactory.setPatternResolver(new ApplicationVariablePatternResolver());
	}

	/**
	 * Returns the first source found among three. First is an external file in the directory named
	 * by a JVM system property. Next is WEB-INF/conf/<name>LogConfig.properties, and last is
	 * conf/<name>LogConfig.properties, both through the resource locator. The last lookup may
	 * return null, which initLog reports as a missing file.
	 */
	private InputStream newLogConfigInputStream(String logConfigName, RuntimeConfiguration configuration)
			throws IOException {
		
		InputStream inputStream = null;
		String externalLogPropertyDirectoryJVMArg = configuration.getStringProperty("externalLogPropertyDirectoryJVMArg");
		String externalLogPropertyFileName = configuration.getStringProperty("external" + logConfigName + "LogPropertyFileName");
		// The external file is tried only when the property naming the JVM argument, that
		// argument's value and the external<name>LogPropertyFileName property are all non-blank.
		if (StringUtils.isBlank(externalLogPropertyDirectoryJVMArg) || StringUtils.isBlank(System.getProperty(externalLogPropertyDirectoryJVMArg)) || StringUtils.isBlank(externalLogPropertyFileName)) {
			// do nothing
		} else {
			// Example: externalLogPropertyDirectoryJVMArg=log.dir, -Dlog.dir=/etc/app and
			// externalMainLogPropertyFileName=main.properties give /etc/app/main.properties for
			// logConfigName Main.
			String externalFilePath = System.getProperty(externalLogPropertyDirectoryJVMArg) + File.separatorChar + externalLogPropertyFileName;
			File externalFile = new File(externalFilePath);
			// A missing path or a directory falls through to the resource lookups.
			if (externalFile.exists() && externalFile.isFile()) {
				inputStream = new FileInputStream(externalFile);
			}
		}
		if (inputStream != null) {
			return inputStream;
		}
		
		inputStream = getResourceStream("WEB-INF/conf/" + logConfigName + "LogConfig.properties");
		if (inputStream != null) {
			return inputStream;
		}
		
		return getResourceStream("conf/" + logConfigName + "LogConfig.properties");
	}

	protected abstract RTXManager createApplicationRuntimeManager() throws RTXException;
	
	protected abstract SessionManager createApplicationSessionManager() throws RTXException;

	/**
	 * Schedules against the application's own runtime manager.
	 */
	public void scheduleOperation(IdleThread.IOperation operation) {
		scheduleOperation(operation, appRuntimeManager);		
	}
		
	/**
	 * Starts a fresh idle thread whenever none exists or the last one has stopped, polling at
	 * redeployCheckInterval (default IdleThread.DEFAULT_INTERVAL). When the idle thread is
	 * disabled, the operation is dropped without notice.
	 */
	public synchronized void scheduleOperation(IdleThread.IOperation operation, RTXManager rtx) {
		if (enableIdleThread) {
			if (idleThread == null || !idleThread.isRunning()) {
				long checkInterval = appConfig.getLongProperty("redeployCheckInterval", IdleThread.DEFAULT_INTERVAL);
				idleThread = new IdleThread(checkInterval);
				idleThread.start();
			}
			idleThread.scheduleOperation(rtx, operation);
		}
	}

	public synchronized void unscheduleOperation(IdleThread.IOperation operation) {
		if (enableIdleThread && idleThread != null && idleThread.isRunning()) {
			idleThread.unscheduleOperation(operation);
		}
	}

	/**
	 * Removes every operation registered for the given runtime manager. It does nothing when no
	 * idle thread is running.
	 */
	public void unscheduleOperations(RTXManager rtx) {
		if (enableIdleThread && idleThread != null && idleThread.isRunning()) {
			idleThread.unscheduleOperations(rtx);
		}		
	}
	
	public RTXManager getRuntimeManager() throws RTXException {
		return appRuntimeManager;
	}
	
	public SessionManager getSessionManager() throws RTXException {
		// The unlocked first check avoids taking the lock once the manager exists. The second
		// check under the lock stops two threads from each creating one.
		if (sessionManager == null ) {
			synchronized (this) {
				if (sessionManager == null) {
					sessionManager = createApplicationSessionManager();
				}
			} 
		}
		
		return sessionManager;
	}
	
	/**
	 * The model id is ignored, so any notification starts the whole application.
	 */
	public void notifyCanStart(String modelId) {
		start();
	}
	
	public void start() {
		appRuntimeManager.start();
	}

	/**
	 * The model id is ignored, so any notification stops the whole application.
	 */
	public void notifyCanStop(String modelId) {
		stop();
	}

	/**
	 * Only signals the idle thread to finish and does not wait for it. The string cache is
	 * disposed after the runtime manager has stopped.
	 */
	public void stop() {
		if (idleThread != null) {
			idleThread.setRun(false);
		}
		
		appRuntimeManager.stop();
		
		stringCache.dispose();
	}

	/**
	 * DomainModel.xml and the log configuration files are both resolved through this
	 * configuration's resource locator.
	 */
	public InputStream getResourceStream(String relativePath) throws IOException {
		return appConfig.getResourceLocator().getInputStream(relativePath);
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	
	public RuntimeConfiguration getConfiguration() {
		return appConfig;
	}
	
	public StringCache getStringCache() {
		return stringCache;
	}
	
	public DomainModel getDomainModel() {
		return domainModel;
	}
	
}
