/*
 * Starts and stops a Derby network server whose host, port and database name are parsed from the
 * Hibernate configuration's connection URL. startDerby pings the server and starts it only when
 * the ping fails. stopDerby first opens a ";shutdown=true" connection to close the database, then
 * shuts the server down, ignoring errors from both steps. Both rely on getDerbyServerControl,
 * which also sets the derby.system.home system property and removes an empty database folder.
 */
package com.cyderex.rtx.db;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class DerbyHelper {

  private DerbyHelper() {
  }

  public static void startDerby(org.hibernate.cfg.Configuration config) throws Exception {
    org.apache.derby.drda.NetworkServerControl server = getDerbyServerControl(config);
    try {
      server.ping();
    } catch (Throwable e) {
      // Any throwable from the ping, not only a refused connection, leads to a start attempt.
      server.start(null);
    }
  }

  public static void stopDerby(org.hibernate.cfg.Configuration config) throws Exception {
    try {
      String url = config.getProperty("connection.url");
      java.sql.DriverManager.getConnection( new StringBuffer(String.valueOf(url)).append(";shutdown=true").toString(), 
          config.getProperty("connection.username"), 
          config.getProperty("connection.password"));
    } catch (Throwable e) {
    }
    
    try {
      getDerbyServerControl(config).shutdown();
    } catch (Throwable e) {
    }
  }
  
  private static org.apache.derby.drda.NetworkServerControl getDerbyServerControl(org.hibernate.cfg.Configuration configuration) throws Exception {
    
    // ${...} placeholders in derby.system.home are replaced from system properties; a missing
    // setting becomes "".
    org.apache.commons.lang.text.StrSubstitutor sub = new org.apache.commons.lang.text.StrSubstitutor(System.getProperties());
    String derbyHome = sub.replace( StringUtils.defaultString(configuration.getProperty("derby.system.home")) );
    System.setProperty("derby.system.home", derbyHome);
    
    String url = configuration.getProperty("connection.url");
    String address = StringUtils.substringAfter(url, "jdbc:derby://");
    String dbName = StringUtils.substringAfter(address, "/");
    address = StringUtils.substringBefore(address, "/");
    String host = StringUtils.substringBefore(address, ":");
    int port = org.apache.commons.lang.math.NumberUtils.toInt( StringUtils.substringAfter(address, ":"), org.apache.derby.drda.NetworkServerControl.DEFAULT_PORTNUMBER);
    if (dbName.indexOf(";")>0) dbName = StringUtils.substringBefore(dbName, ";");
    
    
    java.io.File dbFolder = new java.io.File( new StringBuffer(String.valueOf(derbyHome)).append("/").append(dbName).toString() );
    if ( dbFolder.exists() ) {
      // ArrayUtils.isEmpty is also true when listFiles returns null, so an existing plain file at
      // that path is deleted as well.
      if ( ArrayUtils.isEmpty( dbFolder.listFiles() ) ) {
        dbFolder.delete();
      } 
    } 
    
    
    return new org.apache.derby.drda.NetworkServerControl( java.net.InetAddress.getByName(host), port );

  }
  
}
