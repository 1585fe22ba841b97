package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationDecoratorService;

/**
 * Collection of utility methods for adapters
 */
public class Adapters {
    
    private Adapters() {
        // private constructor
    }

    /**
     * Tries the service itself first, then the decorator registered under its id plus
     * RTX_KEY_SUFFIX, e.g. "m1" looks up "m1.params". Any other class gives null.
     */
    public static <T> T getServiceAdapter(Service service, Class<T> clazz, RTXManager rtx) throws RTXException {
        // first try if the service itself is an adapter
        if(clazz.isInstance(service))
            return clazz.cast(service);
        
        // second check if we can handle the adapter
        if(clazz==OperationDecoratorService.class) {
            return (T) rtx.getService(service.getId()+DecoratorService.RTX_KEY_SUFFIX);
        }
        if(clazz==DecoratorService.class) {
            return (T) rtx.getService(service.getId()+DecoratorService.RTX_KEY_SUFFIX);
        }
        
        return null;
    }

}
