package com.cyderex.rtx.datasource;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.TransactionAwareService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.TransactionSupport;

import org.dom4j.Element;

/**
 * The base class for {@link Service} directly associated
 * with domain objects, data sources and persistent entities. 
 */
public abstract class OperationDataSourceService extends ComponentDataSourceService
    implements OperationService, TransactionAwareService
{
    /**
     * Create a new service based on the specified service descriptor object and
     * using the specified manager as a parent. 
     */
    protected OperationDataSourceService(String id, RTXManager rtx, Element descr)
        throws RTXException
    {
        super(id, rtx, descr);
        
        // nop.
    }
    
    public void inTransaction(NavigationContext context)
        throws RTXException
    {
        // nop
    }
    
    /**
     * Creates a persister handler bound to the given context.
     */
    protected PersisterHandler createPersisterHandler(NavigationContext context) 
        throws RTXException
    {
        try
        {
            // The validation flag is read from the decorator adapter on every call, so each
            // handler reflects the current setting.
            boolean validate = getAdapter(OperationDecoratorService.class).isDomainModelValidationEnabled(); 
            return new ContextAwarePersisterHandler(domainModel, context, validate, getManager());
        }
        catch (Throwable t)
        {
            // Any failure, including the adapter lookup, surfaces as RTXException with the cause
            // attached.
            throw new RTXException("An error occurred creating the persister handler", t);
        }
    }
    
    protected TransactionHandler getTransactionHandler(NavigationContext context)
    {
        // The handler is looked up from the navigation context on every call; nothing is cached on
        // the service.
        return TransactionSupport.getTransactionHandler(context);
    }

    /**
     * Commits a data-source session.
     */
    protected void commitSession(DataSourceSession session)
        throws RTXException
    {
        // A null session is a no-op, so callers can pass a session that was never opened.
        if ( session != null )
        {
            try
            {
                session.commit();
            }
            catch (Throwable t)
            {
                throw new RTXException("An error occurred committing the data-source session", t);
            }
        }
    }

    /**
     * Rollbacks a data-source session.
     */
    protected void rollbackSession(DataSourceSession session)
    {
        if ( session != null )
        {
            // Failures here are not wrapped in RTXException and propagate as thrown.
            session.rollback();
        }
    }
}
