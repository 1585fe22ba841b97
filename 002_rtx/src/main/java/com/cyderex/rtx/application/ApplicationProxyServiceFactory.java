/*
 * Wraps a service owned by another runtime manager in a JDK dynamic proxy implementing Service.
 * Callers calling getManager get the local manager, while every other call runs on the wrapped
 * service.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ApplicationProxyServiceFactory {

  public static Service create(Service service, RTXManager localManager) throws RTXException {
    try {
      ServiceInvocationHandler handler = new ServiceInvocationHandler(
          service, localManager);
      // Only the Service interface is proxied, so the result cannot be cast to the wrapped
      // object's class or its other interfaces. The proxy class is defined in the local manager's
      // class loader.
      Class<?> proxyClass = Proxy.getProxyClass(localManager.getClass()
          .getClassLoader(), Service.class);
      Constructor<?> constructor = proxyClass
          .getConstructor(new Class[] { InvocationHandler.class });
      return (Service) constructor.newInstance(new Object[] { handler });
    } catch (Exception e) {
      throw new RTXException(
          "Unable to proxy the service '" + service.getClass() + "'");
    }
  }

  private static class ServiceInvocationHandler implements InvocationHandler {

    private final static String GET_MANAGER_METHOD_NAME = "getManager";

    private final Service appService;
    private final RTXManager localManager;

    public ServiceInvocationHandler(Service appService, RTXManager localManager) {
      this.appService = appService;
      this.localManager = localManager;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable {
      // Matched by name only, so any Service method called getManager returns the local manager
      // whatever its parameters.
      if (GET_MANAGER_METHOD_NAME.equals(method.getName())) {
        return this.localManager;
      }
      try {
        return method.invoke(this.appService, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }
  
}
