/*
 * Shows the results of components as a structured, read-only debug variable. A
 * ComponentResultsCollection covers either the components of a page, whose results are looked up
 * by id in the request context, or operations, whose results are added one by one with
 * addComponentResult. readStructure wraps a collection in a ResultsBinding. The binding lists the
 * current results keyed by component id and labels each key with the name of the service
 * registered under that id.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.binding.AbstractKeyedBinding;
import com.cyderex.debug.binding.DefaultValueHandler;
import com.cyderex.debug.binding.IBinding;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.page.PageService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

class ComponentResultsValueHandler extends DefaultValueHandler {
  private final RTXManager rtx;

  static final class ComponentResultsCollection {
    private final String containerId;
    private final Set<String> allIds;
    private final ScopedContext requestContext;
    /**
     * -1 never equals a real size, so the first getResults call in page mode always builds the
     * map.
     */
    private int lastLocalContextSize = -1;
    private Map<String, Object> results;

    private ComponentResultsCollection(String containerId, Set<String> allIds, ScopedContext requestContext) {
      this.containerId = containerId;
      this.allIds = allIds != null ? new HashSet<String>(allIds) : null;
      this.requestContext = requestContext;
      // Page mode starts empty and is filled by getResults. Operations mode keeps results in
      // insertion order.
      this.results = allIds != null ? Collections.<String, Object>emptyMap() : new LinkedHashMap<String, Object>();
    }

    public static ComponentResultsCollection forPage(PageService pageService, ScopedContext requestContext) {
      return new ComponentResultsCollection(pageService.getId(), pageService.getComponentIds(), requestContext);
    }

    public static ComponentResultsCollection forOperations(ScopedContext requestContext) {
      return new ComponentResultsCollection(null, null, requestContext);
    }

    /**
     * In page mode the map is rebuilt only when the request context's key count differs from the
     * previous rebuild. For example, with 3 keys cached, a fourth key triggers a rebuild, while a
     * change that keeps 3 keys returns the cached map.
     */
    private Map<String, Object> getResults() {
      if (allIds != null && lastLocalContextSize != requestContext.keySet().size()) {
        // Capacity hint only: the previous result count plus some room for new results.
        Map<String, Object> newResults = new LinkedHashMap<String, Object>(results.size() + 5);
        for (Iterator<String> addIdsIter = allIds.iterator(); addIdsIter.hasNext(); ) {
          String id = addIdsIter.next();
          Object result = requestContext.get(id);
          // Ids that have no result in the request context yet are left out.
          if (result != null) newResults.put(id, result);
        }
        results = Collections.unmodifiableMap(newResults);
        lastLocalContextSize = requestContext.keySet().size();
      }
      return results;
    }

    public void addComponentResult(String componentId, Object result) {
      results.put(componentId, result);
    }

    public String toString() {
      return "ComponentResults:" + containerId;
    }

    public boolean equals(Object obj) {
      if (obj == this) return true;
      if (!(obj instanceof ComponentResultsCollection)) return false;
      ComponentResultsCollection that = (ComponentResultsCollection) obj;
      // Equality and hash follow the current result contents, so both can change as results
      // arrive.
      return ObjectUtils.equals(getResults(), that.getResults());
    }

    public int hashCode() {
      return ObjectUtils.hashCode(getResults());
    }
  }

  ComponentResultsValueHandler(RTXManager rtx) {
    this.rtx = rtx;
  }

  public Object identifyType(Object target) {
    return WebVariableType.COMPONENT_RESULTS;
  }

  public String readValue(Object target) {
    return "";
  }

  public String readExtendedValue(Object target) {
    return "";
  }
  
  public boolean isStructured() {
    return true;
  }
  
  public IBinding readStructure(Object target) {
    if (target instanceof ComponentResultsCollection) {
      return new ResultsBinding((ComponentResultsCollection) target, rtx);
    }
    else {
      return super.readStructure(target);
    }
  }
  
  /*----- private classes -------------------------------------------------- */
  private static class ResultsBinding extends AbstractKeyedBinding {
    private final ComponentResultsCollection resultsColl;
    private final Map<String, String> namesById;
    private final RTXManager rtx;

    ResultsBinding(ComponentResultsCollection resultsColl, RTXManager rtx) {
      this.resultsColl = resultsColl;
      this.namesById = new HashMap<String, String>();
      this.rtx = rtx;
    }

    protected Set getKeys() {
      // Keys are recomputed on each call, so results that arrive while execution is paused show up
      // on the next read.
      return resultsColl.getResults().keySet();
    }

    protected String getKeyLabel(String key) {
      String label;
      // Service names are cached per binding, so each id is looked up once.
      if (!namesById.containsKey(key)) {
        try {
          Service service = rtx.getService(key);
          label = service.getName();
          namesById.put(key, label);
        }
        catch (RTXException e) {
          // Wrapped unchecked because getKeyLabel does not declare RTXException.
          throw new RuntimeException("Error computing label", e);
        }
      }
      else {
        label = namesById.get(key);
      }
      return label;
    }

    protected Object readKeyedValue(String key) {
      return resultsColl.getResults().get(key);
    }

    protected boolean isWriteSupported(String key) {
      // Results are shown but cannot be edited from the debugger.
      return false;
    }

    protected ModelURI getKeyedModel(String key) {
      return SourceModel.id(key);
    }

    protected Object[] getKeyedIdentityObjects() { 
      // The collection alone identifies this binding, using its content-based equals.
      return new Object[] { resultsColl };
    }
  }
}
