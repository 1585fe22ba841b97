/*
 * Holds one application's identity, directories and two string maps, properties and variables,
 * filled from property files and then frozen. The expected order is construction, then
 * loadProperties and any registerLogConfiguration calls, then configure. configure resolves the
 * work, log and upload directories from the loaded values and wraps both maps and the log-name set
 * as unmodifiable views, so later calls that add to them fail with UnsupportedOperationException.
 * Every typed getter goes through getStringProperty, which looks in properties before variables.
 */
package com.cyderex.rtx.core;

import com.google.common.base.Splitter;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
 * The configuration available to every {@link RTXManager} instance.
 */
public final class RuntimeConfiguration {

	/*
	 * FIELDS
	 */
	
	private final String id;
	
	/**
	 * Supplies the input streams for the two files passed to loadProperties; the external file is
	 * read straight from disk instead.
	 */
	private final ResourceLocator resourceLocator;

	private String name;
	
	private String workDirectory;
	
	private String uploadDirectory;
	
	private String logDirectory;
	
	private ClassLoader classLoader;

	/**
	 * Application settings keyed by name, filled by loadProperties and replaced by a read-only
	 * view in configure.
	 */
	private Map<String, String> properties;

	/**
	 * Substitution values that ServiceProvider uses to fill ${...} placeholders in descriptors; a
	 * key whose .escapeXML or .escapeXml sibling is true holds XML-escaped text.
	 */
	private Map<String, String> variables;

	private Set<String> logConfigurationNames;

	/**
	 * Only id and resourceLocator are checked; name and workDir may be null, since configure can
	 * take both from the loaded properties.
	 */
	public RuntimeConfiguration(String id, String name, ResourceLocator resourceLocator, String workDir) throws RTXException {
		if (id == null) {
			throw new RTXException("The identifier cannot be null");
		}
		if (resourceLocator == null) {
			throw new RTXException("The RTXResourceLocator cannot be null");
		}
		this.id = id;
		this.name = name;
		this.resourceLocator = resourceLocator;
		this.workDirectory = workDir;
		
		this.properties = new HashMap<String, String>();
		this.variables = new HashMap<String, String>();
		this.logConfigurationNames = new HashSet<String>();
	}

	/**
	 * Returns this so calls can be chained; must run before configure, after which the set is
	 * read-only.
	 */
	public RuntimeConfiguration registerLogConfiguration(String logConfigName) {
		logConfigurationNames.add(logConfigName);
		return this;
	}
	
	public Set<String> getLogConfigurationNames() {
        return logConfigurationNames;
    }
	
	/**
	 * A null stream from the locator skips that file without error, while any failure reading the
	 * two locator files becomes an RTXException; failures on the external file are only printed.
	 * Later sources overwrite earlier keys.
	 */
	public RuntimeConfiguration loadProperties(String propsFilePath, String varsFilePath) throws RTXException {
			// 1. Read properties from the application properties file
			InputStream inStream = null;
			if (!StringUtils.isBlank(propsFilePath)) {
				try {
					inStream = this.resourceLocator.getInputStream(propsFilePath);
					if (inStream != null) {
						Properties props = new Properties();
						props.load(inStream);
			            Enumeration<?> e = props.propertyNames();
			            while (e.hasMoreElements()) {
			                String name = (String) e.nextElement();
			                properties.put(name, props.getProperty(name));
			            }
					}
				} catch (Throwable e) {
					throw new RTXException("Unable to read the '"+propsFilePath+"'", e);
				} finally {
					IOUtils.closeQuietly(inStream);
				}
			}

			// 2. Read variables from the variables properties file
			Properties tempVarProps = new Properties(); 
			// Variables are staged in tempVarProps so the external file can be merged over them
			// before the escape flags are applied.
			if (!StringUtils.isBlank(varsFilePath)) {
				try {
					inStream = this.resourceLocator.getInputStream(varsFilePath);
					if (inStream != null) {
						tempVarProps.load(inStream);
					}
				} catch (Throwable e) {
					throw new RTXException("Unable to read the '"+varsFilePath+"'", e);
				} finally {
					IOUtils.closeQuietly(inStream);
				}
			}
			
			// 3. Read the external properties file on top, into both properties and variables
			String externalPropertyDirectoryJVMArg = properties.get("externalPropertyDirectoryJVMArg");
			String externalPropertyFileName = properties.get("externalPropertyFileName");	
			// The property names a JVM system property holding the directory:
			// externalPropertyDirectoryJVMArg=app.conf, -Dapp.conf=/etc/shop and
			// externalPropertyFileName=ext.properties give /etc/shop/ext.properties.
			if (!StringUtils.isBlank(externalPropertyDirectoryJVMArg) && !StringUtils.isBlank(System.getProperty(externalPropertyDirectoryJVMArg)) &&
					!StringUtils.isBlank(externalPropertyFileName)) {
				String externalFilePath = System.getProperty(externalPropertyDirectoryJVMArg) + File.separatorChar + externalPropertyFileName;
				File externalFile = new File(externalFilePath);
				if (externalFile.exists() && externalFile.isFile()) {
					inStream = null;
					try {
						inStream = new FileInputStream(externalFile);
			            // Loading into tempVarProps overrides same-named entries from the
			            // variables file, and the copy below puts the variables-file entries into
			            // properties along with the external ones.
			            tempVarProps.load(inStream);
			            
			            Enumeration<?> e = tempVarProps.propertyNames();
			            while (e.hasMoreElements()) {
			                String name = (String) e.nextElement();
			                properties.put(name, tempVarProps.getProperty(name));
			            }
			        } catch (Throwable e) {
			        	// A bad external file does not stop loading; whatever was read before the
			        	// failure is kept.
			        	System.err.println("Could not read variable properties: " + externalFile.getAbsolutePath());
			        	e.printStackTrace();
					} finally {
						IOUtils.closeQuietly(inStream);
					}
				}
			}
			
			// read variables
            Enumeration<?> e = tempVarProps.propertyNames();
            // Runs whether or not an external file was found.
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                // Flag keys are markers only and never become variables themselves.
                if (name.endsWith(".escapeXML") || name.endsWith(".escapeXml")) {
                    continue;
                }
                String value = tempVarProps.getProperty(name);
                if (value != null) {
                    // Example: title=A&B with title.escapeXml=true stores A&amp;B; any flag value
                    // other than the exact string true leaves the value as is.
                    if ("true".equals(tempVarProps.getProperty(name + ".escapeXML")) || "true".equals(tempVarProps.getProperty(name + ".escapeXml"))) {
                        variables.put(name, StringEscapeUtils.escapeXml(value));
                    } else {
                        variables.put(name, value);
                    }
                }
            }

			// 4. Resolve system property references
			for (Map.Entry<String, String> entry : properties.entrySet()) {
            	// Runs after escaping, so text brought in through ${...} system property
            	// references is not escaped; references to unset system properties stay as
            	// written.
            	entry.setValue(StrSubstitutor.replaceSystemProperties(entry.getValue()));
			}
			
			
			for (Map.Entry<String, String> entry : variables.entrySet()) {
            	entry.setValue(StrSubstitutor.replaceSystemProperties(entry.getValue()));
			}

		return this;
	}

	/**
	 * Must follow loadProperties, because workDirectory, logDirectory and uploadDirectory are read
	 * from the loaded maps.
	 */
	public RuntimeConfiguration configure() throws RTXException {
		String defWorkDirectory = workDirectory;
    	// A non-empty workDirectory property wins over the constructor argument.
    	defWorkDirectory = StringUtils.defaultIfEmpty(properties.get("workDirectory"), defWorkDirectory);
		workDirectory = normalizePath(defWorkDirectory);
		if (StringUtils.isBlank(workDirectory)) {
			throw new RTXException("The work directory cannot be null. This happens for instance if you are starting this application from a WAR file." +
					"Please set the property workDirectory in RTXConfig.properties.");
		}

		if (StringUtils.isBlank(this.name)) {
			// The name defaults to the last path segment, so /srv/shop.war gives shop.war, which
			// the next step trims to shop.
			this.name = new File(this.workDirectory).getName();
		}

		// The check ignores case, so shop.WAR also becomes shop; only the text after the last dot
		// is cut.
		if (this.name.toLowerCase().endsWith(".war")) {
			this.name = StringUtils.substringBeforeLast(this.name, ".");
		}
		
		// A modelName from the variable or external files is kept; otherwise the configuration
		// name is used.
		if (!variables.containsKey("modelName")) {
			variables.put("modelName", name);
		}
		
		
		// A blank value gives workDirectory/WEB-INF/log. A relative value such as logs under
		// /srv/app gives /srv/app/logs. The value is used as is only when logDirectoryIsAbsolute
		// is exactly true.
		String confLogDir = StringUtils.trim(getStringProperty("logDirectory"));

		if (StringUtils.isBlank(confLogDir)) { 
			logDirectory = this.workDirectory + "/WEB-INF/log";
		} else {
			if (getBooleanProperty("logDirectoryIsAbsolute")) {
				logDirectory = confLogDir;
			} else {
				logDirectory = this.workDirectory + '/' + confLogDir;
			}
		}

		logDirectory = normalizePath(logDirectory);
		
		// Follows the log directory rules, with upload as the default and
		// uploadDirectoryIsAbsolute as the flag.
		String confUploadDir = getStringProperty("uploadDirectory");

		if (StringUtils.isBlank(confUploadDir)) { 
			uploadDirectory = this.workDirectory + "/upload";
		} else {
			if (getBooleanProperty("uploadDirectoryIsAbsolute")) {
				uploadDirectory = confUploadDir;
			} else {
				uploadDirectory = this.workDirectory + '/' + confUploadDir;
			}
		}
		
		uploadDirectory = normalizePath(uploadDirectory);
		
		// Make the following collections read-only
		properties = Collections.unmodifiableMap(properties);
		// The getters hand out these views, so callers cannot change the configuration after this
		// point.
		variables = Collections.unmodifiableMap(variables);
		logConfigurationNames = Collections.unmodifiableSet(logConfigurationNames); 
		
		return this;
	}

	/*
	 * PUBLIC METHODS
	 */
	
	/**
	 * @return The configuration identifier.
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * @return The name.
	 */
	public String getName() {
		return this.name;
	}

	public ResourceLocator getResourceLocator() {
		return this.resourceLocator;
	}
	
	/**
	 * @return The work directory.
	 */
	public String getWorkDirectory() {
		return this.workDirectory;
	}

	/**
	 * @return The application logs directory.
	 */
	public String getLogDirectory() {
		return this.logDirectory;
	}

	public String getUploadDirectory() {
		return this.uploadDirectory;
	}

	
	public Map<String, String> getProperties() {
		return this.properties;
	}

	public Map<String, String> getVariables() {
		return this.variables;
	}

	public String getStringProperty(String key) {
		return getStringProperty(key, null);
	}

	/**
	 * A key present in properties hides the same key in variables even when its value is empty:
	 * properties x= and variables x=v return defaultValue, not v.
	 */
	public String getStringProperty(String key, String defaultValue) {
		if (properties.containsKey(key)) {
			return StringUtils.defaultIfEmpty(properties.get(key) , defaultValue);
		}
		return StringUtils.defaultIfEmpty(variables.get(key), defaultValue);
	}

	/**
	 * Guava keeps empty pieces, so a,,b split on a comma yields three items, one of them empty;
	 * defaultValue is returned only when the key has no non-empty value.
	 */
	public List<String> getListProperty(String key, String separator, List<String> defaultValue) {
		String str = getStringProperty(key, null);
		if (str != null) {
			return Collections.unmodifiableList(Splitter.on(separator).splitToList(str));
		}
		return defaultValue;
	}

	/**
	 * Only the exact lowercase string true counts; TRUE, yes or a missing key give false.
	 */
	public boolean getBooleanProperty(String key) {
		return "true".equals(getStringProperty(key));
	}

	/**
	 * A blank or missing value uses defaultValue; any other text is true only if it equals true.
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String str =  getStringProperty(key);
		return StringUtils.isBlank(str) ? defaultValue : "true".equals(str);
	}
	
	/**
	 * Missing or non-numeric text, such as 12a, returns defaultValue.
	 */
	public int getIntProperty(String key, int defaultValue) {
		return NumberUtils.toInt(getStringProperty(key), defaultValue);
	}
	
	public long getLongProperty(String key, long defaultValue) {
        return NumberUtils.toLong(getStringProperty(key), defaultValue);
    }

	/**
	 * True unless developmentMode is set to a non-blank value other than true.
	 */
	public boolean isDevelopmentMode() {
		return getBooleanProperty("developmentMode", true);
	}
	
	@Override
	public String toString() {
		return this.name + "[" + this.id + "]";
	}

	/**
	 * Replaces double separators with a single one and changes the separator type according to the operating system. 
	 */
	private String normalizePath(String path) {
		// Blank input is returned untouched; for example a//b on Unix becomes a/b, and a/b on
		// Windows becomes a\b.
		if (!StringUtils.isBlank(path)) {
			path = path.trim();
			path = StringUtils.replace(path, "/", SystemUtils.FILE_SEPARATOR);
			path = StringUtils.replace(path, SystemUtils.FILE_SEPARATOR + SystemUtils.FILE_SEPARATOR, SystemUtils.FILE_SEPARATOR);
		}
		return path;
	}
	
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	
	/**
	 * Falls back to the loader of this class when none was set.
	 */
	public ClassLoader getClassLoader() {
		if (this.classLoader == null) {
			return getClass().getClassLoader();
		}
		return this.classLoader;
	}
	
    /**
     * Returns -1 when the property is missing or not a number.
     */
    public long getLogExecutionTimeThreshold() {
        return getLongProperty("logExecutionTimeThreshold", -1L);
    }
}
