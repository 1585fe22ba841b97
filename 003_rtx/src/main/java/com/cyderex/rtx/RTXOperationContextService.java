package com.cyderex.rtx;

import java.util.List;
import java.util.Map;

/**
 * This service is in charge of computing the runtime context of an operation by gathering all the data needed by single
 * units contained in the operation.
 */
public interface RTXOperationContextService extends RTXParameterService {
	
	/**
	 * Returns true if the operation or any of its ancestor module is a secure module.
	 * 
	 * @return true if the operation or any of its ancestor module is a secure module.
	 */
	boolean isSecure();

	/**
	 * Returns true if the operation or any of its ancestor module is a protected module.
	 * 
	 * @return true if the operation is protected.
	 */
	boolean isProtected();
	
	/**
	 * Returns true if the operation is contained in protected navigation or is part of a module having an incoming
	 * protected link.
	 * 
	 * @return true if the operation is contained in protected navigation or is part of a module having an incoming
	 *         protected link, false otherwise
	 */
	boolean isLocalized();
	
	/**
	 * Returns true if the operation should not be displayed with the master page of its ancestor containers. 
	 * @return true if the operation should not be displayed with the master page of its ancestor containers, false otherwise
	 */
	boolean ignoreMasterPage();
	
	/**
	 * Returns the master page, if any.
	 * @return the id of the master page, null if no master page
	 */
	String getMasterPageId();

	/**
	 * Returns the id of the nearest parent module that is protected (if any).
	 * 
	 * @return the id of the parent protected module (if any), null otherwise.
	 */
	String getParentContainerId();
	
	/**
	 * Returns the id of the operation id if the operation itself is protected, or the id of the nearest parent module
	 * that is protected (if any).
	 * 
	 * @return the id of the parent protected module (if any), null otherwise.
	 */
	String getProtectedModuleId();

	/**
	 * Returns the id of the primary outgoing link for the given regionPath, null if it cannot be computed using primary
	 * logic.
	 * 
	 * @param callerId
	 *            regionPath inside the operation, can be null or empty if the operation itself is involved
	 * @return the id of the primary outgoing link for the given regionPath, null if it cannot be computed using primary
	 *         logic.
	 */
	String getPrimaryOutgoingLink(String callerId);

	/**
	 * Returns the ids of regionPaths which maybe involved in using secondary incoming links
	 * 
	 * @return the ids of regionPaths.
	 */
	List getSecondaryIncomingLinkIds();
	
	/**
	 * Checks access rights
	 * 
	 * @param input
	 *            the current input map.
	 * @param request
	 *            the servlet request.
	 * @throws RTXPermissionException
	 *             when an user has no access right for the operation.
	 * @throws RTXException
	 */
	void checkAccessRights(Map input, Map request) throws RTXPermissionException, RTXException;
	
	/**
	 * Precomputes the incoming parameters before starting a transactions for all the enclosing service units.
	 * 
	 * @param input
	 *            the current input map.
	 * @param request
	 *            the servlet request.
	 * @throws RTXException
	 */
	void precomputeContext(Map input, Map request) throws RTXException;

	/**
	 * Computes the input for new operation, stores it into an input map and returns it.
	 * 
	 * @param master
	 *            the master operation unit service (if any).
	 * @param input
	 *            the current input map.
	 * @param request
	 *            the servlet request.
	 * @throws RTXException
	 */
	void computeNewContext(Object master, Map input, Map request) throws RTXException;

	/**
	 * Tells whether the operation context starts a transaction or not.
	 * 
	 * @return true if the operation context starts a transaction, false otherwise.
	 */
	boolean startsTransaction();
	
	/**
	 * Tells whether the operation context is invoked through an ajax call or in the regular data-flow.
	 * 
	 * @return true if the operation context is invokend through an ajax call, false otherwise.
	 */
	boolean isAjax();
}
