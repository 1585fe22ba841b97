/*
 * Decides which Log implementation callers get: JDK logging first, then log4j directly, otherwise
 * the commons-logging wrapper. The two flags are read from classpath property files when the class
 * loads, and configure can overwrite them later. Each getLog call creates a new log object, so a
 * flag change only affects logs obtained afterwards. getLog(Class) first strips javassist proxy
 * subclasses, so the logger is named after the real class.
 */
package com.cyderex.rtx.log;

import com.cyderex.rtx.core.RuntimeConfiguration;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.PropertyConfigurator;

public final class LogFactory {

  /**
   * The static block overwrites these initializers, and a missing property gives false for both
   * flags.
   */
  private static boolean IGNORE_COMMONS_LOGGING = true;
  private static boolean USE_JDK_LOGGING = false;

  static {
    InputStream inStream = null;
    final Properties props = new Properties();
    // Any failure, including an unreadable file, is swallowed and leaves the flags as last
    // assigned.
    try {
      inStream = LogFactory.class.getClassLoader().getResourceAsStream("CydeRex.properties");
      if (inStream != null) {
        props.load(inStream);
      }
      IGNORE_COMMONS_LOGGING = "true".equals(props.getProperty("ignoreCommonsLogging"));
      USE_JDK_LOGGING = "true".equals(props.getProperty("useJdkLogging"));
      IOUtils.closeQuietly(inStream);
      // The second file is read only when the first did not set ignoreCommonsLogging to true. It
      // loads into the same Properties, so keys absent from it keep their values from the first
      // file.
      if (!IGNORE_COMMONS_LOGGING) {
        inStream = LogFactory.class.getClassLoader().getResourceAsStream("conf/AppConfig.properties");
        if (inStream != null) {
          props.load(inStream);
        }
        IGNORE_COMMONS_LOGGING = "true".equals(props.getProperty("ignoreCommonsLogging"));
        USE_JDK_LOGGING = "true".equals(props.getProperty("useJdkLogging"));
      }
    } catch (Throwable th) {
      // ignore
    } finally {
      IOUtils.closeQuietly(inStream);
    }
  }

  private LogFactory() {
  }

  public static void configure(RuntimeConfiguration runtimeConfiguration, Properties props) {
    IGNORE_COMMONS_LOGGING = runtimeConfiguration.getBooleanProperty("ignoreCommonsLogging");
    USE_JDK_LOGGING = runtimeConfiguration.getBooleanProperty("useJdkLogging");
    // log4j is configured from props only when JDK logging is not selected.
    if (!USE_JDK_LOGGING) {
      PropertyConfigurator.configure(props);
    }
  }

  public static Log getLog(Class clazz) {
    clazz = getRealClass(clazz);
    if (USE_JDK_LOGGING) {
      return new JdkLog(clazz.getName());
    } else if (IGNORE_COMMONS_LOGGING) {
      return new DirectLog4jLog(clazz.getName());
    } else {
      return new CommonsLoggingLog(clazz.getName());
    }
  }

  public static Log getLog(String name) {
    if (USE_JDK_LOGGING) {
      return new JdkLog(name);
    } else if (IGNORE_COMMONS_LOGGING) {
      return new DirectLog4jLog(name);
    } else {
      return new CommonsLoggingLog(name);
    }
  }

  static Class proxyObjectClass;

  /**
   * Walks up the hierarchy past javassist proxy classes to the proxied class.
   */
  private static Class getRealClass(Class clazz) {
    while (true) {
      // The ProxyObject class is looked up once and cached in a static field. If javassist is not
      // on the classpath, every getLog(Class) call ends in NoClassDefFoundError, even for plain
      // classes.
      Class proxyClass = proxyObjectClass;
      if (proxyClass == null) {
        try {
          proxyClass = Class.forName("javassist.util.proxy.ProxyObject");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        proxyObjectClass = proxyClass;
      }

      if (!proxyClass.isAssignableFrom(clazz)) {
        return clazz;
      }
      // Steps up the superclass chain until ProxyObject is no longer assignable, which leaves the
      // proxied class.
      clazz = clazz.getSuperclass();
    }
  }
}
