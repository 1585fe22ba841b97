package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Abstract database service implementation.
 */
public abstract class AbstractDBService extends AbstractService {

    /**
     * Creates a new in db service with the given id.
     * 
     * @param id the service id.
     * @param mgr the RTX manager.
     * @param descr the service descriptor.
     */
    public AbstractDBService(String id, RTXManager mgr, Element descr) {
        super(id, mgr, descr);
    }

    /**
     * Gets the hibernate service associated to given hibernate session factory.
     * 
     * @param dbId the hibernate session factory id.
     * @return an hibernate service instance.
     * @throws RTXException in case of errors.
     */
    protected HibernateService getHibernateService(String dbId) throws RTXException {
        return HibernateService.get(dbId, this);
    }
    
    /**
     * Gets the DB Transaction stored in the given operation context.
     * 
     * @param hbService The hibernate service in which the transaction has been
     *            created.
     * @param operationContext the operationContext where to store the
     *            transaction for other services
     * @return the transaction stored for the hibernate service.
     */
    protected DBTransaction locateDBTransaction(HibernateService hbService, Map operationContext) throws RTXException {
        return hbService.locateDBTransaction(operationContext);
    }

    /**
     * Stores a new non started transaction in given operation Context in order
     * to be shared with other services. No hibernate session is allocated at
     * this point and the used hibernate session is locked by the transaction
     * instance in order to prevent an automatic opening of the hibernate
     * session during transaction mode usage.
     * 
     * @param hbService The hibernate service in which the transaction must be
     *            created.
     * @param operationContext the operation context.
     * @throws RTXException in case it fails to create or store the transaction.
     */
    protected void createAndStoreDBTransaction(HibernateService hbService, Map operationContext) throws RTXException {
        hbService.createAndStoreDBTransaction(operationContext);
    }

    /**
     * Locate a shared transaction associated to an hibernate service. If the
     * transaction exists, then it is started.
     * 
     * @param hbService The hibernate service instance
     * @param operationContext the operation context where lookup transaction
     * @return the started hibernate session, or null in case of no transaction
     *         exists for the given hibernate service.
     * @throws RTXException in case of errors.
     */
    protected Session locateTransactionSession(HibernateService hbService, Map operationContext) throws RTXException {
        return hbService.locateTransactionSession(operationContext);
    }

    /**
     * Open an hibernate session associated to an hibernate service.
     * 
     * @param hbService the hibernate service instance.
     * @param localContext the local service context.
     * @param sessionContext the operation context where lookup transaction.
     * @return the opened hibernate session.
     * @throws RTXException in case it fails open the hibernate session instance.
     */
    protected Session openSession(HibernateService hbService, Map localContext, Map sessionContext) throws RTXException {
        return hbService.openSession(localContext, sessionContext);
    }

    /**
     * Finish a session. If the session has been started as a part of an ongoing
     * transaction, then the session is not committed or closed
     * 
     * @param session Session to finish
     * @param newSession flag indicating if the session is a new one.
     * @throws RTXException in case it fails commit and close the session.
     */
    protected void commitAndClose(Session session, boolean newSession) throws RTXException {
        // Only sessions opened for this call (newSession) are committed and closed; a session
        // borrowed from an ongoing transaction is left to its owner. The commit runs only on an
        // active transaction.
        if (session != null && newSession) {
            try {
                Transaction tx = session.getTransaction();
                if(tx.isActive()) {
                    tx.commit();
                }
            } catch (Throwable e) {
                // A commit failure is logged and rethrown, and the finally still closes the
                // session. A close failure is only logged, so it cannot hide the commit error.
                logError(new StringBuffer("Could not commit the Hibernate session [").append(getId()).append("]").toString(), e);
                throw new RTXException(e);
            } finally {
                try {
                    session.close();
                } catch (Throwable e) {
                    logError(new StringBuffer("Could not close the Hibernate session [").append(getId()).append("]").toString(), e);
                }
            }
        }
    }
    
    /**
     * Commits a session. If the session is a local instance, used only for the
     * execution of current service, but owned by other service, then is not
     * committed.
     * 
     * @param session Session to finish
     * @param newSession flag indicating if the session is a new one.
     * @throws RTXException in case it fails commit the session.
     */
    protected final void commit(Session session, boolean newSession) throws RTXException {
        // Same ownership rule as commitAndClose, but the session is not closed.
        if (session != null && newSession) {
            try {
                Transaction tx = session.getTransaction();
                if(tx.isActive()) {
                    tx.commit();
                }
            } catch (Throwable e) {
                logError(new StringBuffer("Could not commit the Hibernate session [").append(getId()).append("]").toString(), e);
                throw new RTXException(e);
            }
        }
    }
    
    /**
     * Closes a session. If the session is a local instance, used only for the
     * execution of current service, but owned by other service, then is not
     * closed.
     * 
     * @param session Session to close
     * @param newSession flag indicating if the session is a new one.
     */
    protected final void close(Session session, boolean newSession) {
        // Close failures are logged and swallowed, so this never throws.
        if (session != null && newSession) {
            try {
                session.close();
            } catch (Throwable e) {
                logError(new StringBuffer("Could not close the Hibernate session [").append(getId()).append("]").toString(), e);
            }
        }
    }

    /**
     * Flush and clear a session. If the session is a new one it is only
     * flushed; otherwise it is flushed and then cleared.
     * 
     * @param session Session to finish
     * @param newSession flag indicating if the session is a new one.
     * @throws HibernateException in case it fails to flush and clear the
     *             session.
     */
    protected void flushAndClear(Session session, boolean newSession) throws HibernateException {
        // Both owned and shared sessions are flushed so pending changes reach the database. A
        // failed flush is logged and rethrown, and the session is then not cleared.
        if (session != null) {
            try {
                session.flush();
            } catch (HibernateException e) {
                logError(new StringBuffer("Could not flush the Hibernate session [").append(getId()).append("]").toString(), e);
                throw e;
            }
            if (!newSession) {
            	// a shared session is cleared to prevent the accumulation of loaded instances
                session.clear();
            }
        }
    }

    /**
     * Rollback a session transaction.
     * 
     * @param session Session associated to the transaction to rollback.
     * @param newSession tells if the session is new
     */
    protected void rollback(Session session, boolean newSession) {
        // Only owned sessions with an active transaction are rolled back. Every error is
        // swallowed, so this can run on a failure path without replacing the original exception.
        if (newSession && session != null) {
            try {
            	Transaction tx = session.getTransaction();
            	if(tx.isActive()) {
            		tx.rollback();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Utility method to set an query parameter.
     * 
     * @param query the hibernate query.
     * @param name the query parameter name
     * @param value the value of the parameter as string
     * @param attrId the related attribute ID
     * @param hbService the hibernate service
     * @throws RTXException in case of error
     */
    protected void setQueryParameter(Query query, String name, String value, String attrId, HibernateService hbService) throws RTXException {
        // The string is converted to the model's Java type for attrId and bound with that
        // attribute's Hibernate type, e.g. "42" becomes an Integer when the attribute is an
        // Integer.
        query.setParameter(name, ConvertUtils.convert(value, getManager().getModelService().getAttributeJavaType(attrId)), hbService.getAttributeType(attrId));
    }

}
