package com.cyderex.rtx;

import java.util.Set;

/**
 * A service providing methods for getting servlet parameter names for declared ServiceUnit RTX parameters.
 */
public interface RTXOperationModuleService extends RTXOperationUnitService {

	/**
	 * Returns all input parameter service names included the optional inherited operation granularity parameters.
	 * 
	 * @return all input parameter service names included the optional inherited operation granularity parameters.
	 */
	Set getInputParameterIds();

	/**
	 * Returns the parameter name of the parameter service whose id is 'parameterId'.
	 * 
	 * @param parameterId
	 *            the id of the parameter
	 * @return the parameter name of the parameter service.
	 */
	String getInputParameterName(String parameterId);

	/**
	 * Returns the parameter service id with name 'parameterName'.
	 * 
	 * @param parameterName
	 *            the name of the parameter
	 * @return the parameter name of the parameter service.
	 */
	String getInputParameterId(String parameterName);
}
