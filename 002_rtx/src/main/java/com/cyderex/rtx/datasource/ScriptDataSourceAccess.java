/*
 * Gives a Groovy component script access to data-source sessions and limited transaction control,
 * through properties and closures placed on the script in the constructor. Sessions are opened on
 * demand per data-source id with the caller context's transaction handler and cached in a map
 * owned by this wrapper, so repeated requests share a session. Hibernate sessions handed to the
 * script are wrapped with a metaclass that blocks transaction and connection control, and the
 * script's commit and rollback act only on sessions from this wrapper and only outside a runtime
 * transaction. The owner ends the work with commitPendingSessions or rollbackPendingSessions, then
 * closePendingSessions, which also empties the cache.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.groovy.BlockerMetaClass;
import com.cyderex.rtx.groovy.ProxyWrapper;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.wrappers.Wrapper;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * A class that extends a DataSource-related script with a suite of additional
 * properties and behavior. 
 * This makes available in the scripting language of a component all necessary
 * methods for transaction management and to access DataSource-related features.
 */
public class ScriptDataSourceAccess
{
    protected static final Log LOG = LogFactory.getLog(ScriptDataSourceAccess.class);
    
    /**
     * Each Connection method that changes transaction or connection state is registered with the
     * message reported when a script calls it; initialize is called only after every registration.
     */
    private static final BlockerMetaClass CONNECTION_METACLASS = new BlockerMetaClass(Connection.class);
    static {
        CONNECTION_METACLASS.blockMethod("setAutoCommit", "An attempt was made to change the autocommit mode of the JDBC connection supporting a Hibernate session. Transaction management should be left to the CydeRex runtime.");
        CONNECTION_METACLASS.blockMethod("commit", "An attempt was made to commit the JDBC connection supporting a Hibernate session, however the transaction may still be needed by other components. Transaction management should be left to the CydeRex runtime. To commit a connection, use commitAndCloseSession() on the session.");
        CONNECTION_METACLASS.blockMethod("rollback", "An attempt was made to rollback the JDBC connection supporting a Hibernate session, however the transaction may still be needed by other components. Transaction management should be left to the CydeRex runtime. To rollback a connection, use rollbackAndCloseSession() on the session.");
        CONNECTION_METACLASS.blockMethod("close", "An attempt was made to close the JDBC connection supporting a Hibernate session, however the connection may still be needed by other components. Connection closing should be left to the CydeRex runtime, by using closeSession() on the session.");
        
        CONNECTION_METACLASS.blockMethod("setReadOnly", "An attempt was made to change the read-only state of the JDBC connection supporting a Hibernate session: this may have unexpected results as other components try to use the connection.");
        CONNECTION_METACLASS.blockMethod("setCatalog", "An attempt was made to change the current catalog of the JDBC connection supporting a Hibernate session: this may have unexpected results as other components try to use the connection.");
        CONNECTION_METACLASS.blockMethod("setTransactionIsolation", "An attempt was made to change transaction isolation of the JDBC connection supporting a Hibernate session. To change transaction isolation, edit the Database properties in the CydeRex model.");
        CONNECTION_METACLASS.initialize();
    }
    /**
     * Declared before SESSION_METACLASS on purpose: static initializers run in textual order, and
     * the session metaclass registers this and the connection metaclass, which would still be null
     * if declared after it.
     */
    private static final BlockerMetaClass TRANSACTION_METACLASS = new BlockerMetaClass(Transaction.class);
    static {
        TRANSACTION_METACLASS.blockMethod("begin","An attempt was made to begin a new Hibernate transaction. Sessions obtained with getDBSession() already contain a started transaction automatically managed by the CydeRex runtime.");
        TRANSACTION_METACLASS.blockMethod("commit", "An attempt was made to commit a Hibernate transaction, however the transaction may still be needed by other components. Transaction management should be left to the CydeRex runtime. To commit a transaction, use commitAndCloseSession() on the session.");
        TRANSACTION_METACLASS.blockMethod("rollback", "An attempt was made to rollback a Hibernate transaction, however the transaction may still be needed by other components. Transaction management should be left to the CydeRex runtime. To rollback a transaction, use rollbackAndCloseSession() on the session.");
        TRANSACTION_METACLASS.initialize();
    }
    private static final BlockerMetaClass SESSION_METACLASS = new BlockerMetaClass(Session.class);
    static {
        SESSION_METACLASS.blockMethod("close", "An attempt was made to close a Hibernate session. Session closing should be left to the CydeRex runtime, by using closeSession() on the session.");
        SESSION_METACLASS.blockMethod("beginTransaction", "An attempt was made to begin a new Hibernate transaction. Sessions obtained with getDBSession() already contain a started transaction automatically managed by the CydeRex runtime.");
        SESSION_METACLASS.blockMethod("disconnect", "An attempt was to disconnect a Hibernate session from its underlying connection. Connection management should be left to the CydeRex runtime.");
        SESSION_METACLASS.blockMethod("reconnect", "An attempt was to connect a Hibernate session to a different connection. Connection management should be left to the CydeRex runtime.");
        
        // Objects reached from a wrapped session get metaclasses too: getSession and the session
        // property keep the session rules, connection() gets the connection rules, and
        // getTransaction and the transaction property get the transaction rules, so the same
        // blocks apply to what the script reaches through the session.
        SESSION_METACLASS.interceptMethod("getSession", SESSION_METACLASS);
        SESSION_METACLASS.interceptProperty("session", SESSION_METACLASS);
        SESSION_METACLASS.interceptMethod("connection", CONNECTION_METACLASS);
        SESSION_METACLASS.interceptMethod("getTransaction", TRANSACTION_METACLASS);
        SESSION_METACLASS.interceptProperty("transaction", TRANSACTION_METACLASS);
        SESSION_METACLASS.initialize();
    }

    /** The service using this script wrapper. */
    private Service service;

    /** The caller context. */
    private NavigationContext context;
    
    /** Whether in transaction. */
    private boolean inTransaction;

    /** Data-source sessions. */
    private Map<String, DataSourceSession> dataSourceSessions = new HashMap<String, DataSourceSession>();
    
    /**
     * Creates a new wrapper.
     */
    public ScriptDataSourceAccess(GroovyObject script, boolean inTransaction, Service service, NavigationContext context)
    {
        // The fields are set before addProperties because the closures call methods that read them
        // and the inTransaction value placed on the script comes from the field.
        this.inTransaction = inTransaction;
        this.service = service;
        this.context = context;
        addProperties(script);
    }
    
    /**
     * Adds important properties to the script.
     */
    private void addProperties(GroovyObject script)
    {
        // The script receives a copy of the flag as it is now; the script's copy is not updated if
        // the field changes later.
        script.setProperty("inTransaction", inTransaction);

        // Each closure is an anonymous inner class, so its doCall reaches this wrapper's methods
        // and session map; Groovy invokes doCall when the script calls the property by name.
        Closure getDataSourceSession = new Closure(script)
        {
          @SuppressWarnings("unused")
          public DataSourceSession doCall(String dataSourceId) 
          throws RTXException
          {
              return getDataSourceSession(dataSourceId);
          }
        };
        script.setProperty("getDataSourceSession", getDataSourceSession);
        
        Closure getDBSession = new Closure(script)
        {
            @SuppressWarnings("unused")
            public Wrapper doCall(String dbId) 
            throws RTXException
            {
                // The raw Hibernate session is wrapped as a typed Session and given the session
                // metaclass, so the script works through the wrapper and its blocked methods.
                Wrapper gSession = 
                    ProxyWrapper.makeTypedWrapper(
                            getHibernateSession(dbId), Session.class);
                gSession.setMetaClass(SESSION_METACLASS);
                return gSession;
            }
        };
        script.setProperty("getDBSession", getDBSession);
        
        Closure commit = new Closure(script)
        {
            @SuppressWarnings("unused")
            public void doCall(Session session) 
            throws RTXException
            {
                // warn is false, so a commit the script asks for logs no warning when it succeeds.
                commit(session, false);
            }
        };
        script.setProperty("commit", commit);
        
        Closure rollback = new Closure(script)
        {
            @SuppressWarnings("unused")
            public void doCall(Session session) 
            throws RTXException
            {
                rollback(session, false);
            }
        };  
        script.setProperty("rollback", rollback);
    }
    
    /**
     * Opens a session on the data-source with the given id, or returns the one already tracked for it, and keeps track of it. 
     */
    protected DataSourceSession getDataSourceSession(String dataSourceId) 
    throws RTXException
    {
        try
        {
            // Sessions are cached per data-source id: asking twice for "orders" returns the same
            // session object, so all script calls for one data-source share it.
            DataSourceSession dataSourceSession = dataSourceSessions.get(dataSourceId);
            if (dataSourceSession != null)
            {
                return dataSourceSession;
            }
            DataSourceService dataSourceService = DataSourceService.get(dataSourceId, service);
            DataSource dataSource = dataSourceService.getDataSource();
            // Opened with the transaction handler of the caller context and cached only after
            // openSession returns, so a failed open leaves nothing in the map and the next call
            // tries again.
            dataSourceSession = dataSource.openSession(TransactionSupport.getTransactionHandler(context));
            dataSourceSessions.put(dataSourceId, dataSourceSession);
            return dataSourceSession;
        }
        catch (Throwable t)
        {
            // Every failure, including a failed service lookup for an unknown id, is rethrown as
            // an RTXException that names the data-source id.
            throw new RTXException("Cannot retrieve session for data-source '" + dataSourceId + "'", t);
        }
    }
    
    /**
     * Gets the database session.
     */
    protected Session getHibernateSession(String dbId)
        throws RTXException
    {
        DataSourceSession dataSourceSession = dataSourceSessions.get(dbId);
        if (dataSourceSession == null)
        {
            dataSourceSession = getDataSourceSession(dbId);
        }
        // A session of another kind stays cached by getDataSourceSession even though this call
        // throws, so it is still committed and closed by the pending-session methods.
        if (dataSourceSession instanceof HibernateSession)
        {
            return ((HibernateSession) dataSourceSession).getWrappedSession();
        }
        else
        {
            throw new RTXException("Database session can be obtained only on Hibernate based datya-sources ("
                + dataSourceSession + ")");
        }
    }

    /**
     * Commits a session.
     */
    protected void commit(Session session, boolean warn)
        throws RTXException
    {
        // A null session is ignored without logging.
        if (session == null)
        {
            return;
        }
        boolean obtained = false;
        // The session is matched by identity against the wrapped session of each cached Hibernate
        // session; a session obtained elsewhere is not matched, is logged as an error and is left
        // untouched without an exception.
        for (DataSourceSession dataSourceSession : dataSourceSessions.values())
        {
            if (dataSourceSession instanceof HibernateSession)
            {
                if (((HibernateSession) dataSourceSession).getWrappedSession() == session)
                {
                    obtained = true;
                    break;
                }
            }
        }
        if (!obtained)
        {
            service.logError("Attempt to commit a session that was not obtained through getDBSession", null); 
            return;
        }
        // Inside a runtime transaction the runtime owns the commit, so the request only logs a
        // warning and nothing is committed.
        if (!inTransaction)
        {
            try
            {
                Transaction tx = session.getTransaction();
                // An inactive transaction is skipped: nothing is committed and no warning is
                // logged.
                if (tx.isActive())
                {
                    tx.commit();
                    if (warn)
                    {
                        service.logWarning("Hibernate session automatically committed [" + service.getId() + "]");
                    }
                }
            }
            catch (Throwable e)
            {
                // The error is logged with the service id and then rethrown wrapped, so the script
                // sees the failure.
                service.logError("Could not commit the Hibernate session [" + service.getId() + "]", e);
                throw new RTXException(e);
            }
        }
        else
        {
            service.logWarning("Ignored session commit from inside a runtime transaction ["
                + service.getId() + "]");
        }
    }

    /**
     * Rollbacks a session.
     */
    protected void rollback(Session session, boolean warn)
        throws RTXException
    {
        if (session == null)
        {
            return;
        }
        // Same identity check as commit: only a session whose wrapped Hibernate session is cached
        // here can be rolled back.
        boolean obtained = false;
        for (DataSourceSession dataSourceSession : dataSourceSessions.values())
        {
            if (dataSourceSession instanceof HibernateSession)
            {
                if (((HibernateSession)dataSourceSession).getWrappedSession() == session)
                {
                    obtained = true;
                    break;
                }
            }
        }
        if (!obtained)
        {
            service.logError("Attempt to rollback and close a session that was not obtained through getDBSession", null); 
            return;
        }
        // As in commit, a rollback requested inside a runtime transaction is only logged.
        if (!inTransaction)
        {
            try
            {
                Transaction tx = session.getTransaction();
                if (tx.isActive())
                {
                    tx.rollback();
                    if (warn)
                    {
                        service.logWarning("Hibernate session automatically rolled back ["
                            + service.getId() + "]");
                    }
                }
            }
            catch (Throwable e)
            {
                service.logError("Could not rollback the Hibernate session ["
                    + service.getId() + "]", e);
                throw new RTXException(e);
            }
        }
        else
        {
            service.logWarning("Ignored session rollback from inside a runtime transaction ["
                + service.getId() + "]");
        }
    }
    
    /**
     * Commits all pending sessions.
     */
    public void commitPendingSessions()
    {
        // Each session is committed on its own; a failure is logged and the loop goes on, so one
        // bad session does not stop the rest, and the map is left intact for closePendingSessions.
        for (DataSourceSession dataSourceSession : dataSourceSessions.values())
        {
            try
            {
                dataSourceSession.commit();
            }
            catch (Throwable e) 
            {
                service.logError("Error automatically committing session", e);
            }
        }
    }

    /**
     * Rollbacks all pending sessions.
     */
    public void rollbackPendingSessions()
    {
        for (DataSourceSession dataSourceSession : dataSourceSessions.values())
        {
            try
            {
                // Failures are logged per session as in commitPendingSessions, so every cached
                // session gets its rollback attempt.
                dataSourceSession.rollback();
            }
            catch (Throwable e) 
            {
                service.logError("Error automatically rolling back session", e);
            }
        }
    }
    
    /**
     * Closes all pending sessions.
     */
    public void closePendingSessions()
    {
        for (DataSourceSession dataSourceSession : dataSourceSessions.values())
        {
            try
            {
                dataSourceSession.close();
            }
            catch (Throwable e) 
            {
                service.logError("Error automatically closing session", e);
            }
        }
        // Clearing after the close loop means later getDataSourceSession calls open fresh
        // sessions, and the commit and rollback of pending sessions do nothing until new sessions
        // are opened.
        dataSourceSessions.clear();
    }
}
