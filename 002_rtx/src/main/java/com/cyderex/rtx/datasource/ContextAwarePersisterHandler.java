/*
 * Persister handler bound to one NavigationContext. From the RTXManager it registers the domain
 * validator and the cache provider, and it reports every volatile resource to that context as well
 * as to the superclass.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.VolatileResource;
import com.cyderex.data.ds.persisters.DefaultPersisterHandler;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.validation.DomainModelValidator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.VolatileResources;
import com.cyderex.rtx.cache.CacheService;
import com.cyderex.rtx.context.NavigationContext;

public class ContextAwarePersisterHandler extends DefaultPersisterHandler {

	private final NavigationContext context;

	/**
	 * Validation is switched on by default.
	 */
	public ContextAwarePersisterHandler(DomainModel domainModel, NavigationContext context, RTXManager rtx) throws DataException, RTXException {
		this(domainModel, context, true, rtx);
	}
	
	public ContextAwarePersisterHandler(DomainModel domainModel, NavigationContext context, boolean validate, RTXManager rtx) throws DataException, RTXException {
		super(domainModel);
		this.context = context;
		if (validate) {
			// The validator is registered only when the model service supplies one and it is
			// enabled.
			DomainModelValidator validator = rtx.getModelService().getDomainModelValidator();
			if (validator != null && validator.isEnabled()) {
				registerDomainDataValidator(validator);
			}
		}
		CacheService cacheService = CacheService.get(rtx);
		// A cache provider is registered only when caching is enabled in CacheService.
		if (cacheService.isCacheEnabled()) {
			registerCacheProvider(cacheService.getCacheProvider());
		}
	}

	@Override
	protected void registerVolatileResource(VolatileResource resource) {
		// Calling super first keeps the default bookkeeping; VolatileResources then ties the same
		// resource to the navigation context.
		super.registerVolatileResource(resource);
		VolatileResources.register(context, resource);
	}

	public NavigationContext getNavigationContext() {
		return context;
	}

}
