package com.cyderex.rtx.beans;

import com.cyderex.rtx.context.SessionContext;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Container for custom code within a session context.
 */
public final class SessionBean extends HashMap<Object, Object> implements Serializable {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * the session id.
	 */
	private final String id;

	/**
	 * The creation time.
	 */
	private long creationTime;

	/**
	 * The time to live.
	 */
	private long expiry = -1;

	/**
	 * The previous page visited.
	 */
	private String validPage;

	/**
	 * Whether restrict sessionbean validity to the same
	 * page. 
	 */
	private boolean pageDuration;

	/**
	 * Whether restrict sessionbean validity to the same
	 * http request. 
	 */
	private boolean requestDuration;

	/**
	 * Creates a new {@code SessionBean} instance and stores it in the session
	 * context under the given id.
	 */
	public SessionBean(String id, SessionContext sessionContext) {
		super();
		this.id = id;
		this.creationTime = System.currentTimeMillis();
		// The bean registers itself in the session context under its id as part of construction.
		sessionContext.set(id, this);
	}

	/**
	 * Sets the maximum age of the bean instance (in milliseconds).
	 * 
	 * @param expiry the maximum age of the bean (-1 if unlimited)
	 */
	public void setMaxAge(long expiry) {
		this.expiry = expiry;
	}

	/**
	 * Tells whether the bean instance is valid only in the given page.
	 * 
	 * @param pageDuration the page duration flag
	 */
	public void setPageDuration(boolean pageDuration) {
		this.pageDuration = pageDuration;
	}

	/**
	 * Tells whether the bean exists in the same http request.
	 * 
	 * @param requestDuration the request duration flag
	 */
	public void setRequestDuration(boolean requestDuration) {
		this.requestDuration = requestDuration;
	}

	/**
	 * Checks whether the bean is valid or not.
	 * 
	 * @param pageId the id of the current page.
	 * @return {@code true} if the bean is valid, {@code false} otherwise.
	 */
	public boolean isValid(String pageId) {
		// The first check with page duration on binds the bean to that page. Later checks from any
		// other page report it invalid, whatever its age.
		if (pageDuration) {
			if (validPage == null) {
				// A null first pageId leaves the bean unbound, so the next call binds it instead.
				validPage = pageId;
			} else {
				if (!validPage.equals(pageId)) { return false; }
			}
		}
		// A max age of zero or less, including the default -1, means no age limit. With 60000 the
		// bean is valid for 60 seconds after creation.
		if (expiry > 0) {
			long now = System.currentTimeMillis();
			if (now - creationTime < expiry) { return true; }
			return false;
		}
		return true;
	}

	/**
	 * Returns whether the bean is valid only in the same request.
	 * 
	 * @return the request duration flag
	 */
	public boolean isRequestDuration() {
		// isValid does not consult this flag. Callers read it here.
		return requestDuration;
	}
	
	/**
	 * @see java.util.AbstractMap#toString()
	 */
	@Override
	public String toString() {
		// Only the id is printed, never the stored entries.
		return id;
	}
}
