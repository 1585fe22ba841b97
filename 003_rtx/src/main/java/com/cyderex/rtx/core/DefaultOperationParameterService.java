/*
 * Reads an operation's XML descriptor into fixed settings and uses them to steer an operation
 * through its context maps: security and localization flags, master page, parent container,
 * incoming link lists, collector units, and outgoing links keyed by result code. precomputeContext
 * resolves the locale, records the running profiles, pushes parameters over the preceding incoming
 * links and executes the preceding collector units. computeNewContext takes the operation's result
 * bean and chooses the link for its result code. It then records link history, propagates
 * parameters along the outgoing links for that code and runs the following collector units.
 * checkAccessRights resolves user and group from the session, asks the credentials service when no
 * user is known, and switches the session group when the current one lacks access. Container
 * parameter names merge the inherited ones with those of the preceding collector units and are
 * cached on first use.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXAccessService;
import com.cyderex.rtx.RTXCredentialsService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.localization.LocalizationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DefaultOperationParameterService extends
    AbstractParameterService implements RTXOperationContextService {
  /**
   * Single shared placeholder passed as the result bean when preceding incoming links propagate
   * parameters in precomputeContext, where the operation has not produced a result yet.
   */
  private static final Object FAKE_RESULT_BEAN = new Object();

  private RTXAccessService accessService;
  private boolean secure;
  private boolean localized;
  private boolean checkPermission;
  private String protectedModuleId;
  private boolean ignoreMasterPage;
  private String masterPageId;
  private String parentContainerId;
  private boolean startsTransaction;
  private boolean ajax;
  private List secondaryIncomingLinkIds;
  private List precedingIncomingLinkIds;
  private List precedingCollectorUnitIds;
  private Set precedingCollectorParamNames;
  private List followingCollectorUnitIds;
  private Map outgoingLinks;
  private Map primaryOutgoingLinks;
  private Set outgoingTransportLinks;
  private boolean linkHistoryRecorded;

  /**
   * Lazily built union of inherited and preceding-collector parameter names; volatile so that the
   * double-checked locking in getContainerParameterNames hands other threads a fully built set.
   */
  private volatile Set extendedContainerParamNames = null;

  /**
   * Build a parameter service by descriptor.
   * 
   * @param id
   *          the parameter service id.
   * @param rtx
   *          the RunTime eXecutive.
   * @param descr
   *          the descriptor.
   * 
   * @throws RTXException
   */
  public DefaultOperationParameterService(final String id,
      final RTXManager rtx, final Element descr) throws RTXException {
    super(id, rtx, descr);

    this.accessService = rtx.getAccessService();
    // Each flag is true only when the child text is exactly "true"; an absent element or any other
    // text yields false.
    this.secure = "true".equals(DescriptorHelper.getChildValue(descr, "Secure",
        true, this));
    this.localized = "true".equals(DescriptorHelper.getChildValue(descr,
        "Localized", false, this));
    this.checkPermission = "true".equals(DescriptorHelper.getChildValue(descr,
        "CheckPermission", true, this));

    this.protectedModuleId = DescriptorHelper.getChildValue(descr,
        "PermissionElement", false, this);

    final Element masterPage = DescriptorHelper.getChild(descr, "MasterPage",
        false, this);
    // Without a MasterPage element, ignoreMasterPage stays false and masterPageId stays null.
    if (masterPage != null) {
      this.ignoreMasterPage = "true".equals(masterPage.attributeValue("ignore"));
      this.masterPageId = masterPage.getText();
    }
    this.parentContainerId = DescriptorHelper.getChildValue(descr,
        "ParentContainer", true, this);
    this.startsTransaction = "true".equals(DescriptorHelper.getChildValue(
        descr, "StartsTransaction", false, this));
    this.ajax = "true".equals(DescriptorHelper.getChildValue(descr, "Ajax",
        false, this));

    // A missing element becomes "" so the split yields an empty list rather than null;
    // StringUtils.split skips empty tokens, so "a||b" gives [a, b].
    final String ids = StringUtils.defaultIfEmpty(DescriptorHelper
        .getChildValue(descr, "SecondaryIncomingLinks", false, this), "");
    this.secondaryIncomingLinkIds = Collections.unmodifiableList(Arrays
        .asList(StringUtils.split(ids, "|")));

    final String precedingIds = StringUtils.defaultIfEmpty(DescriptorHelper
        .getChildValue(descr, "PrecedingIncomingLinks", false, this), "");
    this.precedingIncomingLinkIds = Collections.unmodifiableList(Arrays
        .asList(StringUtils.split(precedingIds, "|")));

    this.precedingCollectorParamNames = new HashSet();
    this.precedingCollectorUnitIds = new ArrayList();
    final String collectors = StringUtils.defaultIfEmpty(DescriptorHelper
        .getChildValue(descr, "PrecedingCollectorUnits", false, this), "");
    // Each preceding collector's parameter names are fetched from the manager during construction,
    // so those collector services must already be obtainable from the manager when this service is
    // built.
    for (final Iterator iter = Arrays
        .asList(StringUtils.split(collectors, "|")).iterator(); iter.hasNext();) {
      final String collectorUnitId = (String) iter.next();
      this.precedingCollectorUnitIds.add(collectorUnitId);
      this.precedingCollectorParamNames.addAll(rtx
          .getOperationContextService(collectorUnitId)
          .getContainerParameterNames());
    }
    this.precedingCollectorUnitIds = Collections
        .unmodifiableList(this.precedingCollectorUnitIds);
    this.precedingCollectorParamNames = Collections
        .unmodifiableSet(this.precedingCollectorParamNames);

    final String followingCollectors = StringUtils.defaultIfEmpty(
        DescriptorHelper.getChildValue(descr, "FollowingCollectorUnits", false,
            this), "");
    this.followingCollectorUnitIds = Collections.unmodifiableList(Arrays
        .asList(StringUtils.split(followingCollectors, "|")));

    this.outgoingLinks = new HashMap();
    this.primaryOutgoingLinks = new HashMap();
    this.outgoingTransportLinks = new HashSet();
    // Each Link gives its id from the text, a resultCode attribute defaulting to "", and a
    // transport flag. Every link goes into outgoingLinks under its code in descriptor order,
    // transport links are also collected separately, and for non-transport links a later one for
    // the same code replaces an earlier one in primaryOutgoingLinks. Example: A (code ok) and B
    // (code ok, transport) give outgoingLinks ok→[A, B] and primaryOutgoingLinks ok→A.
    for (final Iterator iter = descr.selectNodes("OutgoingLinks/Link")
        .iterator(); iter.hasNext();) {
      final Element linkElem = (Element) iter.next();
      final String linkId = linkElem.getText();
      final String resultCode = linkElem.attributeValue("resultCode", "");
      final boolean transport = "true".equals(linkElem
          .attributeValue("transport"));

      List linkIdsByResultCode = (List) this.outgoingLinks.get(resultCode);
      this.outgoingLinks.get(resultCode);
      if (linkIdsByResultCode == null) {
        this.outgoingLinks.put(resultCode,
            linkIdsByResultCode = new ArrayList());
      }
      linkIdsByResultCode.add(linkId);
      if (!transport) {
        this.primaryOutgoingLinks.put(resultCode, linkId);
      } else {
        this.outgoingTransportLinks.add(linkId);
      }
    }
    for (final Iterator entryIter = this.outgoingLinks.entrySet().iterator(); entryIter
        .hasNext();) {
      final Map.Entry entry = (Map.Entry) entryIter.next();

      // Replacing an entry's value while iterating is allowed on a HashMap because it does not
      // change the map's structure; each list is made read-only before the map itself is wrapped.
      entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
    }
    this.outgoingLinks = Collections.unmodifiableMap(this.outgoingLinks);
    this.primaryOutgoingLinks = Collections
        .unmodifiableMap(this.primaryOutgoingLinks);
    this.outgoingTransportLinks = Collections
        .unmodifiableSet(this.outgoingTransportLinks);

    this.linkHistoryRecorded = "true".equals(DescriptorHelper.getChildValue(
        descr, "IsLinkHistoryRecorded", false, this));
  }

  // @see
  // com.cyderex.rtx.core.AbstractParameterService#getContainerGroupTagName()
  protected String getContainerGroupTagName() {
    return "OperationParams";
  }

  // @see com.cyderex.rtx.core.AbstractParameterService#getContainerTagName()
  protected String getContainerTagName() {
    return "OperationParam";
  }

  // @see com.cyderex.rtx.RTXOperationContextService#getContainerParameterNames()
  public Set getContainerParameterNames() {
    // Double-checked locking: the set is built once under the lock, and later calls read the
    // volatile field without synchronizing.
    if (this.extendedContainerParamNames == null) {
      synchronized (this) {
        if (this.extendedContainerParamNames == null) {
          final Set names = new HashSet();
          names.addAll(super.getContainerParameterNames());
          names.addAll(this.precedingCollectorParamNames);
          this.extendedContainerParamNames = Collections
              .unmodifiableSet(names);
        }
      }
    }
    return this.extendedContainerParamNames;
  }

  /**
   * Adds the names of the start page ("sp") and of its master page, resolved with the module
   * context under "mc", to a fresh mutable copy. When no master page is found, the cached
   * unmodifiable set is returned as is.
   */
  public Set getContainerParameterNames(Map operationContext) throws RTXException {
    final RTXManager rtx = getManager();
    
    RTXPageService pageService = null;
    RTXPageService masterPageService = null;
    
    final String startPageId = (String) operationContext.get("sp");
    if (startPageId != null) {
      pageService = rtx.getPageService(startPageId);
    }
    if (pageService != null) {
      final ModuleContext moduleContext = (ModuleContext) operationContext
          .get("mc");
        masterPageService = pageService.getMasterPageService(moduleContext);
    }
    
    Set params;
    if (masterPageService != null) {
      params = new HashSet(getContainerParameterNames());
      if (pageService != null) {
        params.addAll(rtx.getParameterService(pageService.getId()).getContainerParameterNames(operationContext));
      }
      params.addAll(rtx.getParameterService(masterPageService.getId()).getContainerParameterNames(operationContext));
    } else {
      params = getContainerParameterNames();
    }
    return params;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#isSecure()
  public boolean isSecure() {
    return this.secure;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#isLocalized()
  public boolean isLocalized() {
    return this.localized;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#isAjax()
  public boolean isAjax() {
    return this.ajax;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#isProtected()
  public boolean isProtected() {
    return this.checkPermission;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#getProtectedModuleId()
  public String getProtectedModuleId() {
    return this.protectedModuleId;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#ignoreMasterPage()
  public boolean ignoreMasterPage() {
    return this.ignoreMasterPage;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#getMasterPageId()
  public String getMasterPageId() {
    return this.masterPageId;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#getParentContainerId()
  public String getParentContainerId() {
    return this.parentContainerId;
  }

  // @see com.cyderex.rtx.RTXOperationContextService#startsTransaction()
  public boolean startsTransaction() {
    return this.startsTransaction;
  }

  public List getSecondaryIncomingLinkIds() {
    return this.secondaryIncomingLinkIds;
  }

  /**
   * Returns null when the code has no non-transport outgoing link.
   */
  public String getPrimaryOutgoingLink(final String resultCode) {
    return (String) this.primaryOutgoingLinks.get(resultCode);
  }

  // @see
  // com.cyderex.rtx.RTXOperationContextService#checkAccessRights(java.util.Map,
  // java.util.Map)
  public void checkAccessRights(final Map operationContext,
      final Map sessionContext) throws RTXPermissionException, RTXException {
    final ModuleContext moduleContext = (ModuleContext) operationContext
        .get("mc");
    // Returns without any check when neither the descriptor nor the module context asks for one;
    // see checkPermission.
    if (!checkPermission(moduleContext)) {
      return;
    }
    String uid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
    String gid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
    // A null user or "0" counts as no user. In that case the credentials service may supply a
    // user/group pair, which is stored in the session and read back. If the service is absent or
    // returns null, uid and gid keep their earlier values.
    if (uid == null || uid.equals("0")) {
      final RTXCredentialsService credentialsService = getManager()
          .getCredentialService();
      if (credentialsService != null) {
        final Pair pair = credentialsService.getCredentials(operationContext,
            sessionContext, getManager());
        if (pair != null) {
          sessionContext.put("UserCtxParam", pair.first);
          sessionContext.put("GroupCtxParam", pair.second);
        }
        uid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
        gid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
      }
    }
    // The descriptor's PermissionElement takes precedence, and the module context's protected
    // module is used only when the descriptor names none.
    String protectedModuleId = getProtectedModuleId();
    if (protectedModuleId == null && moduleContext != null) {
      protectedModuleId = moduleContext.getProtectedModuleId();
    }
    this.logDebug(new StringBuffer(
        "Checking access grant for groupOid ").append(gid).append(
        " to module ").append(protectedModuleId).toString());
    // When the current group is refused, the access service is asked for another group of the same
    // user that has access. If one is found it replaces the session group, so later checks use it;
    // if none is found, RTXPermissionException is thrown.
    if (!this.accessService.isAccessGranted(gid, protectedModuleId,
        operationContext, sessionContext)) {
      this.logDebug(new StringBuffer("Trying changing group of useroid ")
          .append(uid).toString());
      final String validGid = this.accessService.getValidGroupOid(uid,
          protectedModuleId, operationContext, sessionContext);
      if (validGid == null) {
        throw new RTXPermissionException("Access denied", getId(),
            protectedModuleId);
      } else {
        this.logDebug(new StringBuffer("Found groupOid ").append(validGid)
            .append(" and reclassifying user").toString());
        sessionContext.put("GroupCtxParam", validGid);
      }
    }
  }

  /**
   * True when the descriptor's CheckPermission is "true", or when the module context names a
   * protected module, so a module context can force a check even if the descriptor turns it off.
   */
  private boolean checkPermission(final ModuleContext moduleContext) {
    if (this.checkPermission) {
      return true;
    } else if (moduleContext != null
        && moduleContext.getProtectedModuleId() != null) {
      return true;
    } else {
      return false;
    }
  }

  // @see
  // com.cyderex.rtx.RTXOperationContextService#precomputeContext(java.util.Map,
  // java.util.Map)
  public void precomputeContext(final Map operationContext,
      final Map sessionContext) throws RTXException {
    final List userPreferredLocales = (List) operationContext
        .get("USER_PREFERRED_LOCALES");
    // The locale lookup is done only when LocalizationHelper reports this module as localized.
    if (LocalizationHelper.isModuleLocalized(getId(), operationContext,
        getManager())) {
      getManager().getLocalizationService().getLocale(userPreferredLocales,
          operationContext, sessionContext);
    }
    operationContext.put("RunningProfileCtxParam", getManager()
        .getModelService().getRunningProfiles());
    // The preceding links propagate parameters with FAKE_RESULT_BEAN, in descriptor order, before
    // any collector runs.
    if (!this.precedingIncomingLinkIds.isEmpty()) {
      for (final Iterator iter = this.precedingIncomingLinkIds.iterator(); iter
          .hasNext();) {
        final RTXLinkService linkService = getManager().getLinkService(
            (String) iter.next());
        linkService.getLinkInfo(operationContext)
            .propagateOperationParameters(operationContext, sessionContext,
                FAKE_RESULT_BEAN);
      }
    }
    // Each collector's own computeNewContext overwrites "link". The value from before the loop is
    // saved and restored afterwards so this operation's link entry survives the collectors.
    if (!this.precedingCollectorUnitIds.isEmpty()) {
      final String previousLinkId = (String) operationContext.get("link");
      for (final Iterator iter = this.precedingCollectorUnitIds.iterator(); iter
          .hasNext();) {
        final String collectorId = (String) iter.next();
        RTXOperationUnitService collectorUnit = getManager()
            .getOperationUnitService(collectorId);

        Object bean = collectorUnit.execute(operationContext, sessionContext);
        getManager().getOperationContextService(collectorId)
            .computeNewContext(bean, operationContext, sessionContext);
      }
      operationContext.put("link", previousLinkId);
    }
  }

  // @see
  // com.cyderex.rtx.RTXOperationContextService#computeNewContext(java.lang.Object,
  // java.util.Map, java.util.Map)
  public void computeNewContext(final Object resultBean,
      final Map operationContext, final Map sessionContext) throws RTXException {
    final RTXManager rtx = getManager();
    try {
      final Object resultCodeObj = BeanHelper.getBeanProperty(resultBean,
          "resultCode", this);
      // A result bean without a resultCode leaves the context untouched: no link, no history, no
      // propagation.
      if (resultCodeObj == null) {
        return;
      }

      final String resultCode = resultCodeObj.toString();
      
      final String linkId = (String) this.primaryOutgoingLinks.get(resultCode);
      
      // The link is the primary outgoing link for the code, or "impl" when none exists. Example:
      // with ok→A, code "ok" sets link=A, and an unmapped code "x" sets link="impl".
      final String contextLinkId = linkId != null ? linkId : "impl";
      operationContext.put("link", contextLinkId);
      
      // The existing history is copied into a new LinkedHashSet, so the set already in the context
      // is never changed. Insertion order is kept, duplicates are ignored, and the result is
      // stored back read-only.
      if (this.linkHistoryRecorded) {
        Set linkHistory = (Set)operationContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
        linkHistory = linkHistory != null ? new LinkedHashSet(linkHistory) : new LinkedHashSet();
        
        linkHistory.add(contextLinkId);
        
        // When the chosen link is a registered service, its following link, if any, is appended
        // after it.
        if (rtx.serviceExists(contextLinkId)) {
          final String followingLinkId = rtx.getLinkService(contextLinkId).getFollowingLink();
          if (followingLinkId != null) {
            linkHistory.add(followingLinkId);
          }
        }
        operationContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY", Collections.unmodifiableSet(linkHistory));
      }
      
      // Runs whether or not link history is recorded. "forward.orders" adds "orders.link" when
      // that service exists and is a landmark link, and adds "orders.enter" otherwise.
      if (resultCode.startsWith("forward.")) {
        final String forwardServiceId = StringUtils.removeStart(resultCode, "forward.");
        final String forwardLandmarkLinkId = forwardServiceId + ".link";
        if (rtx.serviceExists(forwardLandmarkLinkId) && rtx.getLinkService(forwardLandmarkLinkId).getLinkInfo().isLandmarkLink()) {
          Set linkHistory = (Set)operationContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
          linkHistory = linkHistory != null ? new LinkedHashSet(linkHistory) : new LinkedHashSet();
          
          linkHistory.add(forwardLandmarkLinkId);
          operationContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY", Collections.unmodifiableSet(linkHistory));
        } else {
          Set linkHistory = (Set)operationContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
          linkHistory = linkHistory != null ? new LinkedHashSet(linkHistory) : new LinkedHashSet();
          
          linkHistory.add(forwardServiceId + ".enter");
          operationContext.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY", Collections.unmodifiableSet(linkHistory));
        }
      }
        
      // Propagation uses all links for the code, transport links included, in descriptor order. A
      // code with no links skips both propagation and the following collectors.
      final List links = (List) this.outgoingLinks.get(resultCode);
      if (links != null) {
        for (final Iterator iter = links.iterator(); iter.hasNext();) {
          final RTXLinkService linkService = rtx.getLinkService((String) iter
              .next());
          linkService.getLinkInfo(operationContext)
              .propagateOperationParameters(operationContext, sessionContext,
                  resultBean);          
        }
        if (!this.followingCollectorUnitIds.isEmpty()) {
          // Same save-and-restore of "link" as in precomputeContext, so the link chosen above
          // survives the following collectors.
          final String previousLinkId = (String) operationContext.get("link");
          for (final Iterator iter = this.followingCollectorUnitIds.iterator(); iter
              .hasNext();) {
            final String collectorId = (String) iter.next();
            final RTXOperationUnitService collectorUnit = rtx
                .getOperationUnitService(collectorId);

            final Object bean = collectorUnit.execute(operationContext,
                sessionContext);
            rtx.getOperationContextService(collectorId).computeNewContext(bean,
                operationContext, sessionContext);
          }
          operationContext.put("link", previousLinkId);
        }
      }
    } catch (final RTXException e) {
      // The cause, when present, is logged for a more specific trace, but the original exception
      // is rethrown unchanged.
      Throwable t = e;
      if (e.getCause() != null) {
        t = e.getCause();
      }
      this.logError("Could not compute new context", t);
      throw e;
    }
  }

}
