package com.cyderex.rtx;

/**
 * A transaction.
 * A transaction is retrieved by the RTXTransactionServiceProvider and it is related to a transaction service.
 * An operation can use the same transaction for more than one transaction service.
 * A transaction starts when it is first used by transaction service.
 * The commit and rollback method are called by the operation unit at the end of the transaction.
 * The dispose method is called by the operation unit at the end of the operation.
 */
public interface RTXTransaction {

	/**
	 * Commits the transaction to persistent storage
	 */
	void commit() throws RTXException;
	
	/**
	 * Rollbacks the transaction
	 */
	void rollback();
	
	/**
	 * Release any resource associated with the transaction
	 */
	void dispose();
	
}
