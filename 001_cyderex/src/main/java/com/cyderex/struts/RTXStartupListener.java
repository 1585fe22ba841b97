package com.cyderex.struts;

import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.ApplicationFactory;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.debug.RTXDebugAgent;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;
import org.apache.struts.util.PropertyMessageResourcesFactory;

/**
 * Starts the runtime of the web application and hands it to the handlers through the
 * servlet-context attributes they read; stops it when the web application stops. It also ends
 * the runtime's session of a web session when the web session ends, and reads a request that
 * names no character encoding as UTF-8.
 */
public class RTXStartupListener implements ServletContextListener, HttpSessionListener, ServletRequestListener {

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

	/**
	 * A request that names no character encoding, such as a page's multipart form, is read as
	 * UTF-8, the encoding of the pages and of their URLs (URL_CODEC).
	 */
	public void requestInitialized(ServletRequestEvent event) {
		ServletRequest request = event.getServletRequest();
		if (request.getCharacterEncoding() == null) {
			try {
				request.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void requestDestroyed(ServletRequestEvent event) {
	}

	/**
	 * The runtime's session of a web session begins when Requests.getSessionContext creates its
	 * session context.
	 */
	public void sessionCreated(HttpSessionEvent event) {
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		Map sessionContext = (Map) session.getAttribute(Requests.SESSION_CONTEXT_KEY);
		if (sessionContext != null) {
			sessionEvent(session, sessionContext, true);
		}
	}

	/**
	 * Tells the job manager (_job.manager) that the runtime's session of a web session begins
	 * (its onSessionCreate jobs run) or ends (its onSessionDestroy jobs run, then the disposable
	 * values of the session context, such as the reference to the session's volatile database,
	 * are disposed, as EnterpriseSession.dispose does). Both run under the runtime manager, the id
	 * and the session context of the web session; a failure is logged.
	 */
	static void sessionEvent(HttpSession session, Map sessionContext, boolean ends) {
		ServletContext servletContext = session.getServletContext();
		Map contextCopy = ThreadLocalContext.getContextCopy();
		try {
			RTXManager rtx = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
			ThreadLocalContext.setRTXManager(rtx);
			ThreadLocalContext.setSessionId(session.getId());
			ThreadLocalContext.setSessionContext(sessionContext);
			RTXJobManagerService jobManager = (RTXJobManagerService) rtx.getService(RTXJobManagerService.RTX_KEY);
			if (!ends) {
				jobManager.sessionCreate(sessionContext);
				return;
			}
			try {
				jobManager.sessionAboutToDestroy(sessionContext);
			} finally {
				Object[] values;
				synchronized (sessionContext) {
					values = sessionContext.values().toArray();
				}
				for (int i = 0; i < values.length; i++) {
					if (values[i] instanceof RTXDisposable) {
						((RTXDisposable) values[i]).dispose();
					}
				}
			}
		} catch (Exception e) {
			servletContext.log("Unable to " + (ends ? "end" : "begin") + " the runtime's session of web session " + session.getId(), e);
		} finally {
			ThreadLocalContext.restoreContext(contextCopy);
		}
	}
}
