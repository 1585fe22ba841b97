/*
 * Keeps an application's user sessions in a map keyed by random hex ids, and creates, looks up,
 * validates and invalidates them under the map's lock. The constructor reads the session timeout
 * from the application descriptor. It also builds an unmodifiable set of shared key names from the
 * model descriptor and from every model's volatile databases and entities. When the timeout is
 * positive, a SessionValidator is handed to the application's scheduler. Each sweep snapshots the
 * map and invalidates sessions idle longer than the timeout, rechecking under the session's own
 * lock, which lookupSession also takes before touching a session.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class EnterpriseSessionManager implements RTXSessionManager {
	private static final Log LOG = LogFactory.getLog(EnterpriseSessionManager.class);
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * 20 random bytes give a 40-character hex id.
	 */
	private static final int SESSION_ID_BYTES = 20;
	private final RTXApplication application;
	/**
	 * Every read and write of this map happens inside synchronized(sessionMap), while session
	 * disposal is kept outside that lock.
	 */
	private final Map sessionMap = new HashMap();
	private final Set sharedKeys;
	private final long sessionTimeout;
	
	EnterpriseSessionManager(RTXApplication application) throws RTXException {
		this.application = application;
		InputStream in = null;
		
		try {
			in = application.getResourceStream("/descr/_application.descr");
			Element rootElement = new SAXReader().read(in).getRootElement();
			long timeout = NumberUtils.toLong(rootElement.valueOf("SessionTimeout"), 30);
			// The value is in minutes and is turned into milliseconds. A missing or unparsable
			// value falls back to 30, giving 30 * 60 * 1000 = 1800000. Zero or a negative number
			// gives -1, meaning sessions never expire and no validator is scheduled.
			sessionTimeout = timeout > 0 ? timeout * 60 * 1000 : -1;
			if (sessionTimeout > 0) {
				application.scheduleOperation(new SessionValidator(sessionTimeout));
			}
	
			// The first stream must be closed here because in is reassigned below, and the finally
			// block only closes whichever stream it holds last.
			IOUtils.closeQuietly(in);
			
			Set temp = new HashSet();
			temp.add("UserCtxParam");
			temp.add("GroupCtxParam");
			temp.add("com.cyderex.rtx.ACCESSIBLE_MODULES");
			
			in = application.getResourceStream("/descr/_model.descr");
			rootElement = new SAXReader().read(in).getRootElement();
			for (Iterator iterator = rootElement.selectNodes("SessionParameters/SessionParameter").iterator(); iterator.hasNext();) {
				temp.add(((Element)iterator.next()).getText());
			}
			for (Iterator iterator = rootElement.selectNodes("SharedContextParameters/SharedContextParameter").iterator(); iterator.hasNext();) {
				temp.add(((Element)iterator.next()).getText());
			}
			
			for (Iterator iterator = application.getModelIds().iterator(); iterator.hasNext();) {
				RTXDataModel dataModel = application.getRuntimeManager((String)iterator.next()).getModelService().getDataModel();
				for (Iterator iterator2 = dataModel.getDatabaseIds().iterator(); iterator2.hasNext();) {
					String dbId = (String)iterator2.next();
					// Each database whose duration is volatileSession adds a key such as
					// com.cyderex.rtx.db.VDB_REF.db1 for a database id db1.
					if ("volatileSession".equals(dataModel.getDatabaseProperty(dbId, "duration"))) {
						temp.add(new StringBuffer("com.cyderex.rtx.db.VDB_REF.").append(dbId).toString());
					}
				}
				for (Iterator iterator2 = dataModel.getEntityIds().iterator(); iterator2.hasNext();) {
					String entityId = (String)iterator2.next();
					// Only volatileSession entities with no database of their own add a TABLE key.
					if ("volatileSession".equals(dataModel.getEntityProperty(entityId, "duration")) && StringUtils.isBlank(dataModel.getEntityProperty(entityId, "database"))) {
						temp.add(new StringBuffer("com.cyderex.rtx.vdb.TABLE.").append(entityId).toString());
					}
				}
			}
			
			sharedKeys = Collections.unmodifiableSet(temp);
		} catch (Exception e) {
			throw new RTXException("Unable to initialize the application session manager", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	public RTXApplication getApplication() {
		return application;
	}

	public RTXSession createNewSession() throws RTXException {
		try {
			// Holding the map lock through id generation and insertion keeps two threads from
			// claiming the same id; a collision just draws new bytes.
			synchronized (sessionMap) {
				String id;
				do {
					byte[] bytes = new byte[SESSION_ID_BYTES];
					RANDOM.nextBytes(bytes);
					id = new String(Hex.encodeHex(bytes)).toUpperCase(Locale.US);
				} while (sessionMap.containsKey(id));
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuffer("New Session: ").append(id).toString());
				}
				EnterpriseSession session = new EnterpriseSession(id, this);
				sessionMap.put(id, session);
				return session;
			}
		} catch (Exception e) {
			throw new RTXException("Unable to create application session", e);
		}
	}

	public RTXSession lookupSession(String sessionId) throws RTXException {
		if (StringUtils.isBlank(sessionId)) {
			return null;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("Lookup Session: ").append(sessionId).toString());
		}
		// The map is read under its lock; the session monitor then guards the disposing check
		// and the touch.
		EnterpriseSession session;
		synchronized(sessionMap) {
			session = (EnterpriseSession)sessionMap.get(sessionId);
		}
		if (session != null) {
			synchronized(session) {
				if (session.isDisposing()) {
					// The session is being disposed
					return null;
				}
				// An expired session is reported as null but stays in the map until the validator
				// or invalidateSession removes it. An age exactly equal to the timeout still
				// counts as live here.
				if (sessionTimeout <= 0 || (System.currentTimeMillis() - session.getLastAccessedTime()) <= sessionTimeout) {
					session.touch();
				} else {
					session = null;
				}
			}
		}
		return session;
	}
	
	/**
	 * Unlike lookupSession, this checks neither the timeout nor the disposing flag, and it does
	 * not touch the session.
	 */
	public RTXSession getSession(String sessionId) throws RTXException {
		if (StringUtils.isBlank(sessionId)) {
			return null;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("Retrieving Session: ").append(sessionId).toString());
		}
		synchronized(sessionMap) {
			return (EnterpriseSession)sessionMap.get(sessionId);
		}
	}

	public boolean isValidSession(String sessionId) throws RTXException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("Check session validity: ").append(sessionId).toString());
		}
		synchronized(sessionMap) {
			RTXSession session = (RTXSession)sessionMap.get(sessionId);
			if (session == null) {
				return false;
			}
			// Here an age equal to the timeout already counts as invalid, and the session is not
			// touched.
			return sessionTimeout <= 0 || (System.currentTimeMillis() - session.getLastAccessedTime()) < sessionTimeout;
		}
	}
	
	public void invalidateSession(String sessionId) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuffer("Invalidate Session: ").append(sessionId).toString());
		}
		EnterpriseSession session = null;
		synchronized(sessionMap) {
			session = (EnterpriseSession)sessionMap.remove(sessionId);
		}
		if (session != null) {
			// dispose runs after the map lock is released, so other sessions can be created or
			// looked up while it runs.
			session.dispose();
		}
	}

	protected Set getSharedKeys() {
		return sharedKeys;
	}

	private class SessionValidator implements IdleThread.IOperation {
		private final long timeout;
		private long lastExecTime;

		SessionValidator(long timeout) {
			this.timeout = timeout;
			this.lastExecTime = System.currentTimeMillis();
		}
		
		public boolean execute() {
			// The caller may invoke this more often, but sweeps happen at most once per 60000 ms,
			// and the first comes at least a minute after construction.
			if ((System.currentTimeMillis() - lastExecTime) > 60000) {
				// A snapshot lets the sweep dispose sessions without holding the map lock.
				Set sessions = new HashSet();
				synchronized(sessionMap) {
					sessions.addAll(sessionMap.values());
				}
				for (Iterator iterator = sessions.iterator(); iterator.hasNext();) {
					EnterpriseSession session = (EnterpriseSession)iterator.next();
					if ((System.currentTimeMillis() - session.getLastAccessedTime()) > timeout) {
						synchronized(session) {
							// The age is checked again under the session's lock because a
							// lookupSession between the two checks may have touched it.
							if ((System.currentTimeMillis() - session.getLastAccessedTime()) > timeout) {
								invalidateSession(session.getId());
							}
						}
					}
				}
				lastExecTime = System.currentTimeMillis();
			}
			
			// Returning true keeps the operation scheduled; IdleThread unschedules operations that
			// return false or throw.
			return true;
		}
	}
}
