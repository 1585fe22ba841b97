/*
 * Tracks one transaction per request through a request-scoped flag in the NavigationContext and a
 * TransactionHandler stored under a request key. beginTransaction reuses or creates the handler
 * and sets the flag. commitTransaction and rollbackTransaction use this instance's handler and
 * clear the flag, so beginTransaction must have returned true on the same instance first.
 * handleBeforeOperationExecution tells transaction-aware services that a transaction is open.
 */
package com.cyderex.rtx.core;

import com.cyderex.data.tx.DefaultTransactionHandler;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.TransactionAwareService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

public final class TransactionSupport {

	private static final String TRANSACTION_HANDLER_CONTEXT_KEY = "com.cyderex.data.TX_HANDLER";

	/**
	 * Static lookup of the request's handler for callers without an instance; it returns null if
	 * no transaction was begun in this request.
	 */
	public static TransactionHandler getTransactionHandler(NavigationContext context) {
		return (TransactionHandler) context.get(TRANSACTION_HANDLER_CONTEXT_KEY, Scope.REQUEST);
	}

	protected static final Log LOG = LogFactory.getLog(TransactionSupport.class);

	protected final NavigationContext context;

	protected TransactionHandler handler;

	public TransactionSupport(NavigationContext context) {
		if (context == null) {
			throw new NullPointerException();
		}
		this.context = context;
	}

	/**
	 * Returns false and changes nothing when the flag is already set, so a nested caller leaves
	 * commit and rollback to the outer caller that got true.
	 */
	public boolean beginTransaction() {
		boolean inTransaction = context.getBoolean("com.cyderex.rtx.IN_TRANSACTION", Scope.REQUEST);
		if (inTransaction) {
			return false;
		}
		this.handler = (TransactionHandler) context.get(TRANSACTION_HANDLER_CONTEXT_KEY, Scope.REQUEST);
		if (this.handler == null) {
			this.handler = DefaultTransactionHandler.createNew();
			context.set(TRANSACTION_HANDLER_CONTEXT_KEY, this.handler, Scope.REQUEST);
		}
		context.set("com.cyderex.rtx.IN_TRANSACTION", Boolean.TRUE, Scope.REQUEST);
		inTransaction = true;
		logDebug("Transaction started");
		return true;
	}

	/**
	 * Only services implementing TransactionAwareService are notified, and only while the request
	 * flag is set.
	 */
	public void handleBeforeOperationExecution(OperationService operationService) throws RTXException {
		boolean inTransaction = context.getBoolean("com.cyderex.rtx.IN_TRANSACTION", Scope.REQUEST);
		if (inTransaction && operationService instanceof TransactionAwareService) {
			((TransactionAwareService) operationService).inTransaction(context);
		}
	}

	public boolean commitTransaction() {
		boolean inTransaction = context.getBoolean("com.cyderex.rtx.IN_TRANSACTION", Scope.REQUEST);
		if (!inTransaction) {
			logError("Attempted commit outside of transaction", null);
			return false;
		}
		// The flag is removed after the commit whether or not it reports success; the handler
		// stays in the request for the next beginTransaction.
		boolean commitSucceeded = handler.commit();
		context.remove("com.cyderex.rtx.IN_TRANSACTION");
		return commitSucceeded;
	}

	public void rollbackTransaction() {
		boolean inTransaction = context.getBoolean("com.cyderex.rtx.IN_TRANSACTION", Scope.REQUEST);
		if (!inTransaction) {
			logError("Attempted roll back outside of transaction", null);
		} else {
			try {
				handler.rollback();
			} finally {
				context.remove("com.cyderex.rtx.IN_TRANSACTION");
			}
		}
	}

	protected void logDebug(String message) {
		logDebug(message, null);
	}

	protected void logDebug(String message, Throwable exc) {
		LOG.debug(message, exc);
	}

	protected void logError(String message, Throwable throwable) {
		LOG.error(message, throwable);
	}
}
