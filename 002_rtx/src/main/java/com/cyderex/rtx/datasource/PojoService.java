/*
 * Builds a POJO data-source whose class bean repositories are kept either in the application
 * context or in the current session, chosen once in the constructor from the data-source model's
 * duration. The constructor finds the model under the service id, picks one of the two nested
 * locators and hands it to the PojoDataSource, which later asks that locator for a repository by
 * id. Both locators create a repository on the first request and store it under a prefixed key, so
 * later requests in the same scope share it. dispose releases the data-source and only logs a
 * failure.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.model.Duration;
import com.cyderex.data.model.PojoDataSourceModel;
import com.cyderex.data.pojo.ClassBeanRepository;
import com.cyderex.data.pojo.ClassBeanRepositoryLocator;
import com.cyderex.data.pojo.PojoDataSource;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ThreadLocalContext;

import org.dom4j.Element;

/**
 * A {@link Service} accessing a POJO data-source.
 */
public class PojoService extends DataSourceService
{
    private PojoDataSource dataSource;

    /**
     * Creates a new service based on the specified descriptor and using the
     * specified parent manager. 
     */
    public PojoService(String id, RTXManager rtx, Element descr)
        throws RTXException
    {
        super(id, rtx, descr);
        
        // The model is looked up under this service's own id and cast to the POJO model type; a
        // model of another kind fails the cast, and a missing model fails at getDuration with a
        // NullPointerException.
        PojoDataSourceModel dataSourceModel = 
            (PojoDataSourceModel) rtx.getModelService().getDomainModel().getDataSourceModel(id);
        
        ClassBeanRepositoryLocator classBeanRepositoryLocator;
        // Only VOLATILE_APPLICATION keeps repositories at application level, shared by all
        // sessions; every other duration keeps one repository per session.
        if (Duration.VOLATILE_APPLICATION == dataSourceModel.getDuration())
        {
            classBeanRepositoryLocator = 
                new ApplicationClassBeanLocator(getManager());
        }
        else
        {
            // Holds no state: the session is resolved through the calling thread each time locate
            // runs, not when the locator is built.
            classBeanRepositoryLocator = 
                new SessionClassBeanLocator();
        }
        
        this.dataSource = new PojoDataSource(
            dataSourceModel, 
            classBeanRepositoryLocator
            );
    }
    
    /**
     * Gets the associated POJO data-source.
     */
    public PojoDataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * Disposes the service, freeing the associated POJO data-source.
     */
    public void dispose() 
    {
        try
        {
            this.dataSource.dispose();
        }
        catch (Exception e)
        {
            // The failure is logged with the service id and not rethrown, so dispose never passes
            // an exception to its caller.
            logError("Unable to dispose the POJO service " + getId(), e);
        }
    }
    
    /**
     * A class bean repository locator that relies on an WRTX application to
     * store class bean repositories.
     */
    private static class ApplicationClassBeanLocator
        implements ClassBeanRepositoryLocator
    {
        private RTXManager rtx;
        
        ApplicationClassBeanLocator(RTXManager rtx)
        {
            this.rtx = rtx;
        }
        
        public ClassBeanRepository locate(String id)
        {
            // The key is the prefix plus the id, e.g. id "orders" gives
            // "com.cyderex.data.ds.orders".
            String key = "com.cyderex.data.ds." + id;
            // First lookup without a lock, so once the repository exists callers return it without
            // synchronizing.
            ClassBeanRepository classBeanRepository = 
                (ClassBeanRepository) rtx.getApplicationContext().get(key);
            
            if ( classBeanRepository == null )
            {   
                // Lock on the application context and look again: another thread may have stored a
                // repository between the first lookup and taking the lock, and the second check
                // stops two repositories being created for one key.
                synchronized (rtx.getApplicationContext())
                {
                    classBeanRepository = 
                        (ClassBeanRepository) rtx.getApplicationContext().get(key);
                    if ( classBeanRepository == null )
                    {
                        classBeanRepository = new ClassBeanRepository(); 
                        rtx.getApplicationContext().set(key, classBeanRepository);
                    }
                }
            }
            
            return classBeanRepository;
        }   
    }
    
    /**
     * A class bean repository locator that relies on an WRTX session to
     * store class bean repositories.
     */
    private static class SessionClassBeanLocator
        implements ClassBeanRepositoryLocator
    {
        public ClassBeanRepository locate(String id)
        {
            // Same key scheme as the application locator, but the map belongs to the session of
            // the calling thread, so each session gets its own repository.
            String key = "com.cyderex.data.ds." + id;
            ClassBeanRepository classBeanRepository = 
                (ClassBeanRepository) ThreadLocalContext.getSessionContext().get(key);
            if ( classBeanRepository == null )
            {   
                // Same lock-and-recheck on the session context, so concurrent requests within one
                // session end up with a single repository.
                synchronized (ThreadLocalContext.getSessionContext())
                {
                    classBeanRepository = 
                        (ClassBeanRepository) ThreadLocalContext.getSessionContext().get(key);
                    if ( classBeanRepository == null )
                    {
                        classBeanRepository = new ClassBeanRepository(); 
                        ThreadLocalContext.getSessionContext().set(key, classBeanRepository);
                    }
                }
            }
            
            return classBeanRepository;
        }   
    }
}
