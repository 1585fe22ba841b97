/*
 * Runtime manager for one model that shares selected services with the application-level runtime
 * manager. Its registry sends a fixed set of application service ids, plus the id of each database
 * data source in the domain model, to the application manager. Ids of the form 'modelId:serviceId'
 * that name another model go to that model's manager. Its provider wraps application services that
 * have no local descriptor in a proxy whose getManager returns this manager.
 */
package com.cyderex.rtx.application;

import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.ApplicationContext;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.ServiceProvider;
import com.cyderex.rtx.core.ServiceRegistry;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ApplicationDelegatedRTXManager extends DefaultRTXManager {
  /**
   * Taken from the application at construction, so the application must have created its runtime
   * manager before this one is built.
   */
  private RTXManager appRTXManager;

  public ApplicationDelegatedRTXManager(RuntimeConfiguration configuration,
      ApplicationContext applicationContext, RTXApplication application)
      throws RTXException {
    super(configuration, applicationContext, application);
    this.appRTXManager = application.getRuntimeManager();
  }

  @Override
  protected ServiceProvider createServiceProvider() {
    return new ServiceProvider(this) {

      @Override
      public Service createServiceFromDescr(String id) throws RTXException {
        // A local descriptor wins. The application's service is proxied only when no local
        // descriptor exists and the application manager knows the id.
        if (descriptorExists(id)
            || !ApplicationDelegatedRTXManager.this.appRTXManager
                .serviceExists(id)) {
          return super.createServiceFromDescr(id);
        }
        return ApplicationProxyServiceFactory.create(
            ApplicationDelegatedRTXManager.this.appRTXManager.getService(id),
            ApplicationDelegatedRTXManager.this);
      }
    };
  }

  @Override
  protected ServiceRegistry createServiceRegistry(ServiceProvider serviceProvider) {
    // Ids in this set are never looked up locally. The set is filled once, when the registry is
    // created.
    final Set<String> applicationServices = new HashSet<String>();
    applicationServices.add("_i18n");
    applicationServices.add("_bpm");
    applicationServices.add("_job.scheduler");
    for (DataSourceModel dsModel : this.application.getDomainModel().getDataSourceModels()) {
      if (dsModel instanceof DatabaseDataSourceModel) {
        applicationServices.add(dsModel.getId());
      }
    }
    ServiceRegistry registry = new ServiceRegistry(serviceProvider,
        this.configuration.getBooleanProperty("useSoftReference")) {
      @Override
      public Service getService(String id) throws RTXException {
        if (applicationServices.contains(id)) {
          return ApplicationDelegatedRTXManager.this.appRTXManager.getService(id);
        } else if (id.indexOf(":") > 0) {
          String modelId = StringUtils.substringBefore(id, ":");
          if (!modelId.equals(ApplicationDelegatedRTXManager.this.configuration.getId())) { // it's not me!
            return ApplicationDelegatedRTXManager.this.getApplication()
                .getRuntimeManager(modelId)
                .getService(StringUtils.substringAfter(id, ":"));
          }
        }
        return super.getService(id);
      }

      @Override
      public Service getService(String id, Class<? extends Service> clazz)
          throws RTXException {
        // Same routing as the one-argument lookup, passing the requested class through.
        if (applicationServices.contains(id)) {
          return ApplicationDelegatedRTXManager.this.appRTXManager.getService(id,
              clazz);
        } else if (id.indexOf(":") > 0) {
          String modelId = StringUtils.substringBefore(id, ":");
          if (!modelId.equals(ApplicationDelegatedRTXManager.this.configuration.getId())) { // it's not me!
            return ApplicationDelegatedRTXManager.this.getApplication()
                .getRuntimeManager(modelId) 
                .getService(StringUtils.substringAfter(id, ":"), clazz);
          }
        }
        return super.getService(id, clazz);
      }
    };
    return registry;
  }
}
