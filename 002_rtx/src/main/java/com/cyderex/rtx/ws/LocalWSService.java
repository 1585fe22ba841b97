/*
 * Web-service lookup that lays locally declared providers over the application-wide service
 * registered as "_ws". The constructor collects the non-blank ids of the WebServiceProvider
 * children in its descriptor and fetches the shared service from the runtime manager. Lookups by
 * provider id go to the superclass only when the id is in that local set, and to the shared
 * service otherwise. Listing returns the shared providers first and the local ones after them.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.ws.WebServiceOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class LocalWSService extends WSService {
    
    /**
     * Ids that route lookups to the superclass. A provider element with a blank id is left out, so
     * lookups for it always go to the shared service.
     */
    private final Set<String> localIds;
    
    private final WSService wsService;

    public LocalWSService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        Set<String> temp = new HashSet<String>();
        Iterator<?> iterator = descr.selectNodes("WebServiceProviders/WebServiceProvider").iterator();
        while (iterator.hasNext()) {
            Element e = (Element) iterator.next();
            String elementId = e.attributeValue("id");
            if (!StringUtils.isBlank(elementId)) {
                temp.add(elementId);
            }
        }
        localIds = Collections.unmodifiableSet(temp);
        // The service registered as "_ws" must be a WSService, or this cast throws
        // ClassCastException.
        wsService = (WSService) rtx.getApplication().getRuntimeManager().getService("_ws");
    }
    
    @Override
    public List<WebServiceProvider> getWebServiceProviders() {
        // Duplicates are not removed, so a provider present in both services appears twice. The
        // returned list is an unmodifiable copy.
        List<WebServiceProvider> temp = new ArrayList<WebServiceProvider>(wsService.getWebServiceProviders());
        temp.addAll(super.getWebServiceProviders());
        return Collections.unmodifiableList(temp);
    }

    @Override
    public WebServiceProvider getWebServiceProviderById(String webServiceProviderId)
        throws RTXException
    {
        // For example, a locally declared id "a" is resolved by the superclass, and an undeclared
        // id "b" goes to the shared service.
        if (localIds.contains(webServiceProviderId)) {
            return super.getWebServiceProviderById(webServiceProviderId);
        }
        return wsService.getWebServiceProviderById(webServiceProviderId);
    }

    @Override
    public WebServiceOperation getWebServiceOperation(String webServiceProviderId, String operationId)
        throws RTXException
    {
        if (localIds.contains(webServiceProviderId)) {
            return super.getWebServiceOperation(webServiceProviderId, operationId);
        }
        return wsService.getWebServiceOperation(webServiceProviderId, operationId);
    }
}
