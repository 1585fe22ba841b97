/*
 * Describes a navigation link from a source to a target through flags for secure, landmark and
 * companion links, for navigation, and for starting or ending a transaction. It also reports which
 * parameters the target needs, preserves or propagates, and whether the target is accessible. The
 * compute methods build link or form parameter maps. The propagate methods copy parameters between
 * request, session and operation stores.
 */
package com.cyderex.rtx;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RTXLinkInfo {
  public String getId();
  public boolean isSecure();
  public boolean isLandmarkLink();
  public String getTargetId();
  public String getSourceId();
  public String getSourcePage();
  public boolean navigates();
  public boolean isCompanion();
  public boolean startsTransaction();
  public boolean endsTransaction();

  public List getReachableProtectedAlternativePages();

  public boolean isLinkIdRequiredByTarget();
  public boolean isStartPageIdRequiredByTarget();
  Set getTargetParameterNames();
  Set getPreservedTargetParameterNames(boolean includeVariables);
  Set getPropagatedTargetParameterNames();
  Set getUselessPreservedParameterNames(String optionalOid, boolean includeVariables, Map context);
  public boolean isTargetAccessible();

  Map computeLinkParameters(Map rc_outputParams, Map sc, String[] parameters, boolean withContext);
  Map computeFormParameters(RTXFormBean rtxFormBean);

  void postPropagateParameters(Map rc_outputParams, Map sc);
  void propagatePageParameters(Map rc_inputParams, Map sc_pageParameters);
  void propagateOperationParameters(Map rc, Map inputParams, Object store);

  /**
   * Tells whether following this link opens a new multi-session.
   */
  public boolean createNewMultiSession();
}
