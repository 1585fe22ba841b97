/*
 * Builds the runtime of an application once, in the constructor, in this order: it makes sure the
 * JVM temp directory exists, configures logging, creates the application context, parses
 * datamodel.xml into the data model and finally asks the subclass for the runtime manager. The
 * session manager is created lazily on first request, through the second factory method. Scheduled
 * operations run on an idle thread that is started on demand and only stopped by stop(), which
 * then stops the runtime manager and disposes the string cache. Every resource, including the data
 * model and the log configuration, is read through the resource locator of the configuration.
 */
package com.cyderex.rtx.application;

import com.cyderex.commons.lang.StringCache;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXResourceLocator;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class AbstractApplication implements RTXApplication { 
	protected final RuntimeConfiguration appConfig;
	protected final StringCache stringCache;
	protected final Map applicationContext;
	protected final RTXDataModel dataModel;

	private final RTXManager appRuntimeManager;
	/**
	 * Volatile so that the double-checked creation in getSessionManager publishes a fully built
	 * manager to other threads.
	 */
	private volatile RTXSessionManager sessionManager;
	
	/**
	 * Created, replaced and read under the object's monitor in scheduleOperation and
	 * unscheduleOperation.
	 */
	private IdleThread idleThread;
	private final boolean enableIdleThread;

	protected AbstractApplication(final RuntimeConfiguration appConfig) throws RTXException{
		this.appConfig = appConfig;
		this.stringCache = new StringCache();
		// Defaults to true when the property is absent; when false, the scheduling methods do
		// nothing.
		this.enableIdleThread = appConfig.getBooleanProperty("enableIdleThread", true);
		
		// make sure the temp directory exists
		String tempDirPath = System.getProperty("java.io.tmpdir");
		// Any failure while creating the temp directory is swallowed, so construction goes on.
		if (!StringUtils.isBlank(tempDirPath)) {
			try {
				new File(tempDirPath).mkdirs();
			} catch (Throwable e) {
				// ignore it
			}
		}
		
		//init the log
		initLog(appConfig);
		
		//init application context
		this.applicationContext = ContextFactory.createNewApplicationContext();
		
		//init the dataModel
		InputStream stream = null;
		try {
			// The stream is closed quietly even if it is null. Any failure while reading or
			// parsing is logged and rethrown as an RTXException, so the application cannot be
			// built without a data model.
			stream = getResourceStream("datamodel.xml");
			final Document document = new SAXReader().read(stream);
			final Element rootElement = document.getRootElement();
			this.dataModel = new DataModel(rootElement, appConfig.getClassLoader());
		} catch (Exception e) {
			LogFactory.getLog(getClass()).error("Unable to init the datamodel", e);
			throw new RTXException("Unable to init the datamodel", e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
		
		//init the runtime manager
		appRuntimeManager = createApplicationRuntimeManager();
	}
	
	/**
	 * Runs before the data model is read, so the error logged on a data model failure goes through
	 * the configured logging.
	 */
	private void initLog(RuntimeConfiguration appConfig) {
		LogHelper.init(appConfig);
		File logDir = new File(appConfig.getLogDirectory());
 		
		try {
			// A failure here is only printed to standard error; log configuration still goes
			// ahead.
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
		}
		catch (Exception e) {
			System.err.println("Unable to create log directory");
			e.printStackTrace();
		}

		// All named configurations are merged into one Properties object, so a key in a later file
		// overrides the same key from an earlier one.
		Properties logProperties = new Properties();
		//Loading all log configurations
		for (Iterator i = appConfig.getLogConfigurationNames().iterator(); i.hasNext();) {
			String name = (String) i.next();
			InputStream logConfigIS = null;
			try {
				logConfigIS = newLogConfigInputStream(name, appConfig);
				// A missing file is turned into an IOException that is caught below and printed.
				// The loop then goes on with the remaining names.
				if (logConfigIS == null) {
					throw new IOException(new StringBuffer("Could not find file '").append(name).append("LogConfig.properties' in any scope").toString());
				}
				logProperties.load(logConfigIS);
				
			} catch (IOException e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(logConfigIS);
			}
		}
		
		// Each value gets its placeholders replaced. For example,
		// "${logDirectory}/${webAppName}.log" with the application name "shop" becomes "<absolute
		// log dir>/shop.log". Both ${webAppName} and ${moduleName} get the application name.
		for (Iterator i = logProperties.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			entry.setValue(StringUtils.replace((String)entry.getValue(), "${logDirectory}", logDir.getAbsolutePath()));
			entry.setValue(StringUtils.replace((String)entry.getValue(), "${webAppName}", appConfig.getName()));
			entry.setValue(StringUtils.replace((String)entry.getValue(), "${moduleName}", appConfig.getName()));
		}

		LogFactory.configure(appConfig, logProperties);
	}

	/**
	 * The external file is used only when the JVM argument name is configured, that system
	 * property is set, the file name property "external<name>LogPropertyFileName" is set, and the
	 * file exists as a regular file. Otherwise, for the name "Rtx", it tries
	 * "WEB-INF/conf/RtxLogConfig.properties" and then "conf/RtxLogConfig.properties".
	 */
	private InputStream newLogConfigInputStream(String name, RuntimeConfiguration appConfig) throws IOException {
		String externalLogDirPropertyName = appConfig.getStringProperty("externalLogPropertyDirectoryJVMArg");
		String externalLogFileName = appConfig.getStringProperty("external" + name + "LogPropertyFileName");
		if (!StringUtils.isBlank(externalLogDirPropertyName)) {
			if (!StringUtils.isBlank(System.getProperty(externalLogDirPropertyName))) {
				if (!StringUtils.isBlank(externalLogFileName)) {
					String externalLogFilePath = new StringBuffer(System.getProperty(externalLogDirPropertyName)).append(File.separatorChar).append(externalLogFileName).toString();
					File externalLogFile = new File(externalLogFilePath);
					if (externalLogFile.exists() && externalLogFile.isFile()) {
						return new FileInputStream(externalLogFile);
					}
				}
			}
		}
		InputStream inputStream = getResourceStream(new StringBuffer("WEB-INF/conf/").append(name).append("LogConfig.properties").toString());
		if (inputStream != null) {
			return inputStream;
		}
		return getResourceStream(new StringBuffer("conf/").append(name).append("LogConfig.properties").toString());
	}

	/**
	 * Called at the end of the base constructor, so an implementation can rely on appConfig,
	 * applicationContext and dataModel, but not on fields that the subclass initialises itself.
	 */
	protected abstract RTXManager createApplicationRuntimeManager() throws RTXException;	
	protected abstract RTXSessionManager createApplicationSessionManager() throws RTXException;	


	public void scheduleOperation(final IdleThread.IOperation operation) {
		scheduleOperation(operation, appRuntimeManager);
	}
	
	/**
	 * Synchronized so that concurrent callers start at most one idle thread. A new thread is
	 * created whenever the current one is missing or no longer running. Its interval is taken from
	 * "redeployCheckInterval", or IdleThread.DEFAULT_INTERVAL when that is absent.
	 */
	public synchronized void scheduleOperation(final IdleThread.IOperation operation, RTXManager runtimeManager) {
		if(!enableIdleThread) {
			return;
		}
		if (idleThread == null || !idleThread.isRunning()) {
			long idleTime = appConfig.getLongProperty("redeployCheckInterval", IdleThread.DEFAULT_INTERVAL);
			idleThread = new IdleThread(idleTime);
			idleThread.start();
		}
		idleThread.scheduleOperation(runtimeManager, operation);
	}
	
	public synchronized void unscheduleOperation(final IdleThread.IOperation operation) {
		if(enableIdleThread && idleThread != null && idleThread.isRunning()) {
			idleThread.unscheduleOperation(operation);
		}
	}
	
	/**
	 * Removes the operations that were scheduled for the given manager; this does nothing if the
	 * idle thread is disabled or not running.
	 */
	public void unscheduleOperations(RTXManager rtx) {
		if(enableIdleThread && idleThread != null && idleThread.isRunning()) {
			idleThread.unscheduleOperations(rtx);
		}
	}
	
	public RTXManager getRuntimeManager() throws RTXException {
		return appRuntimeManager;
	}

	/**
	 * Double-checked locking: the first check avoids the lock once the manager exists, and the
	 * second check inside the lock makes sure that only one caller creates it.
	 */
	public RTXSessionManager getSessionManager() throws RTXException {
		if(sessionManager == null) {
			synchronized (this) {
				if(sessionManager == null) {
					sessionManager = createApplicationSessionManager();
				}
			}
		}
		return sessionManager;
	}

	/**
	 * The project name is ignored; each notification starts the whole application.
	 */
	public void notifyCanStart(String projectName) {
		this.start();
	}
	 
	public void start() {
		appRuntimeManager.start();
	}
	 
	public void notifyCanStop(String projectName) {
		this.stop();
	}
	 
	public void stop() {
		// Only signals the idle thread to stop, then stops the runtime manager before disposing
		// the shared string cache.
		if (idleThread != null) {
			idleThread.setRun(false);
		}
		appRuntimeManager.stop();
		stringCache.dispose();
	}


	/**
	 * Callers must handle a null result when the locator finds nothing, as newLogConfigInputStream
	 * does.
	 */
	public InputStream getResourceStream(String path) throws IOException {
		RTXResourceLocator locator = appConfig.getResourceLocator();
		return locator.getInputStream(path);
	}

	/**
	 * @return application context
	 */
	public Map getApplicationContext() {
		return this.applicationContext;
	}

	public RuntimeConfiguration getConfiguration() {
		return appConfig;
	}

	public StringCache getStringCache() {
		return stringCache;
	}

	public RTXDataModel getDataModel() {
		return this.dataModel;
	}
}
