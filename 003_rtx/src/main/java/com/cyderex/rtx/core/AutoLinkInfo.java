/*
 * Describes a link that leads from a page back to the same page, so source, target and source page
 * all report the one page id. The constructor reads the page's security flag, link-id requirement
 * and container parameter names from its page and parameter services, then collects two sets of
 * preserved parameter names from the XML descriptor, one for full refresh and one for selective
 * refresh. Only computeLinkParameters and getPreservedTargetParameterNames vary with their
 * arguments; every other method returns a fixed value or a field set in the constructor.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

class AutoLinkInfo implements RTXLinkInfo {

	/**
	 * Serves as target, source and source page id, and is the prefix of getId.
	 */
	private String pageId;
	private boolean secure;
	private boolean linkIdRequiredByTarget;
	private Set targetParams;
	private Set preservedTargetParamsFull;
	private Set preservedTargetParamsSelective;
	
	/**
	 * Each collected name is trimmed and passed through the application's string cache before
	 * being stored, and all three sets are wrapped unmodifiable once filled.
	 */
	AutoLinkInfo(Element descr, RTXPageService pageService) throws RTXException {
		RTXManager rtx = pageService.getManager();
		RTXParameterService pageParamService = rtx.getParameterService(pageService.getId());
		this.pageId = pageService.getId();
		this.secure = pageService.isSecure();
		this.linkIdRequiredByTarget = pageParamService.isLinkIdRequired();
		this.targetParams = new HashSet(pageParamService.getContainerParameterNames());
		this.targetParams = Collections.unmodifiableSet(this.targetParams);
		
		this.preservedTargetParamsFull = new HashSet();
		// A PreservedContextParams element with no selectiveRefresh attribute, or any value other
		// than 'true', counts as full refresh.
		List elems = descr.selectNodes("PreservedContextParams[not(@selectiveRefresh = 'true')]/PreservedContextParam");
		for(Iterator iter = elems.iterator(); iter.hasNext(); ) {
			String name = ((Element)iter.next()).getTextTrim();
			preservedTargetParamsFull.add(rtx.getApplication().getStringCache().getInternedString(name));
		}
		// The same names may also come as one pipe-separated Params text: " a | b " gives "a" and
		// "b"; empty tokens are dropped by split, and duplicates with the element list collapse in
		// the set.
		String[] tokens = StringUtils.split(descr.valueOf("PreservedContextParams[not(@selectiveRefresh = 'true')]/Params"), "|");
		for(int i=0; i<tokens.length; i++) {
			String name = tokens[i].trim();
			preservedTargetParamsFull.add(rtx.getApplication().getStringCache().getInternedString(name));
		}
		this.preservedTargetParamsFull = Collections.unmodifiableSet(this.preservedTargetParamsFull);

		this.preservedTargetParamsSelective = new HashSet();
		// Mirrors the full-refresh collection above, but only for PreservedContextParams marked
		// selectiveRefresh='true'.
		elems = descr.selectNodes("PreservedContextParams[@selectiveRefresh = 'true']/PreservedContextParam");
		for(Iterator iter = elems.iterator(); iter.hasNext(); ) {
			String name = ((Element)iter.next()).getTextTrim();
			preservedTargetParamsSelective.add(rtx.getApplication().getStringCache().getInternedString(name));
		}
		tokens = StringUtils.split(descr.valueOf("PreservedContextParams[@selectiveRefresh = 'true']/Params"), "|");
		for(int i=0; i<tokens.length; i++) {
			String name = tokens[i].trim();
			preservedTargetParamsSelective.add(rtx.getApplication().getStringCache().getInternedString(name));
		}
		this.preservedTargetParamsSelective = Collections.unmodifiableSet(this.preservedTargetParamsSelective);		
	}
	
	public String getId() {
		// Yields "<pageId>.auto-link", the same suffix AutoLinkService strips to find the page; a
		// null pageId becomes "null.auto-link".
		return new StringBuffer(String.valueOf(pageId)).append(".auto-link").toString();
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isLandmarkLink() {
		return false;
	}

	public String getTargetId() {
		return pageId;
	}
	
	public String getSourceId() {
		return pageId;
	}
	
	public String getSourcePage() {
		return pageId;
	}
	
	public boolean navigates() {
		return true;
	}

	public boolean isCompanion() {
		return false;
	}
	
	public boolean startsTransaction() {
		return false;
	}

	public boolean endsTransaction() {
		return true;
	}

	public List getReachableProtectedAlternativePages() {
		return Collections.EMPTY_LIST;
	}
	
	public boolean isLinkIdRequiredByTarget() {
		return this.linkIdRequiredByTarget;
	}

	public boolean isStartPageIdRequiredByTarget() {
		return true;
	}
	
	public Set getTargetParameterNames() {
		return this.targetParams;
	}

	public Set getPropagatedTargetParameterNames() {
		return Collections.EMPTY_SET;
	}
	
	public Set getPreservedTargetParameterNames(boolean selectiveRefresh) {
		// true selects the set read from selectiveRefresh='true' blocks, false the other one.
		return selectiveRefresh ? this.preservedTargetParamsSelective : this.preservedTargetParamsFull;
	}

	public Set getUselessPreservedParameterNames(String pageId, 
												 boolean selectiveRefresh, 
												 Map pageContext) {
		return Collections.EMPTY_SET;
	}
	
	public boolean isTargetAccessible() {
		return true;
	}
	
	/**
	 * Only the page context is read; for preserved names {a, b} and context {a=1, b=null, c=2} the
	 * result is {a=1}, since null values and names outside the preserved set are skipped.
	 */
	public Map computeLinkParameters(Map pageContext,
									 Map sessionContext,
									 String[] positionIndices,
									 boolean selectiveRefresh) {
		Map params = new HashMap();
		for(Iterator iter = getPreservedTargetParameterNames(selectiveRefresh).iterator(); iter.hasNext(); ) {
			String targetParam = (String) iter.next();
			Object value = pageContext.get(targetParam);
			if (value != null) {
				params.put(targetParam, value);
			}
		}
		return params;
	}

	public Map computeFormParameters(RTXFormBean formBean) {
		return Collections.EMPTY_MAP;
	}
	
	public void postPropagateParameters(Map localContext, Map sessionContext) {
	}
	
	public void propagatePageParameters(Map pageContext, Map sessionContext) {
	}

	public void propagateOperationParameters(Map operationContext, 
											 Map sessionContext, 
											 Object resultBean) {
	}
	
	public boolean createNewMultiSession() {
		return false;
	}
}
