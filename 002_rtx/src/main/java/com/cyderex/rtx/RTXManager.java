/*
 * Central entry point of the runtime, started and stopped as a whole. It hands out services by id,
 * either generically or through typed getters for pages, links, view components, operations and
 * event handlers, and through no-argument getters for authentication, access, credentials, the
 * model and localization. It also opens resource streams, directly or per application, and exposes
 * the service provider, runtime configuration, application, its scoped context, debug agent,
 * statistics and start time. Service lookups declare RTXException; the resource readers declare
 * IOException.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.ServiceProvider;
import com.cyderex.rtx.debug.DebugAgent;
import com.cyderex.rtx.events.EventHandler;
import com.cyderex.rtx.links.LinkService;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.Statistics;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.AccessService;
import com.cyderex.rtx.security.AuthenticationService;
import com.cyderex.rtx.security.CredentialsService;

import java.io.IOException;
import java.io.InputStream;

public interface RTXManager {
  public abstract String getId();

  public abstract void start();

  public abstract void stop();

  public abstract ServiceProvider getServiceProvider();

  /**
   * T is inferred from the call site and not tied to the stored service, so a type mismatch can
   * surface as a ClassCastException where the result is assigned; the overload below takes a Class
   * to name the type.
   */
  public abstract <T extends Service> T getService(String serviceId)
      throws RTXException;

  public abstract <T extends Service> T getService(String serviceId,
      Class<T> serviceClass) throws RTXException;

  /**
   * Lets a caller test for an id without handling the RTXException that the getters declare.
   */
  public abstract boolean serviceExists(String serviceId);

  boolean isCompatibleServiceType(String serviceId, Class<?> serviceClass)
      throws RTXException;

  public abstract PageService getPageService(String serviceId)
      throws RTXException;

  public abstract LinkService getLinkService(String serviceId)
      throws RTXException;

  public abstract ViewComponentService getViewComponentService(String serviceId)
      throws RTXException;

  public abstract OperationService getOperationService(String serviceId)
      throws RTXException;

  public abstract EventHandler getEventHandler(String serviceId)
      throws RTXException;

  public abstract AuthenticationService getAuthenticationService()
      throws RTXException;

  public abstract AccessService getAccessService() throws RTXException;

  public abstract CredentialsService getCredentialService() throws RTXException;

  public abstract ModelService getModelService() throws RTXException;

  public abstract LocalizationService getLocalizationService()
      throws RTXException;

  public abstract InputStream getResourceStream(String resourcePath)
      throws IOException;

  public abstract InputStream getAppResource(String appName,
      String resourcePath) throws IOException;

  public abstract RuntimeConfiguration getConfiguration();

  public abstract RTXApplication getApplication() throws RTXException;

  public abstract ScopedContext getApplicationContext();

  public abstract DebugAgent getDebugAgent() throws RTXException;

  public abstract Statistics getStatistics();

  public abstract long getStartTimeMillis();
}
