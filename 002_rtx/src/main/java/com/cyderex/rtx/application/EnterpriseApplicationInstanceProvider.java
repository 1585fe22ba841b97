/*
 * Builds one EnterpriseApplication and hands it out from a static field, so all providers in the
 * same class loader share it. The root module id and name come from the application descriptor
 * found through this class's class loader. Directory and property defaults are filled into a fresh
 * configuration before the application is constructed.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.ResourceLocator;
import com.cyderex.rtx.SerializableLock;
import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A provider for EnterpriseApplication unique instances in the implicit scope of
 * the application deployment.
 */
public final class EnterpriseApplicationInstanceProvider extends
		DefaultApplicationInstanceProvider {

    private static final Object LOCK = new SerializableLock();
    /**
     * Volatile, so a thread that reads a non-null value without the lock also sees a fully built
     * application.
     */
    private static volatile RTXApplication instance;

    /**
     * Constructs a new provider for EnterpriseApplication unique instances using
     * a specified configuration.
     * @param configuration the configuration shared by the EnterpriseApplication
     * instances
     */
    public EnterpriseApplicationInstanceProvider(RuntimeConfiguration configuration) {
        super(configuration);
    }

    @Override
    public synchronized RTXApplication getInstance() throws RTXException {
        // Double-checked creation. The static lock guards across provider instances, because the
        // method's own synchronization locks only this provider.
        RTXApplication app = instance;
        if (app == null) {
            synchronized (LOCK) {
                app = instance;
                if (app == null) {
                    ClassLoader appClassLoader = EnterpriseApplication.class.getClassLoader();
                    ResourceLocator resLocator = new ClassLoaderResourceLocator(
                            appClassLoader);
                    String rootModelId = null;
                    String rootModelName = null;
                    InputStream input = null;
                    try {
                        input = resLocator
                                .getInputStream("/descr/_application.descr");
						// If the descriptor cannot be found, this throws inside the try, so it
						// surfaces wrapped as "Unable to compute the root module id and name".
						if (input == null) {
						    throw new RTXException(
						            "Unable to locate descr/_application.descr ROOT.jar descriptor");
						}
						Element root = new SAXReader().read(input).getRootElement();
						// A root element without an id attribute gives the id "".
						rootModelId = StringUtils.defaultIfEmpty(root.valueOf("@id"), "");
						rootModelName = root.valueOf("@name");
                    } catch (Exception e) {
                        throw new RTXException(
                                "Unable to compute the root module id and name",
                                e);
                    } finally {
                        IOUtils.closeQuietly(input);
                    }

                    File rootAppWorkDir = null;
                    // If the workDirectory property is blank, WorkDir sits beside the configured
                    // work directory: /srv/x/work becomes /srv/x/WorkDir. Otherwise it is a child:
                    // /srv/x/work becomes /srv/x/work/WorkDir.
                    if (StringUtils.isBlank(configuration.getStringProperty("workDirectory"))) {
                        rootAppWorkDir = new File(new File(configuration
                                .getWorkDirectory()).getParentFile(), "WorkDir");
					} else {
                        rootAppWorkDir = new File(configuration
                                .getWorkDirectory() + "/WorkDir");
                    }
                    RuntimeConfiguration config = new RuntimeConfiguration(
                            rootModelId,
                            rootModelName,
                            resLocator,
                            rootAppWorkDir.getAbsolutePath());

                    config.registerLogConfiguration("App");
                    config.loadProperties("/conf/AppConfig.properties",
							"/conf/CydeRex.properties");
                    // These defaults are applied only after the property files have loaded, so a
                    // loaded value takes precedence. A blank log directory becomes "log", and a
                    // model named "shop" gets the context path "/shop".
                    if (StringUtils.isBlank(config.getStringProperty("logDirectory"))) {
                        config.getProperties().put(
                                "logDirectory",
                                "log");
                    }
                    if (StringUtils.isBlank(config
                            .getStringProperty("applicationContextPath"))) {
                        config.getProperties().put(
                                "applicationContextPath",
                                "/" + config.getName());
                    }
                    config.setClassLoader(appClassLoader);
                    config.configure();
                    // The field is assigned last, after the constructor has read the descriptor,
                    // so other threads never see a partly initialised instance.
                    instance = app = new EnterpriseApplication(config);
                }
            }
        }
        return app;
    }
}
