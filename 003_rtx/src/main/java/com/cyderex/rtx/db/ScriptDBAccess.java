package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.groovy.BlockerMetaClass;
import com.cyderex.rtx.groovy.ProxyWrapper;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.groovy.runtime.wrappers.Wrapper;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Adds to a Groovy script object methods for obtaining Hibernate sessions
 * through the {@link HibernateService}.
 * 
 * <p>
 * The <b>getDBSession</b> method (also aliased as <b>getSession</b>), which
 * takes as argument a DBService identifier and returns the
 * {@link Session Hibernate session} to be used for accessing the database,
 * automatically starting a {@link Transaction transaction} on it.
 * </p>
 * 
 * <p>
 * The <b>commit</b> method should then be used to commit the
 * {@link Transaction transaction} when the session is no more needed
 * </p>
 * 
 * <p>
 * Sessions obtained with getDBSession are internally kept open and reused
 * for the same DBService identifier. All pending sessions are automatically
 * committed or rolled back and closed at the end of each service, depending
 * on whether the service executed successfully or not.
 * </p>
 */

public class ScriptDBAccess {

	protected final static Log LOG = LogFactory.getLog(ScriptDBAccess.class);
	/**
	 * Package-visible so other classes here can reuse the same session rules. Assigned once in the
	 * static block below.
	 */
	final static BlockerMetaClass SESSION_METACLASS;
	private final static BlockerMetaClass CONNECTION_METACLASS;
	private final static BlockerMetaClass TRANSACTION_METACLASS;
	static {
		// The connection and transaction blockers are built first because the session blocker
		// refers to both of them in its intercept calls.
		CONNECTION_METACLASS = new BlockerMetaClass(Connection.class);
		CONNECTION_METACLASS
				.blockMethod(
						"setAutoCommit",
						"An attempt was made to change the autocommit mode of the JDBC connection supporting a Hibernate session. "
								+ "Transaction management should be left to the CydeRex runtime.");
		CONNECTION_METACLASS.blockMethod(
				"commit",
				"An attempt was made to commit the JDBC connection supporting a Hibernate session, however the transaction may still be needed by "
						+ "other units. Transaction management should be left to the CydeRex runtime. "
						+ "To commit a connection, use commitAndCloseSession() on the session.");
		CONNECTION_METACLASS.blockMethod("rollback",
				"An attempt was made to rollback the JDBC connection supporting a Hibernate session, however the "
						+ "transaction may still be needed by other units. Transaction management should be left to the CydeRex runtime. "
						+ "To rollback a connection, use rollbackAndCloseSession() on the session.");
		CONNECTION_METACLASS.blockMethod("close",
				"An attempt was made to close the JDBC connection supporting a Hibernate session, however the "
						+ "connection may still be needed by other units. Connection closing should be left to the CydeRex runtime, "
						+ "by using closeSession() on the session.");
		CONNECTION_METACLASS.blockMethod("setReadOnly",
				"An attempt was made to change the read-only state of the JDBC connection supporting a Hibernate session: "
						+ "this may have unexpected results as other units try to use the connection.");
		CONNECTION_METACLASS.blockMethod("setCatalog",
				"An attempt was made to change the current catalog of the JDBC connection supporting a Hibernate session: "
						+ "this may have unexpected results as other units try to use the connection.");
		CONNECTION_METACLASS
				.blockMethod(
						"setTransactionIsolation",
						"An attempt was made to change transaction isolation of the JDBC connection supporting a Hibernate session. "
								+ "To change transaction isolation, edit the Database properties in the CydeRex model.");
		// Called only after every blockMethod call on this metaclass.
		CONNECTION_METACLASS.initialize();

		TRANSACTION_METACLASS = new BlockerMetaClass(Transaction.class);
		TRANSACTION_METACLASS
				.blockMethod(
						"begin",
						"An attempt was made to begin a new Hibernate transaction. "
								+ "Sessions obtained with getDBSession() already contain a started transaction automatically managed by the CydeRex runtime.");
		TRANSACTION_METACLASS.blockMethod("commit",
				"An attempt was made to commit a Hibernate transaction, however the transaction may still be needed by "
						+ "other units. Transaction management should be left to the CydeRex runtime. "
						+ "To commit a transaction, use commitAndCloseSession() on the session.");
		TRANSACTION_METACLASS.blockMethod("rollback",
				"An attempt was made to rollback a Hibernate transaction, however the "
						+ "transaction may still be needed by other units. Transaction management should be left to the CydeRex runtime. "
						+ "To rollback a transaction, use rollbackAndCloseSession() on the session.");
		TRANSACTION_METACLASS.initialize();

		SESSION_METACLASS = new BlockerMetaClass(Session.class);
		SESSION_METACLASS
				.blockMethod(
						"close",
						"An attempt was made to close a Hibernate session. Session closing should be left to the CydeRex runtime, by using closeSession() "
								+ "on the session.");
		SESSION_METACLASS
				.blockMethod(
						"beginTransaction",
						"An attempt was made to begin a new Hibernate transaction. "
								+ "Sessions obtained with getDBSession() already contain a started transaction automatically managed by the CydeRex runtime.");
		SESSION_METACLASS
				.blockMethod(
						"disconnect",
						"An attempt was to disconnect a Hibernate session from its underlying "
								+ "connection. Connection management should be left to the CydeRex runtime.");
		SESSION_METACLASS
				.blockMethod(
						"reconnect",
						"An attempt was to connect a Hibernate session to a different connection. "
								+ "Connection management should be left to the CydeRex runtime.");

		// Both the getSession() method and the session property return the same session blocker,
		// so the blocked session methods stay blocked when reached that way.
		SESSION_METACLASS.interceptMethod("getSession", SESSION_METACLASS);
		SESSION_METACLASS.interceptProperty("session", SESSION_METACLASS);
		// connection() results get the connection blocker, and the transaction, whether reached by
		// method or by property, gets the transaction blocker. The script can't end or reconfigure
		// the work through them.
		SESSION_METACLASS.interceptMethod("connection", CONNECTION_METACLASS);
		SESSION_METACLASS.interceptMethod("getTransaction", TRANSACTION_METACLASS);
		SESSION_METACLASS.interceptProperty("transaction", TRANSACTION_METACLASS);
		// Initialized last, after all block and intercept calls.
		SESSION_METACLASS.initialize();
	}
	private RTXManager rtx;
	private RTXService service;
	private Map localContext;
	/**
	 * When true, sessions come from a DBTransaction shared through the local context. Commit and
	 * rollback then only log a warning.
	 */
	private boolean inTransaction;
	/**
	 * Maps a DBService id to its open session; at most one session per id. Cleared by the two
	 * ...PendingSessions methods.
	 */
	private Map sessions = new HashMap();

	/**
	 * Creates a new ScriptDBAccess helper and adds the related methods to the
	 * script object.
	 * 
	 * @param script
	 *            the script object.
	 * @param inTransaction
	 *            a boolean flag that indicates whether we're currently running
	 *            the script in a global transaction.
	 * @param service
	 *            the service running the script.
	 * @param localContext
	 *            the local context.
	 */
	public ScriptDBAccess(GroovyObject script, boolean inTransaction,
			RTXService service, Map localContext) {
		this.rtx = service.getManager();
		this.inTransaction = inTransaction;
		this.service = service;
		this.localContext = localContext;
		addProperties(script);
	}

	private void addProperties(GroovyObject script) {
		// set inTransaction variable
		script.setProperty("inTransaction", Boolean.valueOf(inTransaction));

		// Returns a wrapper with the session blocker attached rather than the raw session, so
		// scripts go through the blocked-method rules.
		Closure getDBSession = new Closure(script) {
			public Wrapper doCall(String dbId) throws RTXException {
				Session session = getSession(dbId);
				Wrapper gSession = ProxyWrapper.makeTypedWrapper(session, Session.class);
				gSession.setMetaClass(SESSION_METACLASS);
				return gSession;
			}
		};

		// Add the getDBSession closure, also aliased as getSession
		script.setProperty("getDBSession", getDBSession);
		script.setProperty("getSession", getDBSession);

		Closure commit = new Closure(script) {
			public void doCall(Session session) throws RTXException {
				// Explicit script calls pass warn = false; only the automatic end-of-service path
				// warns.
				commit(session, false);
			}
		};
		script.setProperty("commit", commit);

		Closure rollback = new Closure(script) {
			public void doCall(Session session) throws RTXException {
				rollback(session, false);
			}
		};
		script.setProperty("rollback", rollback);
	}

	/**
	 * Retrieves a Hibernate session for the desired DBService
	 * 
	 * @param dbId
	 *            the DBService identifier to be used for accessing the Hibernate
	 *            configuration.
	 */
	protected Session getSession(String dbId) throws RTXException {
		HibernateService hbService = HibernateService.get(dbId, service);
		// We get the session from the map: if we already have an active session for
		// the db, we return it (the script author should know that he is doing
		// multiple queries to the same db)
		Session session = (Session) sessions.get(dbId);
		// A cached session is reused. If the script committed or rolled back earlier, its
		// transaction is no longer active, so a new one is started before the session is returned.
		if (session != null) {
			Transaction tx = session.getTransaction();
			if (!tx.isActive()) {
				session.beginTransaction();
			}
			return session;
		}

		// We have to return a session. If we are inside a transaction, we check if a
		// session for the same db was already opened by another part of the flowService.
		// We verify this with the local context.
		if (inTransaction) {
			// The key is built from hbService.getId(), not dbId, so every unit in the same local
			// context that uses this DB shares one DBTransaction and session.
			DBTransaction tx = (DBTransaction) localContext
					.get("com.cyderex.rtx.TRANSACTION." + hbService.getId());
			if (tx == null) {
				tx = new DBTransaction(hbService.getId(), hbService
						.getSessionFactory().openSession());
				localContext.put("com.cyderex.rtx.TRANSACTION." + hbService.getId(), tx);
			}
			session = tx.getSession();
		} else {
			// Any failure, Errors included, is logged and rethrown as RTXException. Nothing is
			// cached in that case.
			try {
				SessionFactory hbSessionFactory = hbService.getSessionFactory();
				session = hbSessionFactory.openSession();
				session.beginTransaction();
			} catch (Throwable e) {
				this.service.logError(
						"Could not open an Hibernate session", e);
				if (session != null) {
					try {
						session.close();
					} catch (Throwable t) {
						// ignore
					}
				}
				throw new RTXException(e);
			}
		}
		// Cached in both modes, so commit and rollback can recognise the session later.
		sessions.put(dbId, session);
		return session;
	}

	/**
	 * Commits a Hibernate {@link Session session} opened on a DBService
	 * identifier.
	 * 
	 * @param session
	 *            the <b>Session</b> to be committed.
	 * @param warn
	 *            the flag that indicates whether we should warn if the transaction has been
	 *            committed automatically before its usual commit
	 * 
	 * @throws RTXException
	 *             if the commit fails.
	 */
	protected void commit(final Session session, boolean warn) throws RTXException {
		// Sessions not handed out by getDBSession are rejected with a log entry, not an exception.
		// A null session passes this check and is then a no-op.
		if (session != null && !sessions.containsValue(session)) {
			this.service
					.logError(
							"Attempt to commit a session that was not obtained through getDBSession",
							null);
			return;
		}
		if (session != null) {
			// Inside a runtime transaction the shared transaction isn't committed here, only a
			// warning is logged.
			if (!inTransaction) {
				try {
					Transaction tx = session.getTransaction();
					// Only an active transaction is committed, so a second commit on the same
					// session does nothing.
					if (tx.isActive()) {
						tx.commit();
						if (warn) this.service.logWarning("Hibernate session automatically committed ["+service.getId()+"]");
					}
				} catch (Throwable e) {
					this.service.logError("Could not commit the Hibernate session ["+service.getId()+"]",
							e);
					throw new RTXException(e);
				}
			} else {
				this.service.logWarning("Ignored session commit from inside a runtime transaction ["+service.getId()+"]");
			}
		}
	}

	/**
	 * Rolls back a Hibernate {@link Session session} opened on a DBService
	 * identifier.
	 * 
	 * @param session
	 *            the <b>Session</b> to be rolled back.
	 * @param warn
	 *            the flag that indicates whether we should warn if the transaction has been
	 *            rolled back automatically before its usual rollback
	 * 
	 * @throws RTXException
	 *             if the rollback fails.
	 */
	protected void rollback(final Session session, boolean warn) throws RTXException {
		if (session != null && !sessions.containsValue(session)) {
			this.service
					.logError(
							"Attempt to rollback and close a session that was not obtained through getDBSession",
							null);
			return;
		}
		if (session != null) {
			if (!inTransaction) {
				try {
					Transaction tx = session.getTransaction();
					if (tx.isActive()) {
						tx.rollback();
						if (warn) this.service.logWarning("Hibernate session automatically rolled back ["+service.getId()+"]");
					}
				} catch (Throwable e) {
					this.service.logError(
							"Could not rollback the Hibernate session ["+service.getId()+"]", e);
					throw new RTXException(e);
				}
			} else {
				this.service
						.logWarning("Ignored session rollback from inside a runtime transaction ["+service.getId()+"]");
			}
		}
	}

	/**
	 * This method is invoked at the end of successfully service execution
	 * to ensure that pending sessions are eventually committed and closed.
	 */
	public void commitAndClosePendingSessions() {
		if (!inTransaction) {
			// In transaction mode the sessions are neither committed nor closed here. If commit
			// throws, the session is still closed; the error is logged and the loop goes
			// on.
			for (Iterator iterator = sessions.values().iterator(); iterator.hasNext();) {
				try {
					Session session = (Session)iterator.next();
					try {
						commit(session, true);
					} finally {
						session.close();
					}
				} catch (Throwable e) {
					this.service.logError("Error automatically committing session", e);
				}
			}	
		}
		// Cleared in both modes. Afterwards commit and rollback treat the previously returned
		// sessions as unknown.
		sessions.clear();
	}
	
	/**
	 * This method is invoked at the end of unsuccessfully service execution
	 * to ensure that pending sessions are eventually rolled back and closed.
	 */
	public void rollbackAndClosePendingSessions() {
		if (!inTransaction) {
			for (Iterator iterator = sessions.values().iterator(); iterator.hasNext();) {
				try {
					Session session = (Session)iterator.next();
					try {
						rollback(session, true);
					} finally {
						session.close();
					}
				} catch (Throwable e) {
					this.service.logError("Error automatically rolling back session", e);
				}
			}	
		}
		sessions.clear();
	}
}
