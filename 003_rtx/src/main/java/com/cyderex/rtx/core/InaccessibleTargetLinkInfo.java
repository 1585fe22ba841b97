/*
 * Wraps another RTXLinkInfo and forwards each call to it with the same arguments, returning its
 * results directly. The one exception is the accessibility check, which answers on its own.
 * Callers therefore see the inner link's ids, flags, parameter sets and propagation behaviour
 * unchanged, while its target is treated as unreachable.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXLinkInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delegating link info that always reports its target as inaccessible.
 */
public class InaccessibleTargetLinkInfo implements RTXLinkInfo {
  /**
   * Never null-checked: a null inner makes every forwarding method throw NullPointerException,
   * while isTargetAccessible still returns false.
   */
  private final RTXLinkInfo inner;
    
  public InaccessibleTargetLinkInfo(RTXLinkInfo inner) {
    this.inner = inner;
  }
  
  public String getId() {
    return inner.getId();
  }
  
  public boolean isSecure() {
    return inner.isSecure();
  }
  
  public boolean isLandmarkLink() {
    return inner.isLandmarkLink();
  }
  
  public boolean navigates() {
    return inner.navigates();
  }
  
  public boolean isCompanion() {
    return inner.isCompanion();
  }
  
  public boolean startsTransaction() {
    return inner.startsTransaction();
  }
  
  public boolean endsTransaction() {
    return inner.endsTransaction();
  }
  
  public String getSourceId() {
    return inner.getSourceId();
  }
  
  public String getTargetId() {
    return inner.getTargetId();
  }
  
  /**
   * The inner's list is handed back as is, with no copy made here, so callers act on the inner's
   * own object. The Set-returning methods below behave the same way.
   */
  public List getReachableProtectedAlternativePages() {
    return inner.getReachableProtectedAlternativePages();
  }
  
  public boolean isLinkIdRequiredByTarget() {
    return inner.isLinkIdRequiredByTarget();
  }

  public boolean isStartPageIdRequiredByTarget() {
    return inner.isStartPageIdRequiredByTarget();
  }
  
  public Set getTargetParameterNames() {
    return inner.getTargetParameterNames();
  }
  
  public Set getPropagatedTargetParameterNames() {
    return inner.getPropagatedTargetParameterNames();
  }
  
  public Set getPreservedTargetParameterNames(boolean preserveScroller) {
    return inner.getPreservedTargetParameterNames(preserveScroller);
  }
  
  public Set getUselessPreservedParameterNames(String startPageId, boolean preserveScroller, Map initialContent) {
    return inner.getUselessPreservedParameterNames(startPageId, preserveScroller, initialContent);
  }
  
  /**
   * Inner is not consulted, so a target the wrapped link would report as accessible still reads as
   * inaccessible through this wrapper.
   */
  public boolean isTargetAccessible() {
    return false;
  }
  
  public Map computeLinkParameters(Map context, Map propagatedParameters, String[] indexList, boolean preserveScroller) {
    return inner.computeLinkParameters(context, propagatedParameters, indexList, preserveScroller);
  }
  
  public Map computeFormParameters(RTXFormBean formBean) {
    return inner.computeFormParameters(formBean);
  }
  
  /**
   * Propagation side effects happen in the inner link and its maps exactly as they would without
   * the wrapper.
   */
  public void postPropagateParameters(Map pageContext, Map sessionContext) {
    inner.postPropagateParameters(pageContext, sessionContext);
  }
  
  public void propagatePageParameters(Map context, Map sessionContext) {
    inner.propagatePageParameters(context, sessionContext);
  }
  
  public void propagateOperationParameters(Map action,
      Map localContext, Object result) {
    inner.propagateOperationParameters(action, localContext, result);
  }
  
  public String getSourcePage() {
    return inner.getSourcePage();
  }
  
  public boolean createNewMultiSession() {
    return inner.createNewMultiSession();
  }
  
}
