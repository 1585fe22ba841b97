/*
 * Opens named resources through the supplied class loader, falling back to the loader of this
 * class when the first finds nothing; app resources are unsupported.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXResourceLocator;

import java.io.IOException;
import java.io.InputStream;

public class ClassLoaderResourceLocator implements RTXResourceLocator {

    private final ClassLoader classLoader;

    public ClassLoaderResourceLocator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public InputStream getInputStream(String name) throws IOException {
        // ClassLoader names have no leading slash, so "/conf/a.xml" becomes "conf/a.xml".
        name = name.startsWith("/") ? name.substring(1) : name;
        InputStream is = classLoader.getResourceAsStream(name);
        if (is != null) {
            return is;
        }
        // Returns null when neither loader finds the resource.
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public InputStream getAppResource(String context, String path) throws IOException {
        throw new UnsupportedOperationException("Unsupported method");
    }
    
}
