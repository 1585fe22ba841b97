package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Service that handles sub-context management. Sub-Contexts are implemented as
 * an hierarchy of held state objects, identified by their ids, that contain
 * values of local context parameters at the time the sub-context has been
 * opened, and remember which parent they are referred to.
 * <p>
 * The current held state id is held in
 * the {@link SubContextManagerService#HELD_STATE_PARAMETER local context
 * parameter} with that name.
 * <p>
 * The state is stored in the session context, and the local context parameter
 * <code>hold</code> is set to hold the state id.<br>
 * To retrieve the current state, the current <code>hold</code> value has to
 * be retrieved and then used to get the state from the session context.
 * <p>
 * This service actually modifies the local context, given the values of a
 * subset of local context parameters (start page, the master page reference
 * and others; see CHAIN_STATE_PARAMETERS).
 * The restoreContext() behaviour by default restores the whole held state
 * context except weak parameters. If the boolean 'excludeStrong' parameter is
 * true, the strong parameters are not overwritten by the restored context.
 */
public class SubContextManagerService extends AbstractService {

  /**
   * Program id binded to the service.
   */
  public static final String RTX_KEY                      = "_subContextManager";

  /**
   * Local context parameter holding the current held state id.
   * States are stored in the session context using the parameter name prefixed
   * by {@link #HELD_STATE_SESSION_PARAMETER_PREFIX}.
   */
  public static final String HELD_STATE_PARAMETER               = "hold";

  /**
   * Each held state is stored in the session under this prefix plus its id, so every open
   * sub-context has its own session entry.
   */
  private static final String HELD_STATE_SESSION_PARAMETER_PREFIX = "com.cyderex.rtx.core.HELD_STATE.";

  /**
   * Session key of the list of closed held states waiting for eviction.
   */
  private static final String HELD_STATE_EVICT_QUEUE_SESSION_PARAMETER = "com.cyderex.rtx.core.HELD_STATE_EVICT_QUEUE";

  private static final String PREVIOUS_STATES_PARAMETER = "com.cyderex.rtx.core.PREVIOUS_STATES";

  /**
   * Written into "hold" to mean "no current state". Held-state ids are decimal counters, so they
   * never equal this marker.
   */
  private static final String NULL_STATE_ID = "-";

  private static final List CHAIN_STATE_PARAMETERS;

  // Hold only on hold operations, and are destructive
  // also for single page contexts (ie module-based)
  private static final List STRONG_PARAMETERS;

  // Hold only on hold and blocked-linear operations
  private static final List SEMI_STRONG_PARAMETERS;

    // These are never taken from the context to restore
    private static final Set WEAK_PARAMETERS;

  // These are always kept and never rolled back
  private static final Set IGNORED_PARAMETERS;

  static {
    // ACTUAL_MASTER_PAGE_TARGET_REF is in both this list and SEMI_STRONG_PARAMETERS. It is
    // therefore still restored when restoreContext runs with excludeStrong set.
    List l = new ArrayList();
    l.add("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
    l.add("com.cyderex.rtx.OPERATION_CHAIN_PROPAGATED_PARAMS");
    l.add("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF");
    l.add("sp");
    l.add("smc");
    l.add("ajaxRefresh");
    CHAIN_STATE_PARAMETERS = Collections.unmodifiableList(l);

    // A separate copy that currently holds exactly the chain state parameters.
    l = new ArrayList();
    l.addAll(CHAIN_STATE_PARAMETERS);
    STRONG_PARAMETERS = Collections.unmodifiableList(l);

    l = new ArrayList();
    l.add("com.cyderex.rtx.ACTUAL_MASTER_PAGE_TARGET_REF");
    SEMI_STRONG_PARAMETERS = Collections.unmodifiableList(l);

    Set tmp = new HashSet();
    tmp.add("com.cyderex.rtx.RTXConstants.BROKEN_CHAIN");
    tmp.add("com.cyderex.rtx.MULTI_PAGE_STATE_KEY");
    WEAK_PARAMETERS = Collections.unmodifiableSet(tmp);

    // not restored at branching, but kept as is.
    tmp = new LinkedHashSet();
    // These are left out of held-state snapshots, and restorePreviousContext never removes them
    // from the local context.
    tmp.add("HTTP_SERVLET_REQUEST");
    tmp.add("HTTP_SERVLET_RESPONSE");
    IGNORED_PARAMETERS = Collections.unmodifiableSet(tmp);
  }

  private long          lastEvictionTime       = System.currentTimeMillis();

  private final long    heldStateTimeout;

  private final long    minEvictionInterval;

  private final boolean permissionErrorOnMissingHeldState;

  /**
   * Creates an instance of the service given its <code>id</code>,
   * and the manager <code>mgr</code> owning it and the <code>descr</code>
   * configuration node.
   *
   * @param id the identifier of the service.
   * @param mgr the manager owning the service.
   * @param descr the configuration of the service.
   * @throws RTXException if initialization fails.
   */
  public SubContextManagerService(String id, RTXManager mgr, Element descr) throws RTXException {
    super(id, mgr, descr);
    getManager().getModelService().addLinkPreservedParameter(HELD_STATE_PARAMETER, false);
    // The default of -1 disables eviction, because reachDestination only evicts when the timeout
    // is positive.
    this.heldStateTimeout = mgr.getConfiguration().getLongProperty("heldStateTimeout", -1);
    // The default is 5 * 60 * 1000 = 300000 ms, so a sweep runs at most once every five minutes.
    this.minEvictionInterval = mgr.getConfiguration().getLongProperty("minEvictionInterval", 5 * 60 * 1000);
    // Decides whether an unknown held-state id fails as a permission error or as a plain
    // RTXException.
    this.permissionErrorOnMissingHeldState = mgr.getConfiguration().getBooleanProperty("treatMissingHeldStateAsPermissionError", false);
  }

  /**
   * @see com.cyderex.rtx.core.AbstractService#dispose()
   */
  @Override
  public void dispose() {
  }

  /**
   * @see com.cyderex.rtx.core.Service#isContextAlwaysValid(java.util.Map)
   */
  public boolean isContextAlwaysValid(Map localContext) {
    // A context counts as always valid only when "hold" is absent or holds the "-" marker.
    if (getCurrentStateId(localContext) == null) {
      return true;
    }
    return false;
  }

  /**
   * @see com.cyderex.rtx.core.Service#isContextValid(java.util.Map, java.util.Map)
   */
  public boolean isContextValid(Map localContext, Map sessionContext) {
    return isStateValid(getCurrentStateId(localContext), localContext, sessionContext);
  }

  /**
   * List of <code>ScopedId</code> actually pointing to the opened contexts.
   */
  public List getOpenSubContexts(Map localContext, Map sessionContext) throws RTXException {
    HeldState state = getCurrentState(localContext, sessionContext);
    // The list runs from the outermost to the innermost sub-context and cannot be modified.
    return state != null ? state.refs : Collections.EMPTY_LIST;
  }

  /**
   * The last opened <code>ScopedId</code> of a sub-context.
   * Returns <code>null</code> if there is no opened sub-context.
   */
  public ScopedId getLastOpenedSubContext(Map localContext, Map sessionContext) throws RTXException {
    HeldState state = getCurrentState(localContext, sessionContext);
    // This index is safe because refs is never empty: a state holds at least its own ref.
    return state != null ? (ScopedId) state.refs.get(state.refs.size() - 1) : null;
  }

  /**
   * It will be the <code>ScopedId</code> of the closest sub-context, starting
   * from 'subContextRef' and going outbound, having a compatible service type.
   * 'subContextRef' may be null.
   */
  public ScopedId getClosestOpenedCompatibleSubContext(ScopedId subContextRef, Class type, Map localContext, Map sessionContext) throws RTXException {
    HeldState state = getCurrentState(localContext, sessionContext);
    if (state == null) {
      return null;
    }
    List refs = state.refs;
    if (subContextRef == null) {
      // A null start means the search begins at the innermost sub-context.
      subContextRef = (ScopedId) refs.get(refs.size() - 1);
    }
    ScopedId compatibleRef = null;
    boolean found = false;
    // The loop walks inward to outward. It first finds subContextRef, then returns the first
    // compatible ref at or outside it. If subContextRef is not open, the result is null.
    for (int i = refs.size() - 1; i >= 0; i--) {
      ScopedId ref = (ScopedId) refs.get(i);
      if (!found && subContextRef.equals(ref)) {
        found = true;
      }
      if (found && getManager().isCompatibleServiceType(ref.getId(), type)) {
        compatibleRef = ref;
        break;
      }
    }
    return compatibleRef;
  }

  /**
   * List of all the values of metadata with the given key. Metadata are
   * returned from the more outbound to the more inbound context.
   */
  public List getMetadataValues(Object key, Map localContext, Map sessionContext) throws RTXException {
    HeldState state = getCurrentState(localContext, sessionContext);
    if (state == null) {
      return Collections.EMPTY_LIST;
    }
    List values = new ArrayList();
    do {
      if (state.metadata.containsKey(key)) {
        // Inserting at index 0 while walking toward the parents puts the outermost values first. A
        // parent id whose state has been evicted makes getState throw.
        values.add(0, state.metadata.get(key));
      }
    } while ((state = getState(state.parentId, localContext, sessionContext)) != null);
    return values;
  }

  /**
   * Opens a sub-context with id <code>subContextRef</code> and stores the
   * given metadata in the sub-context.
   */
  public void openSubContext(ScopedId subContextRef, Map metadata, Map localContext, Map sessionContext) throws RTXException {

    if (subContextRef == null) {
      return;
    }

    // if the subcontext is already present, close it and all its children, then reopen with the given parameters
    HeldState parentState = getCurrentState(localContext, sessionContext);
    // Reopening a ref that is already open unwinds every state that contains it. For example, with
    // refs [A,B,C], reopening B removes the states for C and B and reattaches B under A. These
    // pops record no previous state.
    while (parentState != null && parentState.refs.contains(subContextRef)) {
      HeldState grandparentState = getState(parentState.parentId, localContext, sessionContext);
      removeState(parentState, localContext, sessionContext);
      setState(grandparentState, localContext, sessionContext);
      parentState = grandparentState;
    }

    // This records the state before the open together with the local context. A later rollback
    // then sees a depth of -1 and restores the parent's snapshot.
    addPreviousState(new PreviousState(parentState, localContext), localContext);

    // The snapshot of the local context is taken here, before "hold" changes.
    HeldState state = new HeldState(subContextRef, localContext, metadata, parentState);

    setState(state, localContext, sessionContext);
  }

  /**
   * Closes the last opened sub-context with id <code>subContextRef</code>.
   * <p>
   * Throws an exception if <code>subContextRef</code> is not the last
   * opened sub-context.
   */
  public void closeSubContext(ScopedId subContextRef, Map localContext, Map sessionContext) throws RTXException {
    if (subContextRef == null) {
      return;
    }

    HeldState state = getCurrentState(localContext, sessionContext);
    if (state != null && state.refs.get(state.refs.size() - 1).equals(subContextRef)) {
      // The state being closed is recorded. A rollback then sees a depth of +1 and restores the
      // local context captured just before this close.
      addPreviousState(new PreviousState(state, localContext), localContext);
      HeldState parentState = getState(state.parentId, localContext, sessionContext);
      removeState(state, localContext, sessionContext);
      setState(parentState, localContext, sessionContext);
      // Also restores the parent context
      restoreContext(state.context, localContext);
    } else {
      throw new RTXException("Unable to close sub-context "
          + subContextRef
          + " which differs from the last opened sub-context "
          + (state != null ? "(open contexts are " + state.refs + ")" : "(no state found)"));
    }
  }

  /**
   * Closes all opened sub-contexts.
   */
  public void discardAllSubContexts(Map localContext, Map sessionContext) throws RTXException {
    HeldState state = getCurrentState(localContext, sessionContext);
    while (state != null) {
      // One record is added per level, so rollbackAllSubContexts can undo the levels one at a
      // time. Unlike closeSubContext, this does not restore any context.
      addPreviousState(new PreviousState(state, localContext), localContext);
      HeldState parentState = getState(state.parentId, localContext, sessionContext);
      removeState(state, localContext, sessionContext);
      setState(parentState, localContext, sessionContext);
      state = parentState;
    }
  }

  /**
   * Closes the all the sub-contexts opened since the most high level compatible
   * sub-context of the <code>type</code>.
   */
  public void closeAllCompatibleSubContexts(Class type, Map localContext, Map sessionContext) throws RTXException {
    HeldState state = getCurrentState(localContext, sessionContext);
    if (state == null) {
      return;
    }

    ScopedId lastRefToClose = null;
    // Iteration starts at index 0, so the outermost compatible ref is chosen.
    for (Iterator iter = state.refs.iterator(); iter.hasNext();) {
      ScopedId ref = (ScopedId) iter.next();
      if (getManager().isCompatibleServiceType(ref.getId(), type)) {
        lastRefToClose = ref;
        break;
      }
    }
    if (lastRefToClose == null) {
      return;
    }
    while (state != null) {
      addPreviousState(new PreviousState(state, localContext), localContext);
      HeldState parentState = getState(state.parentId, localContext, sessionContext);
      removeState(state, localContext, sessionContext);
      setState(parentState, localContext, sessionContext);
      // Also restore the parent contexts
      restoreContext(state.context, localContext);
      state = parentState;
      // The check runs after the pop, so at least the current state is always closed. Popping
      // stops once the new current state's innermost ref is the chosen one. For example, with refs
      // [A,B,C] and B compatible, only C is closed.
      if (state != null && lastRefToClose.equals(state.refs.get(state.refs.size() - 1))) {
        break;
      }
    }

  }

  /**
   * Rolls back the last recorded sub-context change, restoring the held state
   * and the local context parameters as they were before that change.
   * Returns <code>false</code> if there is no change to roll back.
   */
  public boolean rollbackSubContext(Map localContext, Map sessionContext) throws RTXException {
    HeldState state = getCurrentState(localContext, sessionContext);
    PreviousState prevState = getPreviousState(localContext);
    if (prevState == null) {
      return false;
    }
    HeldState prevHeldState = getState(prevState.stateId, localContext, sessionContext);
    // The depth difference decides what gets restored. For example, after a close from depth 2 the
    // previous state has 2 refs and the current one has 1, so delta is +1.
    int delta = (prevHeldState != null ? prevHeldState.refs.size() : 0) - (state != null ? state.refs.size() : 0);
    // Rollback to a state one level deeper: restore the recorded context
    if (delta == +1) {
      // Undoing a close puts back the full local context recorded just before it.
      restorePreviousContext(prevState.context, localContext);
    }
    // Rollback to a state one level less deep: restore the held state context
    else if (delta == -1) {
      // Undoing an open restores the parent's snapshot. With no parent, the empty map still sets
      // the strong and semi-strong parameters to null.
      restoreContext(prevHeldState != null ? prevHeldState.context : Collections.EMPTY_MAP, localContext);
    }
    // Should not be called with other deltas
    else {
      // Records at the same depth as the current state, such as those added by peekToSubContext,
      // reach this branch.
      throw new RTXException("Unable to rollback to previous state, whose depth is other than 1 away from current state");
    }
    // This puts a closed state back in the session. The getState call above has already taken it
    // off the evict queue. If it was already evicted, that call threw instead.
    setState(prevHeldState, localContext, sessionContext);
    removePreviousState(prevState, localContext);
    return true;
  }

  /**
   * Repeat the rollback operation until there are no more previous states.
   *
   */
  public boolean rollbackAllSubContexts(Map localContext, Map sessionContext) throws RTXException {
    boolean done = false;
    while (rollbackSubContext(localContext, sessionContext)) {
      done = true;
    }
    return done;
  }

  /**
   * Discards all the recorded previous states, so that no rollback is possible.
   */
  public void clearRollbacks(Map localContext, Map sessionContext) throws RTXException {
    removePreviousStates(localContext);
  }

  /**
   * Restores in the local context the parameters of the last opened
   * sub-context, without overwriting the strong parameters and without
   * closing the sub-context.
   * <p>
   * Throws an exception if <code>subContextRef</code> is not the last
   * opened sub-context.
   */
  public void peekSubContext(ScopedId subContextRef, Map localContext, Map sessionContext) throws RTXException {

    if (subContextRef == null) {
      return;
    }

    HeldState state = getCurrentState(localContext, sessionContext);

    if (state != null && state.refs.get(state.refs.size() - 1).equals(subContextRef)) {
      // Strong parameters keep their current values here, but semi-strong ones are still
      // overwritten.
      restoreContext(state.context, localContext, true);
    } else {
      throw new RTXException("Unable to peek at sub-context "
          + subContextRef
          + " which differs from the last opened sub-context "
          + (state != null ? "(open contexts are " + state.refs + ")" : "(no state found)"));
    }
  }

  /**
   * Restores in the local context the parameters of all the opened
   * sub-contexts, from the last opened to the outermost one, without
   * overwriting the strong parameters. Each step is recorded as a previous
   * state.
   */
  public void peekToSubContext(ScopedId subContextRef, Map localContext, Map sessionContext) throws RTXException {

    if (subContextRef == null) {
      return;
    }

    HeldState state = getCurrentState(localContext, sessionContext);
    // The walk goes from innermost to outermost, and each restore keeps keys already present
    // locally. So for ordinary keys the innermost value wins, while for semi-strong keys the
    // outermost value is applied last and wins.
    while (state != null) {

      addPreviousState(new PreviousState(state, localContext), localContext);
      restoreContext(state.context, localContext, true);

      state = getState(state.parentId, localContext, sessionContext);
    }
  }

  /**
   * Cleanups state holding parameters on the request.
   */
  public void reachDestination(Map localContext, Map sessionContext) throws RTXException {
    // The "-" marker is dropped at the destination. Previous states are cleared, so rollback only
    // works within a single request.
    if (NULL_STATE_ID.equals(localContext.get(HELD_STATE_PARAMETER))) {
      localContext.remove(HELD_STATE_PARAMETER);
    }
    localContext.remove(PREVIOUS_STATES_PARAMETER);
    if (heldStateTimeout > 0) {
      evict(sessionContext);
    }
  }

  private void restoreContext(Map contextToRestore, Map localContext) {
    restoreContext(contextToRestore, localContext, false);
  }

  private void restoreContext(Map contextToRestore, Map localContext, boolean excludeStrong) {

    // the previous values of chain state parameters (to see whether or not the
    // startPage has changed)
    String previousStartPage = (String) localContext.get("sp");
    String previousStartModuleContext = (String) localContext.get("smc");

    // This is only an initial-capacity hint. For example, sizes 10 and 20 give 15, and the map
    // grows as needed.
    Map context = new HashMap((contextToRestore.size() + localContext.size()) / 2);

    // weak parameters are not taken from the context to restore
    for (Iterator iter = contextToRestore.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      Object key = entry.getKey();
      if (!WEAK_PARAMETERS.contains(key)) {
        context.put(key, entry.getValue());
      }
    }

    // Now override with current context ones.
    context.putAll(localContext);

    if (!excludeStrong) {
      // Now override STRONG parameters with the ctx to restore ones:
      for (Iterator iter = STRONG_PARAMETERS.iterator(); iter.hasNext();) {
        Object pname = iter.next();
        // A strong key missing from the restored context becomes a null value instead of being
        // removed.
        context.put(pname, contextToRestore.get(pname));
      }
    }

    // Now override SEMI STRONG parameters with the ctx to restore ones:
    for (Iterator iter = SEMI_STRONG_PARAMETERS.iterator(); iter.hasNext();) {
      Object pname = iter.next();
      // As above, a missing key is stored as null.
      context.put(pname, contextToRestore.get(pname));
    }

    localContext.putAll(context);

    // consider a start page changed if:
    // - not already marked as changed
    // - the previous startPage parameter is non-blank
    // - the current startPage/startModuleContext is different from the previous one
    if (!StringUtils.isBlank(previousStartPage) && !Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY"))) {

      String startPage = (String) localContext.get("sp");
      String startModuleContext = (String) localContext.get("smc");

      if (!StringUtils.isBlank(startPage) && !ObjectUtils.equals(previousStartPage, startPage)
          && !ObjectUtils.equals(previousStartModuleContext, startModuleContext)) {
        // both the start page and the start module are different from previous.
        localContext.put("com.cyderex.rtx.RTXConstants.START_PAGE_CHANGED_KEY", Boolean.TRUE);
      }
    }
  }

  private void restorePreviousContext(Map prevContext, Map localContext) {

    // After this step the local context equals the snapshot, except that ignored parameters are
    // kept.
    localContext.putAll(prevContext);

    // remove all not ignored values of the destination context that are not
    // present in the source context.
    List keys = new ArrayList(localContext.keySet());
    for (Iterator iter = keys.iterator(); iter.hasNext();) {
      Object key = iter.next();
      if (!IGNORED_PARAMETERS.contains(key) && !prevContext.containsKey(key)) {
        localContext.remove(key);
      }
    }
  }

  private HeldState getCurrentState(Map localContext, Map sessionContext) throws RTXException {
    return getState(getCurrentStateId(localContext), localContext, sessionContext);
  }

  private String getCurrentStateId(Map localContext) {
    String id = (String) localContext.get(HELD_STATE_PARAMETER);
    // An absent id and the "-" marker both mean there is no current state.
    return NULL_STATE_ID.equals(id) ? null : id;
  }

  private boolean isStateValid(String id, Map localContext, Map sessionContext) {
    if (id != null) {
      // Unlike getState, this check neither throws nor refreshes the access time.
      HeldState heldState = (HeldState) sessionContext.get(HELD_STATE_SESSION_PARAMETER_PREFIX + id);
      if (heldState != null) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  private HeldState getState(String id, Map localContext, Map sessionContext) throws RTXException {
    if (id != null) {
      HeldState heldState = (HeldState) sessionContext.get(HELD_STATE_SESSION_PARAMETER_PREFIX + id);
      if (heldState != null) {
        // Reading a state takes it off the evict queue and refreshes its access time, so a state
        // that is used again survives the next sweep.
        List evictQueue = getEvictQueue(sessionContext);
        synchronized (evictQueue) {
          evictQueue.remove(heldState);
        }
        heldState.touch();
        return heldState;
      } else if (permissionErrorOnMissingHeldState) {
        throw new RTXException(new RTXPermissionException("Invalid held state identifier: " + id, null, null));
      } else {
        throw new RTXException("Invalid held state identifier: " + id);
      }
    }
    return null;
  }

  private void setState(HeldState state, Map localContext, Map sessionContext) {
    if (state != null) {
      // A null state only writes the "-" marker. It never deletes a session entry.
      sessionContext.put(HELD_STATE_SESSION_PARAMETER_PREFIX + state.id, state);
      localContext.put(HELD_STATE_PARAMETER, state.id);
    } else {
      localContext.put(HELD_STATE_PARAMETER, NULL_STATE_ID);
    }
  }

  private void removeState(HeldState state, Map localContext, Map sessionContext) {
    List evictQueue = getEvictQueue(sessionContext);
    synchronized (evictQueue) {
      // The state stays in the session and is only queued, so a rollback can still find it until a
      // sweep removes it.
      evictQueue.add(state);
    }
    localContext.put(HELD_STATE_PARAMETER, NULL_STATE_ID);
  }

  private List getEvictQueue(Map sessionContext) {
    List evictQueue = (List) sessionContext.get(HELD_STATE_EVICT_QUEUE_SESSION_PARAMETER);
    if (evictQueue == null) {
      // The queue is created lazily, one per session. All access to it is synchronized on the list
      // itself.
      evictQueue = new ArrayList();
      sessionContext.put(HELD_STATE_EVICT_QUEUE_SESSION_PARAMETER, evictQueue);
    }
    return evictQueue;
  }

  private void addPreviousState(PreviousState prevState, Map localContext) {
    if (prevState == null) {
      return;
    }
    List list = (List) localContext.get(PREVIOUS_STATES_PARAMETER);
    if (list == null) {
      list = new ArrayList();
      localContext.put(PREVIOUS_STATES_PARAMETER, list);
    }
    // Records are appended, so the last element is the most recent change.
    list.add(prevState);
  }

  private PreviousState getPreviousState(Map localContext) {
    List list = (List) localContext.get(PREVIOUS_STATES_PARAMETER);
    return (PreviousState) (list != null && !list.isEmpty() ? list.get(list.size() - 1) : null);
  }

  private void removePreviousState(PreviousState prevState, Map localContext) {
    List list = (List) localContext.get(PREVIOUS_STATES_PARAMETER);
    if (list != null && !list.isEmpty()) {
      list.remove(prevState);
      if (list.isEmpty()) {
        // The key is dropped once the list empties, so getPreviousState returns null and rollback
        // stops.
        localContext.remove(PREVIOUS_STATES_PARAMETER);
      }
    }
  }

  private void removePreviousStates(Map localContext) {
    localContext.remove(PREVIOUS_STATES_PARAMETER);
  }

    /**
     * lastEvictionTime is a field of the service, so the interval applies across all sessions.
     * Only the session of the triggering request is swept.
     */
    private synchronized void evict(Map sessionContext) {
    long now = System.currentTimeMillis();
    if (now - lastEvictionTime < minEvictionInterval) {
      return;
    }
    lastEvictionTime = now;
    List evictQueue = getEvictQueue(sessionContext);
    synchronized (evictQueue) {
      for (Iterator it = evictQueue.iterator(); it.hasNext();) {
        HeldState state = (HeldState) it.next();
        // Only queued states idle longer than heldStateTimeout leave the session. Newer ones stay
        // queued for a later sweep.
        if (now - state.getLastAccessTime() > heldStateTimeout) {
          sessionContext.remove(HELD_STATE_SESSION_PARAMETER_PREFIX + state.id);
          it.remove();
        }
      }
    }
  }

  /**
   * Contains a reference to the head of the sub-context, and metadata registered
   * on the sub-context, such as request parameters.
   */
  private static final class HeldState implements Serializable {
    private static final long serialVersionUID = 7550455882168247872L;

    // Unique id within the JVM instance
    private static int nextId = 0;

    final String id;

    final String parentId;

    final List   refs;

    final Map    context;

    final Map    metadata;

    private long lastAccessTime;

    private HeldState(ScopedId ref, Map context, Map metadata, HeldState parent) {
      if (ref == null) {
        throw new NullPointerException("ref");
      }
      synchronized (HeldState.class) {
        this.id = nextId++ + "";
      }
      if (parent != null) {
        this.parentId = parent.id;
        // A state's refs are its parent's refs plus its own ref, so the list size equals the
        // nesting depth that rollback compares.
        List refs = new ArrayList(parent.refs);
        refs.add(ref);
        this.refs = Collections.unmodifiableList(refs);
      } else {
        this.parentId = null;
        this.refs = Collections.singletonList(ref);
      }
      if (context != null) {
        Map contextCopy = new HashMap(context);
        // The snapshot drops "hold" and the ignored parameters, so restoring it never resets the
        // current state id or the request and response objects.
        contextCopy.remove(HELD_STATE_PARAMETER);
        for (Iterator it = IGNORED_PARAMETERS.iterator(); it.hasNext();) {
          contextCopy.remove(it.next());
        }
        this.context = Collections.unmodifiableMap(contextCopy);
      } else {
        this.context = Collections.EMPTY_MAP;
      }
      if (metadata != null) {
        this.metadata = Collections.unmodifiableMap(new HashMap(metadata));
      } else {
        this.metadata = Collections.EMPTY_MAP;
      }
      this.touch();
    }

    void touch() {
      lastAccessTime = System.currentTimeMillis();
    }

    /**
     * @return Returns the lastAccessTime.
     */
    public long getLastAccessTime() {
      return lastAccessTime;
    }
  }

  /*
   * Holds the id of a state and a snapshot of the previous context.
   */
  private static final class PreviousState implements Serializable {
    private static final long serialVersionUID = 5230969779589245680L;

    final String              stateId;

    final Map                 context;

    private PreviousState(HeldState state, Map context) {
      this.stateId = state != null ? state.id : null;
      if (context != null) {
        // This is a shallow copy, so mutable values such as the previous-state list are shared
        // with the live context.
        Map contextCopy = new HashMap(context);
        // "hold" is kept in this snapshot. During rollback, setState overwrites it after the
        // snapshot has been restored.
        contextCopy.remove("HTTP_SERVLET_REQUEST");
        contextCopy.remove("HTTP_SERVLET_RESPONSE");
        this.context = Collections.unmodifiableMap(contextCopy);
      } else {
        this.context = Collections.EMPTY_MAP;
      }
    }
  }

  public Map saveChainState(Map localContext) {
    Map state = new HashMap(CHAIN_STATE_PARAMETERS.size());
    for (Iterator it = CHAIN_STATE_PARAMETERS.iterator(); it.hasNext();) {
      String key = (String) it.next();
      if (localContext.containsKey(key)) {
        // Chain parameters are moved out of the local context, not copied. A key holding a null
        // value is still saved.
        state.put(key, localContext.remove(key));
      }
    }
    return state;
  }

  public void restoreChainState(Map state, Map localContext) {
    for (Iterator it = CHAIN_STATE_PARAMETERS.iterator(); it.hasNext();) {
      String key = (String) it.next();
      if (state.containsKey(key)) {
        localContext.put(key, state.get(key));
      } else {
        // Keys absent from the saved state are removed, so the chain parameters end exactly as
        // they were saved.
        localContext.remove(key);
      }
    }
  }
}
