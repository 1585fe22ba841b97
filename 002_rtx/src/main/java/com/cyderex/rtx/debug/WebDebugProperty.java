package com.cyderex.rtx.debug;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.model.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Façade for collecting general Web Debug properties through a variable number
 * of properties.
 */
public abstract class WebDebugProperty {

  /**
   * Gets the CydeRex version number.
   */
  public static final WebDebugProperty CYDEREX_VERSION = new WebDebugProperty(
      "CYDEREX_VERSION") {
    protected String doComputeValue(RTXManager rtx) throws Exception {
      return rtx.getModelService().getCydeRexVersion();
    }
  };

  /**
   * Gets the CydeRex build ID.
   */
  public static final WebDebugProperty CYDEREX_BUILDID = new WebDebugProperty(
      "CYDEREX_BUILDID") {
    protected String doComputeValue(RTXManager rtx) throws Exception {
      return rtx.getModelService().getCydeRexBuildId();
    }
  };

  /**
   * Gets the JVM system properties.
   */
  public static final WebDebugProperty SYSTEM_PROPERTIES = new WebDebugProperty(
      "SYSTEM_PROPERTIES") {
    protected String doComputeValue(RTXManager rtx) throws Exception {
      return dumpProperties(System.getProperties());
    }
  };

  /**
   * Gets the RTX properties.
   */
  public static final WebDebugProperty RTX_PROPERTIES = new WebDebugProperty(
      "RTX_PROPERTIES") {
    protected String doComputeValue(RTXManager rtx) throws Exception {
      return dumpProperties(rtx.getConfiguration().getProperties());
    }
  };

  /**
   * Gets the service elements count. It is a textual composed value in the form
   * &quot;L (R referenced)&quot;, where &quot;L&quot; and &quot;R&quot; are the
   * number of loaded and referenced service elements.
   */
  public static final WebDebugProperty SERVICE_ELEMENTS_COUNT = new WebDebugProperty(
      "SERVICE_ELEMENTS_COUNT") {
    protected String doComputeValue(RTXManager rtx) {
      Statistics stats = rtx.getStatistics();
      // Referenced counts appear only when they exceed the loaded ones, e.g. 12 loaded and 15
      // referenced give "12 (15 referenced)", while 12 and 10 give "12".
      if (stats.getReferencedServices() > stats.getLoadedServices()) {
        return Integer.toString(stats.getLoadedServices()) + " ("
            + Integer.toString(stats.getReferencedServices()) + " referenced)";
      } else {
        return Integer.toString(stats.getLoadedServices());
      }
    }
  };

  private static String dumpProperties(Map properties) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // store is only available on Properties, so the map is copied first.
    Properties props = new Properties();
    props.putAll(properties);
    props.store(bytes, null);
    // store writes ISO 8859-1 with escapes, hence the matching charset when decoding.
    String s = new String(bytes.toByteArray(), "8859_1");
    // With null comments, the only header is the timestamp comment line; the regex drops that
    // first line and its line breaks.
    return s.replaceFirst("^#.*?[\\n\\r]+", "");
  }

  private WebDebugProperty(String key) {
    this.key = key;
  }

  /**
   * Gets this property key, which uniquely identifies this property and also
   * the field which provides an instance to it.
   * 
   * @return this property key.
   */
  public final String getKey() {
    return key;
  }

  /**
   * Computes this property value.
   * 
   * @param rtx
   *          the host RTX manager
   * 
   * @return this property value
   */
  String computeValue(RTXManager rtx) {
    try {
      String value = doComputeValue(rtx);
      // Callers never get null: a missing value becomes "Not available", and a failure is logged
      // and turned into an error text, so one property cannot break the others.
      return value != null ? value : "Not available";
    } catch (Exception e) {
      LOG.error(
          "Error computing value of property '" + key + "'", e);
      return "!!! Error: " + e.getMessage();
    }
  }

  /**
   * Actual property value computation, to be implemented by subclasses.
   * 
   * @param rtx
   *          the host RTX manager
   * 
   * @return the property value
   * @throws Exception
   *           passthrough
   */
  protected abstract String doComputeValue(RTXManager rtx) throws Exception;

  /**
   * Gets the singleton registered instances of this enumeration.
   */
  static WebDebugProperty[] values() {
    // Instances are gathered from the constant fields by reflection, so each property must be
    // declared as such a field.
    List properties = Reflections.getConstantFieldValues(WebDebugProperty.class);
    return (WebDebugProperty[]) properties
        .toArray(new WebDebugProperty[properties.size()]);
  }

  public String toString() {
    return key;
  }

  /**
   * Initialized after the constants above, so their construction must not log.
   */
  private static final Log LOG = LogFactory.getLog(WebDebugProperty.class);

  private final String key;

}
