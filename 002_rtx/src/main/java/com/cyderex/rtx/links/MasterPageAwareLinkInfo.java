/*
 * Wraps one navigation link and folds in the link settings of a page and its master page, so that
 * following the link also carries what those pages need. The constructor chooses the companion
 * links by comparing the target with both page ids, then builds the merged target and preserved
 * parameter sets and makes them read-only. Boolean queries are true if the wrapped link or any
 * companion says so. Action methods run the wrapped link first and then each companion in list
 * order.
 */
package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.page.PageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MasterPageAwareLinkInfo implements LinkInfo {
   private LinkInfo linkInfo;
   private String pageId;
   private String masterPageId;
   private String targetId;
   /**
    * All companion links, in the order they were added; every merged result below is built from
    * the wrapped link plus this list.
    */
   private List<LinkInfo> extraLinkInfos;
   /**
    * Companions counted as needed when the queried page is the page; only the master page's link
    * ever goes here.
    */
   private List<LinkInfo> pageExtraLinkInfos;
   /**
    * Companions counted as needed when the queried page is the master page; only the page's link
    * ever goes here.
    */
   private List<LinkInfo> masterPageExtraLinkInfos;
   private Set<String> targetParams;
   private Set<String> preservedTargetParamsFull;
   private Set<String> preservedTargetParamsSelective;

   public MasterPageAwareLinkInfo(PageService pageService, PageService masterPageService, LinkInfo linkInfo) throws RTXException {
      if (pageService == null) {
         throw new NullPointerException("pageService");
      } else if (masterPageService == null) {
         throw new NullPointerException("masterPageService");
      } else if (linkInfo == null) {
         throw new NullPointerException("linkInfo");
      } else {
         this.linkInfo = linkInfo;
         this.pageId = pageService.getId();
         this.masterPageId = masterPageService.getId();
         // If the page and the master page share an id, both flags are true and the master page
         // branch below wins.
         boolean endsToPage = pageService.getId().equals(linkInfo.getTargetId());
         boolean endsToMasterPage = masterPageService.getId().equals(linkInfo.getTargetId());
         this.extraLinkInfos = new ArrayList();
         this.pageExtraLinkInfos = new ArrayList();
         this.masterPageExtraLinkInfos = new ArrayList();
         // Non-navigating or landmark links get no companions, so the merged sets equal the
         // wrapped link's own sets.
         if (linkInfo.navigates() && !linkInfo.isLandmarkLink()) {
            LinkInfo pageLinkInfo = pageService instanceof LinkInfoProvider ? ((LinkInfoProvider)pageService).getLinkInfo() : null;
            LinkInfo masterPageLinkInfo = masterPageService instanceof LinkInfoProvider ? ((LinkInfoProvider)masterPageService).getLinkInfo() : null;
            if (endsToMasterPage) {
               if (pageLinkInfo != null) {
                  this.extraLinkInfos.add(pageLinkInfo);
                  this.masterPageExtraLinkInfos.add(pageLinkInfo);
               }
            } else if (endsToPage) {
               if (masterPageLinkInfo != null) {
                  this.extraLinkInfos.add(masterPageLinkInfo);
                  this.pageExtraLinkInfos.add(masterPageLinkInfo);
               }
            } else {
               // When the target is neither page, the page's link is added before the master
               // page's link, which sets the override order in the binding methods.
               if (pageLinkInfo != null) {
                  this.extraLinkInfos.add(pageLinkInfo);
                  this.masterPageExtraLinkInfos.add(pageLinkInfo);
               }

               if (masterPageLinkInfo != null) {
                  this.extraLinkInfos.add(masterPageLinkInfo);
                  this.pageExtraLinkInfos.add(masterPageLinkInfo);
               }
            }
         }

         this.extraLinkInfos = Collections.unmodifiableList(this.extraLinkInfos);
         this.pageExtraLinkInfos = Collections.unmodifiableList(this.pageExtraLinkInfos);
         this.masterPageExtraLinkInfos = Collections.unmodifiableList(this.masterPageExtraLinkInfos);
         // Links aimed at the master page are redirected to the page: with page "orders", master
         // "main" and link target "main", targetId becomes "orders" and the only companion is the
         // page's link.
         this.targetId = endsToMasterPage ? pageService.getId() : linkInfo.getTargetId();
         Set<String> linkInfoTargetParamNames = linkInfo.getTargetParameterNames();
         // Capacity is twice the source size, leaving room for companion names before the set
         // grows.
         this.targetParams = new HashSet(linkInfoTargetParamNames.size() * 2);
         this.targetParams.addAll(linkInfoTargetParamNames);

         LinkInfo extraLinkInfo;
         // The update clause adds each companion's names after the body has fetched that
         // companion.
         for(Iterator iterator = this.extraLinkInfos.iterator(); iterator.hasNext(); this.targetParams.addAll(extraLinkInfo.getTargetParameterNames())) {
            extraLinkInfo = (LinkInfo)iterator.next();
         }

         this.targetParams = Collections.unmodifiableSet(this.targetParams);
         // Both preserved variants are built once here because callers can ask for either flag.
         this.preservedTargetParamsFull = getMergedPreservedParameters(linkInfo, this.extraLinkInfos, false);
         this.preservedTargetParamsFull = Collections.unmodifiableSet(this.preservedTargetParamsFull);
         this.preservedTargetParamsSelective = getMergedPreservedParameters(linkInfo, this.extraLinkInfos, true);
         this.preservedTargetParamsSelective = Collections.unmodifiableSet(this.preservedTargetParamsSelective);
      }
   }

   /**
    * Unlike the preserved sets, this merge is not cached; each call builds a new mutable set from
    * the current companion answers.
    */
   private static Set<String> getMergedPropagatedParameters(LinkInfo linkInfo, List<LinkInfo> extraLinkInfos) {
      Set<String> temp = linkInfo.getPropagatedTargetParameterNames();
      Set<String> params = new HashSet(temp.size() * 2);
      params.addAll(temp);
      Iterator iterator = extraLinkInfos.iterator();

      while(iterator.hasNext()) {
         LinkInfo extraLinkInfo = (LinkInfo)iterator.next();
         params.addAll(extraLinkInfo.getPropagatedTargetParameterNames());
      }

      return params;
   }

   private static Set<String> getMergedPreservedParameters(LinkInfo linkInfo, List<LinkInfo> extraLinkInfos, boolean selectiveRefresh) {
      Set<String> temp = linkInfo.getPreservedTargetParameterNames(selectiveRefresh);
      Set<String> params = new HashSet(temp.size() * 2);
      params.addAll(temp);

      LinkInfo extraLinkInfo;
      for(Iterator iterator = extraLinkInfos.iterator(); iterator.hasNext(); params.addAll(extraLinkInfo.getPreservedTargetParameterNames(selectiveRefresh))) {
         extraLinkInfo = (LinkInfo)iterator.next();
      }

      return params;
   }

   public String getId() {
      return this.linkInfo.getId();
   }

   /**
    * Returns true if the wrapped link or any companion is secure, stopping at the first secure
    * one.
    */
   public boolean isSecure() {
      if (this.linkInfo.isSecure()) {
         return true;
      } else {
         Iterator iterator = this.extraLinkInfos.iterator();

         LinkInfo linkInfo;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            linkInfo = (LinkInfo)iterator.next();
         } while(!linkInfo.isSecure());

         return true;
      }
   }

   public boolean isLandmarkLink() {
      return this.linkInfo.isLandmarkLink();
   }

   public String getTargetId() {
      return this.targetId;
   }

   public String getSourceId() {
      return this.linkInfo.getSourceId();
   }

   public String getSourcePage() {
      return this.linkInfo.getSourcePage();
   }

   public boolean navigates() {
      return this.linkInfo.navigates();
   }

   public boolean isCompanion() {
      return this.linkInfo.isCompanion();
   }

   public List<String> getReachableProtectedAlternativePages() {
      return this.linkInfo.getReachableProtectedAlternativePages();
   }

   /**
    * Same early-exit scan as isSecure, applied to the link-id requirement.
    */
   public boolean isLinkIdRequiredByTarget() {
      if (this.linkInfo.isLinkIdRequiredByTarget()) {
         return true;
      } else {
         Iterator iterator = this.extraLinkInfos.iterator();

         LinkInfo linkInfo;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            linkInfo = (LinkInfo)iterator.next();
         } while(!linkInfo.isLinkIdRequiredByTarget());

         return true;
      }
   }

   /**
    * Always true, whatever the wrapped link reports.
    */
   public boolean isStartPageIdRequiredByTarget() {
      return true;
   }

   public Set<String> getTargetParameterNames() {
      return this.targetParams;
   }

   public Set<String> getPreservedTargetParameterNames(boolean selectiveRefresh) {
      return selectiveRefresh ? this.preservedTargetParamsSelective : this.preservedTargetParamsFull;
   }

   public Set<String> getPropagatedTargetParameterNames() {
      return getMergedPropagatedParameters(this.linkInfo, this.extraLinkInfos);
   }

   /**
    * Result is the preserved names of this merged link, minus those the given page still needs,
    * minus those already set by an operation. Example: preserved {a, b, c}, needed {a}, propagated
    * {c} gives {b}. A null pageId gives an empty set; if the status has no operation-propagated
    * set, null is returned as is.
    */
   public Set<String> getUselessPreservedParameterNames(String pageId, boolean selectiveRefresh, NavigationContext context) {
      if (pageId == null) {
         return Collections.emptySet();
      } else {
         Set<String> operationPropagatedParams = context.getStatus().getOperationPropagatedParams();
         if (operationPropagatedParams == null) {
            return operationPropagatedParams;
         } else {
            Set neededPreservedParams;
            if (pageId.equals(this.pageId)) {
               neededPreservedParams = getMergedPreservedParameters(this.linkInfo, this.pageExtraLinkInfos, selectiveRefresh);
            } else if (pageId.equals(this.masterPageId)) {
               neededPreservedParams = getMergedPreservedParameters(this.linkInfo, this.masterPageExtraLinkInfos, selectiveRefresh);
            } else {
               // For any other page, only the wrapped link's own preserved names count as needed,
               // so every companion-only name is a candidate for removal.
               neededPreservedParams = this.linkInfo.getPreservedTargetParameterNames(selectiveRefresh);
            }

            // The cached set is copied because it is read-only and must not change.
            Set<String> uselessPreservedParams = new HashSet(this.getPreservedTargetParameterNames(selectiveRefresh));
            uselessPreservedParams.removeAll(neededPreservedParams);
            uselessPreservedParams.removeAll(operationPropagatedParams);
            return uselessPreservedParams;
         }
      }
   }

   public boolean isTargetAccessible() {
      return true;
   }

   /**
    * Maps are merged by putAll in list order, so on a name clash a companion's value replaces the
    * wrapped link's, and the last companion wins.
    */
   public Map<String, Object> computeParameterBindings(String[] positionIndices, boolean selectiveRefresh, NavigationContext context) {
      Map<String, Object> params = new HashMap();
      params.putAll(this.linkInfo.computeParameterBindings(positionIndices, selectiveRefresh, context));
      Iterator iterator = this.extraLinkInfos.iterator();

      while(iterator.hasNext()) {
         LinkInfo linkInfo = (LinkInfo)iterator.next();
         params.putAll(linkInfo.computeParameterBindings(positionIndices, selectiveRefresh, context));
      }

      return params;
   }

   /**
    * Same merge order as computeParameterBindings: later companions override earlier form values
    * with the same name.
    */
   public Map<String, Object> computeFormParameters(FormBean formBean, NavigationContext context) {
      Map<String, Object> params = new HashMap();
      params.putAll(this.linkInfo.computeFormParameters(formBean, context));
      Iterator iterator = this.extraLinkInfos.iterator();

      while(iterator.hasNext()) {
         LinkInfo linkInfo = (LinkInfo)iterator.next();
         params.putAll(linkInfo.computeFormParameters(formBean, context));
      }

      return params;
   }

   public void postPropagateParameters(NavigationContext context) {
      this.linkInfo.postPropagateParameters(context);
      Iterator iterator = this.extraLinkInfos.iterator();

      while(iterator.hasNext()) {
         LinkInfo linkInfo = (LinkInfo)iterator.next();
         linkInfo.postPropagateParameters(context);
      }

   }

   /**
    * The wrapped link propagates first, then each companion in list order.
    */
   public void propagatePageParameters(NavigationContext context) {
      this.linkInfo.propagatePageParameters(context);
      Iterator iterator = this.extraLinkInfos.iterator();

      while(iterator.hasNext()) {
         LinkInfo linkInfo = (LinkInfo)iterator.next();
         linkInfo.propagatePageParameters(context);
      }

   }

   public void propagateOperationParameters(Object resultBean, NavigationContext context) {
      // The status must be a ModifiableNavigationStatus, or this cast throws before any
      // propagation runs.
      ModifiableNavigationStatus status = (ModifiableNavigationStatus)context.getStatus();
      this.linkInfo.propagateOperationParameters(resultBean, context);
      // Each link's propagated names are registered right after it propagates.
      // getUselessPreservedParameterNames later reads them back to keep these names out of its
      // result.
      status.registerOperationPropagatedParams(this.linkInfo.getPropagatedTargetParameterNames());
      Iterator iterator = this.extraLinkInfos.iterator();

      while(iterator.hasNext()) {
         LinkInfo linkInfo = (LinkInfo)iterator.next();
         linkInfo.propagateOperationParameters(resultBean, context);
         status.registerOperationPropagatedParams(linkInfo.getPropagatedTargetParameterNames());
      }

   }

   public boolean createNewMultiSession() {
      return this.linkInfo.createNewMultiSession();
   }
}
