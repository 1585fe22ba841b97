/*
 * Lazily creates one EnterpriseApplication that every provider shares through a static field,
 * using double-checked locking on a static lock. It reads the root model id and name from
 * /descr/_application.descr through the class loader of the application class, derives a work
 * directory, loads properties, fills in defaults for the log directory and context path, and only
 * then publishes the instance.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXResourceLocator;
import com.cyderex.rtx.SerializableLock;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class EnterpriseApplicationInstanceProvider extends
		DefaultApplicationInstanceProvider {

	private static final Object LOCK = new SerializableLock();
	/**
	 * Volatile so the unlocked first read in getInstance sees a fully constructed application.
	 */
	private volatile static RTXApplication instance;

	public EnterpriseApplicationInstanceProvider(
			RuntimeConfiguration configuration) {
		super(configuration);
	}

	/**
	 * The method also locks this provider, but only LOCK serializes creation across providers,
	 * since the instance is static.
	 */
	public synchronized RTXApplication getInstance() throws RTXException {
		RTXApplication app = instance;
		if (app == null) {
			synchronized (LOCK) {
				app = instance;
				if (app == null) {
					// The class is cached in the static applicationClass; if it is unset it is
					// resolved by name, and a failure becomes NoClassDefFoundError.
					Class c = applicationClass;
					if (c == null) {
						try {
							c = Class
									.forName("com.cyderex.rtx.application.EnterpriseApplication");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
						applicationClass = c;
					}
					ClassLoader appClassLoader = c.getClassLoader();
					RTXResourceLocator resLocator = new ClassLoaderResourceLocator(
							appClassLoader);
					String rootModelId = null;
					String rootModelName = null;
					InputStream input = null;
					try {
						input = resLocator
								.getInputStream("/descr/_application.descr");
						if (input == null) {
							throw new RTXException(
									"Unable to locate descr/_application.descr ROOT.jar descriptor");
						}
						Element root = new SAXReader().read(input)
								.getRootElement();
						rootModelId = StringUtils.defaultIfEmpty(root
								.valueOf("@id"), "");
						rootModelName = root.valueOf("@name");
					} catch (Exception e) {
						// The explicit null check above is also caught here, so every failure
						// arrives wrapped in this message.
						throw new RTXException(
								"Unable to compute the root module id and name",
								e);
					} finally {
						IOUtils.closeQuietly(input);
					}
					// With workDirectory blank, the directory is a sibling: if getWorkDirectory
					// returns /srv/app/work it becomes /srv/app/WorkDir. Otherwise it is a child:
					// /srv/app/work/WorkDir.
					File rootAppWorkDir = null;
					if (StringUtils.isBlank(configuration
							.getStringProperty("workDirectory"))) {
						rootAppWorkDir = new File(new File(configuration
								.getWorkDirectory()).getParentFile(), "WorkDir");
					} else {
						rootAppWorkDir = new File(new StringBuffer(
								String.valueOf(configuration.getWorkDirectory()))
								.append("/WorkDir").toString());
					}
					RuntimeConfiguration config = new RuntimeConfiguration(rootModelId,
								rootModelName, resLocator, rootAppWorkDir.getAbsolutePath());
					config.registerLogConfiguration("App");
					config.loadProperties("/conf/AppConfig.properties",
							"/conf/CydeRex.properties");

					if (StringUtils.isBlank(config
							.getStringProperty("logDirectory"))) {
						config.getProperties().put("logDirectory", "log");
					}
					// With no context path configured, a root model named "shop" gets "/shop".
					if (StringUtils.isBlank(config
							.getStringProperty("applicationContextPath"))) {
						config.getProperties().put(
								"applicationContextPath",
								new StringBuffer("/").append(config.getName())
										.toString());
					}

					config.setClassLoader(appClassLoader);
					config.configure();

					// The instance is assigned only after full construction, so a failure leaves
					// it null and a later call tries again.
					instance = app = new EnterpriseApplication(config);
				}
			}
		}
		return app;
	}

	static Class applicationClass;
}
