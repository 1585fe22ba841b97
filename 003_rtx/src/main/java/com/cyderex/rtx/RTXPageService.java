package com.cyderex.rtx;

import com.cyderex.rtx.core.ModuleContext;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This service computes the page model and the runtime interface of a content module.
 */
public interface RTXPageService extends RTXService {

	/**
	 * Returns true if the page or any of its ancestor module is a secure module.
	 * 
	 * @return true if the page or any of its ancestor module is a secure module.
	 */
	boolean isSecure();

	/**
	 * Returns true if the page is part of protected navigation or is part of a module having an incoming secondary
	 * protected link.
	 * 
	 * @return true if the page is part of protected navigation or is part of a module having an incoming secondary link,
	 *         false otherwise
	 */
	boolean isLocalized();

	/**
	 * Returns true if the page is protected.
	 * 
	 * @return true if the page is protected.
	 */
	boolean isProtected();

	/**
	 * Returns the id of the nearest parent module that is protected (if any).
	 * 
	 * @return the id of the parent protected module (if any), null otherwise.
	 */
	String getParentContainerId();

	/**
	 * Returns the id of the page id if the page itself is protected, or the id of the nearest parent module that is
	 * protected (if any).
	 * 
	 * @return the id of the parent protected module (if any), null otherwise.
	 */
	String getProtectedModuleId();

	/**
	 * Computes the model for the page.
	 * 
	 * @param parameters
	 *            The parameterServices map.
	 * @param request
	 *            The servlet request.
	 * @throws RTXPermissionException
	 *             throws if the user has not access rights for the page.
	 * @throws RTXException
	 *             throws if an error occurs while computing the page.
	 */
	void computePage(Map parameters, Map request) throws RTXPermissionException, RTXException;

	/**
	 * Returns a list of operation unit services. Indicates the operation unit services that use the result of the
	 * computation provided by the page. The field name for the map are: moduleName : short name of the operation unit
	 * service service: instance of the operation unit service project: name of the project to which the operation unit
	 * service belongs rootHandleName: name of the form handle associated with the operation unit
	 * 
	 * @return a list of maps representing operation unit services or an empty list.
	 */
	List getFormBasedUnits() throws RTXException;

	/**
	 * Returns the Set of services ids included in the page: the page itself, units (both manual and auto-linked).
	 * 
	 * @return the Set of services ids included in the page.
	 */
	Set getUnitIds();

	/**
	 * Returns the Set of ids of linked pages by alternative links.
	 * 
	 * @return the Set of ids of linked alternative pages.
	 */
	Set getAlternativeIds();

	/**
	 * Returns true if the page is part of the hierarchy of pages defined by a cycle of master pages.
	 * 
	 * @return true if the page is part of the hierarchy of pages defined by a cycle of master pages.
	 */
	boolean isMasterPageService();

	/**
	 * Returns the target master page service. The used logic recognize links relative to any data unit. If a link to
	 * the master page is not found then null is returned.
	 * 
	 * @param mx
	 *            The ModuleContext.
	 * @return The target master page service.
	 * @throws RTXException
	 *             throws if an error occurs while computing the master page.
	 */
	RTXPageService getMasterPageService(ModuleContext mx) throws RTXException;

	/**
	 * Returns the Set of link ids for which the link info can be cached.
	 * 
	 * @return the Set of manual link ids whose info can be cached.
	 */
	Set getManualLinkIds();

	/**
	 * Computes and returns the link info associated with the incoming link with id 'linkId', if the link is not enabled
	 * returns 'null'.
	 * 
	 * @param linkId
	 *            The id of the link.
	 * @param parameters
	 *            The parameterServices map.
	 * @param request
	 *            The servlet request.
	 * @return the RTXLinkInfo associated with the link with id 'linkId'.
	 * @throws RTXException
	 *             throws if an error occurs while computing the link.
	 */
	RTXLinkInfo computeLinkInfo(String linkId, Map parameters, Map request) throws RTXException;

	/**
	 * Returns true if the page use the client propagation logic. This logic is adopted if there isn't any RTXParameter
	 * in the page service dependencies.
	 * 
	 * @return true if the page use the client propagation logic.
	 */
	boolean usesClientPropagation();

	/**
	 * Returns true if the page use the server propagation logic.
	 * 
	 * @return true if the page use the server propagation logic.
	 */
	boolean usesServerPropagation();

	/**
	 * Evaluates a drop down-variable.
	 * 
	 * @param variableName
	 *            The variable name.
	 * @param viewTypePath
	 *            the View type path.
	 * @param parameters
	 *            The parameterServices map.
	 * @param request
	 *            The servlet request.
	 * @return the variable value.
	 * @throws RTXException
	 *             throws if an error occurs while evaluating the drop-down variables.
	 */
	Object evaluateVariable(String variableName, String viewTypePath[], Map parameters, Map request) throws RTXException;

	/**
	 * Evaluates a condition.
	 * 
	 * @param conditionName
	 *            The condition name.
	 * @param viewTypePath
	 *            the View type path.
	 * @param parameters
	 *            The parameterServices map.
	 * @param request
	 *            The servlet request.
	 * @return the condition value.
	 * @throws RTXException
	 *             throws if an error occurs while evaluating the condition.
	 */
	boolean evaluateCondition(String conditionName, String viewTypePath[], Map parameters, Map request)
			throws RTXException;

	/**
	 * Computes the conditions of enable and refresh receiver areas.
	 * 
	 * @param receiverId
	 *            The receiver id.
	 * @param parameters
	 *            The parameterServices map.
	 * @param request
	 *            The servlet request.
	 * @throws RTXException
	 *             throws if an error occurs while computing the layout.
	 * @return true if the layout has to be computed.
	 */
	Boolean isLayoutRefreshed(String receiverId, Map parameters, Map request) throws RTXException;
}
