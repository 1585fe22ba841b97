/*
 * The read-only view of one navigation step's state: logic path, module contexts, link ids, chain
 * history, propagated parameters, ajax flags and target data. createWorkingCopy is the only member
 * that produces a new status.
 */
package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MultiPageManagerService;

import java.util.Set;

public interface NavigationStatus {

	String getLogicPath();

	ModuleContext getModuleContext();

	String getLinkId();

	String getStartPageId();

	ModuleContext getStartModuleContext();

	Set<String> getOperationChainLinkHistory();
	
	Set<String> getOperationPropagatedParams();
	
	NavigationStatus createWorkingCopy();

	boolean isAjax();

	boolean isAjaxRefresh();

	ScopedId getActualPageTargetRef();
	
	String getConditions();
	
	MultiPageManagerService.MultiPageState getMultiPageState();
	
	boolean isBrokenChain();
}
