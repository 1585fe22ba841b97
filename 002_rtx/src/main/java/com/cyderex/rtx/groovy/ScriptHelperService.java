package com.cyderex.rtx.groovy;

import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.commons.transform.groovy.IGroovyParameterAdapter;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.core.AbstractService;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Element;

/**
 * Service providing the Groovy library provider and parameter adapter
 * used by scripts.
 */
public class ScriptHelperService extends AbstractService
    implements UncollectableService {

  /** The RTX key of this service. **/
  public static final String RTX_KEY = "_scriptHelper";
  
  /** The base path of script libraries. **/
  private static final String BASE_LIBRARY_PATH = "groovy/";
  
  /** The libraryProvider. **/
  private IGroovyLibraryProvider libraryProvider = new IGroovyLibraryProvider() {
    // A null name or a read failure yields null; the failure is logged.
    public InputStream getLibrarySource(String qualifiedName) {
      if (qualifiedName != null) {
        // Dots become folders under the base path: "a.b.Lib" resolves to "groovy/a/b/Lib.groovy".
        String relativePath = new StringBuilder(BASE_LIBRARY_PATH)
            .append(qualifiedName.replace('.', '/'))
            .append(".").append("groovy").toString();
        try {
          // The manager is fetched at each lookup, not when the provider is created.
          return getManager().getResourceStream(relativePath);
        } catch (IOException e) {
          logError("Error retrieving script library", e);
          return null;
        }
      }
      return null;
    }
  };

  /** The parameter adapter to convert. **/
  private IGroovyParameterAdapter parameterAdapter;
  
  /**
   * Creates the service object.
   * @param id The assigned id.
   * @param rtx The RTX manager.
   * @param descr The descriptor.
   * @throws RTXException If errors occur.
   */
  public ScriptHelperService(String id, RTXManager rtx, Element descr) throws RTXException {
    super(id, rtx, descr);
    // The adapter and its type table are built once per service and shared by every script using
    // this service.
    this.parameterAdapter = new RuntimeGroovyParameterAdapter(rtx);
  }

  /**
   * Returns the libraryProvider.
   *
   * @return the libraryProvider.
   */
  public IGroovyLibraryProvider getLibraryProvider() {
    return libraryProvider;
  }

  /**
   * Returns the parameterAdapter.
   *
   * @return the parameterAdapter.
   */
  public IGroovyParameterAdapter getParameterAdapter() {
    return parameterAdapter;
  }
}
