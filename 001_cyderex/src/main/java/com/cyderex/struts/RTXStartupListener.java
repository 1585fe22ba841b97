package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.ApplicationFactory;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.debug.RTXDebugAgent;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.util.PropertyMessageResourcesFactory;

/**
 * Starts the runtime of the web application and hands it to the handlers through the
 * servlet-context attributes they read; stops it when the web application stops.
 */
public class RTXStartupListener implements ServletContextListener {

	private static final String APPLICATION_KEY = "com.cyderex.struts.APPLICATION";

	public void contextInitialized(ServletContextEvent event) {
		ServletContext servletContext = event.getServletContext();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String name = StringUtils.defaultIfEmpty(servletContext.getServletContextName(), "RTX");
		try {
			RuntimeConfiguration configuration = new RuntimeConfiguration(name, name,
					new ServletContextResourceLocator(servletContext, classLoader), servletContext.getRealPath("/"));
			configuration.registerLogConfiguration("RTX");
			configuration.loadProperties("WEB-INF/conf/RTXConfig.properties", "/CydeRex.properties");
			configuration.configure();
			configuration.setClassLoader(classLoader);
			RTXApplication application = ApplicationFactory.lookupApplication(null, configuration);
			application.start();
			RTXManager rtx = application.getRuntimeManager();
			RTXDebugAgent debugAgent = rtx.getDebugAgent();
			if (debugAgent != null) {
				// an invalid port lets the platform choose one, which the agent prints
				debugAgent.start(-1);
			}
			servletContext.setAttribute(APPLICATION_KEY, application);
			servletContext.setAttribute("com.cyderex.struts.RTX", rtx);
			servletContext.setAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER", new HttpRequestHelper());
			servletContext.setAttribute("com.cyderex.struts.URL_EXT_KEY", ".do");
			servletContext.setAttribute("com.cyderex.struts.URL_CODEC", new URLCodec("UTF-8"));
			// the message bundle of the runtime (files, and the database when _i18n stores there) and of Struts
			RTXMessageResources bundle = new RTXMessageResources(new PropertyMessageResourcesFactory(), "ApplicationResources");
			bundle.setRuntimeManager(rtx);
			servletContext.setAttribute(Globals.MESSAGES_KEY, bundle);
		} catch (RTXException e) {
			throw new IllegalStateException("Unable to start the runtime", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		ServletContext servletContext = event.getServletContext();
		RTXApplication application = (RTXApplication) servletContext.getAttribute(APPLICATION_KEY);
		if (application != null) {
			try {
				RTXDebugAgent debugAgent = application.getRuntimeManager().getDebugAgent();
				if (debugAgent != null) {
					debugAgent.stop();
				}
			} catch (RTXException e) {
				servletContext.log("Unable to stop the debug agent", e);
			}
			application.stop();
		}
	}
}
