package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;
import java.util.Set;

/**
 * Parameter settings of a module, registered in the RTX under the module's service id plus
 * RTX_KEY_SUFFIX.
 */
public interface DecoratorService extends Service {
    
    /**
     * E.g. service "m1" has its decorator under "m1.params", which is the key Adapters looks up.
     */
    String RTX_KEY_SUFFIX=".params";
    
    /**
     * Matches the DecoratorService child by local name and namespace, so any prefix bound to that
     * namespace matches.
     */
    String RTX_DECORATOR_SERVICE_XPATH=
    		"*[local-name()='DecoratorService' and namespace-uri()='http://www.cyderex.com/2013/WebML/Logic']";

    String getModelName();

    /**
     * AbstractDecoratorService returns null here when no URL fragment is configured.
     */
    String[] getURLFragments();
    
    String getParentModuleId();
    
    /**
     * In the order given by the pipe-separated descriptor value; empty, not null, when none are
     * set.
     */
    List<String> getNavigationAncestorIds();
    
    /**
     * AbstractDecoratorService sets this only when the descriptor value is exactly "true".
     */
    boolean isLinkIdRequired();

    /**
     * @return The set of parameter names that have to flow from an incoming 
     * 		enabled anchor. This set includes also parameter names that do not 
     * 		belong to any group.
     * 
     * @see #getContainerParameterNames(String)
     */
    Set<String> getContainerParameterNames();

	/**
	 * @param navigationContext
	 *            The navigation context needed to compute parameter set when the
	 *            module is composed using units.
	 * @return Either {@link #getContainerParameterNames()} in case of normal
	 *         module or the set of parameter names that have to flow from an
	 *         incoming enabled anchor in case the module is composed using
	 *         units.
	 * @throws RTXException
	 *             If the module is composed using units and an error occurs
	 *             during the analysis of the previous history. In particular,
	 *             if the module should display a given unit and also display a
	 *             particular landmark group of another unit. It is not possible
	 *             to get landmark group pertaining to more than one unit.
	 * @see #getContainerParameterNames()
	 */
    Set<String> getContainerParameterNames(final NavigationContext navigationContext) throws RTXException ;

    /**
     * @param groupId
     * 		The id of the landmark group for which the parameter set is needed.
     * @return The set of parameter names that have to flow from an incoming 
     * 		enabled anchor targeting (through a unit) the landmark group 
     * 		specified by <code>groupId</code>.
     * 
     * @see #getContainerParameterNames(NavigationContext)
     */
    Set<String> getContainerParameterNames(String groupId);

	/**
	 * @return The list of parameter names which are preserved by forms.
	 */
	List<Set<String>> getPreservedByFormsParameterGroups();
    
}
