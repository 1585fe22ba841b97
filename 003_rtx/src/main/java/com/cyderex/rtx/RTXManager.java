/*
 * Central access point of the runtime. It is started and stopped, looks up services by id with an
 * optional type check, and hands out typed services for pages, links, content and operation units,
 * parameters, authentication, access, credentials, models, localization, bean classes and BLOBs.
 * It also exposes configuration and variable properties, the work, log and upload directories,
 * resource streams, the application and its context map, a debug agent, statistics and the start
 * time.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.ServiceProvider;
import com.cyderex.rtx.core.ServiceRegistry;
import com.cyderex.rtx.debug.RTXDebugAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface RTXManager {

  public void start();
  public void stop();
  public ServiceProvider getServiceProvider();
  
  public RTXService getService(String serviceId) throws RTXException;
  /**
   * A non-null compatibleTypeOrNull asks for a service of that type, while null places no type
   * requirement on the lookup.
   */
  public RTXService getService(String serviceId, Class compatibleTypeOrNull) throws RTXException;
  /**
   * Returns a boolean and declares no exception, so it can check an id before getService is
   * called.
   */
  public boolean serviceExists(String serviceId);

  public ServiceRegistry getServiceRegistry();
  
  public boolean isCompatibleServiceType(String serviceId, Class compatibleTypeOrNull) throws RTXException;

  public RTXPageService getPageService(String pageId) throws RTXException;
  public RTXLinkService getLinkService(String linkId) throws RTXException;

  public RTXContentUnitService getContentUnitService(String contentUnitId) throws RTXException;
  public RTXOperationUnitService getOperationUnitService(String operationUnitId) throws RTXException;
  public RTXOperationContextService getOperationContextService(String contextId) throws RTXException;

  public RTXParameterService getParameterService(String parameterId) throws RTXException;
  public RTXAuthenticationService getAuthenticationService() throws RTXException;
  public RTXAccessService getAccessService() throws RTXException;
  public RTXCredentialsService getCredentialService() throws RTXException;
  
  public ModelService getModelService() throws RTXException;
  public RTXLocalizationService getLocalizationService() throws RTXException;
  public RTXBeanClassService getBeanClassService() throws RTXException;
  public RTXBLOBService getBLOBService() throws RTXException;

  /**
   * Declares IOException rather than RTXException, unlike the service getters.
   */
  public InputStream getResourceStream(String relativePath) throws IOException;
  
  public Map getConfigurationProperties();
  public Map getVariableProperties();
  public RuntimeConfiguration getConfiguration();
  public String getWorkDirectory();
  public String getLogDirectory();
  public String getUploadDirectory();
  public RTXApplication getApplication() throws RTXException;
  public Map getApplicationContext();
  public RTXDebugAgent getDebugAgent() throws RTXException;
  public RTXStatistics getStatistics();
  public long getStartTimeMillis();
  
}
