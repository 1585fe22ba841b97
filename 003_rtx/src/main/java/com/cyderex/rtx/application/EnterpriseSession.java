/*
 * Session that spans modules. bind wraps each module's session context in a CompositeMap layered
 * over a context shared by all bound contexts, and routes writes by key. Each bind counts up and
 * each unbind counts down; at zero the session manager invalidates the session. dispose clears the
 * shared objects, notifies the listeners registered per model and disposes every shared value that
 * is RTXDisposable.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CompositeMap;
import org.apache.commons.lang.StringUtils;

/**
 * RTX session associated to a {@link RTXApplication}. It manages shared
 * objects.
 */
public class EnterpriseSession implements RTXSession {

	private final String id;
	private final EnterpriseSessionManager sessionManager;
	/**
	 * Objects visible through every bound context; iteration and copies lock it explicitly, as a
	 * synchronized map requires.
	 */
	private final Map sharedContext = Collections
			.synchronizedMap(new HashMap());
	private final Set sharedKeys;
	/**
	 * Number of contexts bound and not yet unbound, changed only inside synchronized methods.
	 */
	private int boundContexts = 0;
	private volatile long lastAccessedTime;
	private Map modelListeners = new HashMap();

	EnterpriseSession(String id, EnterpriseSessionManager sessionManager) {
		this.id = id;
		this.sessionManager = sessionManager;
		this.sharedKeys = sessionManager.getSharedKeys();
		LOG.debug(new StringBuffer("New enterprise session '").append(id)
				.append("'").toString());
	}

	public String getId() {
		return id;
	}

	/**
	 * The session is touched even when the context is already bound, in which case it is returned
	 * as it is.
	 */
	public synchronized Map bind(Map sessionContext) {
		this.touch();

		if (isBound(sessionContext)) {
			return sessionContext;
		}

		// The context already carries an application session id, so it is copied under its own
		// monitor and stripped of shared entries. For example, with sharedKeys {"user"}, an empty
		// shared context and a context {"user": u, "x": 1}, shared becomes {"user": u} and the
		// copy {"x": 1}.
		if (sessionContext.get("com.cyderex.rtx.session.APP_SESSION_ID") != null) {
			synchronized (sessionContext) {
				sessionContext = new HashMap(sessionContext);
			}

			// remove current shared objects because they are always on top
			synchronized (sharedContext) {
				sessionContext.keySet().removeAll(sharedContext.keySet());
			}

			for (Iterator iterator = sharedKeys.iterator(); iterator.hasNext();) {
				Object key = iterator.next();
				if (sessionContext.containsKey(key)
						&& !sharedContext.containsKey(key)) {
					sharedContext.put(key, sessionContext.remove(key));
				}
			}
			sessionContext = Collections.synchronizedMap(sessionContext);
		}

		// Writes are routed by key: keys in sharedKeys go to the second composited map, keys
		// prefixed "WR_SHARED." go there with the prefix stripped ("WR_SHARED.cart" becomes
		// "cart"), and all other keys go to the first.
		CompositeMap.MapMutator mutator = new CompositeMap.MapMutator() {
			public void resolveCollision(CompositeMap composite,
					Map existing, Map added, Collection intersect) {
				// latest overrides the others
				for (Iterator iterator = intersect.iterator(); iterator
						.hasNext();) {
					existing.remove(iterator.next());
				}
			}

			public void putAll(CompositeMap map, Map[] composited,
					Map mapToAdd) {
				for (Iterator iterator = mapToAdd.entrySet().iterator(); iterator
						.hasNext();) {
					Map.Entry entry = (Map.Entry) iterator.next();
					put(map, composited, entry.getKey(), entry.getValue());
				}
			}

			public Object put(CompositeMap map, Map[] composited, Object key,
					Object value) {
				if (sharedKeys.contains(key)) {
					return composited[1].put(key, value);
				} else if (BeanHelper.asString(key).startsWith("WR_SHARED.")) {
					return composited[1].put(StringUtils.removeStart(BeanHelper
							.asString(key), "WR_SHARED."), value);
				} else {
					return composited[0].put(key, value);
				}
			}
		};
		// The id is stamped before wrapping, so it goes straight into the module map and bypasses
		// the mutator.
		sessionContext.put("com.cyderex.rtx.session.APP_SESSION_ID", id);
		boundContexts++;
		sessionContext = Collections
				.synchronizedMap(new CompositeMap(sharedContext, sessionContext,
						mutator) {
					// Identity hashCode and equals make boundSessions track this exact wrapper; a
					// different map with the same content is not considered bound.
					public int hashCode() {
						return System.identityHashCode(this);
					}

					public boolean equals(Object obj) {
						return obj == this;
					}
				});
		synchronized (boundSessions) {
			boundSessions.add(sessionContext);
		}
		return sessionContext;
	}

	private final Set boundSessions = new HashSet();

	public boolean isBound(Map sessionContext) {
		return boundSessions.contains(sessionContext);
	}

	/**
	 * Only a wrapper returned by bind is unbound; any other map is returned unchanged. The copy
	 * drops the session id and every key currently shared, leaving only the module's own entries.
	 */
	public synchronized Map unbind(Map sessionContext) {
		if (isBound(sessionContext)) {
			synchronized (boundSessions) {
				boundSessions.remove(sessionContext);
			}
			sessionContext = ContextFactory
					.createNewSessionContext(sessionContext);
			sessionContext.remove("com.cyderex.rtx.session.APP_SESSION_ID");
			synchronized (sharedContext) {
				sessionContext.keySet().removeAll(sharedContext.keySet());
			}
			boundContexts--;
			if (boundContexts <= 0) {
				sessionManager.invalidateSession(id);
			}
		}
		return sessionContext;
	}

	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	public synchronized void touch() {
		lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * Only one listener is kept per model id; setting another replaces it.
	 */
	public synchronized void setModelListener(String modelId,
			RTXSession.RTXSessionListener listener) {
		modelListeners.put(modelId, listener);
	}

	public synchronized void removeModelListener(String modelId) {
		modelListeners.remove(modelId);
	}

	protected boolean isDisposing() {
		return disposing;
	}

	protected void aboutToDispose() {
		this.disposing = true;
	}

	private volatile boolean disposing;

	/**
	 * Steps: snapshot and clear the shared context, remove and notify each model listener, then
	 * dispose the snapshot's RTXDisposable values. The application runtime manager is set on the
	 * thread again after the listeners run, whatever they left in place.
	 */
	protected synchronized void dispose() {
		if (disposing) {
			return;
		}
		disposing = true;
		Map contextCopy = ThreadLocalContext.getContextCopy();
		try {
			long time = System.currentTimeMillis();
			LOG.debug(new StringBuffer("Disposing enterprise session '")
					.append(id).append("'").toString());

			ThreadLocalContext.setRTXManager(sessionManager
					.getApplication().getRuntimeManager());

			Map temp = null;
			synchronized (sharedContext) {
				temp = new HashMap(sharedContext);
			}
			sharedContext.clear();

			for (Iterator iterator = modelListeners.entrySet().iterator(); iterator
					.hasNext();) {
				RTXSession.RTXSessionListener sessionListener = (RTXSession.RTXSessionListener) ((Map.Entry) iterator
						.next()).getValue();
				// Each listener is removed before onDispose runs, so it is notified at most once.
				iterator.remove();
				sessionListener.onDispose();
			}

			ThreadLocalContext.setRTXManager(sessionManager
					.getApplication().getRuntimeManager());

			for (Iterator iterator = temp.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (entry.getValue() instanceof RTXDisposable) {
					// A failing object is logged and the rest are still disposed.
					try {
						((RTXDisposable) entry.getValue()).dispose();
					} catch (Exception e) {
						LOG.error(new StringBuffer(
								"Unable to dispose object : ").append(entry)
								.toString(), e);
					}
				}
			}
			synchronized (boundSessions) {
				boundSessions.clear();
			}
			LOG.debug(new StringBuffer("Enterprise session '").append(id)
					.append("' disposed in ").append(
							System.currentTimeMillis() - time).append(" ms")
					.toString());
		} catch (Exception e) {
			LOG.error(new StringBuffer("Unable to dispose enterprise session '")
					.append(id).append("'").toString(), e);
		} finally {
			// The thread context copied at entry is restored even when disposal fails.
			ThreadLocalContext.restoreContext(contextCopy);
		}
	}

	private final static Log LOG = LogFactory.getLog(EnterpriseSession.class);
}
