package com.cyderex.rtx;

import java.util.Map;

/**
 * This interface is implemented by all services that can execute statements with transaction isolation.
 * The caller must associate the transaction related to this service to a transactions map keyed by the
 * _transactionProvider key before calling other methods of these service. This map can be obtained by
 * using the getTransactions() method of the caller context services.
 */
public interface RTXTransactionAware {

	/**
	 * Specifies the transaction to be used by this service.
	 * When the transaction is committed the caller should not call the rollback method because
	 * the transaction is already committed. Custom implemented services should always modify
	 * the code to behave as the build-in services.
	 * After an operation has ended the caller should always call the dispose method on these service
	 * to release all the locks
	 * 
	 * @param parameters inbound parameters
	 * @param request incoming request
	 * @throws RTXException when an error occurs
	 * @see RTXService#dispose()
	 */
	void inTransaction(Map parameters, Map request) throws RTXException;
}
