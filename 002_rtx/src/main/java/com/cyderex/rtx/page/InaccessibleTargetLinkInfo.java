/*
 * Wraps another LinkInfo and forwards every call to it unchanged, except isTargetAccessible, which
 * always answers false. Code holding the wrapper therefore sees the same ids, parameter names and
 * propagation behaviour as the wrapped link, but treats its target as unreachable. Parameter
 * propagation calls still run on the wrapped link, so their effects on the NavigationContext are
 * the same as without the wrapper.
 */
package com.cyderex.rtx.page;

import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.links.LinkInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class InaccessibleTargetLinkInfo implements LinkInfo {

	/**
	 * This is not checked for null; a null here shows up as a NullPointerException on the first
	 * forwarded call.
	 */
	private final LinkInfo inner;

	public InaccessibleTargetLinkInfo(LinkInfo inner) { this.inner = inner; }

	/* Attribute accessors */

	@Override
	public String getId() { return inner.getId(); }
	@Override
	public boolean isSecure() { return inner.isSecure(); }
	@Override
	public boolean isLandmarkLink() { return inner.isLandmarkLink(); }
	@Override
	public boolean navigates() { return inner.navigates(); }
	@Override
	public boolean isCompanion() { return inner.isCompanion(); }
	@Override
	public String getSourceId() { return inner.getSourceId(); }
	@Override
	public String getTargetId() { return inner.getTargetId(); }
	@Override
	public List<String> getReachableProtectedAlternativePages() { return inner.getReachableProtectedAlternativePages(); }
	@Override
	public boolean isLinkIdRequiredByTarget() { return inner.isLinkIdRequiredByTarget(); }
	@Override
	public boolean isStartPageIdRequiredByTarget() { return inner.isStartPageIdRequiredByTarget(); }
	@Override
	public Set<String> getTargetParameterNames() { return inner.getTargetParameterNames(); }
	@Override
	public Set<String> getPropagatedTargetParameterNames() { return inner.getPropagatedTargetParameterNames(); }
	@Override
	public Set<String> getPreservedTargetParameterNames(boolean selectiveRefresh) { return inner.getPreservedTargetParameterNames(selectiveRefresh); }
	public Set<String> getUselessPreservedParameterNames(String pageId, boolean selectiveRefresh, NavigationContext context) { return inner.getUselessPreservedParameterNames(pageId, selectiveRefresh, context); }
	/**
	 * Ignores the wrapped link's own answer; this is the only behaviour the wrapper changes.
	 */
	public boolean isTargetAccessible() { return false; }
	
	/* Parameter propagation */

	@Override
	public Map<String, Object> computeParameterBindings(String[] positionIndices, boolean selectiveRefresh, NavigationContext context) {
		// positionIndices, selectiveRefresh and context pass through untouched, so the bindings
		// are exactly those of the wrapped link.
		return inner.computeParameterBindings(positionIndices, selectiveRefresh, context);
	}

	@Override
	public Map<String, Object> computeFormParameters(FormBean formBean, NavigationContext context) {
		return inner.computeFormParameters(formBean, context);
	}

	@Override
	public void postPropagateParameters(NavigationContext context) {
		inner.postPropagateParameters(context);
	}

	@Override
	public void propagatePageParameters(NavigationContext context) {
		// Like the other propagate methods, this changes the context through the wrapped link even
		// though the target is reported inaccessible.
		inner.propagatePageParameters(context);
	}

	@Override
	public void propagateOperationParameters(Object resultBean, NavigationContext context) {
		inner.propagateOperationParameters(resultBean, context);
	}

	@Override
	public String getSourcePage() {
		return inner.getSourcePage();
	}

	@Override
	public boolean createNewMultiSession() {
		return inner.createNewMultiSession();
	}
}
