/*
 * Wraps an RTXLinkInfo for a page shown inside a master page. It adds the link infos that the page
 * and the master page themselves provide, so a navigation through both carries the parameters each
 * one needs. The constructor picks those extra link infos, sets the target id and precomputes
 * read-only merged parameter sets. Later calls either delegate to the wrapped link or combine it
 * with the extras, OR-ing flags and merging maps and sets. propagateOperationParameters records
 * propagated names in a set in the operation context, and getUselessPreservedParameterNames reads
 * the set under the same key from the page context so those names are kept.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXPageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extended version of RTXLinkInfo interface Takes into account intermediate
 * master page between source page and target page
 *
 */
public class MasterPageAwareLinkInfo implements RTXLinkInfo {

	/**
	 * The wrapped link; its answers come first and the extras only add to them.
	 */
	private RTXLinkInfo linkInfo;
	private String pageId;
	private String masterPageId;
	private String targetId;
	/**
	 * All extra link infos. pageExtraLinkInfos holds the master page's link info and
	 * masterPageExtraLinkInfos holds the page's; each is used to work out what one page still
	 * needs.
	 */
	private List extraLinkInfos;
	private List pageExtraLinkInfos;
	private List masterPageExtraLinkInfos;
	private Set targetParams;
	/**
	 * Preserved names for a full refresh and for a selective refresh are kept apart, because the
	 * wrapped link is asked separately for each flag.
	 */
	private Set preservedTargetParamsFull;
	private Set preservedTargetParamsSelective;

	public MasterPageAwareLinkInfo(
		RTXPageService pageService,
		RTXPageService masterPageService,
		RTXLinkInfo linkInfo) throws RTXException {
		if (pageService == null) {
			throw new NullPointerException("pageService");
		}
		if (masterPageService == null) {
			throw new NullPointerException("masterPageService");
		}
		if (linkInfo == null) {
			throw new NullPointerException("linkInfo");
		}
		this.linkInfo = linkInfo;
		this.pageId = pageService.getId();
		this.masterPageId = masterPageService.getId();
		// A null target id gives false for both checks and is treated like a target outside the
		// pair.
		final boolean endsToPage = pageService.getId().equals(linkInfo.getTargetId());
		final boolean endsToMasterPage = masterPageService.getId().equals(linkInfo.getTargetId());
		this.extraLinkInfos = new ArrayList();
		this.pageExtraLinkInfos = new ArrayList();
		this.masterPageExtraLinkInfos = new ArrayList();
		// Extras are added only for a navigating, non-landmark link. Otherwise all three lists
		// stay empty and the merges reduce to the wrapped link's own answers.
		if (linkInfo.navigates() && !linkInfo.isLandmarkLink()) {
			final RTXLinkInfo pageLinkInfo =
				pageService instanceof RTXLinkInfoProvider
					? ((RTXLinkInfoProvider) pageService).getLinkInfo()
					: null;
			final RTXLinkInfo masterPageLinkInfo =
				masterPageService instanceof RTXLinkInfoProvider
					? ((RTXLinkInfoProvider) masterPageService).getLinkInfo()
					: null;
			// If the target is the master page, only the page's link info is added. If the target
			// is the page, only the master page's is added. Any other target gets both, page
			// first, which sets their order in later merges.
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
		// Wrapped as read-only so callers of the getters cannot change the precomputed state.
		this.extraLinkInfos = Collections.unmodifiableList(this.extraLinkInfos);
		this.pageExtraLinkInfos = Collections.unmodifiableList(this.pageExtraLinkInfos);
		this.masterPageExtraLinkInfos =
			Collections.unmodifiableList(this.masterPageExtraLinkInfos);
		// A link aimed at the master page is reported as aimed at the page.
		this.targetId = endsToMasterPage ? pageService.getId() : linkInfo.getTargetId();
		final Set linkInfoTargetParamNames = linkInfo.getTargetParameterNames();
		// Sized at twice the wrapped link's count to leave room for the extras' names.
		this.targetParams = new HashSet(linkInfoTargetParamNames.size() * 2);
		this.targetParams.addAll(linkInfoTargetParamNames);
		for (Iterator iter = this.extraLinkInfos.iterator(); iter.hasNext();) {
			this.targetParams.addAll(((RTXLinkInfo) iter.next()).getTargetParameterNames());
		}
		this.targetParams = Collections.unmodifiableSet(this.targetParams);
		this.preservedTargetParamsFull =
			getMergedPreservedParameters(linkInfo, this.extraLinkInfos, false);
		this.preservedTargetParamsFull = Collections.unmodifiableSet(this.preservedTargetParamsFull);
		this.preservedTargetParamsSelective =
			getMergedPreservedParameters(linkInfo, this.extraLinkInfos, true);
		this.preservedTargetParamsSelective =
			Collections.unmodifiableSet(this.preservedTargetParamsSelective);
	}

	/**
	 * Computed on each call, not cached, so it reflects the current answers of the wrapped link
	 * and the extras.
	 */
	private static Set getMergedPropagatedParameters(RTXLinkInfo linkInfo, List extraLinkInfos) {
		final Set temp = linkInfo.getPropagatedTargetParameterNames();
		final Set params = new HashSet(temp.size() * 2);
		params.addAll(temp);
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			params.addAll(((RTXLinkInfo) iter.next()).getPropagatedTargetParameterNames());
		}
		return params;
	}

	/**
	 * Returns the union of the wrapped link's preserved names and each extra's for the same
	 * refresh mode; for example, {a,b} plus {b,c} gives {a,b,c}.
	 */
	private static Set getMergedPreservedParameters(
		RTXLinkInfo linkInfo,
		List extraLinkInfos,
		boolean selectiveRefresh) {
		final Set temp = linkInfo.getPreservedTargetParameterNames(selectiveRefresh);
		final Set params = new HashSet(temp.size() * 2);
		params.addAll(temp);
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			params.addAll(((RTXLinkInfo) iter.next()).getPreservedTargetParameterNames(selectiveRefresh));
		}
		return params;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#getId()
	 */
	public String getId() {
		return linkInfo.getId();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#isSecure()
	 */
	public boolean isSecure() {
		// Secure if the wrapped link or any extra is secure.
		if (linkInfo.isSecure()) {
			return true;
		}
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			if (((RTXLinkInfo) iter.next()).isSecure()) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#isLandmarkLink()
	 */
	public boolean isLandmarkLink() {
		return linkInfo.isLandmarkLink();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#getTargetId()
	 */
	public String getTargetId() {
		return targetId;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#getSourceId()
	 */
	public String getSourceId() {
		return linkInfo.getSourceId();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#getSourcePage()
	 */
	public String getSourcePage() {
		return linkInfo.getSourcePage();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#navigates()
	 */
	public boolean navigates() {
		return linkInfo.navigates();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#isCompanion()
	 */
	public boolean isCompanion() {
		return linkInfo.isCompanion();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#startsTransaction()
	 */
	public boolean startsTransaction() {
		return linkInfo.startsTransaction();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#endsTransaction()
	 */
	public boolean endsTransaction() {
		return linkInfo.endsTransaction();
	}

	public List getReachableProtectedAlternativePages() {
		return linkInfo.getReachableProtectedAlternativePages();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#isLinkIdRequiredByTarget()
	 */
	public boolean isLinkIdRequiredByTarget() {
		// Required if any one of the links requires it.
		if (linkInfo.isLinkIdRequiredByTarget()) {
			return true;
		}
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			if (((RTXLinkInfo) iter.next()).isLinkIdRequiredByTarget()) {
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#isStartPageIdRequiredByTarget()
	 */
	public boolean isStartPageIdRequiredByTarget() {
		// Answered as true whatever the wrapped link says.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#getTargetParameterNames()
	 */
	public Set getTargetParameterNames() {
		return targetParams;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#getPreservedTargetParameterNames(boolean)
	 */
	public Set getPreservedTargetParameterNames(boolean selectiveRefresh) {
		return selectiveRefresh ? preservedTargetParamsSelective : preservedTargetParamsFull;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#getPropagatedTargetParameterNames()
	 */
	public Set getPropagatedTargetParameterNames() {
		return getMergedPropagatedParameters(this.linkInfo, this.extraLinkInfos);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#getUselessPreservedParameterNames(java.lang.String, boolean, java.util.Map)
	 */
	public Set getUselessPreservedParameterNames(
		String pageId,
		boolean selectiveRefresh,
		Map pageContext) {
		// A null page id, or no propagated-name set in the page context, yields the shared empty
		// set, so nothing is reported as useless.
		if (pageId == null) {
			return Collections.EMPTY_SET;
		}
		final Set operationPropagatedParams =
			(Set) pageContext.get("com.cyderex.rtx.OPERATION_CHAIN_PROPAGATED_PARAMS");
		if (operationPropagatedParams == null) {
			return Collections.EMPTY_SET;
		}
		final Set neededPreservedParams;
		// The needed names depend on the page. For the page itself they merge the wrapped link
		// with the master page's link info; for the master page they merge it with the page's link
		// info; for any other page they are only the wrapped link's.
		if (pageId.equals(this.pageId)) {
			neededPreservedParams =
				getMergedPreservedParameters(this.linkInfo, this.pageExtraLinkInfos, selectiveRefresh);
		} else if (pageId.equals(this.masterPageId)) {
			neededPreservedParams =
				getMergedPreservedParameters(
					this.linkInfo,
					this.masterPageExtraLinkInfos,
					selectiveRefresh);
		} else {
			neededPreservedParams = this.linkInfo.getPreservedTargetParameterNames(selectiveRefresh);
		}
		// Starts from a copy of all preserved names for this mode, then removes the needed ones,
		// the propagated ones and mc. For example, preserved {a,b,mc}, needed {a} and propagated
		// {} leave {b}.
		final Set uselessPreservedParams =
			new HashSet(this.getPreservedTargetParameterNames(selectiveRefresh));
		uselessPreservedParams.removeAll(neededPreservedParams);
		uselessPreservedParams.removeAll(operationPropagatedParams);
		uselessPreservedParams.remove("mc");
		return uselessPreservedParams;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#isTargetAccessible()
	 */
	public boolean isTargetAccessible() {
		// always considered accessible
		return true;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#computeLinkParameters(java.util.Map, java.util.Map, java.lang.String[], boolean)
	 */
	public Map computeLinkParameters(
		Map pageContext,
		Map sessionContext,
		String[] positionIndices,
		boolean selectiveRefresh) {
		final Map params = new HashMap();
		// The wrapped link's values go in first and each extra's are put over them, so for a
		// shared key the last extra wins.
		params.putAll(
			linkInfo.computeLinkParameters(
				pageContext,
				sessionContext,
				positionIndices,
				selectiveRefresh));
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			final RTXLinkInfo autoLinkInfo = (RTXLinkInfo) iter.next();
			params.putAll(
				autoLinkInfo.computeLinkParameters(
					pageContext,
					sessionContext,
					positionIndices,
					selectiveRefresh));
		}
		return params;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#computeFormParameters(com.cyderex.rtx.RTXFormBean)
	 */
	public Map computeFormParameters(RTXFormBean formBean) {
		final Map params = new HashMap();
		params.putAll(linkInfo.computeFormParameters(formBean));
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			final RTXLinkInfo autoLinkInfo = (RTXLinkInfo) iter.next();
			params.putAll(autoLinkInfo.computeFormParameters(formBean));
		}
		return params;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#postPropagateParameters(java.util.Map, java.util.Map)
	 */
	public void postPropagateParameters(Map localContext, Map sessionContext) {
		// The wrapped link runs before the extras, in the same order used by the other merges.
		linkInfo.postPropagateParameters(localContext, sessionContext);
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			final RTXLinkInfo autoLinkInfo = (RTXLinkInfo) iter.next();
			autoLinkInfo.postPropagateParameters(localContext, sessionContext);
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#propagatePageParameters(java.util.Map, java.util.Map)
	 */
	public void propagatePageParameters(Map pageContext, Map sessionContext) {
		linkInfo.propagatePageParameters(pageContext, sessionContext);
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			final RTXLinkInfo autoLinkInfo = (RTXLinkInfo) iter.next();
			autoLinkInfo.propagatePageParameters(pageContext, sessionContext);
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#propagateOperationParameters(java.util.Map, java.util.Map, java.lang.Object)
	 */
	public void propagateOperationParameters(
		Map operationContext,
		Map sessionContext,
		Object resultBean) {
		// Creates the shared set on first use, so every link info in an operation chain adds to
		// one set.
		Set propagatedParams =
			(Set) operationContext.get("com.cyderex.rtx.OPERATION_CHAIN_PROPAGATED_PARAMS");
		if (propagatedParams == null) {
			propagatedParams = new HashSet();
			operationContext.put("com.cyderex.rtx.OPERATION_CHAIN_PROPAGATED_PARAMS", propagatedParams);
		}
		this.linkInfo.propagateOperationParameters(operationContext, sessionContext, resultBean);
		// After each link propagates, its propagated names are added to the shared set that
		// getUselessPreservedParameterNames later reads.
		propagatedParams.addAll(this.linkInfo.getPropagatedTargetParameterNames());
		for (Iterator iter = extraLinkInfos.iterator(); iter.hasNext();) {
			final RTXLinkInfo autoLinkInfo = (RTXLinkInfo) iter.next();
			autoLinkInfo.propagateOperationParameters(operationContext, sessionContext, resultBean);
			propagatedParams.addAll(autoLinkInfo.getPropagatedTargetParameterNames());
		}
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXLinkInfo#createNewMultiSession()
	 */
	public boolean createNewMultiSession() {
		return linkInfo.createNewMultiSession();
	}

}
