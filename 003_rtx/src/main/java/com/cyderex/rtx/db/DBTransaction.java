package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.AbstractTransaction;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class DBTransaction extends AbstractTransaction {

	private Session session;
	
	public DBTransaction(String id, Session session) {
		super(id);
		this.session = session;
		// The transaction starts at once, so the session must already be open. If it cannot
		// start, the session is closed, as the callers hand it over and keep no reference.
		try {
			session.beginTransaction();
		} catch (RuntimeException e) {
			try {
				session.close();
			} catch (Throwable t) {
				// ignore
			}
			throw e;
		}
	}
	
	public Session getSession() {
		return session;
	}
	
	public void commit() throws RTXException {
		// commit the transaction
		try {
			session.getTransaction().commit();
		} catch (Throwable t) {
			throw new RTXException(new StringBuffer("Unable to commit the transaction [")
				.append(id).append("]").toString(), t);
		}
	}

	/**
	 * A failed rollback is only logged, so callers cleaning up after an error are not interrupted.
	 */
	public void rollback() {
		try {
			session.getTransaction().rollback();
		} catch (Throwable t) {
			// log and continue
			logError(new StringBuffer("Unable to rollback the transaction [").
				append(id).append("]").toString(), t);
		}
	}

	public void dispose() {
		// A still-active transaction is committed before closing. Commit errors are logged and
		// not rethrown, so that the session is always closed.
		try {
			Transaction tx = session.getTransaction();
			if (tx != null && tx.isActive())
				tx.commit();
		} catch (Throwable t) {
			// log and continue
			logError(new StringBuffer("Unable to commit the transaction [").
				append(id).append("]").toString(), t);
		}
		try {
			session.close();
		} catch (Throwable t) {
			// log and drop
			logError(new StringBuffer("Unable to close the Hibernate session [").
				append(id).append("]").toString(), t);
		}
	}
	
}
