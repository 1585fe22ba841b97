/*
 * Starts and stops a Derby network server described by a Hibernate Configuration. Both entry
 * points get the server control from getDerbyServerControl, which derives host, port and database
 * folder from connection.url and sets derby.system.home as a system property.
 */
package com.cyderex.rtx.datasource;

import java.io.File;
import java.net.InetAddress;
import java.sql.DriverManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.derby.drda.NetworkServerControl;
import org.hibernate.cfg.Configuration;

public class DerbyHelper {
	
	private DerbyHelper() {
	}

	public static void startDerby(Configuration config) throws Exception {
		NetworkServerControl server = getDerbyServerControl(config);
		try {
			// A successful ping means a server is already listening, so start is skipped; any
			// failure of the ping falls through to start.
			server.ping();
			return;
		} catch (Throwable t) {
			// ignore
		}
		server.start(null);
	}
	
	public static void stopDerby(Configuration config) throws Exception {
		try {  
			// First asks the driver to shut the database down, then stops the server; failures in
			// either step are swallowed.
			String connectionUrl = config.getProperty("connection.url");
		    DriverManager.getConnection(connectionUrl + ";shutdown=true",
		    		config.getProperty("connection.username"),
					config.getProperty("connection.password"));
		} catch (Throwable t) {
			// ignore
		} 
		try {
			getDerbyServerControl(config).shutdown();
		} catch (Throwable t) {
			// ignore
		}
	}
	
	private static NetworkServerControl getDerbyServerControl(Configuration config) throws Exception {
		// Placeholders of the form ${name} in derby.system.home are filled from system properties;
		// a missing property value becomes an empty string.
		StrSubstitutor sub = new StrSubstitutor(System.getProperties());
		String derbyHome = sub.replace(StringUtils.defaultString(config.getProperty("derby.system.home")));
		System.setProperty("derby.system.home", derbyHome);
		String url = config.getProperty("connection.url");
		String uri = StringUtils.substringAfter(url, "jdbc:derby://");
		String dbName = StringUtils.substringAfter(uri, "/");
		uri = StringUtils.substringBefore(uri, "/");
		String host = StringUtils.substringBefore(uri, ":");
		String port = StringUtils.substringAfter(uri, ":");
		int iport = NumberUtils.toInt(port, 1527);
		if (dbName.indexOf(";") > 0) {
			dbName = StringUtils.substringBefore(dbName, ";");
		}
		File dbFolder = new File(derbyHome + "/" + dbName);
		// A database folder that exists but has no files in it is deleted.
		if (dbFolder.exists() && ArrayUtils.isEmpty(dbFolder.listFiles())) {
			dbFolder.delete();
		}
		return new NetworkServerControl(InetAddress.getByName(host), iport);
	}
	
}
