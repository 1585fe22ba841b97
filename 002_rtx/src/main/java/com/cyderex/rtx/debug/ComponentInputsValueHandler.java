/*
 * Shows the input parameters of a component as a structured debug variable. A
 * ComponentInputsReference names the inputs, either of a view component on a page with an optional
 * master page or of an operation, together with the context map holding their values.
 * readStructure turns such a reference into an InputsBinding. The binding collects parameter names
 * from the DecoratorService of the page, the master page or the operation's service, and reads and
 * writes the values directly in the context map. At the top level the variable shows empty text,
 * and its content is reached only through the binding's keys.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.binding.AbstractKeyedBinding;
import com.cyderex.debug.binding.DefaultValueHandler;
import com.cyderex.debug.binding.IBinding;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.DecoratorService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

class ComponentInputsValueHandler extends DefaultValueHandler {
  private final RTXManager rtx;
  
  /**
   * Names a component's inputs. forOperation leaves both page ids null, and toString and
   * InputsBinding use a null pageId to choose the operation form.
   */
  static final class ComponentInputsReference {
    private final String pageId;
    private final String masterPageId;
    private final String componentId;
    private final Map<String, Object> localContext;
    
    private ComponentInputsReference(String pageId, String masterPageId, String componentId, Map localContext) {
      this.pageId = pageId;
      this.masterPageId = masterPageId;
      this.componentId = componentId;
      this.localContext = localContext;
    }
    
    public static ComponentInputsReference forViewComponent(String pageId, String masterPageId, String componentId, Map pageContext) {
      return new ComponentInputsReference(pageId, masterPageId, componentId, pageContext);
    }
    
    public static ComponentInputsReference forOperation(String componentId, Map operationContext) {
      return new ComponentInputsReference(null, null, componentId, operationContext);
    }
    
    @Override
    public boolean equals(Object obj) {
      if (obj == this) return true;
      if (!(obj instanceof ComponentInputsReference)) return false;
      ComponentInputsReference that = (ComponentInputsReference) obj;
      // The context map is compared by identity, so two references to equal but distinct maps are
      // different variables.
      if (ObjectUtils.equals(pageId, that.pageId)
              && ObjectUtils.equals(masterPageId, that.masterPageId)
              && ObjectUtils.equals(componentId, that.componentId)
              && (localContext == that.localContext)) 
        return true;
      else
        return false;
    }
    
    @Override
    public int hashCode() {
      // Leaves out masterPageId; this still agrees with equals, since equal references share
      // pageId, componentId and the same map.
      return ObjectUtils.hashCode(pageId) 
             ^ ObjectUtils.hashCode(componentId)
             ^ System.identityHashCode(localContext)
      ;
    }
    
    @Override
    public String toString() {
      if (pageId != null) {
        return "ViewComponentInputs:" + pageId + ":" + componentId;
      }
      else {
        return "OperationInputs:" + componentId;
      }
    }
  }
  
  ComponentInputsValueHandler(RTXManager rtx) {
    this.rtx = rtx;
  }
  
  public Object identifyType(Object target) {
    return WebVariableType.COMPONENT_INPUTS;
  }
  
  public String readValue(Object target) {
    // Shown as empty text; the content is reached through readStructure.
    return "";
  }
  
  public String readExtendedValue(Object target) {
    return "";
  }
  
  public boolean isStructured() {
    return true;
  }
  
  public IBinding readStructure(Object target) {
    if (target instanceof ComponentInputsReference) {
      try {
        return new InputsBinding((ComponentInputsReference) target, rtx);
      }
      catch (RTXException e) {
        // Wrapped unchecked because readStructure does not declare RTXException.
        throw new RuntimeException("Error reading component inputs", e);
      }
    }
    else {
      return super.readStructure(target);
    }
  }
  
  /*----- private classes -------------------------------------------------- */
  private static class InputsBinding extends AbstractKeyedBinding {
    /**
     * Parameter names that never appear as keys.
     */
    private static final Set<String> IGNORED_PARAMS;

    private final Map<String, Object> localContext;
    private final String componentId;
    private final Set<String> keys;
    
    static {
      Set<String> s = new HashSet<String>();
      s.add("nav");
      s.add("so");
      IGNORED_PARAMS = Collections.unmodifiableSet(s);
    }

    
    /**
     * Gathers the key set once, so later changes to the decorators' parameter names do not show in
     * this binding.
     */
    InputsBinding(ComponentInputsReference inputsRef, RTXManager rtx) throws RTXException {
      this.localContext = inputsRef.localContext;
      // A null componentId fails here with a NullPointerException.
      this.componentId = inputsRef.componentId.intern();
      Set<String> paramNames = new HashSet<String>();
      if (inputsRef.pageId != null) {
        DecoratorService decoratorService = rtx.getPageService(inputsRef.pageId).getAdapter(DecoratorService.class);
        paramNames.addAll(decoratorService.getContainerParameterNames(this.componentId));
        if (inputsRef.masterPageId != null) {
          DecoratorService mpDecoratorService = rtx.getPageService(inputsRef.masterPageId).getAdapter(DecoratorService.class);
          // The master page's names are merged in, so a name defined by both pages appears once.
          paramNames.addAll(mpDecoratorService.getContainerParameterNames(this.componentId));
        }
      }
      else {
        // For an operation the service is looked up by the component id itself.
        DecoratorService decoratorService = rtx.getService(inputsRef.componentId).getAdapter(DecoratorService.class);
        paramNames.addAll(decoratorService.getContainerParameterNames(this.componentId));
      }
      paramNames.removeAll(IGNORED_PARAMS);
      keys = Collections.unmodifiableSet(paramNames);
    }

    protected Set getKeys() {
      return keys;
    }

    protected Object readKeyedValue(String key) {
      // Reads the live context map, so values reflect the running request at each read.
      return localContext.get(key);
    }

    protected boolean isWriteSupported(String key) {
      return true;
    }

    protected void writeKeyedValue(String key, Object value) {
      // Every key is writable, and the write goes straight into the live context map.
      localContext.put(key, value);
    }
    
    protected ModelURI getKeyedModel(String key) {
      return SourceModel.componentInput(componentId, key);
    }

    protected Object[] getKeyedIdentityObjects() { 
      // The context map and component id identify this binding, matching what
      // ComponentInputsReference.equals compares.
      return new Object[] { localContext, componentId };
    }
  }
}
