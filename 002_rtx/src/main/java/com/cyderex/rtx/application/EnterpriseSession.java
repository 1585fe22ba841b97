/*
 * Groups several session contexts into one application session. Binding replaces a context's map
 * with a composite of one shared map and the context's own values, and records the session id and
 * a bound flag in it. Unbinding strips those entries and the shared values again. When the last
 * bound context is unbound, the manager is asked to invalidate the session. Disposal notifies the
 * model listeners, then disposes or schedules disposal of the shared values.
 */
package com.cyderex.rtx.application;

import com.cyderex.data.DisposerProvider;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.Disposable;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ThreadLocalContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CompositeMap;
import org.apache.commons.lang.StringUtils;

/**
 * A session implementation to be used by {@link EnterpriseSessionManager}
 * instances.
 */
public class EnterpriseSession implements ApplicationSession {

    private static final Log LOG = LogFactory
			.getLog(EnterpriseSession.class);
    private final String id;
    private final EnterpriseSessionManager sessionManager;
    /**
     * Holds the values shared by every context bound to this session. It is synchronized because
     * bound contexts reach it from their own threads through the composite map.
     */
    private final Map<Object, Object> sharedContext = Collections.synchronizedMap(new HashMap<Object, Object>());
    private final Set<String> sharedKeys;
    /**
     * Counts the binds not yet matched by an unbind. It is changed only inside the synchronized
     * bind and unbind.
     */
    private int boundContexts = 0;
    private volatile long lastAccessedTime;
    private Map<String, ApplicationSession.SessionListener> modelListeners;
    private volatile boolean disposing;

    EnterpriseSession(String id, EnterpriseSessionManager sessionManager) {
        modelListeners = new HashMap<String, ApplicationSession.SessionListener>();
        this.id = id;
        this.sessionManager = sessionManager;
        sharedKeys = sessionManager.getSharedKeys();
        LOG.debug("New enterprise session '" + id + "'");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public synchronized void bind(SessionContext sessionContext) {
        touch();
        // A context that already carries the bound flag is left unchanged. Binding it twice
        // therefore raises the counter only once.
        if (Boolean.TRUE.equals(sessionContext
                .get("com.cyderex.rtx.session.BOUND_FLAG"))) {
            return;
        }

        Map<Object, Object> tempMap = null;
        tempMap = new HashMap<Object, Object>(sessionContext.toMap());
        // A context that was bound before still carries an app session id. Its entries that are
        // already shared here are dropped, and each listed shared key this session lacks is moved
        // across, so existing shared values win.
        if (tempMap.get("com.cyderex.rtx.session.APP_SESSION_ID") != null) {
            tempMap.keySet().removeAll(sharedContext.keySet());
            Iterator<String> it = sharedKeys.iterator();
            while (it.hasNext()) {
				Object key = (Object) it.next();
                if (tempMap.containsKey(key) && !sharedContext.containsKey(key)) {
                    sharedContext.put(key, tempMap.remove(key));
                }
            }
        }

        // shared keys and "WR_SHARED." prefixed keys go to the shared map, the rest to the local one
        CompositeMap.MapMutator mutator = new CompositeMap.MapMutator() {
            // On a key clash when the composite is built, the key is removed from the map already
            // present, so the value in the map added later is the one that stays.
            @Override
            public void resolveCollision(CompositeMap composite,
                                         Map existing,
                                         Map added,
                                         Collection intersect) {
                for (Object o : intersect) {
					existing.remove(o);
                }

            }

            @Override
            public void putAll(CompositeMap map, Map[] composited, Map mapToAdd) {
                for (Iterator<Map.Entry<?, ?>> it = mapToAdd.entrySet().iterator(); it
						.hasNext();) {
                    Map.Entry<?, ?> entry = it.next();
                    put(map, composited, entry.getKey(), entry.getValue());
                }
            }


			@SuppressWarnings("unchecked")
			@Override
            public Object put(CompositeMap map,
                              Map[] composited,
                              Object key,
                              Object value) {
                if (sharedKeys.contains(key)) {
                    return composited[1].put(key, value);
                } else if (BeanHelper.asString(key).startsWith("WR_SHARED.")) {
                    return composited[1].put(
                            StringUtils.removeStart(BeanHelper.asString(key),
                                    "WR_SHARED."),
                            value);
                }
                return composited[0].put(key, value);
            }
        };
        // These two entries go into the context's own map. Unbind looks for them to know the
        // context was bound here.
        tempMap.put("com.cyderex.rtx.session.APP_SESSION_ID", id);
        tempMap.put("com.cyderex.rtx.session.BOUND_FLAG", Boolean.TRUE);
        boundContexts++;
        tempMap = Collections.synchronizedMap(new CompositeMap(sharedContext,
				tempMap, mutator));
        sessionContext.replaceMap(tempMap);
    }

    @Override
    public synchronized void unbind(SessionContext sessionContext) {
        touch();
        if (Boolean.TRUE.equals(sessionContext
                .get("com.cyderex.rtx.session.BOUND_FLAG"))) {
            Map<Object, Object> temp = new HashMap<Object, Object>(sessionContext
                    .toMap());
            // The copy keeps only the context's own values. The bound markers and every key
            // currently in the shared map are removed, so shared values stay behind in the
            // session.
            temp.remove("com.cyderex.rtx.session.BOUND_FLAG");
            temp.remove("com.cyderex.rtx.session.APP_SESSION_ID");
            temp.keySet().removeAll(sharedContext.keySet());
            boundContexts--;
            // The last unbind asks the manager to invalidate this session before the context gets
            // its reduced map back.
            if (boundContexts <= 0) {
                sessionManager.invalidateSession(id);
            }
            sessionContext.replaceMap(Collections.synchronizedMap(temp));
        }
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public synchronized void touch() {
        lastAccessedTime = System.currentTimeMillis();
    }

    @Override
    public synchronized void setModelListener(String modelId, ApplicationSession.SessionListener listener) {
        modelListeners.put(modelId, listener);
    }

    @Override
    public synchronized void removeModelListener(String modelId) {
        modelListeners.remove(modelId);
    }

    /**
     * Checks if the session is in "disposing" state.
     * @return {@code true} if disposing, {@code false} otherwise
     */
    protected boolean isDisposing() {
        return disposing;
    }

    /**
     * Signals that the session is about to be disposed.
     */
    protected void aboutToDispose() {
        disposing = true;
    }

    /**
     * Disposes the session.
     */
    protected synchronized void dispose() {
        // The flag makes dispose run at most once per session.
        if (disposing) {
            return;
        }
        disposing = true;
        Map<?, ?> contextCopy = ThreadLocalContext.getContextCopy();
        try {
            long time = System.currentTimeMillis();
            LOG.debug("Disposing enterprise session '" + id + "'");
            ThreadLocalContext.setRTXManager(sessionManager.getApplication().getRuntimeManager());
            // The shared values are copied and the map is cleared before the listeners run. The
            // clean-up loop below therefore works on a snapshot the listeners cannot change.
            final Map<Object, Object> temp = new HashMap<Object, Object>(sharedContext);
            sharedContext.clear();
            for (Iterator<Map.Entry<String, ApplicationSession.SessionListener>> it = modelListeners.entrySet().iterator(); it.hasNext();) {
                ApplicationSession.SessionListener sessionListener = it.next().getValue();
                // Each listener is removed before it is called, so it is notified only once, even
                // if onDispose throws.
                it.remove();
                sessionListener.onDispose();
            }
            // The application runtime manager is set again here because a listener may have
            // changed the thread's context.
            ThreadLocalContext.setRTXManager(sessionManager.getApplication().getRuntimeManager());
            for (Iterator<Map.Entry<Object, Object>> it = temp.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Object, Object> entry = it.next();
                // A DisposerProvider is not disposed here. It is scheduled on the application as a
                // DisposerOperation. A value that is also Disposable takes only this branch.
                if (entry.getValue() instanceof DisposerProvider) {
                    sessionManager.getApplication().scheduleOperation(new DisposerOperation((DisposerProvider) entry.getValue()));
				} else if (entry.getValue() instanceof Disposable) {
					// Each Disposable is disposed in its own try, so one failure is logged and the
					// remaining values are still processed.
					try {
                        ((Disposable) entry.getValue()).dispose();
                    } catch (Exception e) {
                        LOG.error("Unable to dispose object : " + entry, e);
                    }
                }
            }

            LOG.debug("Enterprise session '" + id + "' disposed in " + (System.currentTimeMillis() - time) + " ms");
        } catch (Exception e) {
            LOG.error("Unable to dispose enterprise session '" + id + "'", e);
        } finally {
            ThreadLocalContext.restoreContext(contextCopy);
        }
    }
}
