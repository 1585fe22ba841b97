/*
 * Defines named diagnostic properties whose values are computed on demand from an RTXManager, such
 * as the version, the build id, property dumps and service counts. Each constant is an anonymous
 * subclass that implements doComputeValue. Callers use computeValue, which turns a null into a
 * placeholder and any exception into a logged error message, so it always returns text. values()
 * collects the declared constants by reflection.
 */
package com.cyderex.rtx.debug;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXStatistics;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class WebDebugProperty {

    // ///////////////////////////////////////////////////////////////////////
    // Predefined Values

    public static final WebDebugProperty CYDEREX_VERSION = new WebDebugProperty(
            "CYDEREX_VERSION") {
        protected String doComputeValue(RTXManager rtx) throws Exception {
            return rtx.getModelService().getCydeRexVersion();
        }
    };

    public static final WebDebugProperty CYDEREX_BUILDID = new WebDebugProperty(
            "CYDEREX_BUILDID") {
        protected String doComputeValue(RTXManager rtx) throws Exception {
            return rtx.getModelService().getCydeRexBuildId();
        }
    };

    public static final WebDebugProperty SYSTEM_PROPERTIES = new WebDebugProperty(
            "SYSTEM_PROPERTIES") {
        protected String doComputeValue(RTXManager rtx) throws Exception {
            return dumpProperties(System.getProperties());
        }
    };

    public static final WebDebugProperty RTX_PROPERTIES = new WebDebugProperty(
            "RTX_PROPERTIES") {
        protected String doComputeValue(RTXManager rtx) throws Exception {
            return dumpProperties(rtx.getConfigurationProperties());
        }
    };

    public static final WebDebugProperty SERVICE_ELEMENTS_COUNT = new WebDebugProperty("SERVICE_ELEMENTS_COUNT") {
        protected String doComputeValue(RTXManager rtx) {
            RTXStatistics stats = rtx.getStatistics();
            // When more services are referenced than loaded, both counts are shown, so 10 loaded
            // and 12 referenced gives "10 (12 referenced)"; otherwise only the loaded count is
            // shown, such as "10".
            if (stats.getReferencedServices() > stats.getLoadedServices()) {
                return new StringBuffer(String.valueOf(Integer.toString(stats
                        .getLoadedServices()))).append(" (")
                        .append(Integer.toString(stats.getReferencedServices()))
                        .append(" referenced)").toString();
            } else {
                return Integer.toString(stats
                        .getLoadedServices());
            }
        }
    };

    // ///////////////////////////////////////////////////////////////////////
    // Implementation

    private static final Log LOG = LogFactory
            .getLog(WebDebugProperty.class);

    /**
     * Copies the map into a Properties object to use its store format, which writes ISO 8859-1
     * text; the bytes are decoded with that same charset.
     */
    private static String dumpProperties(Map properties) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Properties props = new Properties();
        props.putAll(properties);
        props.store(bytes, null);
        String s = new String(bytes.toByteArray(), "8859_1");
        // With a null comment, store writes only a leading timestamp comment line, and this
        // pattern removes that first line and its line breaks, leaving just the key=value lines.
        return s.replaceFirst("^#.*?[\\n\\r]+", "");
    }

    private final String key;

    /**
     * The private constructor means new properties can only be declared as constants in this
     * class.
     */
    private WebDebugProperty(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    String computeValue(RTXManager rtx) {
        try {
            String value = doComputeValue(rtx);
            // Callers never receive null or an exception: a null value becomes "Not available",
            // and a failure is logged with the key and reported as "!!! Error: " followed by the
            // exception message.
            return value != null ? value : "Not available";
        } catch (Exception e) {
            LOG.error(new StringBuffer(
                    "Error computing value of property '").append(this.key)
                    .append("'").toString(), e);
            return new StringBuffer("!!! Error: ").append(e.getMessage())
                    .toString();
        }
    }

    protected abstract String doComputeValue(RTXManager rtx) throws Exception;

    /*
     * Reflection utility. Will always return WebDebugProperty values declared
     * in this class
     */
    static WebDebugProperty[] values() {
        List properties = Reflections.getConstantFieldValues(WebDebugProperty.class);
        return (WebDebugProperty[]) properties.toArray(new
                WebDebugProperty[properties.size()]);
    }

    public String toString() {
        return this.key;
    }

}
