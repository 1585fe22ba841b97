package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrSubstitutor;

/**
 * This class contains all resources, such as log and work directory, needed by
 * the RTX runtime to work properly.
 */
public final class RuntimeConfiguration {

    private final String id;

    private final RTXResourceLocator resourceLocator;

    private String name;

    private String workDirectory;

    private String uploadDirectory;

    private String logDirectory;

    private ClassLoader classLoader;

    private Map properties;

    private Map variables;

    private Set logConfigurationNames;

    /**
     * Construct a runtime configuration with an unique identifier, the name of
     * the runtime, the resource locator which provides access to all resources
     * (configuration files, templates, ecc) and the work directory.
     * 
     * @param id
     *            A non null unique identifier.
     * @param name
     *            An optional name to identify this configuration.
     * @param resourceLocator
     *            A non null resource locator to resolve all resources (log
     *            configurations, application configuration files, templates and
     *            actions).
     * @param workDirectory
     *            The work directory used by the application. This is an
     *            optional parameter (it can be null).
     * 
     * @throws RTXException
     *             If the identifier or the resourceLocator is null.
     * 
     */
    public RuntimeConfiguration(String id, String name,
            RTXResourceLocator resourceLocator, String workDirectory)
            throws RTXException {
        // id and resourceLocator are the only required arguments; name and workDirectory may be
        // null and are resolved in configure().
        if (id == null) {
            throw new RTXException("The identifier cannot be null");
        }
        if (resourceLocator == null) {
            throw new RTXException("The RTXResourceLocator cannot be null");
        }
        this.id = id;
        this.name = name;
        this.resourceLocator = resourceLocator;
        this.workDirectory = workDirectory;
        // Both maps start as Properties, a Hashtable, so a null key or value put into them throws
        // NullPointerException.
        this.properties = new Properties();
        this.variables = new Properties();
        this.logConfigurationNames = new HashSet();
    }

    /**
     * Use this method for declaring log configuration names needed by the
     * runtime. The log configurations are loaded using the
     * {@link #getResourceLocator()} method.
     * 
     * @param logConfigName
     *            The log configuration name to declare.
     * 
     * @return {@code this} object.
     */
    public RuntimeConfiguration registerLogConfiguration(String logConfigName) {
        // Duplicate names collapse into one entry. Registering after configure() throws
        // UnsupportedOperationException because the set is then unmodifiable.
        logConfigurationNames.add(logConfigName);
        return this;
    }

    /**
     * Returns all the log configurations, declared by the
     * {@link #registerLogConfiguration(String)} method.
     * 
     * @return The log configurations, declared by the
     *         {@link #registerLogConfiguration(String)} method.
     */
    public Set getLogConfigurationNames() {
        return logConfigurationNames;
    }

    /**
     * Use this for loading configuration properties or/and variables. After
     * {@link #configure()}, all the properties or variables are exposed in
     * read only mode through the methods {@link #getProperties} and
     * {@link #getVariables}.
     * 
     * @param propsFilePath
     *            The configuration properties file path. The file content can
     *            contains variable elements like ${variableName}.
     * @param varsFilePath
     *            The variable properties file. The file content must not
     *            contains variable elements like ${variableName}.
     * 
     * @return {@code this} object.
     * 
     * @throws RTXException
     */
    public RuntimeConfiguration loadProperties(String propsFilePath,
            String varsFilePath) throws RTXException {
        // One stream variable is reused for all three files; each block closes it in its own
        // finally, and closing a null stream is a no-op.
        InputStream inStream = null;
        // A blank path or a locator that returns no stream is skipped silently. Any read failure
        // is wrapped in RTXException. Repeated calls accumulate, and later keys override earlier
        // ones.
        if (!StringUtils.isBlank(propsFilePath)) {
            try {
                inStream = resourceLocator.getInputStream(propsFilePath);
                if (inStream != null) {
                    Properties props = new Properties();
                    props.load(inStream);
                    properties.putAll(props);
                }
            } catch (Throwable e) {
                throw new RTXException(new StringBuffer(
                        "Unable to read the '").append(propsFilePath)
                        .append("'").toString(), e);
            } finally {
                IOUtils.closeQuietly(inStream);
            }
        }

        // load the variables
        Properties tempVarProps = new Properties();
        // Variables are staged in a local Properties so that the escape flags and the external
        // file can be applied before anything reaches the variables map.
        if (!StringUtils.isBlank(varsFilePath)) {
            try {
                inStream = resourceLocator.getInputStream(varsFilePath);
                if (inStream != null) {
                    tempVarProps.load(inStream);
                }
            } catch (Throwable e) {
                throw new RTXException(new StringBuffer(
                        "Unable to read the '").append(varsFilePath)
                        .append("'").toString(), e);
            } finally {
                IOUtils.closeQuietly(inStream);
            }
        }

        // read external property file
        String externalPropertyDirectoryJVMArg = (String) properties
                .get("externalPropertyDirectoryJVMArg");

        String externalPropertyFileName = (String) properties
                .get("externalPropertyFileName");
        // The directory comes from the JVM system property whose name is itself configured. For
        // example, externalPropertyDirectoryJVMArg=cfg.dir, -Dcfg.dir=/etc/app and
        // externalPropertyFileName=ext.properties read /etc/app/ext.properties.
        if (!StringUtils.isBlank(externalPropertyDirectoryJVMArg)
                && !StringUtils.isBlank(System.getProperty(externalPropertyDirectoryJVMArg))
                && !StringUtils.isBlank(externalPropertyFileName)) {
            String externalFilePath = new StringBuffer(String
                            .valueOf(System.getProperty(externalPropertyDirectoryJVMArg)))
                    .append(File.separatorChar).append(externalPropertyFileName).toString();
            File externalFile = new File(externalFilePath);
            // A missing external file is ignored. A read failure is only printed to stderr and
            // does not throw, unlike the two reads above.
            if (externalFile.exists() && externalFile.isFile()) {
                inStream = null;
                try {
                    inStream = new FileInputStream(externalFile);
                    tempVarProps.load(inStream);
                    // This loads into tempVarProps, so the external entries also become variables.
                    // Every staged entry, including those from varsFilePath, is then copied over
                    // the same keys in properties.
                    Enumeration e = tempVarProps.propertyNames();
                    while (e.hasMoreElements()) {
                        String name = (String) e.nextElement();
                        properties.put(name, tempVarProps.getProperty(name));
                    }
                } catch (Throwable e) {
                    System.err
                            .println(new StringBuffer(
                                    "Could not read variable properties: ")
                                    .append(externalFile.getAbsolutePath())
                                    .toString());
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(inStream);
                }
            }
        }

        // This step must run after the external file is merged, so the external entries get the
        // same escaping.
        Enumeration e = tempVarProps.propertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            // Keys ending in .escapeXML or .escapeXml are flags for another key and are never
            // stored as variables themselves. For example, title=a<b with title.escapeXML=true
            // stores title as a&lt;b. Only the exact value "true" enables escaping.
            if (!name.endsWith(".escapeXML") && !name.endsWith(".escapeXml")) {
                String value = tempVarProps.getProperty(name);
                if (value != null) {
                    if ("true".equals(tempVarProps.getProperty(new StringBuffer(
                            String.valueOf(name)).append(".escapeXML").toString()))
                            || "true".equals(tempVarProps.getProperty(name
                                    + ".escapeXml"))) {
                        variables.put(name, StringEscapeUtils.escapeXml(value));
                    } else {
                        variables.put(name, value);
                    }
                }
            }
        }

        // apply the system properties substitution on the values
        for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            // Every ${name} is replaced by the JVM system property of that name. Because this runs
            // after escaping, substituted text inside variables is not XML-escaped. The maps are
            // still modifiable here, so loadProperties must be called before configure().
            entry.setValue(StrSubstitutor.replaceSystemProperties(entry.getValue()));
        }
        for (Iterator iterator = variables.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            entry.setValue(StrSubstitutor.replaceSystemProperties(entry.getValue()));
        }

        return this;
    }

    /**
     * This method finalizes the resource initialization, setting log and work
     * directory. After that, all configuration properties or variables are
     * exposed in read only mode through the methods {@link #getProperties} and
     * {@link #getVariables}.
     * 
     * @return {@code this} object.
     * 
     * @throws RTXException
     *             If the work directory is null or empty.
     */
    public RuntimeConfiguration configure() throws RTXException {
        // Read WorkDirectory (from init file). If is not set, use the one
        // that was set in constructor
        workDirectory = StringUtils.defaultIfEmpty((String) properties
                .get("workDirectory"), workDirectory);
        // The path is normalized before the blank check, so a whitespace-only value still counts
        // as missing.
        workDirectory = normalizePath(workDirectory);

        if (StringUtils.isBlank(workDirectory)) {
            throw new RTXException(
                    "The work directory cannot be null. This happens for instance if you are starting this "
                            + "application from a WAR file.Please set the property workDirectory in RTXConfig.properties.");
        }

        // When no name was given, it defaults to the last path element of the work directory. For
        // example, /srv/shop.war gives shop.war, which the next step trims to shop. The suffix
        // check ignores case.
        if (StringUtils.isBlank(name)) {
            name = new File(workDirectory).getName();
        }

        if (name.toLowerCase().endsWith(".war")) {
            name = StringUtils.substringBeforeLast(name, ".");
        }

        // An explicit modelName variable wins over the derived name.
        if (!variables.containsKey("modelName")) {
            variables.put("modelName", name);
        }

        // This lookup sees variables too, so a logDirectory variable applies when no property
        // defines it.
        String confLogDir = getStringProperty("logDirectory");
        confLogDir = StringUtils.trim(confLogDir);

        if (StringUtils.isBlank(confLogDir)) {
            // if logDirectory property in not set in RTX config, use work
            // dir + /WEB-INF/log as default
            logDirectory = new StringBuffer(String
                    .valueOf(workDirectory)).append("/WEB-INF/log").toString();
        } else {
            // logDirectoryIsAbsolute must be true if user wants to specify an
            // absolute directory for logs. In this case work directory will not
            // prepended to logDirectory
            if (getBooleanProperty("logDirectoryIsAbsolute"))
                logDirectory = confLogDir;
            else
                logDirectory = new StringBuffer(String
                        .valueOf(workDirectory)).append('/').append(confLogDir)
                        .toString();
        }
        // The forward slashes added above become the platform separator here, and one doubled
        // separator is collapsed. For example, a work directory of C:\app with logDirectory=logs
        // gives C:\app\logs on Windows.
        logDirectory = normalizePath(logDirectory);

        // read uploadDirectory property
        String confUploadDir = getStringProperty("uploadDirectory");
        if (StringUtils.isBlank(confUploadDir)) {
            // if uploadDirectory property in not set in RTX config, use work
            // dir + /upload as default
            uploadDirectory = new StringBuffer(String
                    .valueOf(workDirectory)).append("/upload").toString();
        } else {
            // uploadDirectoryIsAbsolute must be true if user wants to specify
            // an absolute directory for uploads. In this case work directory will
            // not be prepended to uploadDirectory
            if (getBooleanProperty("uploadDirectoryIsAbsolute"))
                uploadDirectory = confUploadDir;
            else
                uploadDirectory = new StringBuffer(String
                        .valueOf(workDirectory)).append('/').append(
                        confUploadDir).toString();
        }
        // The work directory ending in a separator is covered here. For example, /srv/app/ +
        // /upload becomes /srv/app/upload.
        uploadDirectory = normalizePath(uploadDirectory);

        // Close all modifications to this object
        properties = Collections.unmodifiableMap(properties);
        variables = Collections.unmodifiableMap(variables);
        logConfigurationNames = Collections.unmodifiableSet(logConfigurationNames);

        return this;
    }

    /**
     * Returns the unique identifier associated to this runtime configuration.
     * 
     * @return The unique identifier associated to this runtime configuration.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns an optional name to identify this configuration.
     * 
     * @return An optional name to identify this configuration.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the resource locator used by this configuration.
     * 
     * @return The resource locator used by this configuration.
     */
    public RTXResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    /**
     * Returns the work directory.
     * 
     * @return The work directory or null if it was not specified during the
     *         initialization.
     */
    public String getWorkDirectory() {
        return workDirectory;
    }

    /**
     * Returns the log directory.
     * 
     * @return The log directory or null if it was not specified during the
     *         initialization.
     */
    public String getLogDirectory() {
        return logDirectory;
    }

    /**
     * Returns the upload directory.
     * 
     * @return The upload directory or null if it was not specified during the
     *         initialization.
     */
    public String getUploadDirectory() {
        return uploadDirectory;
    }

    /**
     * Returns the configuration properties. After the {@link #configure()}
     * call the returned Map is unmodifiable.
     * 
     * @return The configuration properties.
     */
    public Map getProperties() {
        return properties;
    }

    /**
     * Returns the variables. After the {@link #configure()} call the returned
     * Map is unmodifiable.
     * 
     * @return The variables.
     */
    public Map getVariables() {
        return variables;
    }

    /**
     * Utility method for getting the value of the variable or the property
     * associated to the given key. The value extracted from the public
     * properties overrides the one extracted from the public variables.
     * 
     * @param key
     *            The variable or property key.
     * 
     * @return The value or null if it does not exist.
     */
    public String getStringProperty(String key) {
        return getStringProperty(key, null);
    }

    /**
     * Utility method for getting the value of the variable or the property
     * associated to the given key. The value extracted from the public
     * properties overrides the one extracted from the public variables.
     * 
     * @param key
     *            The variable or property key.
     * @param defaultValue
     *            The default value to apply if the given key does not identify
     *            any variable or property.
     * 
     * @return The value or the default value if it does not exist.
     */
    public String getStringProperty(String key, String defaultValue) {
        // A key present in properties shadows variables even when its value is empty. In that case
        // the default is returned, and the variable is never consulted.
        if (properties.containsKey(key)) {
            return StringUtils.defaultIfEmpty((String) properties.get(key),
                    defaultValue);
        }
        return StringUtils.defaultIfEmpty((String) variables.get(key),
                defaultValue);
    }

    /**
     * Utility method for getting the value of the variable or the property
     * associated to the given key. The value extracted from the public
     * properties overrides the one extracted from the public variables.
     * 
     * The value is converted to a boolean with the following logic: true if the
     * string representation is equal to the "true" string (case-sensitive),
     * otherwise the return value is false.
     * 
     * @param key
     *            The variable or property key.
     * 
     * @return The boolean representation of the value associated to the given
     *         key. 
     */
    public boolean getBooleanProperty(String key) {
        // The comparison is case-sensitive, so "TRUE" or "yes" yields false.
        return "true".equals(getStringProperty(key));
    }

    /**
     * Utility method for getting the value of the variable or the property
     * associated to the given key. The value extracted from the public
     * properties overrides the one extracted from the public variables.
     * 
     * The value is converted to a boolean with the following logic: true if the
     * string representation is equal to the "true" string (case-sensitive),
     * otherwise the return value is false.
     * 
     * @param key
     *            The variable or property key.
     * @param defaultValue
     *            The default value to apply if the given key does not identify
     *            any variable or property.
     * 
     * @return The boolean representation of the value associated to the given
     *         key or the default value if the property is blank or missing.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String str = getStringProperty(key);
        // A whitespace-only value counts as unset and yields defaultValue.
        if (!StringUtils.isBlank(str)) {
            return "true".equals(str);
        } else {
            return defaultValue;
        }
    }

    /**
     * Utility method for getting the value of the variable or the property
     * associated to the given key. The value extracted from the public
     * properties overrides the one extracted from the public variables.
     * 
     * @param key
     *            The variable or property key.
     * @param defaultValue
     *            The default value to apply if the given key does not identify
     *            any variable or property.
     * 
     * @return The int representation of the value associated to the given key or
     *         the default value if the property does not exist or cannot be
     *         converted to a number.
     */
    public int getIntProperty(String key, int defaultValue) {
        // Null or unparsable text such as "1.5" or "12abc" yields defaultValue.
        return NumberUtils.toInt(getStringProperty(key), defaultValue);
    }

    /**
     * Utility method for getting the value of the variable or the property
     * associated to the given key. The value extracted from the public
     * properties overrides the one extracted from the public variables.
     * 
     * @param key
     *            The variable or property key.
     * @param defaultValue
     *            The default value to apply if the given key does not identify
     *            any variable or property.
     * 
     * @return The long representation of the value associated to the given key or
     *         the default value if the property does not exist or cannot be
     *         converted to a number.
     */
    public long getLongProperty(String key, long defaultValue) {
        return NumberUtils.toLong(getStringProperty(key), defaultValue);
    }

    /**
     * Returns the information about the runtime mode (development or not) of
     * the underlying Web application, as specified in the configuration
     * property "developmentMode". If the latter is undefined, the default mode
     * is "development".
     * 
     */
    public boolean isDevelopmentMode() {
        // An unset or blank developmentMode means development mode is on.
        return getBooleanProperty("developmentMode", true);
    }

    /**
     * Returns a string representation which combines the name of this object
     * followed by the associated identifier.
     */
    public String toString() {
        // A null name prints as "null", for example null[id1].
        return new StringBuffer(String.valueOf(name)).append("[")
                .append(id).append("]").toString();
    }

    /**
     * Blank input, including null, is returned unchanged. Otherwise the path is trimmed, every '/'
     * becomes the platform separator, and doubled separators are replaced in a single pass.
     */
    private String normalizePath(String path) {
        if (StringUtils.isBlank(path))
            return path;

        path = path.trim();
        path = StringUtils.replace(path, "/", SystemUtils.FILE_SEPARATOR);
        path = StringUtils.replace(path, new StringBuffer(String
                .valueOf(SystemUtils.FILE_SEPARATOR)).append(
                SystemUtils.FILE_SEPARATOR).toString(),
                SystemUtils.FILE_SEPARATOR);

        return path;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        // When no loader was set, this falls back to the loader that loaded this class, so the
        // result is never null.
        return classLoader == null ? getClass().getClassLoader() : classLoader;
    }
}
