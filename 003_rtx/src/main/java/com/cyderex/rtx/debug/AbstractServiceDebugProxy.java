/*
 * Base for debug proxies around an AbstractService: the constructor obtains the real service from
 * _initDelegate and keeps it in _delegate. Handler, a javassist MethodHandler, serves proxy calls
 * in two ways. For _initDelegate, it builds an instance of the delegate class from a constructor
 * with matching parameter types. For any other method, it reads _delegate reflectively from the
 * proxy and resolves the same-named public method on the delegate class. It then passes that call
 * to the wrapped handler when the filter accepts the method, or invokes it directly otherwise.
 */
package com.cyderex.rtx.debug;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;

import org.dom4j.Element;

abstract class AbstractServiceDebugProxy {

   static final Method INIT_DELEGATE_METHOD;
   static final Field DELEGATE_FIELD;

   protected final AbstractService _delegate;

   static {
      try {
         // Resolved once by exact name and signature; if either lookup fails, the class cannot
         // initialize.
         INIT_DELEGATE_METHOD = AbstractServiceDebugProxy.class.getDeclaredMethod("_initDelegate",
               new Class[] { String.class, RTXManager.class, Element.class });
         DELEGATE_FIELD = AbstractServiceDebugProxy.class.getDeclaredField("_delegate");
      } catch (Throwable e) {
         throw new RuntimeException(e);
      }
   }

   public AbstractServiceDebugProxy(String id, RTXManager rtx, Element descriptor) {
      // _delegate is final and assigned only here, so Handler can later read it from any proxy
      // through DELEGATE_FIELD.
      this._delegate = this._initDelegate(id, rtx, descriptor);
   }

   protected abstract AbstractService _initDelegate(String id, RTXManager rtx, Element descriptor);

   static final MethodHandler newMethodHandler(Class delegateClass, MethodFilter filter, MethodHandler handler) {
      return new Handler(delegateClass, filter, handler);
   }

   private static final class Handler implements MethodHandler {

      private final Class delegateClass;
      private final MethodFilter filter;
      private final MethodHandler handler;

      Handler(Class delegateClass, MethodFilter filter, MethodHandler handler) {
         if (delegateClass == null)
            throw new NullPointerException("delegateClass");
         if (filter == null)
            throw new NullPointerException("filter");
         if (handler == null)
            throw new NullPointerException("handler");
         this.delegateClass = delegateClass;
         this.filter = filter;
         this.handler = handler;
      }

      public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
         if (AbstractServiceDebugProxy.INIT_DELEGATE_METHOD.equals(thisMethod))
            return this.delegateClass.getConstructor(thisMethod.getParameterTypes()).newInstance(args);
         final Object handlerSelf = AbstractServiceDebugProxy.DELEGATE_FIELD.get(self);
         // getMethod searches public methods, including inherited ones, so each proxied method
         // must exist publicly on the delegate class or NoSuchMethodException is thrown.
         final Method handlerProceed = this.delegateClass.getMethod(thisMethod.getName(), thisMethod.getParameterTypes());
         if (this.filter == null || this.filter.isHandled(thisMethod))
            return this.handler.invoke(handlerSelf, thisMethod, handlerProceed, args);
         try {
            return handlerProceed.invoke(handlerSelf, args);
         } catch (InvocationTargetException e) {
            // Rethrows the delegate's own exception so callers see it as if they had called the
            // service directly.
            throw e.getCause();
         }
      }

   }

   static final MethodFilter newMethodFilter(MethodFilter filter) {
      // Returns the shared Filter, which reports every method as handled.
      return Filter.INSTANCE;
   }

   private static final class Filter implements MethodFilter {

      static final Filter INSTANCE = new Filter();

      Filter() {
      }

      public boolean isHandled(Method m) {
         return true;
      }

   }

}
