package com.cyderex.rtx;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple interface that identifies a Runtime service that provides input parameters (always from request) to the
 * dependent services.
 */
public interface RTXParameterService extends RTXService {

	/**
	 * The RTX key suffix.
	 */
	public final static String RTX_KEY_SUFFIX = ".params";

	/**
	 * This is a compile-time constant, so any class that uses it keeps the old value until that
	 * class is rebuilt. Like RTX_KEY_SUFFIX, it is one shared value for all parameter services.
	 */
	public final static String RTX_DESCR_TAG_NAME = "WRParameterService";

	/**
	 * Returns the name of the model element to which the parameter service is associated
	 * 
	 * @return the name of the model element to which the parameter service is associated
	 */
	String getModelName();

	/**
	 * Returns an array Strings for single URL fragments.: returns null if there are no fragments.
	 * 
	 * @return an array Strings for single URL fragments.: returns null if there are no fragments.
	 */
	String[] getURLFragments();

	/**
	 * Returns the id of the nearest parent module service that must be entered before the current one, or null if there
	 * isn't.
	 * 
	 * @return the id of the nearest parent module service that must be entered before the current one, or null if there
	 *         isn't.
	 */
	String getParentModuleId();

	/**
	 * Returns the id sorted list of the navigation-ancestors.
	 * 
	 * @return the id sorted list of the navigation-ancestors.
	 */
	List getNavigationAncestorIds();

	/**
	 * Indicates if a link identifier must be provided that corresponds to a link one descr parent.
	 * 
	 * @return true if a link identifier is required.
	 */
	boolean isLinkIdRequired();

	/**
	 * Returns the set of all input parameter names included the optional inherited unit granularity parameters.
	 * 
	 * @return the set of all input parameter names included the optional inherited unit granularity parameters.
	 */
	Set getContainerParameterNames();

	/**
	 * Returns the Set (immutable) of all input parameter names included the optional inherited unit granularity
	 * parameters.
	 * 
	 * @param request
	 *            The servlet request.
	 * @return the Set (immutable) of all input parameter names included the optional inherited unit granularity
	 *         parameters.
	 * @throws RTXException
	 *             throws if an error occurs while computing the parameter names.
	 */
	Set getContainerParameterNames(Map request) throws RTXException;

	/**
	 * Returns the unit parameter names of the unit whose id is 'unitId'.
	 * 
	 * @param unitId
	 *            The id of the unit service.
	 * @return the unit parameter names of the unit whose id is 'unitId'.
	 */
	Set getContainerParameterNames(String unitId);

	/**
	 * Returns the name of the parameters which are confidential and should not be transported with the latency.
	 * 
	 * @return the Set names of parameters that contain sensitive data.
	 */
	Set getConfidentialParameterNames();

	/**
	 * Returns list of PreservedByFormParameterGroups of the parameter service.
	 * 
	 * @return list of PreservedByFormParameterGroups of the parameter service.
	 */
	List getPreservedByFormsParameterGroups();
}
