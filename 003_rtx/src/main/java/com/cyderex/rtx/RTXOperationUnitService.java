package com.cyderex.rtx;

import java.util.Map;

/**
 * Executes a operation unit.
 */
public interface RTXOperationUnitService extends RTXService {

	/**
	 * Returns the result of the execution based on the _outcome field of the response (output) map.
	 * The most important fields of the input map are: _operationContextService (identifies the context service) and
	 * _requestEvent (the request). The most important fields of the response map are: _outcome and _page.
	 * 
	 * @param in
	 *            the input map.
	 * @param req
	 *            the request map.
	 * @throws RTXException
	 *             when an error occurs.
	 * @return the result of the execution based on the processing; the content of the _outcome field of the response
	 *         Map.
	 */
	Object execute(Map in, Map req) throws RTXException;
}
