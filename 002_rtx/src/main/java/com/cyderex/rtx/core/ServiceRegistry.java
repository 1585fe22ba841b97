package com.cyderex.rtx.core;

import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.UncollectableService;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The service registry stores registered services. The service registry can be
 * dedicated to one thread (lightweight) or can be shared between threads or
 * even among multiple web applications (heavyweight).
 */
public class ServiceRegistry {

    private static final Log LOG = LogFactory.getLog(ServiceRegistry.class);

    /**
     * Provider of new service objects.
     */
    private final ServiceProvider serviceProvider;

    /**
     * A map (holding soft references when {@linkplain #useSoftReference}) of
     * services.
     */
    private final Map<String, Object> serviceMap;

    /**
     * A map handling the existence of a descriptor on the descriptor provider
     * associated with a service.
     */
    private final Map<String, Boolean> serviceExistenceMap;

    /**
     * Whether to use soft references for services.
     */
    private final boolean useSoftReference;

    /**
     * Create a service registry handling underlying soft references only when
     * configured.
     * 
     * @param serviceProvider
     *            the service provider
     * @param useSoftReference
     *            if <code>true</code> services will be kept using soft
     *            references
     */
    public ServiceRegistry(ServiceProvider serviceProvider,
            boolean useSoftReference) {
        // Both maps are plain HashMaps; every method that reads or writes either of them holds the
        // serviceMap monitor.
        this.serviceProvider = serviceProvider;
        this.useSoftReference = useSoftReference;
        serviceMap = new HashMap<String, Object>();
        serviceExistenceMap = new HashMap<String, Boolean>();
    }

    /**
     * Returns the service described by the specified <b>id</b>.
     * 
     * @param id
     *            the service id
     * @return the service
     * @throws RTXException
     *             if the service was not found
     */
    public Service getService(String id) throws RTXException {
        // Lookup, creation and registration run under one lock so that two threads asking for the
        // same id cannot both create it and have the second registration throw. registerService
        // re-enters the same reentrant monitor.
        synchronized(serviceMap){
            Service ret = _getService(id);
            // Null is returned both for an id never loaded and for a soft reference already
            // cleared by the collector; either way a fresh service is created.
            if (ret == null) {
                ret = serviceProvider.createServiceFromDescr(id);
                registerService(id, ret);
            }
            return ret;
        }
    }    

    /**
     * Returns the service described by the specified <b>id</b>.
     * 
     * @param id
     *            the service id
     * @param clazz
     *            service class
     * @return the service
     * @throws RTXException
     *             if the service was not found
     */
    public Service getService(String id, Class<? extends Service> clazz) throws RTXException {
        synchronized(serviceMap){
            Service ret = _getService(id);
            if (ret == null) {
                ret = serviceProvider.createServiceFromClass(clazz, id, null, id);
                registerService(id, ret);
            }        
            return ret;
        }
    }

    /**
     * Returns if a services with the specified id exists. This method doesn't
     * verify if the service is really registered or not (instead
     * {@link #serviceLoaded(String)} method does it).
     * 
     * @param id
     *            the service id
     * @return true if the service exists
     */
    public boolean serviceExists(String id) {
        synchronized (serviceMap) {
            // A null or empty id is reported as absent without consulting the provider.
            if (id == null || "".equals(id)) {
                return false;
            }
            // Any entry counts, even a soft reference whose service has already been collected.
            if (serviceMap.containsKey(id)) {
                return true;
            }
            // The provider's answer, positive or negative, is cached until dispose, so later
            // descriptor changes for that id are not seen.
            Boolean exists = this.serviceExistenceMap.get(id);
            if (exists == null) {
                synchronized (this.serviceExistenceMap) {
                    exists = this.serviceExistenceMap.get(id);
                    if (exists == null) {
                        exists = this.serviceProvider.descriptorExists(id);
                        this.serviceExistenceMap.put(id, exists);
                    }
                }
            }
            return exists;
        }
    }

    /**
     * Checks if a service is currently loaded in this registry under the given
     * <b>id</b>.
     * 
     * @param id
     *            the service id
     * @return true if the service is loaded
     */
    public boolean serviceLoaded(String id) {
        synchronized(serviceMap){
            return this.serviceMap.containsKey(id);
        }
    }

    /**
     * Verifies whether the service <b>id</b> is an instance of the given
     * service class.
     * 
     * @param id
     *            the service id
     * @param type
     *            the service type
     * @return true if the service is an instance of the given type
     * @throws RTXException
     *             if the service cannot be obtained
     */
    public boolean isCompatibleServiceType(String id, Class type)
            throws RTXException {
        // Not a pure check: getService creates and registers the service if it is not loaded yet.
        Service service = getService(id);
        if (service == null) {
            return false;
        }
        return type.isAssignableFrom(service.getClass());
    }

    /**
     * Returns the service described by the <b>id</b>, if it is loaded.
     * 
     * @param id
     *            the service id
     * @return the associated service
     */
    private Service _getService(String id) {
        Object ret = this.serviceMap.get(id);
        // In soft mode this yields null once the collector has cleared the reference.
        if (ret instanceof Reference) {
            return (Service) ((Reference) ret).get();
        } else {
            return (Service) ret;
        }
    }

    /**
     * Registers the given <b>service</b> under the given <b>serviceId</b>. If a
     * service with the given <b>serviceId</b> is already contained, a
     * {@link RTXException} is thrown.
     * 
     * @param serviceId
     *            the service id
     * @param service
     *            the service
     * @throws RTXException
     *             if the service is already loaded
     */
    public void registerService(String serviceId, Service service)
            throws RTXException {
        synchronized (this.serviceMap) {
            if (this.serviceMap.containsKey(serviceId)) {
                Object ref = this.serviceMap.get(serviceId);
                // Only a slot whose soft reference has been cleared may be overwritten; a live
                // soft entry or a strongly held service makes this throw.
                boolean isCollectedService = ref instanceof Reference && ((Reference) ref).get() == null;             
                if (!isCollectedService) {
                    throw new RTXException("Service '" + serviceId
                            + "' already registered");
                }
            }
            if (this.useSoftReference) {
                // Uncollectable services are held strongly even in soft mode, so their entries are
                // never cleared.
                if (service instanceof UncollectableService) {
                    this.serviceMap.put(serviceId, service);
                } else {
                    this.serviceMap.put(serviceId, new SoftReference<Service>(
                            service));
                }            
            } else {
                this.serviceMap.put(serviceId, service);
            }
        }
    }

    /**
     * Disposes the service registry by disposing the present active services.
     */
    public void dispose() {
        synchronized(serviceMap){
            // handle disposing the service and finalizing them really
            for (Iterator<Object>  i = this.serviceMap.values().iterator(); i.hasNext();) {
                Object tmp = i.next();
                if (tmp instanceof Reference) {
                    tmp = ((Reference)tmp).get();
                }
                // A cleared reference gives null here and fails this test, so collected services
                // are skipped rather than disposed.
                if ( tmp instanceof Service) {
                    Service service = (Service)tmp;
                    String id = service.getId();
                    String name = service.getName();
                    // Throwable is caught so that one failing service does not stop the remaining
                    // ones from being disposed.
                    try {
                        service.dispose();
                    } catch (Throwable e) {
                        String preamble = '[' + id + "][" + name + ']';
                        LOG.warn(preamble
                                + "Exception occurred disposing the runtime service", e);
                    }
                }
            }        
            // Cleared only after the loop, because the loop iterates over the map's values view.
            this.serviceMap.clear();
            this.serviceExistenceMap.clear();
            // Only a request to the JVM; collection is not guaranteed to run.
            System.gc();
        }
    }

    /**
     * Returns currently referenced services contained in the registry. Some of
     * them may have been collected so the number could not be indicative of
     * real loaded services.
     * 
     * @return referenced services
     */
    public int getReferencedServices() {
        synchronized(serviceMap){
            return this.serviceMap.size();
        }
    }

    /**
     * Returns the number of loaded services in the registry.
     * 
     * @return loaded services
     */
    public int getLoadedServices() {
        synchronized (this.serviceMap) {
            int cnt = 0;
            // Without soft references every entry is a live service, so nothing is subtracted.
            if (this.useSoftReference) {
                Iterator iter = this.serviceMap.values().iterator();
                while( iter.hasNext() ) {
                    Object o = iter.next();
                    if ( o instanceof Reference ) {
                        if ( ((Reference)o).get() == null ) {
                            ++cnt;
                        }
                    }
                }
            }
            // Example: 5 entries of which 2 soft references are cleared gives 5 - 2 = 3 loaded
            // services.
            return getReferencedServices()-cnt;          
        }
    }    

}
