package com.cyderex.rtx.core;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.RequestContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.security.PermissionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A service that allows storing and retrieving navigational states and
 * metadata. Each navigational state represents a sub-context entered in a
 * modularized hypertext program. A sub-context is a contiguous navigational
 * fragment initiated after an exit (normal or inter-app) from main-context or
 * other sub-contexts and concluded by a re-entrance towards the same main or
 * sub-context from which the fragment was initiated. Typically, a sub-context
 * corresponds to a subroutine invoked by a main or sub-context, running in the
 * parent's scope, and that eventually requests to return to its caller to its
 * parent.
 */
public class SubContextManagerService extends AbstractService {

    /**
     * The runtime service key.
     */
    public static final String RTX_KEY = "_subContextManager";

    /**
     * Returns the subcontext manager service.
     * 
     * @param rtx
     *            the runtime manager
     * @return the subcontext manager service
     * @throws RTXException
     *             on error
     */
    public static SubContextManagerService get(RTXManager rtx)
            throws RTXException {
        // The class is passed so the registry can build the service from it when it is not loaded
        // yet.
        return rtx.getService(RTX_KEY, SubContextManagerService.class);
    }

    /**
     * The parameter name used to propagated state after each navigation step.
     */
    public static final String HELD_STATE_PARAMETER = "hold";

    /**
     * The session parameter name used to store a held state.
     */
    private static final String HELD_STATE_SESSION_PARAMETER_PREFIX = "com.cyderex.rtx.core.HELD_STATE.";

    /**
     * The parameter name to be used to store held state evicting data.
     */
    private static final String HELD_STATE_EVICT_QUEUE_SESSION_PARAMETER = "com.cyderex.rtx.core.HELD_STATE_EVICT_QUEUE";

    /**
     * The parameter name used to propagate the last state preceding a navigation
     * step (used to rollback the previous navigation step).
     */
    private static final String PREVIOUS_STATES_PARAMETER = "com.cyderex.rtx.core.PREVIOUS_STATES";

    /**
     * The state identifier symbolizing the root state.
     */
    private static final String NULL_STATE_ID = "-";

    /**
     * Parameters whose values should not be restored by
     * {@link #rollbackSubContext(NavigationContext)}, because they should not
     * or cannot be handled by {@link Serializable}.
     */
    private static final Set<String> IGNORED_PARAMETERS;
    static {
        Set<String> s = new LinkedHashSet<String>();
        s.add("HTTP_SERVLET_REQUEST");
        s.add("HTTP_SERVLET_RESPONSE");
        IGNORED_PARAMETERS = Collections.unmodifiableSet(s);
    }

    /**
     * Time at which the last held state evictions have been performed.
     */
    private long lastEvictionTime = System.currentTimeMillis();

    /**
     * Held state timeout, whose absence of positive value disables the held
     * state eviction.
     */
    private final long heldStateTimeout;

    /**
     * The minimum amount of milliseconds to elapse between two eviction
     * operations.
     */
    private final long minEvictionInterval;

    /**
     * Whether reporting a held state that has been timed-out as permission
     * error (pointing at the modules configuration file) instead of generic
     * runtime exception.
     */
    private final boolean permissionErrorOnMissingHeldState;

    /**
     * Builds the service.
     * 
     * @param id
     *            the service id
     * @param rtx
     *            the runtime manager instance
     * @param confElement
     *            the dependency configuration element
     * @throws RTXException
     *             if the element cannot be parsed
     */
    public SubContextManagerService(String id, RTXManager rtx,
            Element confElement) throws RTXException {
        super(id, rtx, confElement);
        // The held state id is kept on generated links so the next request can find its state in
        // the session.
        getManager().getModelService().addLinkPreservedParameter(
                HELD_STATE_PARAMETER, false);

        // The default of -1 disables eviction entirely, because reachDestination evicts only for a
        // positive timeout.
        this.heldStateTimeout = rtx.getConfiguration().getLongProperty(
            "heldStateTimeout", -1);

        // Default is 5 * 60 * 1000 = 300000 ms, that is 5 minutes between eviction passes.
        this.minEvictionInterval = rtx.getConfiguration().getLongProperty(
            "minEvictionInterval", 5 * 60 * 1000);

        this.permissionErrorOnMissingHeldState = rtx.getConfiguration()
            .getBooleanProperty("treatMissingHeldStateAsPermissionError",
                false);
    }

    /**
     * Returns whether the current context is always valid, i.e. whether the
     * navigation is at the main state.
     * 
     * @param context
     *            the current navigation context
     * @return true if no sub-context state is currently held
     */
    public boolean isContextAlwaysValid(NavigationContext context) {
        // Null stands both for the "-" root marker and for a request carrying no hold parameter.
        if (getCurrentStateId(context) == null) {
            return true; // We are at main state
        }
        return false;
    }

    /**
     * Returns whether the application sub-context corresponding to the current
     * state is still valid or not. A state is considered valid if it was found
     * into the session.
     * 
     * @param context
     *            the current navigation context
     * @return true if the referenced subcontext is valid, false
     *         otherwise
     */
    public boolean isContextValid(NavigationContext context) {
        // A null id counts as valid, so this is true at the root; unlike getState it never throws
        // and never refreshes the state.
        return isStateValid(getCurrentStateId(context), context);
    }

    /**
     * Returns the list of the entered but not exited subcontexts, in navigation
     * order. The caller has to do the copy.
     * 
     * @param context
     *            the current navigation context
     * @return the list of references to currently opened subcontexts. Returns an
     *         empty list if there are no opened subcontexts
     * @throws RTXException
     *             on error
     */
    public List<ScopedId> getOpenSubContexts(NavigationContext context)
            throws RTXException {
        HeldState state = getCurrentState(context);
        if (state != null) {
            // The held list is unmodifiable, hence the copy left to the caller.
            return state.refs;
        }
        return Collections.emptyList();
    }

    /**
     * Returns the last opened (entered but not exited) subcontext.
     * 
     * @param context
     *            the current navigation context
     * @return the reference to the last opened subcontext
     * @throws RTXException
     *             on error
     */
    public ScopedId getLastOpenedSubContext(NavigationContext context)
            throws RTXException {
        HeldState state = getCurrentState(context);
        // A held state always has at least one ref, so the last index is never negative.
        return state != null ? state.refs.get(state.refs.size() - 1) : null;
    }

    /**
     * Returns the closest opened (entered but not exited) subcontext that is
     * compatible with a given parameters. In other words, finds the latest
     * opened subcontext whose navigation status corresponds to a main- or
     * sub-context of the given type.
     * <p>
     * With this method, you can use the navigation status to inspect a
     * subcontext other than the last opened one.
     * 
     * @param subContextRef
     *            the reference to the current navigation level (null for the last opened subcontext)
     * @param type
     *            the type of the searched subcontext
     * @param context
     *            the current navigation context
     * @param status
     *            the current navigation status
     * @return the subcontext reference, or null if no compatible subcontexts
     *         have been opened
     * @throws RTXException
     *             on error
     */
    public ScopedId getClosestOpenedCompatibleSubContext(ScopedId subContextRef, Class<?> type,
            NavigationContext context,
            NavigationStatus status) throws RTXException {

        HeldState state = getCurrentState(context);
        if (state == null) {
            return null;
        }

        List<ScopedId> refs = state.refs;
        if (subContextRef == null) {
            // A null start reference means the search starts at the innermost subcontext.
            subContextRef = refs.get(refs.size() - 1);
        }

        ScopedId compatibleRef = null;
        boolean found = false;
        // Scans from innermost to outermost; entries deeper than subContextRef are skipped, and
        // the first compatible one at or above it wins. If subContextRef is not among the refs,
        // the result is null.
        for (int i = refs.size() - 1; i >= 0; i--) {
            ScopedId ref = refs.get(i);
            if(!found && subContextRef.equals(ref)) {
                found = true;
            }
            if(found && getManager().isCompatibleServiceType(ref.getId(), type)) {
                compatibleRef = ref;
                break;
            }            
        }

        return compatibleRef;        
    }

    /**
     * Retrieves the list of metadata values effectively accessible at a given
     * nesting level, starting from the insertion point and backward, with the
     * upper nesting level having higher priority.
     * <p>
     * The caller has to do the copy.
     * 
     * @param key
     *            the metadata key (should be unique, can be a Class object)
     * @param context
     *            the current navigation context
     * @return a list of metadata values corresponding to the key, ordered
     *         from the outermost to the innermost nesting level
     * @throws RTXException
     *             on error
     */
    public List<Object> getMetadataValues(Object key, NavigationContext context)
            throws RTXException {

        HeldState state = getCurrentState(context);
        if (state == null) {
            return Collections.emptyList();
        }

        List<Object> values = new ArrayList<Object>();
        // Walks the parent chain up to the root. Inserting at index 0 leaves the outermost value
        // first; getState throws if an ancestor is missing from the session.
        do {
            if (state.metadata.containsKey(key)) {
                values.add(0, state.metadata.get(key));
            }
        } while ((state = getState(state.parentId, context)) != null);

        return values;
    }

    /**
     * Opens a new subcontext. Does nothing if <b>subContextRef</b> is
     * <code>null</code>. Any previously opened subcontext with the specified
     * reference will be automatically silently closed.
     * 
     * @param subContextRef
     *            the subcontext reference, or null to leave the status unchanged
     * @param metadata
     *            metadata to attach to the subcontext
     * @param context
     *            the current navigation context
     * @throws RTXException
     *             on error
     */
    public void openSubContext(ScopedId subContextRef, Map<Object, Object> metadata,
            NavigationContext context) throws RTXException {

        // Null is a no-op, so nothing is recorded for rollback either.
        if (subContextRef == null) {
            return;
        }

        // Refs accumulate from parent to child, so popping stops at the state that was current
        // before subContextRef was first opened. Example: refs [A, B, C], reopening B pops the C
        // and B states, and the new state gets refs [A, B].
        HeldState parentState = getCurrentState(context);

        // handle the <subContextRef>'s subcontext reopening
        while (parentState != null && parentState.refs.contains(subContextRef)) {

            // pop the last from the current state
            HeldState grandparentState = getState(
                parentState.parentId, context);
            // removeState writes the root marker and setState then overwrites it with the
            // grandparent id, so this order leaves the correct id in the request.
            removeState(parentState, context);
            setState(grandparentState, context);

            parentState = grandparentState;
        }

        // push the new state
        addPreviousState(new PreviousState(parentState, context), context);
        HeldState state = new HeldState(subContextRef, context, metadata,
            parentState);
        setState(state, context);
    }

    /**
     * Closes the current subcontext, proceeding backwards in the navigation
     * history. The <b>subContextRef</b> is used for consistency checking.
     * 
     * @param subContextRef
     *            the current subcontext reference (to detect not-leaving
     *            navigation). A null reference leaves the status unchanged.
     * @param context
     *            the current navigation context
     * @throws RTXException
     *             on error
     */
    public void closeSubContext(ScopedId subContextRef, NavigationContext context)
            throws RTXException {

        if (subContextRef == null) {
            return;
        }

        HeldState state = getCurrentState(context);
        // Only the innermost subcontext may be closed; a mismatch or a request at the root throws.
        if (state == null
                || !state.refs.get(state.refs.size() - 1).equals(subContextRef)) {
            throw new RTXException("Unable to close sub-context "
                    + subContextRef
                    + " which differs from the last opened sub-context "
                    + (state != null ? "(open contexts are " + state.refs + ")"
                            : "(no state found)"));
        }

        // pop the state
        addPreviousState(new PreviousState(state, context), context);
        // The parent is read before removeState, which only queues the state and marks the request
        // as root.
        HeldState parentState = getState(state.parentId, context);
        removeState(state, context);
        setState(parentState, context);

        // restore the parent context
        restoreContext(state.requestContext, state.status, context);
    }

    /**
     * Discards all currently opened subcontexts, proceeding backwards in the
     * navigation history.
     * 
     * @param context
     *            the current navigation context
     * @throws RTXException
     *             on error
     */
    public void discardAllSubContexts(NavigationContext context)
            throws RTXException {

        // Pops every level without restoring any captured context; one previous state is recorded
        // per level, so a rollback undoes one level at a time.
        HeldState state = getCurrentState(context), parentState;
        while (state != null) {

            // pop the state
            addPreviousState(new PreviousState(state, context), context);
            parentState = getState(state.parentId, context);
            removeState(state, context);
            setState(parentState, context);

            state = parentState;
        }
    }

    /**
     * Closes all opened subcontexts whose navigation status corresponds to a
     * main- or sub-context of the given type, proceeding backwards in the
     * navigation history.
     * 
     * @param type
     *            the type of the subcontexts to close
     * @param context
     *            the current navigation context
     * @throws RTXException
     *             on error
     */
    public void closeAllCompatibleSubContexts(Class<?> type,
            NavigationContext context) throws RTXException {

        HeldState state = getCurrentState(context);
        if (state == null) {
            return;
        }

        ScopedId lastRefToClose = null;
        // Iterates outermost first, so lastRefToClose is the outermost compatible subcontext.
        for(ScopedId ref : state.refs) {
            if(getManager().isCompatibleServiceType(ref.getId(), type)) {
                lastRefToClose = ref;
                break;
            }
        }

        if (lastRefToClose == null) {
            return;
        }

        HeldState parentState;
        // Pops one level per pass and restores each popped state's captured context. The loop
        // stops once the new current state no longer holds lastRefToClose, or when the root is
        // reached.
        while (state != null) {

            // pop the state
            addPreviousState(new PreviousState(state, context), context);
            parentState = getState(state.parentId, context);
            removeState(state, context);
            setState(parentState, context);

            // restore the parent context
            restoreContext(state.requestContext, state.status, context);

            state = parentState;
            if (state != null
                    && !state.refs.contains(lastRefToClose)) {
                break;
            }
        }
    }

    /**
     * Rolls back to the status preceding the last navigation step forward,
     * leaving unaltered the application metadata.
     * <p>
     * All and only calls made to {@link #openSubContext(ScopedId, Map,
     * NavigationContext)} and {@link #closeSubContext(ScopedId, NavigationContext)}
     * (within the same request) are recorded and therefore rolled back. Other
     * application metadata is not restored.
     * 
     * @param context
     *            the current navigation context
     * @return <code>true</code> if the rollback succeeded
     * @throws RTXException
     *             on error
     */
    public boolean rollbackSubContext(NavigationContext context)
            throws RTXException {

        HeldState state = getCurrentState(context);
        PreviousState prevState = getPreviousState(context);

        if (prevState == null) {
            return false;
        }

        // Throws if the recorded state has already been evicted from the session; a null id means
        // the root.
        HeldState prevHeldState = getState(prevState.stateId, context);

        // The depth of the recorded state minus the current depth. After a close the recorded
        // state is one level deeper (+1); after an open it is one level shallower (-1).
        int depthDiff = (prevHeldState != null ? prevHeldState.refs.size() : 0)
                        - (state != null ? state.refs.size() : 0);

        if (depthDiff == 1) { // forward rollback
            // Undoing a close: the whole request context and status recorded before the close
            // replace the current ones.
            restorePreviousContext(prevState.requestContext, prevState.status, context);

        } else if (depthDiff == -1) { // backward rollback
            ScopedContext prevRequestContext = null;
            NavigationStatus prevStatus = null;
            if (prevHeldState != null) {
                prevRequestContext = prevHeldState.requestContext;
                prevStatus = prevHeldState.status;
            }
            // Undoing an open: the context captured by the outer held state is merged back, or
            // nothing is merged when going back to the root.
            restoreContext(prevRequestContext, prevStatus, context);

        } else {
            throw new RTXException(
                    "Unable to rollback to previous state, whose depth is "
                            + "other than 1 away from current state");
        }

        // Set after the restore, because the restored request context may carry an older hold
        // value that this call overwrites.
        setState(prevHeldState, context);
        removePreviousState(prevState, context);

        return true;
    }

    /**
     * Rolls-back to the status preceding the last navigation step backward,
     * leaving unaltered the application metadata, until the status before the
     * first navigation step forward made during the same request is restored.
     * 
     * @param context
     *            the current navigation context
     * @return <code>true</code> if at least one rollback succeeded
     * @throws RTXException
     *             on error
     * @see #rollbackSubContext(NavigationContext)
     */
    public boolean rollbackAllSubContexts(NavigationContext context)
            throws RTXException {

        boolean rolledBack = false;
        // Stops when the request holds no more previous states; an exception from a depth
        // difference other than ±1 propagates.
        while (rollbackSubContext(context)) {
            rolledBack = true;
        }
        return rolledBack;
    }

    /**
     * Erases the history of the last statuses preceding all the navigation step
     * performed in this request.
     * 
     * @param context
     *            the current navigation context
     * @throws RTXException
     *             on error
     */
    public void clearRollbacks(NavigationContext context) throws RTXException {
        removePreviousStates(context);
    }

    /**
     * Peeks at the current opened subcontext, which must match the referenced
     * one (an exception is thrown if it doesn't). This method is similar to
     * {@link #closeSubContext(ScopedId, NavigationContext)} but the navigation state is left
     * unaltered.
     * 
     * @param subContextRef
     *            the subcontext reference (it is used for checking)
     * @param context
     *            the current navigation context
     * @throws RTXException
     *             on error
     */
    public void peekSubContext(ScopedId subContextRef, NavigationContext context)
            throws RTXException {

        if (subContextRef == null) {
            return;
        }

        HeldState state = getCurrentState(context);
        // Same consistency rule as closeSubContext, but no state is popped.
        if (state == null
                || !state.refs.get(state.refs.size() - 1).equals(subContextRef)) {
            throw new RTXException("Unable to peek at sub-context "
                    + subContextRef
                    + " which differs from the last opened sub-context "
                    + (state != null ? "(open contexts are " + state.refs + ")"
                            : "(no state found)"));
        }

        // restore the parent context
        restoreContext(state.requestContext, state.status, context, true);
    }

    /**
     * Peeks at all the ancestors of the current opened subcontext, walking up
     * to the root state. This method is similar to
     * {@link #closeSubContext(ScopedId, NavigationContext)} but the navigation
     * state is left unaltered. Does nothing if <b>subContextRef</b> is
     * <code>null</code>.
     * 
     * @param subContextRef
     *            the subcontext reference
     * @param context
     *            the current navigation context
     * @throws RTXException
     *             on error
     * @see #peekSubContext(ScopedId, NavigationContext)
     */
    public void peekToSubContext(ScopedId subContextRef, NavigationContext context)
            throws RTXException {

        if (subContextRef == null) {
            return;
        }

        HeldState state;
        state = getCurrentState(context);
        // Each ancestor's context is merged in turn, innermost first; since restoreContext never
        // overwrites existing request keys, the innermost values win.
        while (state != null) {
            // restore the parent context
            restoreContext(state.requestContext, state.status, context, true);
            state = getState(state.parentId, context);
        }

    }

    /**
     * Called when the operation chain reaches its end. This method cleans any
     * request attribute and evicts old states.
     * 
     * @param context
     *            the current navigation context
     */
    public void reachDestination(NavigationContext context) throws RTXException {
        // remove the reserved holding keyword
        if (NULL_STATE_ID.equals(context.get(HELD_STATE_PARAMETER,
            Scope.REQUEST))) {
            context.remove(HELD_STATE_PARAMETER);
        }
        // Previous states are request scoped, so no rollback is possible after the chain ends.
        context.remove(PREVIOUS_STATES_PARAMETER);
        // evict old states from the session
        if (this.heldStateTimeout > 0) {
            evict(context);
        }
    }

    /**
     * Restores the specified <b>requestCtxToRestore</b> and
     * <b>statusToRestore</b> into the navigation <b>context</b>.
     * <p>
     * Note that modifications made to the navigation status are allowed only if
     * the current navigation status implements {@link ModifiableNavigationStatus}.
     * 
     * @param requestCtxToRestore
     *            the request context to restore
     * @param statusToRestore
     *            the navigation status to restore
     * @param context
     *            the current navigation context
     */
    private void restoreContext(ScopedContext requestCtxToRestore,
            NavigationStatus statusToRestore, NavigationContext context) {
        restoreContext(requestCtxToRestore, statusToRestore, context, false);
    }

    /**
     * Restores the specified <b>requestCtxToRestore</b> and
     * <b>statusToRestore</b> into the navigation <b>context</b>.
     * <p>
     * Note that modifications made to the navigation status are allowed only if
     * the current navigation status implements {@link ModifiableNavigationStatus}.
     * 
     * @param requestCtxToRestore
     *            the request context to restore
     * @param statusToRestore
     *            the navigation status to restore
     * @param context
     *            the current navigation context
     * @param excludeStrong
     *            whether allowing only weak values of the navigation status to
     *            be set
     */
    private void restoreContext(ScopedContext requestCtxToRestore,
            NavigationStatus statusToRestore, NavigationContext context,
            boolean excludeStrong) {

        // Captured before any change, so the start page comparison below can detect a change.
        String previousStartPage = context.getStatus().getStartPageId();
        ModuleContext previousStartModuleContext = context.getStatus()
            .getStartModuleContext();

        RequestContext currentRequestContext = context.getRequestContext();
        if (requestCtxToRestore != null) {
            for (ImmutablePair<Object, Object> entry : requestCtxToRestore) {
                // Existing request values win; only keys missing from the current request are
                // filled in.
                if (!currentRequestContext.containsKey(entry.first)) {
                    currentRequestContext.set(entry.first, entry.second);
                }
            }
        }
        if (statusToRestore != null) {
            // Only reached when a status to restore is given; a status that cannot be modified
            // then throws.
            if (context.getStatus() instanceof ModifiableNavigationStatus) {
                ModifiableNavigationStatus currentStatus = (ModifiableNavigationStatus) context.getStatus();
                if (!excludeStrong) {
                    currentStatus.setStartPageId(statusToRestore.getStartPageId());
                    currentStatus.setStartModuleContext(statusToRestore
                        .getStartModuleContext());
                    currentStatus.setOperationChainLinks(statusToRestore
                        .getOperationChainLinkHistory());
                    currentStatus
                        .setOperationPropagatedParams(statusToRestore
                            .getOperationPropagatedParams());
                    currentStatus.setAjaxRefresh(statusToRestore.isAjaxRefresh());
                    // FIXME What should really be restored for conditions? This
                    // would set the current conditions to what they were when
                    // entering the subcontext, maybe it would be better to
                    // accumulate them
                    currentStatus.setConditions(statusToRestore.getConditions());
                }
                // The actual page target is restored even in weak mode.
                currentStatus.setActualPageTargetRef(statusToRestore
                    .getActualPageTargetRef());
            } else {
                throw new IllegalArgumentException(
                        "The navigation status to restore must implement the "
                                + ModifiableNavigationStatus.class.getName()
                                + " interface");
            }

        }
        // The change flag is raised only once per request, and only when the start page was set
        // before and, after the restore, is set to a different page or module context.
        if (!StringUtils.isBlank(previousStartPage)) {
            if (!context.getBoolean(
                "com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY",
                Scope.REQUEST)) {
                String startPage = context.getStatus().getStartPageId();
                ModuleContext startModuleContext = context.getStatus()
                    .getStartModuleContext();
                if (!StringUtils.isBlank(startPage)
                        && (!ObjectUtils
                            .equals(previousStartPage, startPage) || !ObjectUtils
                            .equals(previousStartModuleContext,
                                startModuleContext))) {
                    context.set(
                        "com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY",
                        Boolean.TRUE, Scope.REQUEST);
                }
            }
        }

    }

    /**
     * Restores the specified <b>requestCtxToRestore</b> and
     * <b>statusToRestore</b> into the navigation <b>context</b>.
     * <p>
     * Excluded from this method are the symbolic parameters in
     * {@link #IGNORED_PARAMETERS}.
     * 
     * @param prevRequestContext
     *            the request context to restore
     * @param prevStatus
     *            the navigation status to restore
     * @param context
     *            the current navigation context
     */
    private void restorePreviousContext(ScopedContext prevRequestContext,
            NavigationStatus prevStatus, NavigationContext context) {
        RequestContext currentRequestContext = context.getRequestContext();

        // set new request parameters; keep serializable old request parameters
        currentRequestContext.setAll(prevRequestContext);

        // Keys are copied first because entries are removed while iterating.
        List<Object> keys = new ArrayList<Object>(currentRequestContext.keySet());
        for (Object key : keys) {
            // Servlet request and response stay, since previous states never hold them; every
            // other key absent from the recorded context is dropped.
            if (!IGNORED_PARAMETERS.contains(key)
                    && !prevRequestContext.containsKey(key)) {
                currentRequestContext.remove(key);
            }
        }

        ((ModifiableNavigationStatus) context.getStatus()).set(prevStatus);
    }

    /**
     * Returns the current state in the given <b>context</b>, gracefully
     * returning null when no current state is found.
     * 
     * @param context
     *            the current navigation context
     * @return the current state, or null if the program is at the root
     * @throws RTXException
     *             on error
     */
    private HeldState getCurrentState(NavigationContext context)
            throws RTXException {

        return getState(getCurrentStateId(context), context);
    }

    /**
     * Returns the id of the current state the given <b>context</b>.
     * 
     * @param context
     *            the current navigation context
     * @return the non-null id of the current state, or null if the program is
     *         currently at the root
     */
    private String getCurrentStateId(NavigationContext context) {
        String id = context.getString(HELD_STATE_PARAMETER, Scope.REQUEST);
        // "-" is the explicit root marker written by setState and removeState.
        return NULL_STATE_ID.equals(id) ? null : id;
    }

    /**
     * Returns true if the given state id is a valid (i.e., it can be found in a session).
     * 
     * @param id the id of the current held state
     * @param context
     *            the current navigation context
     * 
     * @return true if the state is found in a session or the id is null, false
     *         if such state is not found in the session
     * 
     */
    private boolean isStateValid(String id, NavigationContext context) {
        if (id != null) { // do nothing when id == null
            HeldState heldState = (HeldState) context.get(HELD_STATE_SESSION_PARAMETER_PREFIX
                    + id, Scope.SESSION);
            if (heldState != null) {
                return true;               
            } 
            return false;
        }
        return true;
    }

    /**
     * Returns the state for the given id.
     * 
     * @param id
     *            the id of the state
     * @param context
     *            the current navigation context
     * @return the extracted state, or null when <b>id</b> is <code>null</code>
     * @throws RTXException
     *             if no state is found for a non-null <b>id</b>
     */
    private HeldState getState(String id, NavigationContext context)
            throws RTXException {
        if (id != null) { // do nothing when id == null
            HeldState heldState = (HeldState) context.get(HELD_STATE_SESSION_PARAMETER_PREFIX
                    + id, Scope.SESSION);
            if (heldState != null) {
                // keep the state alive by removing it from the evict queue
                List<HeldState> evictQueue = getEvictQueue(context);
                // The queue is shared by all requests of the session, hence the lock on the list
                // itself.
                synchronized(evictQueue){
                    // A popped state that is reached again, for example by a rollback, is taken
                    // off the queue so it is not evicted while still in use.
                    evictQueue.remove(heldState);
                }
                
                // Refreshes the idle time checked by evict.
                heldState.touch();
                return heldState;
            } else {
                // there could be a persistence mechanism for states that has
                // not
                // be saved, but this feature is not present at the moment
                if(permissionErrorOnMissingHeldState) {
                    throw new RTXException(new PermissionException("Invalid held state identifier: " 
                            + id, null, null));
                } 
                throw new RTXException(
                        "Invalid held state identifier: " + id);                
            }
        }
        return null;
    }

    /**
     * Stores the current state into the given <b>context</b>.
     * 
     * @param state
     *            the current state, or <code>null</code> to reset the current
     *            request state
     * @param context
     *            the current navigation context
     */
    private void setState(HeldState state, NavigationContext context) {

        // A null state only writes the root marker; no session entry is removed.
        if (state != null) { // register state into session
            context.set(HELD_STATE_SESSION_PARAMETER_PREFIX + state.id, state,
                Scope.SESSION);
            context.set(HELD_STATE_PARAMETER, state.id, Scope.REQUEST);
        } else { // write marking value into request
            context.set(HELD_STATE_PARAMETER, NULL_STATE_ID, Scope.REQUEST);
        }
    }

    /**
     * Removes the specified <b>state</b> from the given <b>context</b>.
     * 
     * @param state
     *            the current state to be removed
     * @param context
     *            the current navigation context
     */
    private void removeState(HeldState state, NavigationContext context) {

        // the specified state may become an 'orphan state' until it is actually
        // removed when evicting session data; so we must keep track of it
        List<HeldState> evictQueue = getEvictQueue(context);
        synchronized(evictQueue){
            // Only queued states can be evicted, and a state leaves the queue when getState reads
            // it again.
            evictQueue.add(state);
        }

        // write marking value into request, but do not remove the state from
        // the session
        context.set(HELD_STATE_PARAMETER, NULL_STATE_ID, Scope.REQUEST);
    }

    /**
     * Get the evict queue held by the given <b>context</b>.
     * 
     * @param context
     *            the current navigation context
     * @return the list of states to be evicted
     */
    private synchronized List<HeldState> getEvictQueue(NavigationContext context) {
        List<HeldState> evictQueue = (List<HeldState>) context.get(
            HELD_STATE_EVICT_QUEUE_SESSION_PARAMETER, Scope.SESSION);
        // The queue is created lazily, once per session.
        if (evictQueue == null) {
            evictQueue = new ArrayList<HeldState>();
            context.set(HELD_STATE_EVICT_QUEUE_SESSION_PARAMETER, evictQueue,
                Scope.SESSION);
        }
        return evictQueue;
    }

    /**
     * Adds a previous state to the given <b>context</b>.
     * 
     * @param prevState
     *            the previous state
     * @param context
     *            the current navigation context
     */
    private void addPreviousState(PreviousState prevState,
            NavigationContext context) {
        if (prevState == null) {
            return;
        }
        List<PreviousState> list = (List<PreviousState>) context.get(
            PREVIOUS_STATES_PARAMETER, Scope.REQUEST);
        if (list == null) {
            list = new ArrayList<PreviousState>();
            context.set(PREVIOUS_STATES_PARAMETER, list, Scope.REQUEST);
        }
        // Appended in step order, so the last entry is the most recent step and is the one undone
        // first.
        list.add(prevState);
    }

    /**
     * Returns the last preceding state from the given <b>context</b>, gracefully
     * returning <code>null</code> when no previous state is found.
     * 
     * @param context
     *            the current navigation context
     * @return the previous state, or <code>null</code>
     */
    private PreviousState getPreviousState(NavigationContext context) {
        List<?> list = (List<?>) context.get(PREVIOUS_STATES_PARAMETER,
            Scope.REQUEST);
        return (PreviousState) (list == null || list.isEmpty() ? null : list
            .get(list.size() - 1));
    }

    /**
     * Removes a previous state from the given <b>context</b>.
     * 
     * @param prevState
     *            the previous state
     * @param context
     *            the current navigation context
     */
    private void removePreviousState(PreviousState prevState,
            NavigationContext context) {
        List<?> list = (List<?>) context
            .get(PREVIOUS_STATES_PARAMETER, Scope.REQUEST);
        if (list != null && !list.isEmpty()) {
            // No equals is overridden, so removal is by identity of the entry returned by
            // getPreviousState.
            list.remove(prevState);
            // The key is dropped when the list is empty, so getPreviousState returns null and
            // rollback stops.
            if (list.isEmpty()) {
                context.remove(PREVIOUS_STATES_PARAMETER);
            }
        }
    }

    /**
     * Removes all preceding statuses from the given <b>context</b>.
     * 
     * @param context
     *            the current navigation context
     */
    private void removePreviousStates(NavigationContext context) {
        context.remove(PREVIOUS_STATES_PARAMETER);
    }

    /**
     * Removes all and only old HeldStates (i.e., timed-out since long time from
     * their last access) from the given <b>context</b>.
     * 
     * @param context
     *            the current navigation context
     */
    private synchronized void evict(NavigationContext context) {
        long now = System.currentTimeMillis();
        // Most calls return here; a full pass runs at most once per minEvictionInterval for this
        // service instance.
        if (now - this.lastEvictionTime < this.minEvictionInterval) {
            return;
        }

        this.lastEvictionTime = now;

        List<HeldState> evictQueue = getEvictQueue(context);
        synchronized(evictQueue){
            for (Iterator<HeldState> iter = evictQueue.iterator(); iter.hasNext();) {
                HeldState state = iter.next();
                // Example: with a 600000 ms timeout, a queued state last touched 700000 ms ago is
                // removed from the session.
                if ((now - state.getLastAccessTime()) > this.heldStateTimeout) {
                    context.remove(HELD_STATE_SESSION_PARAMETER_PREFIX
                            + state.id);
                    iter.remove();
                }
            }
        }
    }

    /*
     * *********** INNER CLASSES
     */

    /**
     * A class including all the information needed to restore a previous
     * navigational status.
     */
    private static final class HeldState implements Serializable {

        private static final long serialVersionUID = 7550455882168247872L;

        /**
         * Next auto-generated state id.
         */
        private static int nextId = 0;

        /**
         * The state id.
         */
        final String id;

        /**
         * The parent state id, or null if this is a top state.
         */
        final String parentId;

        /**
         * The list of currently opened subcontexts, in navigation order
         * (including this state's <i>ref</i>). Subcontext references are given
         * by <i>refs</i> provided to new inserted states.
         */
        final List<ScopedId> refs;

        /**
         * The current request context (a copy of the one associated with the
         * specified navigation context).
         */
        final ScopedContext requestContext;

        /**
         * The current navigation status (a copy of the one associated with the
         * specified navigation context).
         */
        final NavigationStatus status;

        /**
         * The metadata attached to the this state.
         */
        final Map<Object, Object> metadata;

        /**
         * The last state access time. Recorded after its creation and every
         * time it is reached again.
         */
        private long lastAccessTime;

        /**
         * Builds a new held state from the given <b>context</b>.
         * 
         * @param ref
         *            the reference to the subcontext of this state (must be
         *            non-null)
         * @param context
         *            the current navigation context
         * @param metadata
         *            the metadata attached to this state (can be null)
         * @param parent
         *            the parent state, or null if this is a top state
         * @throws NullPointerException
         *             if <b>ref</b> is null
         */
        private HeldState(ScopedId ref, NavigationContext context,
                Map<Object, Object> metadata, HeldState parent) {

            // A ref is required because every state adds exactly one ref to its parent's list.
            if (ref == null) {
                throw new NullPointerException("ref");
            }

            // set the id
            synchronized (HeldState.class) {
                this.id = String.valueOf(nextId++);
            }

            // set parent and subcontexts
            if (parent != null) {
                this.parentId = parent.id;
                // The parent's refs are copied and extended, so a state's refs always end with its
                // own ref and hold one more entry than its parent's.
                List<ScopedId> refs = new ArrayList<ScopedId>(parent.refs);
                refs.add(ref);
                this.refs = Collections.unmodifiableList(refs);

            } else {
                this.parentId = null;
                this.refs = Collections.singletonList(ref);
            }

            // set contexts (copy the request context without the held state
            // parameter and the ignored parameters)
            this.requestContext = context.getRequestContext().createWorkingCopy();
            // The hold parameter is removed so that restoring this context cannot bring back a
            // stale state id.
            this.requestContext.remove(HELD_STATE_PARAMETER);
            for (String param : IGNORED_PARAMETERS) {
                this.requestContext.remove(param);
            }
            this.status = context.getStatus().createWorkingCopy();

            // set the immutable metadata
            if (metadata != null) {
                // The metadata is copied so that later changes to the caller's map do not affect
                // the stored state.
                this.metadata = Collections.unmodifiableMap(new HashMap<Object, Object>(
                        metadata));
            } else {
                this.metadata = Collections.emptyMap();
            }

            // set last access time
            touch();
        }

        /**
         * Updates the last access time.
         */
        void touch() {
            this.lastAccessTime = System.currentTimeMillis();
        }

        /**
         * @return the last access time
         */
        public long getLastAccessTime() {
            return this.lastAccessTime;
        }
    }

    /**
     * A class storing a complete copy of the status (request context and
     * navigation data) preceding a navigation step, i.e., one performance of a
     * full operation chain.
     */
    private static final class PreviousState implements Serializable {

        private static final long serialVersionUID = 5230969779589245680L;

        /**
         * The state id at the same nesting level as the stored previous state
         * (null for the root state).
         */
        final String stateId;

        /**
         * The request context at the state preceding the context status and
         * state that have just been popped.
         */
        final ScopedContext requestContext;

        /**
         * The navigation status preceding the context status and state that
         * have just been popped.
         */
        final NavigationStatus status;

        /**
         * Builds a new previous state from the given state and context.
         * 
         * @param state
         *            the preceding subcontext state
         * @param context
         *            the preceding navigation context
         */
        private PreviousState(HeldState state, NavigationContext context) {
            // Null records the root, which getState maps back to no state.
            this.stateId = state != null ? state.id : null;
            this.requestContext = context.getRequestContext().createWorkingCopy();
            // These keys match IGNORED_PARAMETERS and must stay in step with it; unlike HeldState,
            // the hold parameter is kept here.
            this.requestContext.remove("HTTP_SERVLET_REQUEST");
            this.requestContext.remove("HTTP_SERVLET_RESPONSE");
            this.status = context.getStatus().createWorkingCopy();
        }
    }

}
