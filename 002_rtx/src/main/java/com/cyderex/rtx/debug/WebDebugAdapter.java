/*
 * Connects the Web runtime to a debug agent so the debugger can follow requests, scheduled jobs,
 * navigation links and service calls. Lifecycle hooks open and close agent threads and frames.
 * Service classes are replaced by javassist subclasses whose handlers push a frame around page
 * computes, component executions and module executions. A per-thread AdaptContext holds the stack
 * of open computes and the state of the current link; component handlers read the top of that
 * stack to choose their location type and where to record results. Calls must be paired
 * (start/finish, push/pop), and the proxied handlers pop in finally blocks.
 */
package com.cyderex.rtx.debug;

import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.debug.profile.DebugProfiles;
import com.cyderex.debug.profile.IDebugProfile;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.LocalRef;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.debug.thread.ScopeProvider;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.actions.DefaultActionService;
import com.cyderex.rtx.components.CachedViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.MapAdapter;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.debug.ComponentInputsValueHandler.ComponentInputsReference;
import com.cyderex.rtx.debug.ComponentResultsValueHandler.ComponentResultsCollection;
import com.cyderex.rtx.page.PageService;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;

public final class WebDebugAdapter {

  /**
   * Key under which one adapter per application context is stored, so every thread of that runtime
   * shares the same adapter and proxy cache.
   */
  private static final String DEBUG_ADAPTER_CONTEXT_KEY =
      "com.cyderex.rtx.debug.WEB_DEBUG_ADAPTER";

  private static final Log LOG = LogFactory.getLog(WebDebugAdapter.class);

  /**
   * Adapter with no agent: isDebugEnabled is false, so each hook returns at once,
   * propagatedParameter hands back its value and wrapServiceClass returns classes unchanged.
   */
  private static final WebDebugAdapter FAKE_DEBUG_ADAPTER = new WebDebugAdapter(null, null);

  private final DebugAgent debugAgent;

  /**
   * Remembers, per thread, which adapter getInstance last returned, so getActiveInstance can find
   * it without the runtime.
   */
  private static final ThreadLocal<WebDebugAdapter> ACTIVE_DEBUG_ADAPTER = new SafeThreadLocal("ACTIVE_DEBUG_ADAPTER");

  /**
   * Maps a service class to a WeakReference to its proxy class, so neither key nor value keeps a
   * class alive; access is guarded by locking the map itself.
   */
  private final Map proxyCache = new WeakHashMap();

  private final ScopeProvider scopeProvider;

  static {
    try {
      // A registration failure is logged, not thrown, so loading this class still succeeds.
      DebugProfiles.register(WebDebugProfile.INSTANCE);
    } catch (Exception e) {
      LOG.error("Error registering Web debug profiles", e);
    }
  }

  private WebDebugAdapter(RTXManager rtx, DebugAgent debugAgent) {
    if (debugAgent != null) {
      // All hooks and handlers below call the agent through this StackBalanceAdapter wrapper,
      // never the raw agent.
      this.debugAgent = new StackBalanceAdapter(debugAgent);
      this.scopeProvider = new WebScopeProvider(rtx);
    } else {
      this.debugAgent = null;
      this.scopeProvider = null;
    }
  }

  public static IDebugProfile getProfile() {
    return WebDebugProfile.INSTANCE;
  }

  /**
   * Returns the fake adapter when the runtime has no agent; otherwise it lazily creates one
   * adapter per application context and marks it active for the calling thread. Any exception is
   * logged and null is returned, so callers must handle null.
   */
  public static synchronized WebDebugAdapter getInstance(RTXManager rtx) {
    try {
      DebugAgent debugAgent = rtx.getDebugAgent();
      if (debugAgent == null) {
        return FAKE_DEBUG_ADAPTER;
      }
      synchronized (WebDebugAdapter.class) {
        WebDebugAdapter debugAdapter = (WebDebugAdapter) rtx.getApplicationContext().get(
            DEBUG_ADAPTER_CONTEXT_KEY);
        if (debugAdapter == null) {
          debugAdapter = new WebDebugAdapter(rtx, debugAgent);
          rtx.getApplicationContext().set(DEBUG_ADAPTER_CONTEXT_KEY, debugAdapter);
        }
        // Set on every call, even for an existing adapter, because the thread-local must be filled
        // on each thread that uses it.
        ACTIVE_DEBUG_ADAPTER.set(debugAdapter);
        return debugAdapter;
      }
    } catch (Exception e) {
      LOG.error("Error obtaining Web debug adapter instance", e);
      return null;
    }
  }

  public static WebDebugAdapter getActiveInstance() {
    WebDebugAdapter debugAdapter = ACTIVE_DEBUG_ADAPTER.get();
    // A thread that never called getInstance gets the fake adapter, so hooks called from it do
    // nothing.
    if (debugAdapter == null) {
      debugAdapter = FAKE_DEBUG_ADAPTER;
      ACTIVE_DEBUG_ADAPTER.set(debugAdapter);
    }
    return debugAdapter;
  }

  private boolean isDebugEnabled() {
    if (debugAgent != null) { return true; }
    return false;
  }

  public void startedHttpRequest(Object request) {
    if (!isDebugEnabled()) { return; }
    // Drops per-thread state left by earlier work on this thread before the request thread begins.
    AdaptContext.clear();
    debugAgent.beginThread(ThreadType.HTTP_REQUEST, null, new WebRequestAdapter(request).toString());
  }

  public void finishedHttpRequest(Object request) {
    if (!isDebugEnabled()) { return; }
    // Thread state is cleared before the agent thread ends, so later work on this thread starts
    // with an empty compute stack.
    clearAgentContexts();
    debugAgent.endThread();
  }

  public void startedJob(String jobId, NavigationContext context) {
    if (!isDebugEnabled()) { return; }
    // Unlike startedHttpRequest this does not clear the state first; finishedJob clears it
    // afterwards.
    AdaptContext actx = AdaptContext.get();
    debugAgent.beginThread(ThreadType.SCHEDULED_TASK, null, "Scheduled Task");
    ComponentResultsCollection componentResults = ComponentResultsCollection.forOperations(context
        .getRequestContext());
    FrameContext frameContext = new FrameContext(scopeProvider);
    frameContext.addScope(context.getStatus(), "navigationStatus");
    frameContext.addScope(new MapAdapter(context.getRequestContext()), "localContext");
    frameContext.addScope(new MapAdapter(context.getSessionContext()), "sessionContext");
    frameContext.bindLocal("componentResults", componentResults);
    RunLocation location = RunLocation.provideNew(LocationType.JOB, jobId, LocationStep.EXECUTE);
    // A Chain on the stack makes operations executed during the job add their results to the
    // collection bound as componentResults.
    actx.openComputes.push(new AdaptContext.Chain(componentResults));
    debugAgent.pushContext(frameContext, location);
  }

  public void finishedJob(String jobId) {
    if (!isDebugEnabled()) { return; }
    AdaptContext actx = AdaptContext.get();
    // Steps to RESULT while the job frame is still pushed, so the debugger can stop with its
    // scopes visible. The frame and the chain are then popped in the reverse order of startedJob.
    debugAgent.step(RunLocation.provideNew(LocationType.JOB, jobId, LocationStep.RESULT));
    debugAgent.popContext();
    actx.openComputes.pop();
    debugAgent.endThread();
    clearAgentContexts();
  }

  /**
   * Resets the propagation state from any earlier link and pushes a LINK frame at EXECUTE; the
   * session scope is added only when present.
   */
  public void startedLink(String flowId, NavigationContext context) {
    if (!isDebugEnabled()) { return; }
    AdaptContext actx = AdaptContext.get();
    actx.propagationFlowId = flowId;
    actx.propagationTarget = null;
    actx.propagationValue = null;
    FrameContext frameContext = new FrameContext(scopeProvider);
    frameContext.addScope(context.getStatus(), "navigationStatus");
    frameContext.addScope(new MapAdapter(context.getRequestContext()), "localContext");
    if (context.getSessionContext() != null) {
      frameContext.addScope(new MapAdapter(context.getSessionContext()), "sessionContext");
    }
    RunLocation location = RunLocation.provideNew(LocationType.LINK, flowId, LocationStep.EXECUTE);
    debugAgent.pushContext(frameContext, location);
  }

  /**
   * The first call after startedLink pushes a second frame holding targetParameter and
   * propagatingValue locals; later calls reuse that frame, update the locals and step. The result
   * is read back from the propagatingValue ref, not the argument, so whatever the ref holds after
   * the push or step is what gets propagated.
   */
  public Object propagatedParameter(String targetParam, Object value, NavigationContext context) {
    if (!isDebugEnabled()) { return value; }
    AdaptContext actx = AdaptContext.get();
    // No started link means no flow id, so the value passes straight through.
    if (actx.propagationFlowId == null) {
      LOG.debug("Ignoring link propagation with no started link");
      return value;
    }
    RunLocation location =
        RunLocation.provideNew(LocationType.LINK, actx.propagationFlowId, LocationStep.PROPAGATE,
            targetParam);
    // A null propagationTarget means the propagation frame has not been pushed yet for this link.
    if (actx.propagationTarget == null) {
      FrameContext frameContext = new FrameContext(scopeProvider);
      frameContext.addScope(context.getStatus(), "navigationStatus");
      frameContext.addScope(new MapAdapter(context.getRequestContext()), "localContext");
      if (context.getSessionContext() != null) {
        frameContext.addScope(new MapAdapter(context.getSessionContext()), "sessionContext");
      }
      actx.propagationTarget = frameContext.bindLocal("targetParameter", targetParam);
      actx.propagationValue = frameContext.bindLocal("propagatingValue", value, true);
      debugAgent.pushContext(frameContext, location);
    } else {
      actx.propagationTarget.set(targetParam);
      actx.propagationValue.set(value);
      debugAgent.step(location);
    }
    return actx.propagationValue.get();
  }

  public void finishedLink(String linkId) {
    if (!isDebugEnabled()) { return; }
    AdaptContext actx = AdaptContext.get();
    // If any parameter was propagated, its extra frame is popped first, so the RESULT step lands
    // in the link frame.
    if (actx.propagationTarget != null) {
      debugAgent.popContext();
    }
    debugAgent.step(RunLocation.provideNew(LocationType.LINK, linkId, LocationStep.RESULT));
    debugAgent.popContext();
    // Reset so that a propagatedParameter call without a new startedLink passes through.
    actx.propagationFlowId = null;
    actx.propagationTarget = null;
    actx.propagationValue = null;
  }

  /**
   * Returns a javassist subclass of the service class whose filtered methods are routed through a
   * handler chosen by type. The original class comes back when debugging is off, no handler
   * matches, a handled method cannot be made accessible, the class is final, or an error occurs.
   */
  public Class wrapServiceClass(Class serviceClass) {
    if (serviceClass == null || !isDebugEnabled()) { return serviceClass; }
    try {
      Class proxyClass = null;
      synchronized (proxyCache) {
        WeakReference ref = (WeakReference) proxyCache.get(serviceClass);
        if (ref != null) {
          proxyClass = (Class) ref.get();
        }
        if (proxyClass == null) {
          DebugMethodHandler methodHandler = null;
          // Checks run in this order, so a class that is both a DefaultActionService and an
          // OperationService gets a ModuleHandler, and a cached view component gets
          // CachedComponentHandler before the regular checks.
          if (MODULE_CLASS.isAssignableFrom(serviceClass)) {
            methodHandler = new ModuleHandler();
          } else if (CACHED_VIEW_COMPONENT_CLASS.isAssignableFrom(serviceClass)) {
            methodHandler = new CachedComponentHandler(serviceClass);
          } else if (VIEW_COMPONENT_CLASS.isAssignableFrom(serviceClass)
              || REGULAR_VIEW_COMPONENT_CLASS.isAssignableFrom(serviceClass)) {
            methodHandler = new RegularComponentHandler();
          } else if (PAGE_CLASS.isAssignableFrom(serviceClass)) {
            methodHandler = new PageHandler();
          }
          if (methodHandler != null && !methodHandler.isAccessible(serviceClass)) {
            LOG.warn("Bailing out from wrapping " + serviceClass
                + " for debug since it is not fully accessible by the debug agent");
            methodHandler = null;
          }
          if (methodHandler != null) {
            // javassist cannot subclass a final class; the class itself is cached, so the warning
            // is logged once per class.
            if ((serviceClass.getModifiers() & Modifier.FINAL) != 0) {
              LOG.warn("Cannot enable debugging on final class " + serviceClass);
              proxyClass = serviceClass;
            } else {
              // All interfaces are re-declared so the proxy can stand in wherever the service
              // class is used through an interface.
              List ifsList = ClassUtils.getAllInterfaces(serviceClass);
              ProxyFactory factory = new ProxyFactory();
              factory.setSuperclass(serviceClass);
              factory.setInterfaces((Class[]) ifsList.toArray(new Class[ifsList.size()]));
              factory.setFilter(methodHandler.getMethodFilter());
              factory.setHandler(methodHandler);
              proxyClass = factory.createClass();
            }
          }
          // When no handler matched, proxyClass stays null and nothing is cached, so the type
          // checks run again on each call for that class.
          if (proxyClass != null) {
            proxyCache.put(serviceClass, new WeakReference(proxyClass));
          }
        }
      }
      return proxyClass != null ? proxyClass : serviceClass;
    } catch (Exception e) {
      LOG.error("Error wrapping Runtime service for debug", e);
      return serviceClass;
    }
  }

  /**
   * A proxy class extends the service class, so its superclass is the real service class; used to
   * name the proxy in toString.
   */
  private Class getProxiedClass(Class serviceClass) {
    return serviceClass.getSuperclass();
  }

  private void clearAgentContexts() {
    AdaptContext.clear();
  }

  /**
   * Chooses which methods the proxy intercepts by comparing each method against a fixed set
   * through Reflections.methodMatches; the array is cloned so the caller's array can change
   * without effect.
   */
  private static class DebugMethodFilter implements MethodFilter {

    private final Method[] methods;

    DebugMethodFilter(Method[] methods) {
      this.methods = (Method[]) methods.clone();
    }

    public boolean isHandled(Method m) {
      return Reflections.methodMatches(m, methods);
    }

    /**
     * Returns a new filter instead of changing this one, so shared static filters such as
     * PAGE_FILTER stay unchanged when ServiceHandler adds toString.
     */
    DebugMethodFilter addMethods(Method[] methods) {
      return new DebugMethodFilter((Method[]) ArrayUtils.addAll(this.methods, methods));
    }

  }

  /**
   * Base javassist handler: a null target sends calls to the proxy instance itself through
   * proceed, the superclass implementation; subclasses override doInvoke to wrap matched calls.
   */
  private abstract static class DebugMethodHandler implements MethodHandler {

    private final Object target;
    private final DebugMethodFilter methodFilter;

    DebugMethodHandler(Object target, DebugMethodFilter methodFilter) {
      if (methodFilter == null) { throw new NullPointerException("methodFilter"); }
      this.target = target;
      this.methodFilter = methodFilter;
    }

    /**
     * Walks the class and its superclasses up to but not including Object (Object's superclass is
     * null, so the loop stops there) and calls setAccessible on each non-static handled method.
     * The first failure returns false.
     */
    boolean isAccessible(Class targetClass) {
      if (targetClass == null) { throw new NullPointerException("targetClass"); }
      Class clazz = targetClass;
      while (clazz.getSuperclass() != null) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
          Method method = methods[i];
          if ((method.getModifiers() & Modifier.STATIC) == 0 && methodFilter.isHandled(method)) {
            try {
              method.setAccessible(true);
            } catch (Exception e) {
              return false;
            }
          }
        }
        clazz = clazz.getSuperclass();
      }
      return true;
    }

    /**
     * With a target, thisMethod is invoked on that target; without one, proceed runs the
     * superclass code on self. Every handler here passes a null target, so the second branch is
     * the one taken.
     */
    public final Object invoke(Object self, Method thisMethod, Method proceed, Object[] args)
        throws Throwable {
      if (target != null) {
        proceed.setAccessible(true);
        return doInvoke(target, thisMethod, thisMethod, args);
      } else {
        return doInvoke(self, thisMethod, proceed, args);
      }
    }

    protected Object doInvoke(Object target, Method matched, Method proceed, Object[] args)
        throws Throwable {
      try {
        return proceed.invoke(target, args);
      } catch (InvocationTargetException e) {
        // Unwraps the reflective wrapper so callers see the service's own exception.
        throw e.getCause();
      }
    }

    public DebugMethodFilter getMethodFilter() {
      return methodFilter;
    }

  }

  /**
   * Per-thread state: a stack of open computes (Chain for jobs and modules, Page for page
   * computes) plus the propagation state of the current link.
   */
  private static final class AdaptContext {

    static final class Chain {

      final ComponentResultsCollection resultsCollection;

      Chain(ComponentResultsCollection resultsCollection) {
        this.resultsCollection = resultsCollection;
      }

    }

    static final class Page {

      final String id;
      final String masterId;

      Page(String id, String masterId) {
        this.id = id;
        this.masterId = masterId;
      }

    }

    /**
     * Component handlers read the top of this stack to choose between VIEW_COMPONENT and OPERATION
     * and to find where results go.
     */
    Stack openComputes = new Stack();

    String propagationFlowId = null;

    LocalRef propagationTarget = null;

    LocalRef propagationValue = null;

    // cleared at the end of each Web request and job execution
    private static final ThreadLocal INSTANCE = new SafeThreadLocal("ADAPT_CONTEXT");

    static void clear() {
      INSTANCE.set(null);
    }

    /**
     * Created lazily, so after clear() the next get() starts with an empty stack and no link.
     */
    static AdaptContext get() {
      AdaptContext actx = (AdaptContext) INSTANCE.get();
      if (actx == null) {
        INSTANCE.set(actx = new AdaptContext());
      }
      return actx;
    }

  }

  private static final Class OBJECT_CLASS = Object.class;

  /**
   * Added to every handler's filter, so each proxy intercepts toString.
   */
  private final static Method OBJECT_TOSTRING_METHOD = Reflections.findMethod(OBJECT_CLASS,
      "toString", new Class[0]);

  private static final Class PAGE_CLASS = PageService.class;

  private static final Method PAGE_COMPUTE_METHOD = Reflections.findMethod(PAGE_CLASS,
      "computePage", new Class[] { NavigationContext.class });

  private static final DebugMethodFilter PAGE_FILTER = new DebugMethodFilter(new Method[] {
    PAGE_COMPUTE_METHOD
  });

  private static final Class VIEW_COMPONENT_CLASS = OperationService.class;

  private static final Class REGULAR_VIEW_COMPONENT_CLASS = ViewComponentService.class;

  private static final Class CACHED_VIEW_COMPONENT_CLASS = CachedViewComponentService.class;

  private static final Method OPERATION_EXECUTE_METHOD = Reflections.findMethod(
      VIEW_COMPONENT_CLASS, "execute", new Class[] { NavigationContext.class });

  private static final Method VIEW_COMPONENT_EXECUTE_METHOD = Reflections.findMethod(
      REGULAR_VIEW_COMPONENT_CLASS, "execute", new Class[] { NavigationContext.class });

  private static final Method VIEW_COMPONENT_CREATE_RESULT_BEAN_METHOD = Reflections.findMethod(
      CACHED_VIEW_COMPONENT_CLASS, "createResultBean", new Class[] { NavigationContext.class });

  private static final DebugMethodFilter REGULAR_COMPONENT_FILTER =
      new DebugMethodFilter(new Method[] {
        OPERATION_EXECUTE_METHOD, VIEW_COMPONENT_EXECUTE_METHOD
      });

  private static final Class MODULE_CLASS = DefaultActionService.class;

  /**
   * Modules are intercepted on the same execute method as operations.
   */
  private static final Method MODULE_EXECUTE_METHOD = OPERATION_EXECUTE_METHOD;

  private static final DebugMethodFilter MODULE_FILTER = new DebugMethodFilter(new Method[] {
    MODULE_EXECUTE_METHOD
  });

  /**
   * Adds toString interception to every handler. With a null target, target is the proxy instance,
   * so a proxy of class OrderPage with id "p1" prints "Proxy:OrderPage[p1]".
   */
  private class ServiceHandler extends DebugMethodHandler {

    ServiceHandler(Object target, DebugMethodFilter methodFilter) {
      super(target, methodFilter.addMethods(new Method[] {
        OBJECT_TOSTRING_METHOD
      }));
    }

    protected Object doInvoke(Object target, Method matched, Method proceed, Object[] args)
        throws Throwable {
      if (Reflections.methodMatches(matched, OBJECT_TOSTRING_METHOD)) {
        Service service = (Service) target;
        return new StringBuilder("Proxy:").append(
            ClassUtils.getShortClassName(getProxiedClass(service.getClass()))).append('[').append(
            service.getId()).append(']').toString();
      }
      return super.doInvoke(target, matched, proceed, args);
    }

  }

  private final class PageHandler extends ServiceHandler {

    PageHandler() {
      super(null, PAGE_FILTER);
    }

    protected Object doInvoke(Object target, Method matched, Method proceed, Object[] args)
        throws Throwable {
      AdaptContext actx = AdaptContext.get();
      if (Reflections.methodMatches(matched, PAGE_COMPUTE_METHOD)) {
        PageService pageService = (PageService) target;
        NavigationContext context = (NavigationContext) args[0];
        ScopedContext requestContext = context.getRequestContext();
        ScopedContext sessionContext = context.getSessionContext();
        LocationStep executeStep;
        LocationStep resultStep;
        // The request flags pick the steps: REFRESH_FORM with no result step, RECOMPUTE with
        // RECOMPUTE_RESULT when the role changed, otherwise EXECUTE with RESULT.
        if (Boolean.TRUE.equals(requestContext.get("REFRESH_FORM_BEAN_MODE"))) {
          executeStep = LocationStep.REFRESH_FORM;
          resultStep = null;
        } else if (Boolean.TRUE
            .equals(requestContext.get("com.cyderex.rtx.CURRENT_ROLE_CHANGED"))) {
          executeStep = LocationStep.RECOMPUTE;
          resultStep = LocationStep.RECOMPUTE_RESULT;
        } else {
          executeStep = LocationStep.EXECUTE;
          resultStep = LocationStep.RESULT;
        }
        PageService masterPageService =
            pageService.getMasterPageService(context.getStatus().getModuleContext());
        String pageId = pageService.getId();
        String masterPageId = masterPageService != null ? masterPageService.getId() : null;
        FrameContext frameContext = new FrameContext(scopeProvider);
        frameContext.addScope(context.getStatus(), "navigationStatus");
        frameContext.addScope(new MapAdapter(requestContext), "localContext");
        frameContext.addScope(new MapAdapter(sessionContext), "sessionContext");
        frameContext.bindLocal("componentResults", ComponentResultsCollection.forPage(pageService,
            requestContext));
        RunLocation location = RunLocation.provideNew(LocationType.PAGE, pageId, executeStep);
        // Pushing a Page makes components run during computePage report as VIEW_COMPONENT, with
        // inputs keyed by this page and its master page.
        actx.openComputes.push(new AdaptContext.Page(pageId, masterPageId));
        debugAgent.pushContext(frameContext, location);
        Object pageResult = null;
        try {
          pageResult = super.doInvoke(target, matched, proceed, args);
        } finally {
          if (resultStep != null) {
            location = location.moveTo(resultStep);
            debugAgent.step(location);
          }
          debugAgent.popContext();
          actx.openComputes.pop();
        }
        return pageResult;
      }
      return super.doInvoke(target, matched, proceed, args);
    }

  }

  private abstract class AbstractComponentHandler extends ServiceHandler {

    AbstractComponentHandler(Object target, DebugMethodFilter methodFilter) {
      super(target, methodFilter);
    }

    /**
     * Shared frame logic for component calls. The top of the compute stack decides the inputs
     * reference: under a Page, a view-component reference and no results collection; under a
     * Chain, an operation reference and that chain's collection; with an empty stack, an operation
     * reference and no collection.
     */
    protected final Object handleComponentExecution(Object target, Method matched, Method proceed,
        Object[] args, Service componentService, ScopedContext localContext,
        ScopedContext sessionContext) throws Throwable {
      AdaptContext actx = AdaptContext.get();
      String componentId = componentService.getId();
      Object compute = !actx.openComputes.isEmpty() ? actx.openComputes.peek() : null;
      ComponentInputsReference componentRef;
      ComponentResultsCollection resultsCollection;
      if (compute instanceof AdaptContext.Page) {
        AdaptContext.Page page = (AdaptContext.Page) compute;
        componentRef =
            ComponentInputsReference.forViewComponent(page.id, page.masterId, componentId,
                localContext.toMap());
        resultsCollection = null;
      } else {
        componentRef = ComponentInputsReference.forOperation(componentId, localContext.toMap());
        resultsCollection =
            compute != null ? ((AdaptContext.Chain) compute).resultsCollection : null;
      }
      FrameContext context = new FrameContext(scopeProvider);
      context.addScope(localContext, "localContext");
      context.addScope(sessionContext, "sessionContext");
      context.bindLocal("componentInputs", componentRef);
      RunLocation location =
          RunLocation.provideNew(getLocationType(actx), componentId, LocationStep.EXECUTE);
      debugAgent.pushContext(context, location);
      Object componentResult = null;
      try {
        componentResult = super.doInvoke(target, matched, proceed, args);
      } finally {
        // This runs even when the call throws. Then the bound result is null, it is still added to
        // the collection, and the exception propagates after the block.
        location = location.moveTo(LocationStep.RESULT);
        LocalRef componentResultRef =
            context.bindLocal("componentResult", componentResult, true);
        debugAgent.step(location);
        debugAgent.popContext();
        // The value returned to the caller is read back from the componentResult ref after the
        // step.
        componentResult = componentResultRef.get();
        if (resultsCollection != null) {
          resultsCollection.addComponentResult(componentId, componentResult);
        }
      }
      return componentResult;
    }

    /**
     * VIEW_COMPONENT only when the innermost open compute is a page, otherwise OPERATION,
     * including when the stack is empty.
     */
    protected ILocationType getLocationType(AdaptContext actx) {
      return !actx.openComputes.isEmpty() && actx.openComputes.peek() instanceof AdaptContext.Page ?
          LocationType.VIEW_COMPONENT : LocationType.OPERATION;
    }

  }

  private final class RegularComponentHandler extends AbstractComponentHandler {

    RegularComponentHandler() {
      super(null, REGULAR_COMPONENT_FILTER);
    }

    protected Object doInvoke(Object target, Method matched, Method proceed, Object[] args)
        throws Throwable {
      // Both execute methods are in the filter and lead to the same frame handling.
      if (Reflections.methodMatches(matched, new Method[] {
          OPERATION_EXECUTE_METHOD, VIEW_COMPONENT_EXECUTE_METHOD
      })) {
        Service componentService = (Service) target;
        NavigationContext context = (NavigationContext) args[0];
        ScopedContext localContext = context.getRequestContext();
        ScopedContext sessionContext = context.getSessionContext();
        return handleComponentExecution(target, matched, proceed, args, componentService,
            localContext, sessionContext);
      }
      return super.doInvoke(target, matched, proceed, args);
    }

  }

  private final class CachedComponentHandler extends AbstractComponentHandler {

    CachedComponentHandler(Class serviceClass) {
      super(null, newCachedComponentFilter(serviceClass));
    }

    protected Object doInvoke(Object target, Method matched, Method proceed, Object[] args)
        throws Throwable {
      // Outside a page compute only execute gets a frame; inside one only createResultBean does.
      // Any other call passes straight through, such as execute during a page compute.
      AdaptContext actx = AdaptContext.get();
      boolean inPageCompute =
          !actx.openComputes.isEmpty() && actx.openComputes.peek() instanceof AdaptContext.Page;
      if (!inPageCompute && Reflections.methodMatches(matched, OPERATION_EXECUTE_METHOD)) {
        Service componentService = (Service) target;
        NavigationContext context = (NavigationContext) args[0];
        ScopedContext localContext = context.getRequestContext();
        ScopedContext sessionContext = context.getSessionContext();
        return handleComponentExecution(target, matched, proceed, args, componentService,
            localContext, sessionContext);
      } else if (inPageCompute
          && Reflections.methodMatches(matched, VIEW_COMPONENT_CREATE_RESULT_BEAN_METHOD)) {
        Service componentService = (Service) target;
        NavigationContext context = (NavigationContext) args[0];
        ScopedContext localContext = context.getRequestContext();
        ScopedContext sessionContext = context.getSessionContext();
        return handleComponentExecution(target, matched, proceed, args, componentService,
            localContext, sessionContext);
      }
      return super.doInvoke(target, matched, proceed, args);
    }

  }

  /**
   * Looks up createResultBean on the concrete class, so the filter lists the method as declared
   * there along with the operation execute method.
   */
  private static DebugMethodFilter newCachedComponentFilter(Class serviceClass) {
    Method createcomponentBeanMethod = Reflections.findMethod(serviceClass,
        VIEW_COMPONENT_CREATE_RESULT_BEAN_METHOD.getName(),
        VIEW_COMPONENT_CREATE_RESULT_BEAN_METHOD.getParameterTypes());
    return new DebugMethodFilter(new Method[] {
      createcomponentBeanMethod, OPERATION_EXECUTE_METHOD
    });
  }

  private final class ModuleHandler extends ServiceHandler {

    ModuleHandler() {
      super(null, MODULE_FILTER);
    }

    protected Object doInvoke(Object target, Method matched, Method proceed, Object[] args)
        throws Throwable {
      // Pushes a Chain so operations run inside execute add their results to the collection bound
      // as componentResults; the finally block steps to RESULT and pops in reverse order.
      AdaptContext actx = AdaptContext.get();
      if (Reflections.methodMatches(matched, MODULE_EXECUTE_METHOD)) {
        Service moduleService = (Service) target;
        NavigationContext navigationContext = (NavigationContext) args[0];
        ScopedContext requestContext = navigationContext.getRequestContext();
        ScopedContext sessionContext = navigationContext.getSessionContext();
        String moduleId = moduleService.getId();
        ComponentResultsCollection componentResults =
            ComponentResultsCollection.forOperations(requestContext);
        FrameContext context = new FrameContext(scopeProvider);
        context.addScope(new MapAdapter(requestContext), "localContext");
        context.addScope(new MapAdapter(sessionContext), "sessionContext");
        context.bindLocal("componentResults", componentResults);
        RunLocation location =
            RunLocation.provideNew(LocationType.OPERATION_MODULE, moduleId, LocationStep.EXECUTE);
        actx.openComputes.push(new AdaptContext.Chain(componentResults));
        debugAgent.pushContext(context, location);
        Object moduleResult = null;
        try {
          moduleResult = super.doInvoke(target, matched, proceed, args);
        } finally {
          location = location.moveTo(LocationStep.RESULT);
          debugAgent.step(location);
          debugAgent.popContext();
          actx.openComputes.pop();
        }
        return moduleResult;
      }
      return super.doInvoke(target, matched, proceed, args);
    }

  }

}
