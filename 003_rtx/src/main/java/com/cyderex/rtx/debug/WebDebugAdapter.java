/*
 * Bridges the web runtime's HTTP requests, scheduled jobs, link propagation and service calls into
 * an RTXDebugAgent, reporting each as a frame that is pushed with pushContext, moved through
 * RunLocation steps and then popped. The runtime calls the started and finished methods around
 * requests, jobs and links, while service classes passed through wrapServiceClass become javassist
 * proxies whose handlers intercept page compute, module execute and unit execute or createUnitBean
 * calls. A per-thread AdaptContext keeps a stack of open page or chain computations, which tells a
 * unit handler whether it runs as a page's content unit or as an operation unit whose result joins
 * the enclosing chain. Started and finished calls must come in matching pairs on the same thread.
 * Without a debug agent, a shared adapter with no agent makes every method a pass-through.
 */
package com.cyderex.rtx.debug;

import com.cyderex.commons.lang.SafeThreadLocal;
import com.cyderex.debug.profile.DebugProfiles;
import com.cyderex.debug.profile.IDebugProfile;
import com.cyderex.debug.profile.ILocationType;
import com.cyderex.debug.thread.FrameContext;
import com.cyderex.debug.thread.LocalRef;
import com.cyderex.debug.thread.RunLocation;
import com.cyderex.debug.thread.ScopeProvider;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.OperationModuleService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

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

/**
 * Instances exist only through getInstance, which keeps one adapter per application context, and
 * through the shared disabled adapter.
 */
public final class WebDebugAdapter {
    
    /**
     * Key under which the single adapter for an application is stored in the RTXManager
     * application context, so that later getInstance calls reuse it.
     */
    private static final String DEBUG_ADAPTER_CONTEXT_KEY = "com.cyderex.rtx.debug.WEB_DEBUG_ADAPTER";
    
    private static final Log log;

    /**
     * Adapter with a null agent and a null scope provider, so isDebugEnabled is false and each
     * entry point returns at once; it stands in whenever no agent is configured.
     */
    private static final WebDebugAdapter FAKE_DEBUG_ADAPTER;

    /**
     * Holds the adapter that getInstance last returned on this thread, which getActiveInstance
     * reads back for code that has no RTXManager at hand.
     */
    private static final ThreadLocal ACTIVE_DEBUG_ADAPTER;

    /**
     * Wrapped in a StackBalanceAdapter by the constructor; null exactly when debugging is off.
     */
    private final RTXDebugAgent debugAgent;
    
    /**
     * Maps a service class to a WeakReference to its proxy class. The proxy's superclass is the
     * key, so a strong value would keep the key reachable and the weak-key entry could never be
     * dropped.
     */
    private final Map proxyCache = new WeakHashMap();
    
    /**
     * Passed to every FrameContext this adapter builds; null only in the disabled adapter, whose
     * methods never build frames.
     */
    private final ScopeProvider scopeProvider;
    
    static {
        log = LogFactory.getLog(WebDebugAdapter.class);
        
        // A registration failure is only logged, so class initialisation still completes and the
        // disabled adapter remains usable.
        try {
            DebugProfiles.register(WebDebugProfile.INSTANCE);
        } catch(final Exception e) {
            log.error("Error registering Web debug profiles", e);
        }
        
        // Created after log is assigned, so the constructor and later calls can already use the
        // logger.
        FAKE_DEBUG_ADAPTER = new WebDebugAdapter(null, null);
        
        ACTIVE_DEBUG_ADAPTER = new SafeThreadLocal("ACTIVE_DEBUG_ADAPTER");
    }
    
    private static final Class OBJECT_CLASS;
    
    private static final Method OBJECT_TOSTRING_METHOD;

    static {
        OBJECT_CLASS = Object.class;
        // Used by ServiceHandler to add toString to every handler's filter, so proxies print as
        // "Proxy:Name[id]".
        OBJECT_TOSTRING_METHOD = Reflections.findMethod(OBJECT_CLASS, "toString", new Class[0]);
    }

    private static final Class PAGE_CLASS;
    
    private static final Method PAGE_COMPUTE_METHOD;

    private static final DebugMethodFilter PAGE_FILTER;

    static {
        PAGE_CLASS = RTXPageService.class;
        // Looked up by name and the (Map, Map) parameter list; PAGE_FILTER then intercepts only
        // this method, plus toString once ServiceHandler adds it.
        PAGE_COMPUTE_METHOD = Reflections.findMethod(PAGE_CLASS, "computePage",
                new Class[] { Map.class, Map.class });
        PAGE_FILTER = new DebugMethodFilter(new Method[] { PAGE_COMPUTE_METHOD });
    }
    
    private static final Class OPERATION_UNIT_CLASS;
    
    private static final Class REGULAR_CONTENT_UNIT_CLASS;

    private static final Class CACHED_CONTENT_UNIT_CLASS;
    
    private static final Method OPERATION_UNIT_EXECUTE_METHOD;
    
    private static final Method CONTENT_UNIT_EXECUTE_METHOD;

    private static final Method CONTENT_UNIT_CREATE_UNIT_BEAN_METHOD;

    private static final DebugMethodFilter REGULAR_UNIT_FILTER;

    static {
        OPERATION_UNIT_CLASS = RTXOperationUnitService.class;

        REGULAR_CONTENT_UNIT_CLASS = RTXContentUnitService.class;

        CACHED_CONTENT_UNIT_CLASS = RTXCachedContentUnitService.class;

        // The operation unit and content unit execute methods both take a local context and a
        // session context map; handlers read args[0] and args[1] in that order.
        OPERATION_UNIT_EXECUTE_METHOD = Reflections.findMethod(OPERATION_UNIT_CLASS, "execute",
                new Class[] { Map.class, Map.class });

        CONTENT_UNIT_EXECUTE_METHOD = Reflections.findMethod(REGULAR_CONTENT_UNIT_CLASS, "execute",
                new Class[] { Map.class, Map.class });

        // Serves only for its name and parameter types; newCachedUnitFilter resolves the same
        // signature again on each concrete cached unit class.
        CONTENT_UNIT_CREATE_UNIT_BEAN_METHOD = Reflections.findMethod(CACHED_CONTENT_UNIT_CLASS, "createUnitBean",
                new Class[] { Map.class, Map.class });

        // Filter shared by every RegularUnitHandler, covering both execute variants, so one
        // handler type serves operation units and regular content units.
        REGULAR_UNIT_FILTER = new DebugMethodFilter(
                new Method[] { OPERATION_UNIT_EXECUTE_METHOD, CONTENT_UNIT_EXECUTE_METHOD });
    }

    private static final Class MODULE_CLASS;

    private static final Method MODULE_EXECUTE_METHOD;

    private static final DebugMethodFilter MODULE_FILTER;

    static {
        MODULE_CLASS = OperationModuleService.class;

        // modules are executed through the operation unit execute method
        MODULE_EXECUTE_METHOD = OPERATION_UNIT_EXECUTE_METHOD;
        // Because module and operation unit execute are the same Method, ModuleHandler matches
        // module calls through the operation unit signature.
        MODULE_FILTER = new DebugMethodFilter(new Method[] { MODULE_EXECUTE_METHOD });
    }
    
    /**
     * A null agent yields the disabled adapter; otherwise the agent is wrapped in a
     * StackBalanceAdapter and a WebScopeProvider is built from the manager for the frames.
     */
    private WebDebugAdapter(RTXManager rtx, RTXDebugAgent debugAgent) {
        if (debugAgent != null) {
            this.debugAgent = new StackBalanceAdapter(debugAgent);
            scopeProvider = new WebScopeProvider(rtx);
        } else {
            this.debugAgent = null;
            scopeProvider = null;
        }
    }
    
    public static IDebugProfile getProfile() {
        return WebDebugProfile.INSTANCE;
    }
    
    /**
     * Returns the disabled adapter when the manager has no debug agent, otherwise the adapter
     * stored in the application context, creating and storing it on first use. In both debug cases
     * the result also becomes this thread's active adapter; any exception is logged and null is
     * returned.
     */
    public static WebDebugAdapter getInstance(final RTXManager rtx) {
        try {
            final RTXDebugAgent debugAgent = rtx.getDebugAgent();
            
            if (debugAgent == null) {
                return FAKE_DEBUG_ADAPTER;
            }
            
            // Locking the class makes the lookup and the put one step, so two threads cannot each
            // create and store a separate adapter for the same application.
            synchronized(WebDebugAdapter.class) {
                WebDebugAdapter debugAdapter = (WebDebugAdapter)rtx.getApplicationContext().get(DEBUG_ADAPTER_CONTEXT_KEY);
                
                if (debugAdapter == null) {
                    debugAdapter = new WebDebugAdapter(rtx, debugAgent);
                    rtx.getApplicationContext().put(DEBUG_ADAPTER_CONTEXT_KEY, debugAdapter);
                }
                
                // Set on each call, so getActiveInstance on this thread returns the adapter for
                // the manager seen most recently.
                ACTIVE_DEBUG_ADAPTER.set(debugAdapter);
                
                return debugAdapter;
            }
        } catch(final Exception e) {
            log.error("Error obtaining Web debug adapter instance", e);
            return null;
        }
    }
    
    /**
     * Falls back to the disabled adapter, and stores it, when getInstance has not run on this
     * thread, so callers never receive null.
     */
    public static WebDebugAdapter getActiveInstance() {
        WebDebugAdapter debugAdapter = (WebDebugAdapter)ACTIVE_DEBUG_ADAPTER.get();
        
        if (debugAdapter == null) {
            debugAdapter = FAKE_DEBUG_ADAPTER;
            ACTIVE_DEBUG_ADAPTER.set(debugAdapter);
        }
        
        return debugAdapter;
    }
    
    private boolean isDebugEnabled() {
        return debugAgent != null;
    }
    
    /**
     * Begins a debug thread of type HTTP_REQUEST named by the request's WebRequestAdapter string.
     * The AdaptContext is reset first so nothing left over from an earlier request on a pooled
     * thread leaks into this one.
     */
    public void startedHttpRequest(Object request){
        if (!isDebugEnabled()) {
            return;
        } 
        AdaptContext.clear();
        debugAgent.beginThread(ThreadType.HTTP_REQUEST, null, new WebRequestAdapter(request).toString());
    }
    
    /**
     * Drops the per-thread AdaptContext and ends the debug thread that startedHttpRequest began.
     */
    public void finishedHttpRequest(Object request){
        if (!isDebugEnabled()) {
            return;
        }
        clearAgentContexts();
        debugAgent.endThread();
    }
    
    /**
     * Begins a scheduled-task debug thread and pushes one frame that exposes the operation and
     * session contexts plus a unitResults local. It also pushes a Chain onto openComputes, so
     * operation units run during the job add their results to that same collection; finishedJob
     * must follow on this thread.
     */
    public void startedJob(String jobId, Map operationContext, Map sessionContext) {
        if (!isDebugEnabled()) {
            return;
        }
        AdaptContext actx = AdaptContext.get();
        debugAgent.beginThread(ThreadType.SCHEDULED_TASK, null, "Scheduled Task");
        
        // The same collection object is bound as the unitResults local and held by the Chain, so
        // results added by unit handlers show up in the job frame.
        UnitResultsValueHandler.UnitResultsCollection unitResults = UnitResultsValueHandler.UnitResultsCollection.forOperations(operationContext);
        
        FrameContext context = new FrameContext(scopeProvider);
        context.addScope(operationContext, "localContext");
        context.addScope(sessionContext, "sessionContext");
        context.bindLocal("unitResults", unitResults);
        
        // A job location starts at EXECUTE and finishedJob reports RESULT for the same job id.
        RunLocation location = RunLocation.provideNew(LocationType.JOB, jobId, LocationStep.EXECUTE);

        actx.openComputes.push(new AdaptContext.Chain(unitResults));
        debugAgent.pushContext(context, location);
    }
    
    public void finishedJob(String jobId) {
        if (!isDebugEnabled()) {
            return;
        }
        
        AdaptContext actx = AdaptContext.get();
        
        // Reports the RESULT step while the job frame is still pushed, then pops the frame and the
        // Chain in the reverse order of their pushes.
        RunLocation location = RunLocation.provideNew(LocationType.JOB, jobId, LocationStep.RESULT);
        debugAgent.step(location);
        
        debugAgent.popContext();
        actx.openComputes.pop();
        
        // The debug thread ends before the per-thread context is cleared, the reverse of the order
        // used for HTTP requests.
        debugAgent.endThread();
        clearAgentContexts();
    }
    
    /**
     * Pushes the link's frame at its EXECUTE step and resets the propagation state, so the first
     * propagatedParameter call of this link pushes a fresh nested frame.
     */
    public void startedLink(String linkId, Map localContext, Map sessionContext) {
        if (!isDebugEnabled()) {
            return;
        }
        AdaptContext actx = AdaptContext.get();
        actx.propagationLinkId = linkId;
        actx.propagationTarget = null;
        actx.propagationValue = null;
        
        FrameContext context = new FrameContext(scopeProvider);
        context.addScope(localContext, "localContext");
        // The session scope is optional here, unlike for jobs, pages and units.
        if (sessionContext != null) {
            context.addScope(sessionContext, "sessionContext");
        }
        
        RunLocation location = RunLocation.provideNew(LocationType.LINK, linkId, LocationStep.EXECUTE);
        
        debugAgent.pushContext(context, location);
    }
    
    /**
     * Reports the propagation of one parameter value and returns the value to propagate. The first
     * call of a link pushes a nested frame with targetParameter and propagatingValue locals; later
     * calls reuse those refs and only step. The value is read back from the ref, so whatever the
     * ref holds after the step is what the caller gets. Outside a started link, or when debugging
     * is off, the value comes back unchanged.
     */
    public Object propagatedParameter(String targetParam, Object value, Map localContext, Map sessionContext) {
        if (!isDebugEnabled()) {
            return value;
        }
        AdaptContext actx = AdaptContext.get();
        
        // startedLink sets this id; a propagation reported without it is ignored rather than
        // pushing a frame no link will pop.
        if (actx.propagationLinkId == null) {
            log.debug("Ignoring link propagation with no started link");
            return value;
        }
        
        // Each propagated parameter gets its own PROPAGATE location, qualified by the target
        // parameter name.
        RunLocation location = RunLocation.provideNew(LocationType.LINK, actx.propagationLinkId, LocationStep.PROPAGATE, targetParam);
        
        // A null target ref means no propagation frame exists yet for this link; the frame pushed
        // here is the one finishedLink pops first.
        if (actx.propagationTarget == null) {
            FrameContext context = new FrameContext(scopeProvider);
            context.addScope(localContext, "localContext");
            if (sessionContext != null) {
                context.addScope(sessionContext, "sessionContext");
            }
            actx.propagationTarget = context.bindLocal("targetParameter", targetParam);
            // The third argument is true only for locals whose value is read back afterwards: here
            // and for unitResult.
            actx.propagationValue = context.bindLocal("propagatingValue", value, true);
            
            debugAgent.pushContext(context, location);
        } else {
            // Later propagations update the existing locals in place instead of pushing another
            // frame, so one nested frame covers all parameters of the link.
            actx.propagationTarget.set(targetParam);
            actx.propagationValue.set(value);
        
            debugAgent.step(location);
        }
        
        return actx.propagationValue.get();
    }
    
    /**
     * Pops the nested propagation frame if one was pushed, reports the link's RESULT step on the
     * link frame, pops that frame and clears the propagation state for the next link.
     */
    public void finishedLink(String linkId) {
        if (!isDebugEnabled()) {
            return;
        }
        
        AdaptContext actx = AdaptContext.get();
        
        // A non-null target ref shows that propagatedParameter pushed a frame; popping it first
        // brings the link frame back to the top before its RESULT step.
        if (actx.propagationTarget != null) {
            debugAgent.popContext();
        }
        
        RunLocation location = RunLocation.provideNew(LocationType.LINK, linkId, LocationStep.RESULT);
        debugAgent.step(location);
        
        debugAgent.popContext();
        
        actx.propagationLinkId = null;
        actx.propagationTarget = null;
        actx.propagationValue = null;
    }
    
    /**
     * Returns a javassist proxy subclass whose handler traces debug calls, or the original class
     * when debugging is off, no handler applies, the class is final or not fully accessible, or
     * any error occurs. Proxy classes are cached per service class, so every class is generated at
     * most once while its proxy stays reachable.
     */
    public Class wrapServiceClass(Class serviceClass) {
        if (serviceClass == null || !isDebugEnabled()) {
            return serviceClass;
        }

        try {
            Class proxyClass = null;
            
            // Lookup, creation and insert all happen under the cache lock, so concurrent callers
            // for one class get the same proxy class.
            synchronized(proxyCache) {
                final WeakReference weakRef = (WeakReference)proxyCache.get(serviceClass);

                if (weakRef != null) {
                    proxyClass = (Class)weakRef.get();
                }
                
                // Also true when the weak reference was cleared, in which case the proxy class is
                // built again and re-cached.
                if (proxyClass == null) {
                    DebugMethodHandler methodHandler = null;
                    
                    // The first matching branch wins: module, then cached content unit, then
                    // operation or regular content unit, then page. A class matching none keeps a
                    // null handler, so nothing is cached and the original class is returned.
                    if (MODULE_CLASS.isAssignableFrom(serviceClass)) {
                        methodHandler = new ModuleHandler();
                    } else if (CACHED_CONTENT_UNIT_CLASS.isAssignableFrom(serviceClass)) {
                        methodHandler = new CachedUnitHandler(serviceClass);
                    } else if (OPERATION_UNIT_CLASS.isAssignableFrom(serviceClass)
                            || REGULAR_CONTENT_UNIT_CLASS.isAssignableFrom(serviceClass)) {
                        methodHandler = new RegularUnitHandler();
                    } else if (PAGE_CLASS.isAssignableFrom(serviceClass)) {
                        methodHandler = new PageHandler();
                    }
                    
                    // A handler whose intercepted methods cannot all be made accessible is
                    // dropped, so the class is used unwrapped.
                    if (methodHandler != null && !methodHandler.isAccessible(serviceClass)) {
                        log.warn(new StringBuffer("Bailing out from wrapping ").append(serviceClass).append(" for debug since it is not fully accessible by the debug agent").toString());
                        methodHandler = null;
                    }
                    
                    if (methodHandler != null) {
                        // A final class cannot be subclassed, so the class itself is stored as its
                        // own "proxy"; the warning is then logged only once per class.
                        if ((serviceClass.getModifiers() & Modifier.FINAL) != 0) {
                            log.warn(new StringBuffer("Cannot enable debugging on final class ").append(serviceClass).toString());
                            proxyClass = serviceClass;
                        } else {
                            // The proxy implements every interface of the service class as well as
                            // extending it, so it can replace the class wherever the interfaces
                            // are expected.
                            final List interfaces = ClassUtils.getAllInterfaces(serviceClass);
                            
                            final ProxyFactory factory = new ProxyFactory();
                            
                            factory.setSuperclass(serviceClass);
                            factory.setInterfaces((Class[])interfaces.toArray(new Class[interfaces.size()]));
                            
                            // Only methods accepted by the handler's filter are routed through it;
                            // the proxy passes all others straight to the superclass.
                            factory.setFilter(methodHandler.getMethodFilter());
                            factory.setHandler(methodHandler);
                            
                            // One handler instance is attached to the generated class and so
                            // serves every instance created from it.
                            proxyClass = factory.createClass();
                        }
                    }
                    
                    if (proxyClass != null) {
                        proxyCache.put(serviceClass, new WeakReference(proxyClass));
                    }
                }
            }
            
            if (proxyClass == null) {
                return serviceClass;
            }
            
            return proxyClass;
        } catch(final Exception e) {
            log.error("Error wrapping Runtime service for debug", e);
            return serviceClass;
        }
    }
    
    /**
     * Proxy instances are of the generated subclass, so its direct superclass is the wrapped
     * service class used in the toString text.
     */
    private Class getProxiedClass(final Class serviceClass) {
        return serviceClass.getSuperclass();
    }
    
    private void clearAgentContexts() {
        AdaptContext.clear();
    }
    
    /**
     * Per-thread state shared by the entry points and the handlers. openComputes holds Page
     * entries for page computes and Chain entries for jobs and modules, and the top entry decides
     * how a nested unit is traced. The propagation fields track the current link's nested frame.
     */
    private static final class AdaptContext {    
        /**
         * Names the page being computed and its master page, if any, for content units traced
         * inside it.
         */
        static final class Page {
            final String id;

            final String masterId;

            Page(final String id, final String masterId) {
                this.id = id;
                this.masterId = masterId;
            }
        }

        /**
         * Holds the results collection of a job or module, to which operation units run inside it
         * add their results.
         */
        static final class Chain {
            final UnitResultsValueHandler.UnitResultsCollection resultsCollection;

            Chain(final UnitResultsValueHandler.UnitResultsCollection resultsCollection) {
                this.resultsCollection = resultsCollection;
            }
        }

        Stack openComputes = new Stack();

        String propagationLinkId = null;
        LocalRef propagationTarget = null;
        LocalRef propagationValue = null;

        private static final ThreadLocal INSTANCE = new SafeThreadLocal(
                "ADAPT_CONTEXT");

        /**
         * Setting null makes the next get create a fresh context with an empty stack.
         */
        static void clear() {
            INSTANCE.set(null);
        }

        /**
         * Creates and stores a context on first use, so callers always receive a non-null instance
         * for this thread.
         */
        static AdaptContext get() {
            AdaptContext actx = (AdaptContext) INSTANCE.get();

            if (actx == null) {
                INSTANCE.set(actx = new AdaptContext());
            }

            return actx;
        }
    }
    
    /**
     * Decides which methods a proxy routes to its handler by matching each against a fixed method
     * list with Reflections.methodMatches.
     */
    private static class DebugMethodFilter implements MethodFilter {

        private final Method[] methods;

        DebugMethodFilter(final Method[] methods) {
            // The array is copied, so later changes to the caller's array do not alter the filter.
            this.methods = methods.clone();
        }

        public boolean isHandled(final Method m) {
            return Reflections.methodMatches(m, methods);
        }

        /**
         * Returns a new, wider filter instead of changing this one, so shared static filters such
         * as PAGE_FILTER keep their own list.
         */
        DebugMethodFilter addMethods(final Method[] methods) {
            return new DebugMethodFilter((Method[]) ArrayUtils.addAll(
                    this.methods, methods));
        }

    }

    /**
     * Base javassist handler. When a target object is given, intercepted calls are run on that
     * target; otherwise they go to the proxy's superclass implementation. Subclasses override
     * doInvoke to add tracing around that call.
     */
    private abstract static class DebugMethodHandler implements MethodHandler {
        
        private final Object target;

        private final DebugMethodFilter methodFilter;

        DebugMethodHandler(final Object target,
                final DebugMethodFilter methodFilter) {
            if (methodFilter == null) {
                throw new NullPointerException("methodFilter");
            }
            this.target = target;
            this.methodFilter = methodFilter;
        }

        /**
         * Walks targetClass and its superclasses, excluding Object, and tries to make each
         * declared non-static method the filter accepts accessible. It returns false as soon as
         * one attempt throws, true otherwise.
         */
        boolean isAccessible(final Class targetClass) {
            if (targetClass == null) {
                throw new NullPointerException("targetClass");
            }
            for (Class clazz = targetClass; clazz.getSuperclass() != null; clazz = clazz
                    .getSuperclass()) {
                Method[] methods = clazz.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if ((method.getModifiers() & Modifier.STATIC) != 0 ||
                                    !methodFilter.isHandled(method)) {
                        // no need to check static or non-filtered methods
                        continue;
                    }
                    try {
                        method.setAccessible(true);
                    } catch (final Exception ex) {
                        // the method cannot be made accessible
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Every handler in this adapter passes a null target, so calls take the second branch and
         * run the superclass implementation through proceed on the proxy itself.
         */
        public final Object invoke(final Object self, final Method thisMethod,
                final Method proceed, final Object[] args) throws Throwable {
            if (target != null) {
                return doInvoke(target, thisMethod, thisMethod, args);
            }
            return doInvoke(self, thisMethod, proceed, args);
        }

        /**
         * Unwraps InvocationTargetException so callers see the service's own exception instead of
         * the reflection wrapper.
         */
        protected Object doInvoke(final Object target, final Method matched,
                final Method proceed, final Object[] args) throws Throwable {
            try {
                proceed.setAccessible(true);
                return proceed.invoke(target, args);
            } catch (final InvocationTargetException e) {
                throw e.getCause();
            }
        }

        public DebugMethodFilter getMethodFilter() {
            return methodFilter;
        }
    }
    
    /**
     * Adds Object.toString to each subclass's filter and answers it with "Proxy:" plus the short
     * name of the wrapped class and the service id in brackets, for example "Proxy:MyPage[p1]".
     */
    private class ServiceHandler extends DebugMethodHandler {

        ServiceHandler(Object target, DebugMethodFilter methodFilter) {
            super(target, methodFilter.addMethods(new Method[] { OBJECT_TOSTRING_METHOD }));
        }

        protected Object doInvoke(final Object target, final Method matched,
                final Method proceed, final Object[] args) throws Throwable {
            if (Reflections.methodMatches(matched, OBJECT_TOSTRING_METHOD)) {
                RTXService service = (RTXService) target;
                return new StringBuffer().append("Proxy:")
                        .append(ClassUtils.getShortClassName(getProxiedClass(service.getClass())))
                        .append("[").append(service.getId()).append("]")
                        .toString();
            } else {
                return super.doInvoke(target, matched, proceed, args);
            }
        }
    }
    
    /**
     * Traces every execute call of an operation unit or a regular content unit via
     * handleUnitExecution.
     */
    private final class RegularUnitHandler extends AbstractUnitHandler {

        RegularUnitHandler() {
            super(null, REGULAR_UNIT_FILTER);
        }

        protected Object doInvoke(final Object target, final Method matched,
                final Method proceed, final Object[] args) throws Throwable {
            if (Reflections.methodMatches(matched,
                    new Method[] { OPERATION_UNIT_EXECUTE_METHOD,
                            CONTENT_UNIT_EXECUTE_METHOD })) {
                RTXService unitService = (RTXService) target;
                Map localContext = (Map) args[0];
                Map sessionContext = (Map) args[1];

                return handleUnitExecution(target, matched, proceed, args,
                        unitService, localContext, sessionContext);
            } else {
                return super.doInvoke(target, matched, proceed, args);
            }
        }
    }

    /**
     * Traces execute only when the unit runs outside a page compute, and createUnitBean only when
     * the top of openComputes is a Page. Every other intercepted call runs untraced, so each
     * cached unit call is traced in the way its calling context expects.
     */
    private final class CachedUnitHandler extends AbstractUnitHandler {

        CachedUnitHandler(Class serviceClass) {
            // The createUnitBean method is resolved on the concrete class, so an override declared
            // there is matched too.
            super(null, newCachedUnitFilter(serviceClass));
        }

        protected Object doInvoke(final Object target, final Method matched,
                final Method proceed, final Object[] args) throws Throwable {
            AdaptContext actx = AdaptContext.get();

            final boolean inPageCompute = !actx.openComputes.isEmpty()
                    && (actx.openComputes.peek() instanceof AdaptContext.Page);

            if (!inPageCompute
                    && Reflections.methodMatches(matched,
                            OPERATION_UNIT_EXECUTE_METHOD)) {
                RTXService unitService = (RTXService) target;
                Map localContext = (Map) args[0];
                Map sessionContext = (Map) args[1];

                return handleUnitExecution(target, matched, proceed, args,
                        unitService, localContext, sessionContext);
            } else if (inPageCompute
                    && Reflections.methodMatches(matched,
                            CONTENT_UNIT_CREATE_UNIT_BEAN_METHOD)) {
                RTXService unitService = (RTXService) target;
                Map localContext = (Map) args[0];
                Map sessionContext = (Map) args[1];

                return handleUnitExecution(target, matched, proceed, args,
                        unitService, localContext, sessionContext);
            } else {
                return super.doInvoke(target, matched, proceed, args);
            }
        }
    }

    /**
     * Traces computePage as a page frame and pushes a Page entry so content units computed inside
     * know their page and master page.
     */
    private final class PageHandler extends ServiceHandler {

        PageHandler() {
            super(null, PAGE_FILTER);
        }

        protected Object doInvoke(final Object target, final Method matched,
                final Method proceed, final Object[] args) throws Throwable {
            final AdaptContext actx = AdaptContext.get();
            
            if (Reflections.methodMatches(matched, PAGE_COMPUTE_METHOD)) {
                final LocationStep executeStep;
                final LocationStep resultStep;
                
                RTXPageService pageService = (RTXPageService) target;
                Map pageContext = (Map) args[0];
                Map sessionContext = (Map) args[1];
                
                // Step choice from flags in the page context: refresh-form mode traces
                // REFRESH_FORM with no result step, a changed current group traces RECOMPUTE then
                // RECOMPUTE_RESULT, and otherwise EXECUTE then RESULT.
                if (Boolean.TRUE.equals(pageContext.get("REFRESH_FORM_BEAN_MODE"))) {
                    executeStep = LocationStep.REFRESH_FORM;
                    resultStep = null;
                } else if (Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.CURRENT_GROUP_CHANGED"))) {
                    executeStep = LocationStep.RECOMPUTE;
                    resultStep = LocationStep.RECOMPUTE_RESULT;
                } else {
                    executeStep = LocationStep.EXECUTE;
                    resultStep = LocationStep.RESULT;
                }
                
                // The master page is resolved with the ModuleContext stored under "mc"; when there
                // is none the Page entry gets a null master id.
                RTXPageService masterPageService = pageService.getMasterPageService((ModuleContext) pageContext.get("mc"));
                
                String pageId = pageService.getId();
                String masterPageId = masterPageService != null ? masterPageService.getId() : null;
                
                FrameContext context = new FrameContext(scopeProvider);
                context.addScope(pageContext, "localContext");
                context.addScope(sessionContext, "sessionContext");
                context.bindLocal("unitResults", UnitResultsValueHandler.UnitResultsCollection.forPage(pageService, pageContext));
                
                RunLocation location = RunLocation.provideNew(LocationType.PAGE, pageId, executeStep);
                
                // The Page entry is pushed before the frame, and the finally block below pops
                // both, so nested content units see this page.
                actx.openComputes.push(new AdaptContext.Page(pageId, masterPageId));
                debugAgent.pushContext(context, location);
                
                Object pageResult = null;
                try {
                    pageResult = super.doInvoke(target, matched, proceed, args);
                } finally {
                    // The finally block runs even when the compute throws, so the result step, the
                    // frame pop and the compute pop happen on every path and the stacks stay
                    // balanced.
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

    /**
     * Traces an operation module's execute as its own frame and pushes a Chain, so operation units
     * executed inside add their results to the module's unitResults collection.
     */
    private final class ModuleHandler extends ServiceHandler {

        ModuleHandler() {
            super(null, MODULE_FILTER);
        }

        protected Object doInvoke(final Object target, final Method matched,
                final Method proceed, final Object[] args) throws Throwable {
            AdaptContext actx = AdaptContext.get();
            
            if (Reflections.methodMatches(matched, MODULE_EXECUTE_METHOD)) {
                RTXService moduleService = (RTXService) target;
                Map localContext = (Map) args[0];
                Map sessionContext = (Map) args[1];
                String moduleId = moduleService.getId();

                UnitResultsValueHandler.UnitResultsCollection unitResults = UnitResultsValueHandler.UnitResultsCollection
                        .forOperations(localContext);

                FrameContext context = new FrameContext(scopeProvider);
                context.addScope(localContext, "localContext");
                context.addScope(sessionContext, "sessionContext");
                context.bindLocal("unitResults", unitResults);

                RunLocation location = RunLocation.provideNew(
                        LocationType.OPERATION_MODULE, moduleId,
                        LocationStep.EXECUTE);

                // Pushed before the frame and popped after it in the finally below, mirroring
                // startedJob and finishedJob.
                actx.openComputes.push(new AdaptContext.Chain(unitResults));
                debugAgent.pushContext(context, location);

                Object moduleResult = null;
                try {
                    moduleResult = super.doInvoke(target, matched, proceed,
                            args);
                } finally {
                    // The RESULT step is reported even when execution throws, before the frame and
                    // Chain are popped.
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
    
    /**
     * Builds a cached unit filter from that class's createUnitBean method, resolved with the
     * reference method's name and parameter types, plus the operation unit execute method.
     */
    private static DebugMethodFilter newCachedUnitFilter(Class serviceClass) {
        Method createUnitBeanMethod = Reflections.findMethod(serviceClass,
                CONTENT_UNIT_CREATE_UNIT_BEAN_METHOD.getName(),
                CONTENT_UNIT_CREATE_UNIT_BEAN_METHOD
                        .getParameterTypes());
        return new DebugMethodFilter(new Method[] { createUnitBeanMethod,
                OPERATION_UNIT_EXECUTE_METHOD });
    }

    /**
     * Shared tracing for unit calls, used by the regular and cached unit handlers.
     */
    private abstract class AbstractUnitHandler extends ServiceHandler {

        AbstractUnitHandler(Object target, DebugMethodFilter methodFilter) {
            super(target, methodFilter);
        }

        /**
         * Traces one unit call as a frame holding the local and session scopes and a unitInputs
         * reference. Under a Page the unit is a content unit whose inputs name the page, master
         * page and unit; otherwise it is an operation unit, and under a Chain its result is added
         * to that chain's collection. The result goes into a writable local before the RESULT step
         * and is read back afterwards, so the returned and recorded value is whatever the local
         * holds after the step.
         */
        protected final Object handleUnitExecution(final Object target,
                final Method matched, final Method proceed, final Object[] args,
                RTXService unitService, Map localContext, Map sessionContext)
                throws Throwable {
            final AdaptContext actx = AdaptContext.get();

            String unitId = unitService.getId();

            // For example, with Page("p1", "m1") on top, unit "u3" gets forContentUnit("p1", "m1",
            // "u3", ...) and no collection; with a Chain on top, unit "op2" gets forOperationUnit
            // and its result is added under "op2".
            final Object compute = !actx.openComputes.isEmpty() ? actx.openComputes
                    .peek() : null;

            final UnitInputsValueHandler.UnitInputsReference unitRef;
            UnitResultsValueHandler.UnitResultsCollection resultsCollection;

            if (compute instanceof AdaptContext.Page) {
                final AdaptContext.Page page = (AdaptContext.Page) compute;

                unitRef = UnitInputsValueHandler.UnitInputsReference.forContentUnit(page.id,
                        page.masterId, unitId, localContext);
                resultsCollection = null;
            } else {
                unitRef = UnitInputsValueHandler.UnitInputsReference.forOperationUnit(unitId,
                        localContext);
                // An empty stack, such as a unit run with no job or module frame open, yields
                // operation-unit inputs and no results collection.
                resultsCollection = compute != null ? ((AdaptContext.Chain) compute).resultsCollection
                        : null;
            }

            FrameContext context = new FrameContext(scopeProvider);
            context.addScope(localContext, "localContext");
            context.addScope(sessionContext, "sessionContext");
            context.bindLocal("unitInputs", unitRef);

            RunLocation location = RunLocation.provideNew(
                    getLocationType(actx), unitId, LocationStep.EXECUTE);

            debugAgent.pushContext(context, location);

            Object unitResult = null;
            try {
                unitResult = super.doInvoke(target, matched, proceed, args);
            } finally {
                // In the finally block, so even when the unit throws, the result step is reported
                // and the frame popped before the exception propagates.
                location = location.moveTo(LocationStep.RESULT);

                LocalRef unitResultRef = context.bindLocal("unitResult",
                        unitResult, true);

                debugAgent.step(location);

                debugAgent.popContext();

                // Read back after the step, so the value returned to the caller and stored in the
                // collection comes from the local.
                unitResult = unitResultRef.get();

                if (resultsCollection != null) {
                    resultsCollection.addUnitResult(unitId, unitResult);
                }
            }

            return unitResult;
        }

        /**
         * Gives CONTENT_UNIT when the top of openComputes is a Page and OPERATION_UNIT otherwise,
         * including when the stack is empty.
         */
        protected ILocationType getLocationType(AdaptContext actx) {
            return !actx.openComputes.isEmpty()
                    && actx.openComputes.peek() instanceof AdaptContext.Page ? LocationType.CONTENT_UNIT
                    : LocationType.OPERATION_UNIT;
        }
    }

}
