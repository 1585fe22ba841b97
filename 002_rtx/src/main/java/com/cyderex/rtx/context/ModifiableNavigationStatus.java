/*
 * The write side of NavigationStatus, with a setter for each readable property.
 * registerOperationChainLink and registerOperationPropagatedParams add entries to the existing
 * collections. setOperationChainLinks and setOperationPropagatedParams replace those collections.
 * set(NavigationStatus) takes over another status's values in one call.
 */
package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MultiPageManagerService;

import java.util.Set;

public interface ModifiableNavigationStatus extends NavigationStatus {

	void setLogicPath(String logicPath);

	void setModuleContext(ModuleContext moduleContext);

	void setLinkId(String linkId);

	void setStartPageId(String startPage);

	void setStartModuleContext(ModuleContext startModuleContext);

	void registerOperationChainLink(String linkId);

	void setOperationChainLinks(Set<String> linkIds);

	void registerOperationPropagatedParams(Set<String> paramNames);

	void setOperationPropagatedParams(Set<String> paramNames);

	void setAjax(boolean ajax);

	void setAjaxRefresh(boolean ajaxRefresh);

	void setActualPageTargetRef(ScopedId scopedId);
	
	void setConditions(String conditions);

	void set(NavigationStatus status);
	
	void setMultiPageState(MultiPageManagerService.MultiPageState multiPageState);

	/**
	 * The flag can be set here and read through isBrokenChain.
	 */
	void setBrokenChain(boolean broken);
	
}
