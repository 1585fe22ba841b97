/*
 * Caches runtime services by id and builds each one on first request through ServiceProvider,
 * either from its descriptor or from a given class, then registers it. All access to the cache is
 * guarded by the serviceMap monitor, so lookup, creation and registration in getService happen
 * atomically for one id. With soft references enabled, entries other than RTXUncollectableService
 * instances are wrapped in SoftReference, so the collector may clear them and a later getService
 * call rebuilds the service. A second map remembers whether a descriptor exists, so repeated
 * existence checks avoid reopening the resource, and dispose empties both maps.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceRegistry {
    
    /** The logger. */
    private static final Log LOG = LogFactory.getLog(ServiceRegistry.class);
    
    /** The service provider. */
    private final ServiceProvider serviceProvider;
    
    /**
     * The registered services.
     * Map<String, RTXService> or Map<String, SoftReference(RTXService)>
     */
    private final Map serviceMap;
    
    /**
     * The registered service descriptor (existence).
     * Map<String, Boolean>
     */
    private final Map serviceExistenceMap;
    
    /**
     * When true, registered services other than RTXUncollectableService are held through
     * SoftReference values, so serviceMap may contain keys whose reference has been cleared.
     */
    private final boolean useSoftReference;
    
    public ServiceRegistry(ServiceProvider serviceProvider, boolean useSoftReference) {
        this.serviceProvider = serviceProvider;
        this.useSoftReference = useSoftReference;
        serviceMap = new HashMap();
        serviceExistenceMap = new HashMap();
    }
    
    /**
     * Returns the cached service or builds it from its descriptor. A cleared soft reference reads
     * as null here, so the service is rebuilt, and registerService accepts the replacement because
     * the old entry counts as collected. Provider failures propagate and nothing is registered.
     */
    public RTXService getService(String id) throws RTXException {
        synchronized (serviceMap) {
            RTXService service = _getService(id);
            if (service == null) {
                service = serviceProvider.createServiceFromDescr(id);
                registerService(id, service);
            }
            return service;
        }
    }
    
    public RTXService getService(String id, Class clazz) throws RTXException {
        synchronized (serviceMap) {
            RTXService service = _getService(id);
            if (service == null) {
                // No descriptor element is passed, and the id also serves as the path shown in
                // error messages.
                service = serviceProvider.createServiceFromClass(clazz, id, null, id);
                registerService(id, service);
            }
            return service;
        }
    }
    
    /**
     * Null or empty ids return false. Loaded ids return true without touching the descriptor.
     * Otherwise the first check for an id asks the provider and caches the Boolean, false
     * included, so a descriptor added later is not seen until dispose clears the cache.
     */
    public boolean serviceExists(String id) {
        synchronized (serviceMap) {
            if (id == null || "".equals(id)) {
                return false;
            } else if (serviceMap.containsKey(id)) {
                return true;
            } else {
                Boolean existence = (Boolean) serviceExistenceMap.get(id);
                if (existence == null) {
                    synchronized (serviceExistenceMap) {
                        existence = (Boolean) serviceExistenceMap.get(id);
                        if (existence == null) {
                            existence = serviceProvider.descriptorExists(id);
                            serviceExistenceMap.put(id, existence);
                        }
                    }
                }
                return Boolean.TRUE.equals(existence);
            }
        }
    }
    
    public boolean serviceLoaded(String id) {
        synchronized (serviceMap) {
            return serviceMap.containsKey(id);
        }
    }
    
    /**
     * Checks if the type of the specified service is compatible with the specified class.
     */
    public boolean isCompatibleServiceType(String id, Class type) throws RTXException {
        RTXService service = getService(id);
        if (service == null) {
            return false;
        }
        return type.isAssignableFrom(service.getClass());
    }

    public boolean isServiceLoaded(String serviceId) {
        synchronized (serviceMap) {
            return serviceMap.containsKey(serviceId);
        }
    }

    /**
     * Callers must hold the serviceMap lock. Returns null both for unknown ids and for entries
     * whose soft reference has been cleared.
     */
    private RTXService _getService(String id) {
        Object obj = serviceMap.get(id);
        if (obj instanceof Reference) {
            return (RTXService)((Reference)obj).get();
        } else {
            return (RTXService) obj;
        }
    }
        
    /**
     * Rejects a duplicate id unless the existing entry is a cleared soft reference, in which case
     * the new service overwrites it. The lock is reentrant, so getService can call this while
     * already holding it.
     */
    public void registerService(String id, RTXService service) throws RTXException {
        synchronized (serviceMap) {
            if (serviceMap.containsKey(id)) {
                Object registeredService = serviceMap.get(id);
                boolean isCollectedService = 
                    (registeredService instanceof Reference) && ((Reference) registeredService).get() == null; 
                if (!isCollectedService) 
                    throw new RTXException("Service '" + id + "' already registered");
            }
            if (useSoftReference) {
                if (service instanceof RTXUncollectableService) {
                    serviceMap.put(id, service);
                } else {
                    serviceMap.put(id, new SoftReference(service));
                }
            } else {
                serviceMap.put(id, service);
            }
        }
    }  
    
    public void unregisterService(String id) throws RTXException {
        synchronized (serviceMap) {
            // The entry is removed before dispose runs, so the id is gone even if dispose throws.
            // A cleared reference yields null, and then nothing is disposed.
            Object service = serviceMap.remove(id);
            if (service instanceof Reference) {
                service = ((Reference) service).get();
            }
            if (service instanceof RTXService) { 
                ((RTXService) service).dispose();
            }
        }
    }

    /**
     * Dispose all the services.
     */
    public void dispose() {
        synchronized (serviceMap) {
            // Cleared references are skipped. A failure while disposing one service is logged, and
            // the loop goes on to the rest.
            Collection services = serviceMap.values(); 
            for (Iterator i = services.iterator(); i.hasNext();) {
                Object obj = i.next();
                if (obj instanceof Reference) {
                    obj = ((Reference) obj).get();
                }
                if (obj instanceof RTXService) {
                    RTXService service = (RTXService) obj;
                    String id = service.getId();
                    String name = service.getName();
                    try {
                        service.dispose();
                    } catch (Throwable e) {
                        String preamble = '['+id+"][" + name + ']';
                        LOG.warn(preamble + "Exception occurred disposing the runtime service", e);
                    }
                }
            }
            serviceMap.clear();
            serviceExistenceMap.clear();
            // suggest to clean garbage soft/cached references
            System.gc();
        }
    }
    
    public int getReferencedServices() {
        synchronized (serviceMap) {
            return serviceMap.size();
        }
    }
    
    /**
     * Subtracts cleared soft references from the entry count. For example, 5 entries of which 2
     * were cleared gives 3. Without soft references this equals getReferencedServices.
     */
    public int getLoadedServices() {
        synchronized (serviceMap) {
            int collected = 0;
            if (useSoftReference) {
                for (Iterator iter = serviceMap.values().iterator(); iter.hasNext();) {
                    Object o = iter.next();
                    if (o instanceof Reference && ((Reference) o).get() == null) {
                        collected++;
                    }
                }
            }
            return getReferencedServices() - collected;
        }
    }
}
