package com.cyderex.rtx.ws;

import com.cyderex.data.model.DomainModel;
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
 * This service manages the service providers defined in a specific
 * application. This is and entry point for all the classes that needs to
 * access the service providers configuration data, to connect to a service
 * provider and perform an operation on it.
 */
public class WSService extends AbstractService {

    /** The RTX DI key. */
    public static final String RTX_KEY = "_ws";

    /** All available web service providers. */
    private final List<WebServiceProvider> webServiceProviders;

    /** All available web service providers indexed by their internal id. */
    private final Map<String, WebServiceProvider> wsProvidersById;

    /** Map of cached web service operations. */
    private final Map<String, WebServiceOperation> wsOperationsById;

    /** The project's web services model. */
    private final WebServicesModel webServicesModel;

    /** The Data Services Model. */
    private final DataServicesModel dataServicesModel;

    /** The user service model. */
    private final UserServicesModel userServicesModel;

    /**
     * Providers are built first, then the WebServicesModel, which is requested as required. The
     * optional user and data models come last.
     */
    public WSService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);

        List<WebServiceProvider> temp = new ArrayList<WebServiceProvider>();
        Map<String, WebServiceProvider> tempMap = new HashMap<String, WebServiceProvider>();
        // One locator is shared by all providers built here.
        IResourceLocator wsdlResourceLocator = createResourceLocator();
        for (Iterator<?> iterator = descr.selectNodes("WebServiceProviders/WebServiceProvider").iterator(); iterator.hasNext();) {
            WebServiceProvider webServiceProvider = new WebServiceProvider((Element) iterator.next(), wsdlResourceLocator, rtx);
            temp.add(webServiceProvider);
            // A duplicate provider id replaces the earlier entry in the map, while the list keeps
            // both.
            tempMap.put(webServiceProvider.id, webServiceProvider);
        }
        this.webServiceProviders = Collections.unmodifiableList(temp);
        this.wsProvidersById = Collections.unmodifiableMap(tempMap);
        // Filled lazily by getWebServiceOperation and guarded by synchronizing on the map itself.
        this.wsOperationsById = new HashMap<String, WebServiceOperation>();
        this.webServicesModel = new WebServicesModel(DescriptorHelper.getChild(descr, "WebServicesModel", true, this));
        DomainModel domainModel = this.getModelService().getDomainModel();
        Element userServicesDescr = DescriptorHelper.getChild(descr, "UserServicesModel", false, this);
        // When the element is absent the model stays null, so callers of getUserServicesModel must
        // check for it.
        if (userServicesDescr != null) {
            this.userServicesModel = new UserServicesModel(userServicesDescr, domainModel, this);
        } else {
            this.userServicesModel = null;
        }
        Element dataServicesDescr = DescriptorHelper.getChild(descr, "DataServicesModel", false, this);
        if (dataServicesDescr != null) {
            this.dataServicesModel = new DataServicesModel(dataServicesDescr, domainModel, this);
        } else {
            this.dataServicesModel = null;
        }
    }

    /**
     * Creates the resource locator object that contains the logic to locate and
     * retrieve an XSD or WSDL given an URI.
     * 
     * @return The resource locator
     * @throws RTXException
     */
    protected IResourceLocator createResourceLocator() throws RTXException {
        // Called from the constructor, so an override runs before the subclass's own fields are
        // assigned and must not rely on them.
        return new CachedResourceLocator(getManager());
    }

    /**
     * Returns a list of all available web service providers.
     * 
     * @return the descriptors
     */
    public List<WebServiceProvider> getWebServiceProviders() {
        return this.webServiceProviders;
    }

    /**
     * Returns the web service provider associated to the given web service
     * provider key. If no key is found, an exception is trown.
     * 
     * @param webServiceProviderId
     *            the id
     * @return The web service provider
     * @throws RTXException
     */
    public WebServiceProvider getWebServiceProviderById(String webServiceProviderId) throws RTXException {
        // Unknown ids throw instead of returning null.
        if (!this.wsProvidersById.containsKey(webServiceProviderId)) {
            throw new RTXException("Invalid web service provider id '" + webServiceProviderId + "'");
        }
        return this.wsProvidersById.get(webServiceProviderId);
    }

    /**
     * Retrieves the web service operation for the ones available on the
     * specified web service provider.
     * 
     * @param webServiceProviderId
     *            the provider id
     * @param operationId
     *            the operation id
     * @return The operation model that represents that web service operation
     * @throws RTXException
     */
    public WebServiceOperation getWebServiceOperation(String webServiceProviderId, String operationId) throws RTXException {
        // The dot-joined key can collide when ids contain dots. Provider "a.b" with operation "c"
        // and provider "a" with operation "b.c" both give "a.b.c".
        String key = webServiceProviderId + "." + operationId;
        // Lookup, resolution and insertion share one lock, so each key is resolved at most once,
        // but every caller waits while any description is resolved. A failed resolution is not
        // cached and is retried on the next call.
        synchronized (this.wsOperationsById) {
            WebServiceOperation op = this.wsOperationsById.get(key);
            if (op == null) {
                WebServiceProvider wsProvider = getWebServiceProviderById(webServiceProviderId);
                try {
                    op = wsProvider.getDescription().getOperationById(operationId);
                    this.wsOperationsById.put(key, op);
                } catch (Exception e) {
                    throw new RTXException("Unable to locate the operation '" + operationId + "' under web service provider '" + wsProvider + "'", e);
                }
            }
            return op;
        }
    }

    /**
     * Gets the instance of this service, by passing a valid RTX manager.
     * 
     * @param rtx
     *            the rtx
     * @return the service
     * @throws RTXException
     *             the rTX exception
     */
    public static WSService get(RTXManager rtx) throws RTXException {
        // The cast throws ClassCastException if the service under RTX_KEY is not a WSService.
        return (WSService) rtx.getService(RTX_KEY);
    }

    public WebServicesModel getWebServicesModel() {
        return this.webServicesModel;
    }

    public DataServicesModel getDataServicesModel() {
        return this.dataServicesModel;
    }

    public UserServicesModel getUserServicesModel() {
        return this.userServicesModel;
    }
}
