/*
 * Runtime service that gives the Groovy transform two helpers: a library provider that reads
 * script libraries from the manager's resources, and a parameter adapter built for the same
 * manager. A library name such as "util.Strings" maps to the resource path
 * "groovy/util/Strings.groovy". A null name, or an IOException during lookup, yields null, and the
 * exception is logged first.
 */
package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.core.AbstractService;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Element;

public class ScriptHelperService extends AbstractService implements RTXUncollectableService {
    public static final String RTX_KEY = "_scriptHelper"; 
    private static final String BASE_LIBRARY_PATH = "groovy/"; 
    
    private IGroovyLibraryProvider libraryProvider = new IGroovyLibraryProvider() {
        public InputStream getLibrarySource(String name) {
            if (name != null) { 
                String path = new StringBuffer(
                    BASE_LIBRARY_PATH).append(name.replace('.', '/')).
                    append('.').append("groovy").toString();
                try {
                    return getManager().getResourceStream
                                          (path);
                } catch (IOException ex) {
                    logError("Error retrieving script library", ex);
                    return null;
                }
            }
            return null;
        }
    };

    private IGroovyParameterAdapter parameterAdapter; 

    
    public ScriptHelperService(String type, RTXManager manager, Element config) 
               throws RTXException {
        super(type, manager, config);
        // The adapter is built once per service, so its BLOB conversion is bound to this service's
        // manager.
        parameterAdapter = new RuntimeGroovyParameterAdapter(manager);
    }

    public void dispose() {
        // Nothing to do.
    }

    public IGroovyLibraryProvider getLibraryProvider() {
        return libraryProvider;
    }

    public IGroovyParameterAdapter getParameterAdapter() {
        return parameterAdapter;
    }
}
