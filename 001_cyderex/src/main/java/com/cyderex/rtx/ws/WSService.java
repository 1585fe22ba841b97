package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.xsd.CachedResourceLocator;
import com.cyderex.ws.WebServiceOperation;
import com.cyderex.xsd.resources.IResourceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * This service provides access to the web service components.
 */
public class WSService extends AbstractService {

	/**
	 * The web services key to be used with {@link RTXManager#getService(String)}.
	 */
	public final static String RTX_KEY = "_ws";

	/**
	 * The lis of web-service providers.
	 */
	private final List<WebServiceProvider> webServiceProviders;

	/**
	 * The map of web-service providers.
	 */
	private final Map<String, WebServiceProvider> wsProvidersById;
	
	/**
	 * The map of web-service operations.
	 */
	private final Map<String, WebServiceOperation> wsOperationsById;
	
	/**
	 * The web-services model.
	 */
	private final WebServicesModel webServicesModel;
	
	/**
	 * Constructs the object from XML.
	 * @param id
	 * 		The service identifier.
	 * @param mgr
	 * 		The RTX manager.
	 * @param descr
	 * 		The XML descriptor.
	 * @throws RTXException
	 * 		In case of error during the initialization.
	 */
	public WSService(String id, RTXManager mgr, Element descr) throws RTXException {
		// The super constructor runs before any provider is read, so the base service is set up
		// even when the descriptor lists no providers.
		super(id, mgr, descr);
		List<WebServiceProvider> temp = new ArrayList<WebServiceProvider>();
		Map<String, WebServiceProvider> tempMap = new HashMap<String, WebServiceProvider>();
		// All providers share one resource locator. Subclasses can supply a different one through
		// createResourceLocator().
		IResourceLocator wsdlResourceLocator = createResourceLocator();
		for(Iterator<?> i = descr.selectNodes("WebServiceProviders/WebServiceProvider").iterator(); i.hasNext();) {
			Element providerElement = (Element) i.next();
			WebServiceProvider webServiceProvider = new WebServiceProvider(providerElement, wsdlResourceLocator, mgr);
			temp.add(webServiceProvider);
			// The list keeps every provider in descriptor order. If two providers share an id, the
			// map keeps only the later one.
			tempMap.put(webServiceProvider.id, webServiceProvider);
		}
		webServiceProviders = Collections.unmodifiableList(temp);
		wsProvidersById = Collections.unmodifiableMap(tempMap);
		
		// This cache stays mutable because getWebServiceOperation fills it on demand. Every access
		// synchronizes on the map itself.
		wsOperationsById = new HashMap<String, WebServiceOperation>();
		
		// The model is built last, after all providers are read.
		webServicesModel = new WebServicesModel(DescriptorHelper.getChild(descr, "WebServicesModel", true, this));
	}

	/**
	 * Creates the resource locatior. 
	 * @return
	 * 		The resource locator.
	 * @throws RTXException
	 */
	protected IResourceLocator createResourceLocator() throws RTXException {
		return new CachedResourceLocator(getManager());
	}

	/**
	 * @return
	 * 		The list of web-service providers.
	 */
	public List<WebServiceProvider> getWebServiceProviders() {
		return webServiceProviders;
	}
	
	/**
	 * Returns a web service provider by id
	 * @param webServiceProviderId
	 * 		The identifier of the web service provider.
	 * @return
	 * 		The web service provider.
	 * @throws RTXException
	 * 		If no provider exists with the given identifier.
	 */
	public WebServiceProvider getWebServiceProviderById(String webServiceProviderId) throws RTXException {
		// The explicit check makes an unknown id fail with RTXException rather than return null.
		if (!wsProvidersById.containsKey(webServiceProviderId)) {
			throw new RTXException("Invalid web service provider id '" + webServiceProviderId + "'");
		}
		return wsProvidersById.get(webServiceProviderId);
	}
	
	/**
	 * Retrieves a web service provider operation by identifier.
	 * @param webServiceProviderId
	 * 		The web service provider identifier.
	 * @param operationId
	 * 		The WSDL operation identifier
	 * @return
	 * 		The corresponding operation.
	 * @throws RTXException
	 * 		If the web service descriptor doesn't contain the given operation.
	 */
	public WebServiceOperation getWebServiceOperation(String webServiceProviderId, String operationId) throws RTXException {
		// The cache key joins both ids with a dot, so provider "p1" and operation "op2" give
		// "p1.op2".
		String key = webServiceProviderId + "." + operationId;
		// The lock is held while the description loads, so concurrent callers wait even for other
		// keys. A failed lookup is never cached, so the next call tries again.
		synchronized (wsOperationsById) {
			WebServiceOperation op = wsOperationsById.get(key);
			if (op == null) {
				WebServiceProvider wsProvider = getWebServiceProviderById(webServiceProviderId);
				try {
					op = wsProvider.getDescription().getOperationById(operationId);
					wsOperationsById.put(key, op);
				} catch (Exception e) {
					throw new RTXException("Unable to locate the operation '" + 
							operationId + 
							"' under web service provider '" + 
							wsProvider + 
							"'",
							e);
				}		        
			}
			return op;
		}
	}
	
	/**
	 * Gets the web services service from a rtx manager.
	 * @param rtx
	 * 		The rtx manager holding the service.
	 * @return
	 * 		The web service service object.
	 * @throws RTXException
	 * 		The web service service object wasn't found.
	 */
	public static WSService get(RTXManager rtx) throws RTXException {
		// A service under this key that is not a WSService makes the cast throw
		// ClassCastException.
		return (WSService) rtx.getService(RTX_KEY);
	}
	
	/**
	 * @return
	 * 		The web service models
	 */
	public WebServicesModel getWebServicesModel() {
		return webServicesModel;
	}
	
	/**
	 * There is nothing to release: the maps and providers hold no open resources.
	 */
	@Override
	public void dispose() {
	}

}
