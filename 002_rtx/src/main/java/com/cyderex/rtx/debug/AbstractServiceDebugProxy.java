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
  /**
   * Handler.invoke compares each intercepted method with this handle to recognise the
   * delegate-creation call made from the constructor.
   */
  static final Method INIT_DELEGATE_METHOD;
  static final Field DELEGATE_FIELD;
  
  static {
    try {
      INIT_DELEGATE_METHOD = AbstractServiceDebugProxy.class.getDeclaredMethod(
              "_initDelegate", new Class[] { String.class, RTXManager.class, Element.class });
      DELEGATE_FIELD = AbstractServiceDebugProxy.class.getDeclaredField("_delegate");
    }
    catch (Throwable e) {
      // A failed lookup is rethrown unchecked, so loading the class fails instead of leaving these
      // handles null.
      throw new RuntimeException(e);
    }
  }

  protected final AbstractService _delegate;

  public AbstractServiceDebugProxy(String id, RTXManager rtx, Element descr) {
    // The delegate is fixed once here and never reassigned.
    _delegate = _initDelegate(id, rtx, descr);
  }
  
  protected abstract AbstractService _initDelegate(String id, RTXManager rtx, Element descr);
  
  static final MethodHandler newMethodHandler(Class delegateClass, 
                                              MethodFilter filter,
                                              MethodHandler handler) {
    return new Handler(delegateClass, filter, handler);
  }
  
  private static final class Handler implements MethodHandler {
    private final Class delegateClass;
    private final MethodFilter filter;
    private final MethodHandler handler;

    Handler(Class delegateClass, 
            MethodFilter filter,
            MethodHandler handler) {
      if (delegateClass == null) throw new NullPointerException("delegateClass");
      if (filter == null) throw new NullPointerException("filter");
      if (handler == null) throw new NullPointerException("handler");
      this.delegateClass = delegateClass;
      this.filter = filter;
      this.handler = handler;
    }

    /**
     * The first branch answers the constructor's _initDelegate call. Any other call is redirected
     * to the delegate read from the proxy's _delegate field, using the delegate class's own method
     * of the same name and parameter types.
     */
    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
      Object handlerSelf;
      Method handlerProceed;
      if (INIT_DELEGATE_METHOD.equals(thisMethod)) {
        // Needs a public constructor of delegateClass taking (String, RTXManager, Element), and
        // passes the proxy constructor's arguments unchanged.
        return delegateClass.getConstructor(thisMethod.getParameterTypes()).newInstance(args);
      }
      else {
        handlerSelf = DELEGATE_FIELD.get(self);
        // getMethod finds only public methods, so each forwarded method must be public on
        // delegateClass with matching parameter types.
        handlerProceed = delegateClass.getMethod(thisMethod.getName(), thisMethod.getParameterTypes());
        if ((filter == null) || filter.isHandled(thisMethod)) {
          // The handler receives the delegate as self and the delegate's own method as proceed, so
          // calling proceed reaches the real service instead of looping back into the proxy.
          return handler.invoke(handlerSelf, thisMethod, handlerProceed, args);
        }
        else {
          try {
            return handlerProceed.invoke(handlerSelf, args);
          }
          catch (InvocationTargetException e) {
            // Unwrapped so callers of the proxy see the delegate's own exception, not the
            // reflection wrapper.
            throw e.getCause();
          }
        }
      }
    }
  }

  static final MethodFilter newMethodFilter(final MethodFilter filter) {
    return Filter.INSTANCE;
  }
  
  private static final class Filter implements MethodFilter {
    static final Filter INSTANCE = new Filter();

    public boolean isHandled(Method m) {
      // Accepts every method, so every call is routed through Handler.
      return true;
    }
  }

}
