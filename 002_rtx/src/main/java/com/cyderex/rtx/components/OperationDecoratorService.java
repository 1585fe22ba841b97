package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.security.PermissionException;

import java.util.List;

/**
 * Provides information about an Operation Service.
 *
 */
public interface OperationDecoratorService extends DecoratorService {

    /**
     * @return <code>true</code> if service is secure, <code>false</code> otherwise.
     */
	boolean isSecure();

	/**
	 * Checks if service resources must be accessed by authorized users only.
     * @return <code>true</code> if service requires authorized access, <code>false</code> otherwise. 
	 */
	boolean isProtected();

	/**
	 * Checks if Operation Service supports localization.
	 * @return <code>true</code> if Operation Service is localized, <code>false</code> otherwise. 
	 */
	boolean isLocalized();

	/**
	 * Whether associated operation must be executed using an asynchronous request.
	 * @return <code>true</code> if operation must must be executed using an asynchronous request, <code>false</code> otherwise.
	 */
	boolean isAjax();

	/**
	 * Whether Operation supports domain model validation during execution.
	 * @return <code>true</code> if Operation supports domain model validation, <code>false</code> otherwise.
	 */
	boolean isDomainModelValidationEnabled();

	/**
     * Checks if operation must ignore parent container
     * @return <code>true</code> if operation must ignore parent container, otherwise <code>false</code>. 
     */
	boolean ignoreMasterPage();

	/**
	 * Gets id of Master Page.
     * @return Master Page id.  
	 */
	String getMasterPageId();

	/**
	 * Gets id of Parent Container Service.
	 * @return Parent Container id.
	 */
	String getParentContainerId();

	/**
	 * Gets identifier of the module protecting this Operation Service.
	 * @return module identifier.
	 */
	String getProtectedModuleId();

	/**
	 * Gets id of next link by result code. 
	 * @param resultCode String representing result code of an operation.
	 * @return next link identifier.
	 */
	String getPrimaryOutgoingLink(String resultCode);

	/**
	 * Gets id of secondary incoming links.
	 * @return list of link identifiers.
	 */
	List<String> getSecondaryIncomingLinkIds();

	/**
	 * Checks service access allowance through user/group association.
	 * @param context current {@link NavigationContext}.
	 * @throws PermissionException if authenticated user has not access to resource.
	 * @throws RTXException other exception
	 */
	void checkAccessRights(NavigationContext context)
			throws PermissionException, RTXException;

	/**
	 * The {@link com.cyderex.rtx.context.ScopedContext} is populated and next context data
	 * logically links in transitions to following services.
	 * @param context current {@link NavigationContext}.
	 * @throws RTXException
	 */
	void precomputeContext(NavigationContext context) throws RTXException;

	/**
	 * Computes next navigation context data by exploiting attributes of resultBean.
	 * Moreover, it already manages logical transitions to following services.
	 * @param resultBean the result of the operation execution.
	 * @param context current {@link NavigationContext}.
	 * @throws RTXException
	 */
	void computeNewContext(Object resultBean, NavigationContext context) throws RTXException;

	/**
	 * Whether Operation must start/continue a transaction if needed.
	 * @return <code>true</code> if operation must start/continue a transaction is needed, <code>false</code> otherwise.
	 */
	boolean startsTransaction();

}
