package com.cyderex.example;

import com.cyderex.rtx.RTXManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import java.net.ServerSocket;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;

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
			// the port of the tests' local mail server, which the settings (CydeRex.properties) read
			if (System.getProperty("example.smtpPort") == null) {
				ServerSocket socket = new ServerSocket(0);
				System.setProperty("example.smtpPort", String.valueOf(socket.getLocalPort()));
				socket.close();
			}
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("localhost");
			server.addConnector(connector);
			webApp = new WebAppContext("src/main/webapp", "/example");
			webApp.setParentLoaderPriority(true);
			webApp.setThrowUnavailableOnStartupException(true);
			// JSP: the annotation configuration runs the JSP initializer, which reads the tag
			// libraries of the runtime's jar and of Struts' (not in WEB-INF/lib here)
			Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
					AnnotationConfiguration.class.getName());
			webApp.setAttribute(WebInfConfiguration.CONTAINER_JAR_PATTERN, ".*/cyderex-001[^/]*\\.jar$|.*/001_cyderex/target/classes/?$|.*/struts-taglib[^/]*\\.jar$");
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

	/**
	 * Sends a request to the example, with the given headers (name, value, name, value...) and a
	 * body of the given type when content is not null.
	 */
	public static HttpURLConnection call(String method, String path, String contentType, String content, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseURL() + path).openConnection();
		connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (content != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(content.getBytes("UTF-8"));
			out.close();
		}
		return connection;
	}

	/** The response body, of an error too, trimmed. */
	public static String body(HttpURLConnection connection) throws Exception {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in != null ? IOUtils.toString(in, "UTF-8").trim() : "";
	}
}
