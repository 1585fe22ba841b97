/*
 * Wrapper that holds an object and routes property access and method calls through a meta class.
 * Without an assigned meta class it uses the wrapped object's own meta class and hands it the bare
 * object. Once one is set through setMetaClass, it hands over the wrapper itself, which
 * ProxyDelegatingMetaClass unwraps. makeTypedWrapper uses Javassist to generate a subclass that
 * also implements a given interface, so the wrapper can be passed where that type is required. The
 * generated constructor is cached per interface.
 */
package com.cyderex.rtx.groovy;

import groovy.lang.MetaClass;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javassist.util.proxy.ProxyFactory;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.wrappers.Wrapper;

public class ProxyWrapper extends Wrapper {
	/**
	 * Static cache from interface to the generated proxy class's (Object, Class) constructor,
	 * shared by all callers.
	 */
	private static final Map wrapperConstructors = new HashMap();
	private final Object wrapped;
	private MetaClass metaClass = null;
	
    public ProxyWrapper(Object wrapped, Class constrainedType) {
        super(constrainedType);
        this.wrapped = wrapped;
    }

    public Object unwrap() {
        return wrapped;
    }
    
    protected Object getWrapped() {
        return wrapped;
    }

    protected MetaClass getDelegatedMetaClass() {
        return null;
    }
    
    public Object getProperty(String property) {
        // With no assigned meta class the call goes to the wrapped object directly. With one, the
        // wrapper is passed, so the assigned meta class sees its own proxy and can apply its
        // rules.
        return getMetaClass().getProperty(metaClass == null ? wrapped : this, property);
    }

    public void setProperty(String property, Object newValue) {
        getMetaClass().setProperty(metaClass == null ? wrapped : this, property, newValue);
    }

    public Object invokeMethod(String name, Object args) {
         return getMetaClass().invokeMethod(metaClass == null ? wrapped : this, name, args);
    }
    
    public MetaClass getMetaClass() {
    	// The default is resolved on every call, so any change to the wrapped object's meta class
    	// is picked up.
    	if (metaClass == null)
    		return InvokerHelper.getMetaClass(wrapped);
    	return metaClass;
    }
    
    public void setMetaClass(MetaClass metaClass) {
    	this.metaClass = metaClass;
    }
    
    /**
     * Class objects are loaded by name once and reused on later cache misses.
     */
    static Class cachedProxyWrapperClass;
    static Class cachedObjectClass;
    static Class cachedClassClass;
    
    // Builds a proxy subclass of ProxyWrapper implementing the given interface; constructors are cached per interface
    public static ProxyWrapper makeTypedWrapper(Object wrapped, Class interf) {
    	try {
			// Only on a cache miss is a proxy class generated; later calls for the same interface
			// reuse the stored constructor.
			Constructor ctor = (Constructor) wrapperConstructors.get(interf);
			if (ctor == null) {
				ProxyFactory factory = new ProxyFactory();
				Class wrapperClass = cachedProxyWrapperClass;
				if (wrapperClass == null)
				{
					try {
						wrapperClass = Class.forName("com.cyderex.rtx.groovy.ProxyWrapper");
					}
					catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					cachedProxyWrapperClass = wrapperClass;
				}
				factory.setSuperclass(wrapperClass);
				// The generated class extends ProxyWrapper and implements interf, so instances
				// pass type checks against the interface.
				factory.setInterfaces(new Class[] {interf});
				Class proxyClass = factory.createClass();
				Class[] ctorParamTypes = new Class[2];
				Class objectClass = cachedObjectClass;
				if (objectClass == null)
				{
					try {
						objectClass = Class.forName("java.lang.Object");
					}
					catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					cachedObjectClass = objectClass;
				}
				ctorParamTypes[0] = objectClass;
				Class classClass = cachedClassClass;
				if (classClass == null)
				{
					try {
						classClass = Class.forName("java.lang.Class");
					}
					catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					cachedClassClass = classClass;
				}
				ctorParamTypes[1] = classClass;
				// The lookup targets the (Object, Class) signature, which matches ProxyWrapper's
				// own constructor.
				ctor = proxyClass.getConstructor(ctorParamTypes);
				wrapperConstructors.put(interf, ctor);
			}
			// interf is also passed as the constrained type, so the Wrapper reports the interface
			// as its type.
			return (ProxyWrapper) ctor.newInstance(wrapped, interf);
    	}
    	catch (Throwable e) {
    		// Any failure during class generation, constructor lookup or instantiation is rethrown
    		// unchecked, with the original exception as the cause.
    		throw new RuntimeException(e);
    	}
    }
}
