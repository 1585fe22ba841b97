/*
 * Read-only description of a link together with the operations that carry parameter values to its
 * target. Callers use the getters for flags, ids and parameter-name sets. The compute methods
 * build parameter maps from a navigation context or form bean. The three propagate methods push
 * values at the page, operation and post stages. In DefaultLinkInfo the returned sets and lists
 * are unmodifiable.
 */
package com.cyderex.rtx.links;

import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LinkInfo {
	
	String getId();
	
	boolean isSecure();
	
	boolean isLandmarkLink();
	
	String getTargetId();
	
	String getSourceId();
	
	String getSourcePage();

	boolean navigates();
	
	boolean isCompanion();

	List<String> getReachableProtectedAlternativePages();

	boolean isLinkIdRequiredByTarget();
	
	boolean isStartPageIdRequiredByTarget();

	Set<String> getTargetParameterNames();

	/**
	 * The flag chooses between the names preserved on selective refresh and those preserved on
	 * full refresh.
	 */
	Set<String> getPreservedTargetParameterNames(boolean selectiveRefresh);
	
	Set<String> getPropagatedTargetParameterNames();

	Set<String> getUselessPreservedParameterNames(String pageId, boolean selectiveRefresh, NavigationContext context);
	
	boolean isTargetAccessible();

	Map<String, Object> computeParameterBindings(String[] positionIndices, boolean selectiveRefresh, NavigationContext context);
	
	Map<String, Object> computeFormParameters(FormBean formBean, NavigationContext context);
	
	void postPropagateParameters(NavigationContext context);
	
	void propagatePageParameters(final NavigationContext context);

	void propagateOperationParameters(final Object resultBean, final NavigationContext context);
	
	boolean createNewMultiSession();
}
