package com.cyderex.example;

import com.cyderex.rtx.RTXManager;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example web application in an embedded Jetty on a free port of localhost, started once
 * for all the tests of a run.
 */
public final class ExampleServer {

	private static Server server;
	private static WebAppContext webApp;

	private ExampleServer() {
	}

	public static synchronized void start() throws Exception {
		if (server == null) {
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("localhost");
			server.addConnector(connector);
			webApp = new WebAppContext("src/main/webapp", "/example");
			webApp.setParentLoaderPriority(true);
			webApp.setThrowUnavailableOnStartupException(true);
			// JSP support, as the jetty-maven-plugin has it
			webApp.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
			server.setHandler(webApp);
			server.start();
		}
	}

	/** "http://localhost:port/example" */
	public static String baseURL() throws Exception {
		start();
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/example";
	}

	public static RTXManager rtx() throws Exception {
		start();
		return (RTXManager) webApp.getServletContext().getAttribute("com.cyderex.struts.RTX");
	}
}
