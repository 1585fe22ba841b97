/*
 * Overlays locally declared web service providers on the application's shared "_ws" service. The
 * constructor collects the non-blank ids of the descriptor's WebServiceProvider elements. Lookups
 * for those ids go to the superclass's own definitions, and every other id is forwarded to the
 * shared service. The provider list merges both, with the shared providers first.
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

  private final Set<String> localIds;
  private final WSService wsService;
  
  public LocalWSService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);

    Set<String> temp = new HashSet<String>();
    for (Iterator<?> iterator = descr.selectNodes("WebServiceProviders/WebServiceProvider").iterator(); iterator.hasNext();) {
      String elementId = ((Element) iterator.next()).attributeValue("id");
      if(!StringUtils.isBlank(elementId)) {
        temp.add(elementId);
      }
    }
    this.localIds = Collections.unmodifiableSet(temp);

    // The shared service is fetched once, at construction. It must already be registered under
    // "_ws" and be a WSService by then, or the cast fails.
    this.wsService = (WSService) mgr.getApplication().getRuntimeManager().getService("_ws");
  }

  @Override
  public List<WebServiceProvider> getWebServiceProviders() {
    List<WebServiceProvider> temp = new ArrayList<>(this.wsService.getWebServiceProviders());
    temp.addAll(super.getWebServiceProviders());
    return Collections.unmodifiableList(temp);
  }

  @Override
  public WebServiceProvider getWebServiceProviderById(String webServiceProviderId) throws RTXException {
    // Ids are matched exactly, so a blank or undeclared id is forwarded to the shared service.
    if(this.localIds.contains(webServiceProviderId)) {
      return super.getWebServiceProviderById(webServiceProviderId);
    }
    return this.wsService.getWebServiceProviderById(webServiceProviderId);
  }

  @Override
  public WebServiceOperation getWebServiceOperation(String webServiceProviderId, String operationId) throws RTXException {
    if(this.localIds.contains(webServiceProviderId)) {
      return super.getWebServiceOperation(webServiceProviderId, operationId);
    }
    return this.wsService.getWebServiceOperation(webServiceProviderId, operationId);
  }

  @Override
  public void dispose() { }

}
