/*
 * Turns on data-service caching only when the descriptor has a DataServiceCaching element and the
 * configuration flag enableDataServicesCache is true, which it is by default. It then builds a
 * single EHCache from the properties of the Cache element whose id is defaultCache. That one cache
 * is registered in the provider for the class model of each ServiceClass whose cacheId is not
 * noCache. Other services reach this instance through get and read the provider and the enabled
 * flag from it.
 */
package com.cyderex.rtx.cache;

import com.google.common.collect.Maps;
import com.cyderex.data.cache.CacheProvider;
import com.cyderex.data.cache.DefaultCacheProvider;
import com.cyderex.data.cache.EHCache;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.Node;

public class CacheService extends AbstractService {

	/**
	 * get casts whatever rtx.getService returns for this key, so the service registered under it
	 * must be a CacheService.
	 */
	public static final String CACHE_KEY = "_cache";

	private final DefaultCacheProvider provider = new DefaultCacheProvider();
	private final boolean cacheEnabled;

	@SuppressWarnings("unchecked")
	public CacheService(String id, RTXManager rtx, Element descr)
			throws Exception {
		super(id, rtx, descr);
		if (descr.selectSingleNode("./DataServiceCaching") != null
				&& rtx.getConfiguration().getBooleanProperty(
						"enableDataServicesCache", true)) {
			String dataServiceCache = ((Element) descr
					.selectSingleNode("./DataServiceCaching"))
					.attributeValue("cacheId");
			List<Node> cachedClasses = descr
					.selectNodes("./ServiceClass[@cacheId != 'noCache']");
			// With cacheId defaultCache but no qualifying ServiceClass, caching still counts as
			// enabled even though the provider gets no cache.
			if (dataServiceCache.equals("defaultCache")
					|| cachedClasses.size() > 0) {
				cacheEnabled = true;
				Map<String, String> ehCacheProps = Maps.newHashMap();
				// Only the defaultCache element's properties are read, and the single EHCache
				// built from them is shared by every cached class.
				for (Iterator iter = descr
						.selectNodes("./Cache[@id='defaultCache']/Property")
						.iterator(); iter.hasNext();) {
					Element property = (Element) iter.next();
					String value = property.getText();
					if (!value.startsWith("${")) { //ignore properties whose value is an unresolved placeholder
						ehCacheProps.put(property.attributeValue("name"), value);
					}
				}
				EHCache ehCache = new EHCache(ehCacheProps);
				DomainModel dm = rtx.getModelService().getDomainModel();
				for (Node cachedClass : cachedClasses) {
					Element cachedClassElement = (Element) cachedClass;
					provider.registerCache(
							dm.getClassModel(cachedClassElement
									.attributeValue("id")), ehCache);
				}
			} else {
				cacheEnabled = false;
			}
		} else {
			cacheEnabled = false;
		}
	}

	public static CacheService get(RTXManager rtx) throws RTXException {
		return (CacheService) rtx.getService(CACHE_KEY);
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}
	
	public CacheProvider getCacheProvider() {
		return provider;
	}
}
