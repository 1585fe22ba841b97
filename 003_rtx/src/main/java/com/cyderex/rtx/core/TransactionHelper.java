package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Tracks transaction state through the "com.cyderex.rtx.IN_TRANSACTION" flag in the operation
 * context. The transactions themselves are any RTXTransaction values stored in that same map.
 */
public class TransactionHelper {

	protected static final Log LOG = LogFactory.getLog(TransactionHelper.class);

	protected RTXManager rtx;
	protected Map operationCtx = null;
	protected Map sessionCtx = null;

	public TransactionHelper(Map operationCtx, Map sessionCtx, RTXManager rtx) {
		super();
		this.operationCtx = operationCtx;
		this.sessionCtx = sessionCtx;
		this.rtx = rtx;
	}

	/**
	 * Returns true if the unit runs in a transaction, starting one if the link or the unit requires it
	 * 
	 * @param link
	 * @param operationUnitService
	 * @return true if a transaction is active
	 * @throws RTXException error retrieving operation unit transaction state
	 */
	public boolean handleTransactionBeforeExecution(String link, RTXOperationUnitService operationUnitService) throws RTXException {
		boolean inTransaction = false;
		try {
			// An existing flag means an earlier operation in the chain already opened the
			// transaction, so link settings are not consulted again.
			inTransaction = Boolean.TRUE.equals(operationCtx.get("com.cyderex.rtx.IN_TRANSACTION"));
			if (!inTransaction) {
				RTXLinkInfo linkInfo = null;
				if (link != null && !"impl".equals(link)) {
					RTXLinkService linkService = rtx.getLinkService(link);
					linkInfo = linkService != null ? linkService.getLinkInfo() : null;
				}
				// With no link info (null link, "impl", or no link service), the unit's own
				// operation context service decides whether a transaction starts.
				if (linkInfo == null) {
					RTXOperationContextService opCtxService = rtx.getOperationContextService(operationUnitService.getId());

					if (opCtxService != null && opCtxService.startsTransaction()) {
						operationCtx.put("com.cyderex.rtx.IN_TRANSACTION", Boolean.TRUE);
						inTransaction = true;
						logDebug("Transaction started");
					}
				} else if (linkInfo.startsTransaction()) {
					operationCtx.put("com.cyderex.rtx.IN_TRANSACTION", Boolean.TRUE);
					inTransaction = true;
					logDebug("Transaction started");
				}
			}
		} catch (RTXException e) {
			// A failure reading transaction settings is not propagated, and the unit then runs
			// outside a transaction.
			inTransaction = false;
		}
		// Only transaction-aware units are notified, and only while a transaction is active.
		if (inTransaction && operationUnitService instanceof RTXTransactionAware) {
			((RTXTransactionAware) operationUnitService).inTransaction(operationCtx, sessionCtx);
		}

		return inTransaction;
	}

	/**
	 * Handles an operation transaction after the execution: when the transaction ends, it is committed
	 * (or rolled back on error result codes). If the commit fails, the result code is replaced with the
	 * error code of the parent container and the corresponding link is followed.
	 * 
	 * @param resultCode
	 * @param operationHelperService
	 * @return updated result code
	 */
	public String handleTransactionAfterExecution(String resultCode, RTXOperationContextService operationHelperService) {
		boolean inTransaction = Boolean.TRUE.equals(operationCtx.get("com.cyderex.rtx.IN_TRANSACTION"));
		try {
			String link = operationHelperService.getPrimaryOutgoingLink(resultCode);
			RTXLinkInfo linkInfo = null;
			// "redirect." links have no link service, so they get no link info and are handled by
			// the redirect test below.
			if (link != null && !"impl".equals(link) && !link.startsWith("redirect.")) {
				RTXLinkService linkService = rtx.getLinkService(link);
				linkInfo = linkService != null ? linkService.getLinkInfo() : null;
			}
			// The transaction ends when there is no link info, the link ends it, or the link is a
			// redirect. Otherwise it stays open for the next operation in the chain.
			if (inTransaction && (linkInfo == null || linkInfo.endsTransaction() || link.startsWith("redirect."))) {
				if (!resultCode.startsWith("error")) {
					if (!commitTransaction()) {
						rollbackTransaction();
						// For example, parent container "cnt1" gives result code "error.cnt1", and
						// that code's outgoing link is followed.
						resultCode = new StringBuffer("error.").append(operationHelperService.getParentContainerId()).toString();
						String transactionKOLinkId = operationHelperService.getPrimaryOutgoingLink(resultCode);
						if (!(StringUtils.isBlank(transactionKOLinkId))) {
							operationCtx.put("link", transactionKOLinkId);
							Set linkHistory = (Set) operationCtx.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
							// The stored history is unmodifiable, so it is copied before adding.
							// LinkedHashSet keeps the link order.
							linkHistory = linkHistory != null ? new LinkedHashSet(linkHistory) : new LinkedHashSet();
							linkHistory.add(transactionKOLinkId);
							operationCtx.put("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY", Collections.unmodifiableSet(linkHistory));
							rtx.getLinkService(transactionKOLinkId).getLinkInfo(operationCtx).propagateOperationParameters(operationCtx, sessionCtx,
									null);
						}
					}
				} else {
					// error result codes
					rollbackTransaction();
				}
				// The flag is cleared after a commit, a failed commit or a rollback.
				operationCtx.remove("com.cyderex.rtx.IN_TRANSACTION");
			}
		} catch (Throwable e) {
			// rollback on unhandled errors
			if (inTransaction) {
				// Any failure, including one while following the error link, rolls back the
				// transactions still in the context. The result code is returned as it stood when
				// the failure occurred.
				operationCtx.remove("com.cyderex.rtx.IN_TRANSACTION");
				rollbackTransaction();
			}
		}
		return resultCode;
	}

	/**
	 * Rolls back the active transaction, if any, after an exception occurred.
	 * 
	 * @param exc
	 */
	public void handleTransactionOnException(Throwable exc) {
		if (Boolean.TRUE.equals(operationCtx.get("com.cyderex.rtx.IN_TRANSACTION"))) {
			rollbackTransaction();
			operationCtx.remove("com.cyderex.rtx.IN_TRANSACTION");
		}
	}

	/**
	 * Commits all the transactions present in the given operation context and removes them.<br>
	 * If any transaction throws an exception it tries to rollback and dispose that transaction and
	 * returns false.
	 * 
	 * @return false if commit was not successfully for any reason
	 */
	protected boolean commitTransaction() {
		if (operationCtx != null) {
			// Every RTXTransaction value in the context is committed, whatever its key.
			for (Iterator i = operationCtx.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				if (entry.getValue() instanceof RTXTransaction) {
					RTXTransaction tx = (RTXTransaction) entry.getValue();
					try {
						long t1 = System.currentTimeMillis();
						tx.commit();
						long t2 = System.currentTimeMillis();
						logDebug("Committed transaction " + tx + " in " + (t2 - t1) + " ms");
					} catch (Throwable e) {
						// A failing commit rolls back only this transaction. Earlier ones stay
						// committed, and later ones stay in the context for a later rollback.
						logError("An exception occurred committing the transaction " + tx, e);
						rollBack(tx);
						return false;
					} finally {
						// This runs on success and failure, so each reached transaction is
						// disposed. It is removed through the iterator to avoid
						// ConcurrentModificationException.
						dispose(tx);
						i.remove();
					}
				}
			}
			return true;
		}

		// If operationCtx was null there was no active transaction.
		return true;
	}

	/**
	 * Rollbacks all the transaction present in the given operation context and removes them
	 */
	protected void rollbackTransaction() {
		if (operationCtx != null) {
			for (Iterator i = operationCtx.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				if (entry.getValue() instanceof RTXTransaction) {
					try {
						// rollBack swallows its own errors, so each transaction is still disposed
						// and removed.
						rollBack((RTXTransaction) entry.getValue());
					} finally {
						dispose((RTXTransaction) entry.getValue());
						i.remove();
					}
				}
			}
		}
	}

	/**
	 * Errors are logged at debug level only, so a rollback during error handling never replaces
	 * the original failure.
	 */
	private void rollBack(RTXTransaction tx) {
		try {
			tx.rollback();
			logDebug("Rolled back transaction " + tx);
		} catch (Throwable e) {
			logDebug("Ignoring exception occurred during roll back of transaction " + tx, e);
		}
	}

	private void dispose(RTXTransaction tx) {
		try {
			tx.dispose();
		} catch (Throwable e) {
			logDebug("Ignoring exception occurred during dispose of transaction " + tx, e);
		}
	}
	
    protected void logDebug(String message) {
    		logDebug(message, null);
    }
    
    protected void logDebug(String message, Throwable exc) {
    		LOG.debug(message,exc);
    }

    protected void logError(String message, Throwable throwable) {
		LOG.error(message, throwable);
	}
	
}
