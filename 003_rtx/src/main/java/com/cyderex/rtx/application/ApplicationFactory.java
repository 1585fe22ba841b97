/*
 * Creates the application through a provider class that is named at runtime. The class is loaded
 * by name, built through its public constructor that takes a RuntimeConfiguration, checked against
 * RTXApplicationInstanceProvider and then asked for the instance. Calls are serialized by the
 * class lock.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.RuntimeConfiguration;

import org.apache.commons.lang.StringUtils;

public final class ApplicationFactory {

    private static final String DEFAULT_PROVIDER = DefaultApplicationInstanceProvider.class.getName();

    public interface RTXApplicationInstanceProvider {
        RTXApplication getInstance() throws RTXException;
    }

    public synchronized static RTXApplication lookupApplication(String providerClassName, RuntimeConfiguration configuration) throws RTXException {
        // A null or empty name selects DefaultApplicationInstanceProvider. The name is trimmed
        // before it is loaded.
        final String fProviderClassName = StringUtils.defaultIfEmpty(providerClassName, DEFAULT_PROVIDER);
        try {
            Class providerClass = Class.forName(fProviderClassName.trim());
            // A new provider is built on every call; whether getInstance returns a shared
            // application depends on the provider.
            Object provider = providerClass.getConstructor( new Class[] { RuntimeConfiguration.class }).newInstance(new Object[] { configuration });
            if (!(provider instanceof RTXApplicationInstanceProvider)) {
                throw new RTXException( new StringBuffer("Class ").append(fProviderClassName).append(" does not implement interface ").append(RTXApplicationInstanceProvider.class).toString() );
            }
            RTXApplicationInstanceProvider instanceProvider = (RTXApplicationInstanceProvider) provider;
            return instanceProvider.getInstance();
        } catch (ClassNotFoundException e) {
        	throw new RTXException( new StringBuffer("Unable to find class '").append(fProviderClassName).append("'").toString(), e );
        } catch (NoSuchMethodException e) {
        	throw new RTXException( new StringBuffer("Class ").append(fProviderClassName).append(" does not provide a public constructor with one argument having type ").append(RuntimeConfiguration.class).toString(), e );
        } catch( Exception e ) {
        	throw new RTXException( new StringBuffer("Unable to instantiate a new application instance for model '").append(configuration.getName()).append("[").append(configuration.getId()).append("]'").toString(), e );
        }
    }
}
