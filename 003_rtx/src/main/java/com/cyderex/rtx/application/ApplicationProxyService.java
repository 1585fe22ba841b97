/*
 * Wraps an application-level service in a dynamic proxy that implements only RTXService. Every
 * call is forwarded to the wrapped service, except getManager, which returns the local manager, so
 * that the service appears to belong to the model that uses it.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ApplicationProxyService {
	public static RTXService create(RTXService appService, RTXManager localManager) throws RTXException {
		try {
			InvocationHandler invocationHandler = new ServiceInvocationHandler(appService, localManager);
			ClassLoader classLoader = localManager.getClass().getClassLoader();
			// The proxy class is defined in the local manager's class loader. Its handler
			// constructor is then looked up and invoked.
			Class proxy = Proxy.getProxyClass(classLoader, new Class[]{RTXService.class});
			Constructor constructor = proxy.getConstructor(new Class[]{InvocationHandler.class});
			return (RTXService)constructor.newInstance(new Object[] {invocationHandler});
		}
		catch (Exception e) {
			throw new RTXException(new StringBuffer().append("Unable to proxy the service '").append(appService.getClass()).append("'").toString());
		}
	}
	
	private static class ServiceInvocationHandler implements InvocationHandler{
		private static final String GET_MANAGER_METHOD_NAME = "getManager";
		private final RTXService appService;
		private final RTXManager localManager;
		public ServiceInvocationHandler(RTXService appService, RTXManager localManager) {
			this.appService = appService;
			this.localManager = localManager;
		}
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// This is matched by method name only, so any overload named getManager is also
			// answered with the local manager.
			if(GET_MANAGER_METHOD_NAME.equals(method.getName())) {
				return localManager;
			}
			try {
				return method.invoke(this.appService, args);
			}
			catch (InvocationTargetException e) {
				// The reflective wrapper is unwrapped, so that callers receive the exception
				// actually thrown by the wrapped service.
				throw e.getCause();
			}
		}
		
	}
}
