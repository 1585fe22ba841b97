/*
 * Keeps, per database id, a set of numbered volatile database instances, each with its own lazily
 * built DBCP data source whose URL gets "_" plus the instance number appended. The provider is
 * stored in the application context: locate creates it and get only looks it up. In session scope
 * each session context receives a serializable reference that binds it to one instance, with
 * loadFactor capping sessions per instance; otherwise every caller uses instance 1. Disposing a
 * reference schedules an operation that lowers the instance's session count, then either closes
 * the data source after the last session or deletes that session's rows. A new data source is set
 * up on first connection: H2 options are applied, then the prepare and data scripts are run.
 */
package com.cyderex.rtx.hibernate;

import com.cyderex.commons.sql.SQLUtils;
import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.IdleThread;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.SQLPersistentEntityHelper;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.hibernate.Session;

public class VolatileDatabaseProvider {
	private static final Log LOG = LogFactory.getLog(VolatileDatabaseProvider.class);

	/**
	 * Session-context key prefix, with dbId appended, under which a session's reference is stored
	 * and later read back by executeSQL and deleteUserData.
	 */
	public static final String VDB_REF_CONTEXT_KEY_PREFIX = "com.cyderex.rtx.db.VDB_REF.";
	/**
	 * Application-context key prefix, with dbId appended, used by locate and get to share one
	 * provider per database id.
	 */
	private static final String CONTEXT_KEY_PREFIX = "com.cyderex.rtx.db.VOLATILE_DB_PROVIDER.";
	/**
	 * Instance used in application scope, and in session scope when loadFactor is not positive.
	 */
	private static final Integer DEFAULT_INSTANCE_ID = new Integer(1);


	private final String dbId;
	private final HibernateService hbService;
	private final RTXManager rtx;

	/**
	 * Maximum active sessions per instance, read from "<dbId>.loadFactor"; the default -1 sends
	 * every session to instance 1.
	 */
	private final int loadFactor;
	/**
	 * Maps instance id to VolatileDatabase; iteration and check-then-put sequences still lock the
	 * map explicitly because single calls alone are not enough.
	 */
	private final Map vdbInstances = Collections.synchronizedMap(new HashMap());
	/**
	 * True only when the Hibernate config property cyderex.database.scope equals "session".
	 */
	private final boolean sessionScope;

	// source of the owner ids assigned to new vdb references
	private static volatile MutableInt nextOwnerId = new MutableInt(0);

	public VolatileDatabaseProvider(String dbId, HibernateService hbService) throws RTXException {
		this.dbId = dbId;
		this.hbService = hbService;
		this.rtx = hbService.getManager();
		this.sessionScope = "session".equals(hbService.getConfigProperty("cyderex.database.scope"));
		loadFactor = rtx.getApplication().getConfiguration().getIntProperty(dbId + ".loadFactor", -1);
	}

	public String toString() {
		return dbId;
	}

	/**
	 * In session scope the reference, created on first call, decides the instance; a missing
	 * session context is an error rather than a fallback to instance 1.
	 */
	public VolatileDatabase getInstance() throws RTXException {
		if (sessionScope) {
			// we use the Session scope
			Map sessionContext = ThreadLocalContext.getSessionContext();
			if (sessionContext == null) {
				throw new RTXException("Unable to locate the sessionContext, ensure that the ThreadLocalContext has been initialized.");
			}
			return locateInstanceById(getVolatileDatabaseReference(sessionContext).instanceId);
		}
		// we use the Application scope
		return locateInstanceById(DEFAULT_INSTANCE_ID);
	}

	/**
	 * Double-checked on the session context so concurrent requests of one session share a single
	 * reference. Locks are taken in the order session context, vdbInstances, then nextOwnerId or
	 * the instance, the same vdbInstances-before-instance order the dispose operation uses.
	 */
	public VolatileDatabaseReference getVolatileDatabaseReference(Map sessionContext) {
		// check if a reference to the vdb instance is already stored into the
		// session
		VolatileDatabaseReference vdbRef = (VolatileDatabaseReference) sessionContext.get(VDB_REF_CONTEXT_KEY_PREFIX + dbId);
		if (vdbRef != null) {
			return vdbRef;
		}

		// we create a reference and put it into the session context
		synchronized (sessionContext) {
			// another thread may have done it
			vdbRef = (VolatileDatabaseReference) sessionContext.get(VDB_REF_CONTEXT_KEY_PREFIX + dbId);
			if (vdbRef == null) {
				synchronized (vdbInstances) {
					Integer instanceId = DEFAULT_INSTANCE_ID;
					// we select the vdb instance that we are going to use
					if (loadFactor > 0) {
						instanceId = null;
						// Picks the first instance, in hash-map iteration order, that still has
						// room below loadFactor.
						for (Iterator iterator = vdbInstances.entrySet().iterator(); iterator.hasNext();) {
							Map.Entry entry = (Map.Entry) iterator.next();
							VolatileDatabase vdb = (VolatileDatabase) entry.getValue();
							if (vdb.activeSessions < loadFactor) {
								instanceId = vdb.instanceId;
								break;
							}
						}
						if (instanceId == null) {
							// Starts at size+1 and steps past taken ids; with instances {1,3} both
							// full, size 2 gives 3, which is taken, so 4 is used.
							instanceId = new Integer(vdbInstances.size() + 1);
							while (vdbInstances.containsKey(instanceId)) {
								instanceId = new Integer(instanceId.intValue() + 1);
							}
						}
					}
					// we create a vdb reference object
					synchronized (nextOwnerId) {
						nextOwnerId.add(1);
						vdbRef = new VolatileDatabaseReference(dbId, instanceId, nextOwnerId.intValue());
					}
					sessionContext.put(VDB_REF_CONTEXT_KEY_PREFIX + dbId, vdbRef);
					LOG.debug("New vdb reference: " + vdbRef);
					// May create the instance; the counter is raised here so the dispose operation
					// can tell when the last session leaves.
					VolatileDatabase vdb = locateInstanceById(instanceId);
					synchronized (vdb) {
						// we increase the active session counter
						vdb.activeSessions++;
					}
				}
			}
		}
		return vdbRef;
	}

	/**
	 * Double-checked creation under the map lock; creating a VolatileDatabase opens no connection,
	 * since its data source is built on first getConnection.
	 */
	private VolatileDatabase locateInstanceById(Integer index) {
		VolatileDatabase vdb = (VolatileDatabase) vdbInstances.get(index);
		if (vdb == null) {
			synchronized (vdbInstances) {
				vdb = (VolatileDatabase) vdbInstances.get(index);
				if (vdb == null) {
					vdb = new VolatileDatabase(dbId, index, sessionScope, rtx);
					vdbInstances.put(index, vdb);
				}
			}
		}
		return vdb;
	}

	/**
	 * Closes every data source still open and empties the map; references already held by sessions
	 * keep their ids, and a later lookup recreates the instance.
	 */
	public void dispose() {
		synchronized (vdbInstances) {
			for (Iterator iterator = vdbInstances.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				VolatileDatabase vdb = (VolatileDatabase) entry.getValue();
				if (vdb.dataSource != null && !vdb.dataSource.isClosed()) {
					try {
						vdb.dataSource.close();
					} catch (Exception e) {
						LOG.error("An error occurred closing the datasource '" + dbId + "_" + vdb.instanceId + "'", e);
					}
				}
				iterator.remove();
			}
		}
	}

	/**
	 * Creates and registers the provider at most once per dbId, double-checking under the
	 * application context's monitor.
	 */
	public static VolatileDatabaseProvider locate(String dbId, HibernateService hbService) throws RTXException {
		RTXManager rtx = hbService.getManager();
		Map context = rtx.getApplication().getApplicationContext();
		String contextKey = CONTEXT_KEY_PREFIX + dbId;
		VolatileDatabaseProvider vdbProvider = (VolatileDatabaseProvider) context.get(contextKey);
		if (vdbProvider == null) {
			synchronized (context) {
				vdbProvider = (VolatileDatabaseProvider) context.get(contextKey);
				if (vdbProvider == null) {
					vdbProvider = new VolatileDatabaseProvider(dbId, hbService);
					context.put(contextKey, vdbProvider);
				}
			}
		}
		return vdbProvider;
	}

	/**
	 * Only looks up; returns null if locate has not yet run for this dbId.
	 */
	public static VolatileDatabaseProvider get(String dbId) throws RTXException {
		RTXManager rtx = ThreadLocalContext.getRTXManager();
		if (rtx == null) {
			throw new RTXException("Unable to locate the RTXManager, ensure that the ThreadLocalContext has been initialized.");
		}
		Map context = rtx.getApplication().getApplicationContext();
		return (VolatileDatabaseProvider) context.get(CONTEXT_KEY_PREFIX + dbId);
	}

	/**
	 * Scheduled work for one disposed reference. execute returns true after a failure while fewer
	 * than MAX_RETRY failures have occurred, and false on success or after the fifth failure.
	 */
	static final class VolatileDatabaseDisposeOperation implements
			IdleThread.IOperation {
		private final VolatileDatabaseReference vdbRef;
		private final VolatileDatabaseProvider vdbProvider;
		private int executionCount = 0;
		private int retries = 0;
		/**
		 * Ensures the session count drops only once even when execute runs again after a failure.
		 */
		private boolean released = false;
		private static final int MAX_RETRY = 5;

		VolatileDatabaseDisposeOperation(
				VolatileDatabaseReference vdbRef,
				VolatileDatabaseProvider vdbProvider) {
			this.vdbRef = vdbRef;
			this.vdbProvider = vdbProvider;
		}

		public synchronized boolean execute() {
			executionCount++;
			long time = System.currentTimeMillis();
			try {
				LOG
						.info("Starting eviction of  User vdb (" + vdbRef + ") (executionCount:" + executionCount + " retry:" + retries + ")");

				// Nothing is done if the instance is already gone, for example after the
				// provider's dispose.
				VolatileDatabase vdb = (VolatileDatabase) vdbProvider.vdbInstances.get(vdbRef.instanceId);
				if (vdb != null) {
					int count = 0;
					// Holding the map lock while reading the count and removing the instance keeps
					// getVolatileDatabaseReference from assigning a new session to an instance
					// being removed.
					synchronized (vdbProvider.vdbInstances) {
						synchronized (vdb) {
							if (!released) {
								vdb.activeSessions--;
								released = true;
							}
							count = vdb.activeSessions;
						}
						// the last session releases the whole instance
						if (count <= 0) {
							vdbProvider.vdbInstances.remove(vdb.instanceId);
						}
					}
					if (count <= 0) {
						try {
							// the data source exists only if a connection was ever requested
							if (vdb.dataSource != null) {
								vdb.dataSource.close();
							}
						} catch (Exception e) {
							LOG
									.error("An error occurred closing the datasource '"
													+ vdb + "'", e);
						}
					} else {
						// Other sessions still share this instance, so only rows are removed and
						// the data source stays open.
						deleteUserData(vdb);
					}
				}
				LOG
						.info("User vdb (" + vdbRef + ") eviction execution done in " + (System.currentTimeMillis() - time) + " ms" + " (executionCount:" + executionCount + " retry:" + retries + ")");
			} catch (Throwable e) {
				LOG.error("Unable to evict volatile user data for vdb reference "	+ vdbRef.toString(), e);
				// Retries 1 to 4 return true, the fifth returns false.
				retries++;
				if (retries < MAX_RETRY) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}

		/**
		 * Runs with a fresh thread-local session context holding only the disposed reference under
		 * its usual key, so code reading that key finds this owner. The caller's thread-local
		 * context is restored in finally even on failure.
		 */
		private void deleteUserData(VolatileDatabase vdb) throws Exception {
			long time = System.currentTimeMillis();
			HibernateService hbService = vdbProvider.hbService;
			Session hbSession = null;
			Map operationContext = ContextFactory.createNewLocalContext();
			Map sessionContext = ContextFactory
			.createNewSessionContext();
			sessionContext.put(VolatileDatabaseProvider.VDB_REF_CONTEXT_KEY_PREFIX + vdbRef.dbId, vdbRef);
			Map contextCopy = ThreadLocalContext.getContextCopy();
			try {
				// we need to set the RTXManager and the SessionContext
				ThreadLocalContext.setRTXManager(hbService.getManager());
				ThreadLocalContext.setSessionContext(sessionContext);
				ModelService ms = hbService.getManager().getModelService();
				hbSession = hbService.openSession(operationContext,
						ThreadLocalContext.getSessionContext());
				Set entityErrors = new HashSet();
				String stats = "";
				// The project property "<dbId>.useSqlToDelete" set to "true" selects the SQL
				// helper in auto-commit mode; otherwise the HQL helper is used. Both helpers
				// report no role as cascade-delete.
				if ("true".equals(ms.getProjectProperty(vdb.dbId + ".useSqlToDelete"))) {
					SQLPersistentEntityHelper helper = new SQLPersistentEntityHelper(
							hbService, hbService) {
						@Override
						public boolean isCascadeDeleteRole(String roleId) {
							return false;
						}
					};
					helper.setAutoCommit(true);
					for (Iterator iterator = ms.getEntityIds().iterator(); iterator.hasNext();) {
						String entityId = (String) iterator.next();
						if (vdb.dbId.equals(ms.getDatabaseId(entityId))) {
							Set ancestorAndSelf = new HashSet(ms.getAncestorEntityIdsAndSelf(entityId));
							// Only entities of this database with no ancestors are passed to
							// deleteAll, since the ancestor-and-self set then holds just the
							// entity itself.
							if (ancestorAndSelf.size() == 1) {
								if (!helper.deleteAll(entityId, hbSession, operationContext)) {
									entityErrors.add(entityId);
								}
								continue;
							}
						}
					}
					stats = helper.getStatistics();
				} else {

					HQLPersistentEntityHelper helper = new HQLPersistentEntityHelper(hbService) {

						@Override
						public boolean isCascadeDeleteRole(String roleId) {
							return false;
						}
					};
					for (Iterator iterator = ms.getEntityIds().iterator(); iterator.hasNext();) {
						String entityId = (String) iterator.next();
						if (vdb.dbId.equals(ms.getDatabaseId(entityId))) {
							Set ancestorAndSelf = new HashSet(ms.getAncestorEntityIdsAndSelf(entityId));
							if (ancestorAndSelf.size() == 1) {
								if (!helper.deleteAll(entityId, hbSession, operationContext)) {
									entityErrors.add(entityId);
								}
								continue;
							}
						}
					}
				}
				// Entities whose deleteAll returned false do not stop the commit; they are only
				// logged afterwards.
				hbService.commit(hbSession, operationContext);
				LOG .info("Volatile user data (" + vdbRef + ") deletion execution done in " + (System.currentTimeMillis() - time) + " ms " + " " +stats);
				if(!entityErrors.isEmpty()) {
					LOG .error("Unable to delete all rows of the following entities: " + StringUtils.join(entityErrors, ", "));
				}
			} catch (Exception e) {
				// Rethrown after rollback so execute counts the failure as a retry.
				hbService.rollback(hbSession, operationContext);
				throw e;
			} finally {
				ThreadLocalContext.restoreContext(contextCopy);
			}
		}

	}

	/**
	 * Serializable handle stored in a session context that records the database, the chosen
	 * instance and a unique owner id.
	 */
	public static final class VolatileDatabaseReference implements
	RTXDisposable, Serializable {
		private static final long serialVersionUID = 1L;
		private final String dbId;
		private final Integer instanceId;
		private final int ownerId;

		VolatileDatabaseReference(String dbId, Integer instanceId, int ownerId) {
			this.dbId = dbId;
			this.instanceId = instanceId;
			this.ownerId = ownerId;
		}

		public int getOwnerId() {
			return this.ownerId;
		}

		/**
		 * Does no deletion itself; it hands a dispose operation to the application scheduler and
		 * logs any failure instead of throwing.
		 */
		public void dispose() {
			try {
				VolatileDatabaseProvider vdbProvider = get(this.dbId);
				VolatileDatabase vdb = (VolatileDatabase) vdbProvider.vdbInstances.get(this.instanceId);
				// if the instance does not exist we have nothing to do
				if (vdb == null) {
					return;
				}
				RTXManager rtx = vdbProvider.hbService.getManager();
				VolatileDatabaseDisposeOperation disposeOperation = new VolatileDatabaseDisposeOperation(
						VolatileDatabaseReference.this, vdbProvider);
				rtx
				.getApplication()
				.scheduleOperation(disposeOperation, rtx);
			} catch (Exception e) {
				LOG.error("Unable to dispose volatile data for " + this.toString(), e);
			}
		}

		/**
		 * Formats as ownerId@dbId_instanceId, for example "7@users_2".
		 */
		public String toString() {
			return ownerId + "@" + dbId + "_" + this.instanceId;
		}

	}

	/**
	 * One numbered instance; its session count and data-source creation are guarded by its own
	 * monitor.
	 */
	public static final class VolatileDatabase {
		private final String dbId;
		private final Integer instanceId;
		private final boolean sessionScope;
		private final RTXManager rtx;
		private int activeSessions = 0;

		/**
		 * Volatile so the unsynchronized first check in getConnection sees a fully published data
		 * source.
		 */
		private volatile BasicDataSource dataSource;

		VolatileDatabase(String dbId, Integer instanceId, boolean sessionScope, RTXManager rtx) {
			this.dbId = dbId;
			this.instanceId = instanceId;
			this.sessionScope = sessionScope;
			this.rtx = rtx;
		}

		/**
		 * Double-checked lazy build, repeated whenever the previous source was closed. With url
		 * "jdbc:h2:mem:x" and instance 2 the source connects to "jdbc:h2:mem:x_2"; the caller's
		 * properties act only as defaults behind the overridden url.
		 */
		Connection getConnection(Properties dbcpProperties) throws SQLException {
			// lazy init of data source
			if (dataSource == null || dataSource.isClosed()) {
				synchronized (this) {
					if (dataSource == null || dataSource.isClosed()) {
						long time = System.currentTimeMillis();
						Properties props = new Properties(dbcpProperties);
						String connectionURL = dbcpProperties.getProperty("url")+"_"+instanceId;
						props.setProperty("url", connectionURL);
						try {
							BasicDataSource newDataSource = (BasicDataSource) BasicDataSourceFactory.createDataSource(props);
							final ClassLoader classloader = rtx.getConfiguration().getClassLoader();
							if(connectionURL.indexOf("jdbc:h2") > -1) {
								configureH2(newDataSource, classloader, false);
							}
							// The prepare script runs without owner substitution; the data script
							// substitutes the owner id only in session scope. Scripts are loaded
							// through the configuration class loader, and a missing resource is
							// skipped.
							executeSQL(dbId + ".prepare.sql", newDataSource, classloader, false);
							executeSQL(dbId + ".data.sql", newDataSource, classloader, sessionScope);
							// Published only after the scripts have run, so other threads never
							// receive an unprepared source; if setup throws, the field is left
							// unchanged and the next call tries again.
							dataSource = newDataSource;
							LOG.debug("Volatile database '" + dbId + ':'	+ instanceId +"' creation execution done in "
									+ (System.currentTimeMillis() - time) + " ms");
						} catch (Exception e) {
							LOG.error("Unable to initialize the volatile database " + dbId, e);
							throw new SQLException("Unable to prepare volatile database "
									+ dbId + "\n"
									+ ExceptionUtils.getFullStackTrace(e));
						}
					}
				}
			}
			return DBCPConnectionProvider.getSafeConnection(this.dataSource);
		}

		public String toString() {
			return dbId + "[instance:" + instanceId + "][activeSessions:" + this.activeSessions + "]";
		}

		/**
		 * Statements run on every newly built data source whose URL contains "jdbc:h2".
		 */
		private static final Set H2_CONFIG_STATEMENTS;
		
		static {
			H2_CONFIG_STATEMENTS = Collections.unmodifiableSet(new HashSet(Arrays
					.asList(new String[] { "SET IGNORECASE TRUE"})));	
		}
		
		/**
		 * Runs each statement on one connection and commits once; any error rolls back and is
		 * logged rather than thrown, so setup continues.
		 */
		private void configureH2(BasicDataSource dataSource, ClassLoader classLoader, boolean prepareOnly) {
			Connection connection = null;
			try {
				connection = DBCPConnectionProvider
						.getSafeConnection(dataSource);
				for (Iterator iterator = H2_CONFIG_STATEMENTS.iterator(); iterator.hasNext();) {
					String stmt = (String) iterator.next();
					PreparedStatement ps = null;
					try {
						ps = connection.prepareStatement(stmt);
						ps.executeUpdate();
					} finally {
						SQLUtils.closeQuietly(ps);
					}
				}
				connection.commit();
			} catch (Exception e) {
				SQLUtils.safeRollback(connection);
				LOG.error("Unable to configure the volatile database '" + dbId + "'", e);
			} finally {
				SQLUtils.closeQuietly(connection);
			}
		}

		/**
		 * The owner id comes from the reference in the current thread's session context. If that
		 * context or reference is missing, ":ownerId" is left as written.
		 */
		private void executeSQL(String sqlFileName,	BasicDataSource dataSource, ClassLoader classLoader,
				boolean replaceOwnerId) throws Exception {
			String ownerId = null; 
			if(replaceOwnerId) {
				Map sessionCtx = ThreadLocalContext.getSessionContext();
				if(sessionCtx != null) {
					VolatileDatabaseReference vdbRef = (VolatileDatabaseReference)sessionCtx.get(VDB_REF_CONTEXT_KEY_PREFIX + dbId);
					ownerId = vdbRef!=null?Integer.toString(vdbRef.ownerId):null;
				}
			}
			InputStream input = null;
			try {
				input = classLoader.getResourceAsStream(sqlFileName);
				if (input != null) {
					Connection connection = null;
					try {
						connection = DBCPConnectionProvider.getSafeConnection(dataSource);
						// The script is split at every ';' and blank pieces are skipped; with
						// owner 7, "where owner = :ownerId" becomes "where owner = 7".
						for (Iterator iterator = Arrays.asList(StringUtils.split(IOUtils.toString(input), ";")).iterator(); iterator.hasNext();) {
							String stmt = (String) iterator.next();
							if(!StringUtils.isBlank(stmt)) {
								if(ownerId!=null) {
									stmt = StringUtils.replace(stmt, ":ownerId", ownerId);
								}
								PreparedStatement ps = null;
								try {
									ps = connection.prepareStatement(stmt);
									ps.executeUpdate();
								} finally {
									SQLUtils.closeQuietly(ps);
								}
							}
						}
						// One commit for the whole script, so an error in any statement rolls all
						// of them back and is only logged.
						connection.commit();
					} catch (Exception e) {
						SQLUtils.safeRollback(connection);
						LOG.error("Unable to execute the SQL script '" + sqlFileName + "' on volatile database '" + dbId + "'", e);
					} finally {
						SQLUtils.closeQuietly(connection);
					}
				}
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
	}
}
