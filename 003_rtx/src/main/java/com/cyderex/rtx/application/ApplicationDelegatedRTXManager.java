/*
 * Runtime manager for one model, which shares services with the application-level manager.
 * Services that the model does not describe itself are taken from the application manager and
 * wrapped, so that their getManager returns this manager. The registry sends a fixed set of shared
 * ids, and ids that are prefixed with another model's id, to those managers.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DefaultRTXManager;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.ServiceProvider;
import com.cyderex.rtx.core.ServiceRegistry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ApplicationDelegatedRTXManager extends DefaultRTXManager {
	private RTXManager appRTXManager;
	
	public ApplicationDelegatedRTXManager(RuntimeConfiguration configuration, Map applicationContext, RTXApplication application) throws RTXException {
		super(configuration, applicationContext, application);
		this.appRTXManager = application.getRuntimeManager();
	}

	/**
	 * The service is created locally when this model has its own descriptor for the id, or when
	 * the application manager does not know the id. Otherwise the application's instance is reused
	 * behind a proxy.
	 */
	protected ServiceProvider createServiceProvider() {
		return new ServiceProvider(this){
			public RTXService createServiceFromDescr(String id) throws RTXException { 
				if (descriptorExists(id) || !ApplicationDelegatedRTXManager.this.appRTXManager.serviceExists(id)) {
					return super.createServiceFromDescr(id);
				}
				RTXService innerService = ApplicationDelegatedRTXManager.this.appRTXManager.getService(id);
				return ApplicationProxyService.create(innerService, ApplicationDelegatedRTXManager.this);
			}
		};
	}
	
	protected ServiceRegistry createServiceRegistry(ServiceProvider serviceProvider) {
		// These ids always bypass local lookup. For each database of the data model, for example
		// "main", the id "main.hibernate" is added.
		final Set applicationServices = new HashSet();
		applicationServices.add("_i18n");
		applicationServices.add("_bpm");
		applicationServices.add("_job.scheduler");
		for (Iterator it = this.application.getDataModel().getDatabaseIds().iterator(); it.hasNext();) {
			applicationServices.add(new StringBuffer().append(it.next()).append(".hibernate").toString());
		}
		
		return new ServiceRegistry(serviceProvider, this.configuration.getBooleanProperty("useSoftReference")){			
			
			public RTXService getService(String id) throws RTXException {
				if(applicationServices.contains(id)) {
					return ApplicationDelegatedRTXManager.this.appRTXManager.getService(id);
				}
				// An id such as "other:svc" in the model "mine" resolves "svc" in the manager of
				// model "other". A prefix equal to this model's id, or a leading colon (index 0),
				// falls through to the local registry.
				if(id.indexOf(":") > 0) {
					String modelId =  StringUtils.substringBefore(id, ":");
					if(!modelId.equals(ApplicationDelegatedRTXManager.this.configuration.getId())) {
						return ApplicationDelegatedRTXManager.this.getApplication().getRuntimeManager(modelId).getService(StringUtils.substringAfter(id, ":"));
					}
				}
				return super.getService(id);
			}
			
			public RTXService getService(String id, Class svcInterface) throws RTXException {
				if(applicationServices.contains(id)) {
					return ApplicationDelegatedRTXManager.this.appRTXManager.getService(id, svcInterface);
				}
				if(id.indexOf(":") > 0) {
					String modelId =  StringUtils.substringBefore(id, ":");
					if(!modelId.equals(ApplicationDelegatedRTXManager.this.configuration.getId())) {
						return ApplicationDelegatedRTXManager.this.getApplication().getRuntimeManager(modelId).getService(StringUtils.substringAfter(id, ":"), svcInterface);
					}
				}
				return super.getService(id, svcInterface);
			}
		};
	}
	
	
}
