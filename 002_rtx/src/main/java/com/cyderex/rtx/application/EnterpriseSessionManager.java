/*
 * Keeps every live application session in a map keyed by a random id, and creates, finds and
 * removes sessions while holding that map's lock. The constructor reads the application
 * descriptor's timeout and, if it is positive, schedules a SessionValidator on the application. It
 * then builds a fixed set of shared keys from built-in names, the model descriptor and each
 * model's data sources. The validator marks idle sessions under each session's own lock and then
 * calls invalidateSession. lookupSession checks isDisposing under that same lock, so a marked
 * session is not handed out.
 */
package com.cyderex.rtx.application;

import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Duration;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class EnterpriseSessionManager implements SessionManager {

	private static final Log LOG = LogFactory
			.getLog(EnterpriseSessionManager.class);

	/**
	 * 24 is a multiple of 3, so Base64 turns the 24 bytes into exactly 32 characters with no
	 * padding.
	 */
	private static final int SESSION_ID_BYTES = 24;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final RTXApplication application;
	/**
	 * Every read and write of this map holds the map's own monitor.
	 */
	private final Map<String, ApplicationSession> sessionMap = new HashMap<String, ApplicationSession>();
	private final Set<String> sharedKeys;

	EnterpriseSessionManager(RTXApplication application) throws RTXException {
		this.application = application;

		// Digest application descriptor
		InputStream input = null;
		try {
			input = application.getResourceStream("/descr/_application.descr");
			Element descr = new SAXReader().read(input).getRootElement();

			// SessionTimeout is in minutes and defaults to 30 when missing or not numeric. Zero or
			// a negative value turns off expiry. For example, 30 becomes 30 × 60 × 1000 =
			// 1,800,000 ms.
			long timeout = NumberUtils.toLong(descr.valueOf("SessionTimeout"),
					30L);
			if (timeout > 0) {
				application.scheduleOperation(new SessionValidator(
						timeout * 60 * 1000));
			}

			// Closed here because input is reassigned below, and the finally block closes only the
			// last stream input holds.
			IOUtils.closeQuietly(input);

			// Starting shared context keys
			Set<String> temp = new HashSet<String>();
			temp.add("UserCtxParam");
			temp.add("RoleCtxParam");
			temp.add("com.cyderex.rtx.ACCESSIBLE_MODULES");

			// Digest model descriptor
			input = application.getResourceStream("/descr/_model.descr");
			descr = new SAXReader().read(input).getRootElement();
			for (Iterator<?> iterator = descr.selectNodes(
					"SessionParameters/SessionParameter").iterator(); iterator
					.hasNext();) {
				temp.add(((Element) iterator.next()).getText());
			}
			for (Iterator<?> iterator = descr.selectNodes(
					"SharedContextParameters/SharedContextParameter")
					.iterator(); iterator.hasNext();) {
				temp.add(((Element) iterator.next()).getText());
			}

			// Session persistence keys
			for (String modelId : application.getModelIds()) {
				DomainModel domainModel = application.getRuntimeManager(modelId).getModelService().getDomainModel();
				for (DataSourceModel dataSources : domainModel.getDataSourceModels()) {
					if (dataSources instanceof DatabaseDataSourceModel
							&& Duration.VOLATILE_SESSION == dataSources
									.getDuration()) {
						// Only database data sources with VOLATILE_SESSION duration add a key, and
						// the key ends with the data source id.
						temp.add("com.cyderex.data.VDB_REF."
								+ dataSources.getId());
					}
				}

				// This runs once per model, but the set keeps a single copy. When there are no
				// model ids it is never added.
				temp.add("com.cyderex.data.ds.session_beans");
			}

			this.sharedKeys = Collections.unmodifiableSet(temp);

		} catch (Exception e) {
			throw new RTXException(
					"Unable to initialize the application session manager", e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	public RTXApplication getApplication() {
		return application;
	}

	public ApplicationSession createNewSession() throws RTXException {
		synchronized (sessionMap) {
			ApplicationSession session = null;
			try {
				String id;
				// Retries until the id is not already in the map. The outer lock keeps two callers
				// from claiming the same id between the check and the put.
				do {
					byte[] bytes = new byte[SESSION_ID_BYTES];
					RANDOM.nextBytes(bytes);
					id = new String(Base64.encodeBase64(bytes), "ISO-8859-1");
					id = StringUtils.remove(id, "=").toUpperCase(Locale.US);
				} while (sessionMap.containsKey(id));

				if (LOG.isDebugEnabled()) {
					LOG.debug("New Session: " + id);
				}

				session = new EnterpriseSession(id, this);

				// Register the session
				synchronized (sessionMap) {
					sessionMap.put(id, session);
				}
			} catch (Exception e) {
				throw new RTXException("Unable to create application session",
						e);
			}

			return session;
		}
	}

	/**
	 * Returns null for a blank id, an unknown id, or a session that is disposing. Otherwise it
	 * calls touch before returning the session.
	 */
	public ApplicationSession lookupSession(String sessionId)
			throws RTXException {
		if (StringUtils.isBlank(sessionId)) {
			return null;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Lookup Session: " + sessionId);
		}

		final EnterpriseSession session;
		synchronized (sessionMap) {
			session = (EnterpriseSession) sessionMap.get(sessionId);
		}
		if (session != null) {
			// Mark the session as accessed
			synchronized (session) {
				if (!session.isDisposing()) {
					session.touch();
					return session;
				} else {
					return null;
				}
			}
		}

		return session;
	}

	/**
	 * Removes the session under the map lock but disposes it after releasing that lock. An unknown
	 * id does nothing.
	 */
	public void invalidateSession(String sessionId) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Invalidate Session: " + sessionId);
		}

		// Remove session from the session managed map
		EnterpriseSession session = null;
		synchronized (sessionMap) {
			session = (EnterpriseSession) sessionMap.remove(sessionId);
		}
		// Dispose the session
		if (session != null) {
			session.dispose();
		}
	}
	
	protected Set<String> getSharedKeys() {
		return sharedKeys;
	}

	private class SessionValidator implements IdleThread.IOperation {
		private final long timeout;
		private long lastExecTimestamp;
		
		SessionValidator(long timeout) {
			this.timeout = timeout;
			this.lastExecTimestamp = System.currentTimeMillis();
		}
		
		public boolean execute() {
			// With 1,800,000 ms, a scan runs only once more than 900,000 ms have passed since the
			// last one.
			if (System.currentTimeMillis() - lastExecTimestamp > timeout / 2 ) {
				lastExecTimestamp = System.currentTimeMillis();
				// The values are copied, so the scan and the invalidate calls run without holding
				// the map lock.
				final Set<ApplicationSession> sessions = new HashSet<ApplicationSession>();
				synchronized (sessionMap) {
					sessions.addAll(sessionMap.values());
				}
				
				for (ApplicationSession session : sessions) {
					if (System.currentTimeMillis() - session.getLastAccessedTime() > timeout) {
						boolean dispose = false;
						synchronized (session) {
							// Rechecked under the session lock because a lookup may have touched
							// the session after the unlocked check.
							if (System.currentTimeMillis() - session.getLastAccessedTime() > timeout) {
								((EnterpriseSession) session).aboutToDispose();
								dispose = true;
							}
						}
						
						if (dispose) {
							invalidateSession(session.getId());
						}
					}
				}
			}

			// Always returns true, so the validator stays scheduled.
			return true;
		}
	}
}
