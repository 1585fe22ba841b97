/*
 * Creates the application by reflection: it loads a provider class by name, builds it with the
 * runtime configuration and returns the provider's instance.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.RuntimeConfiguration;

import org.apache.commons.lang.StringUtils;

public final class ApplicationFactory {
    private static final String DEFAULT_PROVIDER = DefaultApplicationInstanceProvider.class.getName();

    /**
     * A null or empty name falls back to DefaultApplicationInstanceProvider, and the name is
     * trimmed before loading. The class needs a public constructor taking a RuntimeConfiguration.
     * Each call builds a new provider, and the class-level lock makes concurrent lookups run one
     * at a time.
     */
    public static synchronized RTXApplication lookupApplication(String instanceProviderClass, RuntimeConfiguration configuration) throws RTXException {
        String className = StringUtils.defaultIfEmpty(instanceProviderClass, DEFAULT_PROVIDER);
        
        try {
            Class<?> clazz = Class.forName(className.trim());
            Object obj = clazz.getConstructor(RuntimeConfiguration.class).newInstance(configuration);
            // Checked after construction, so the constructor of a class that is not a provider
            // still runs.
            if (!(obj instanceof ApplicationInstanceProvider)) {
                throw new RTXException("Class " + className + " does not implement interface " + ApplicationInstanceProvider.class);
            }
            return ((ApplicationInstanceProvider)obj).getInstance();
        } catch (ClassNotFoundException e) {
            throw new RTXException("Unable to find class '" + className + "'", e);
        } catch (NoSuchMethodException e) {
            throw new RTXException("Class " + className + " does not provide a public constructor with one argument having type " + RuntimeConfiguration.class, e);
        } catch (Exception e) {
            throw new RTXException("Unable to instantiate a new application instance for model '" + configuration.getName() + "[" + configuration.getId() + "]'", e);
        }
        

    }
}
