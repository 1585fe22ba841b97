/*
 * Contract for an application-level session to which session contexts are bound and unbound, with
 * per-model dispose listeners registered by id.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.context.SessionContext;

public interface ApplicationSession{
	String getId();

	void bind(SessionContext sessionContext);
	
	void unbind(SessionContext sessionContext);

	void touch();

	long getLastAccessedTime();

	void setModelListener(String id, SessionListener listener);

	void removeModelListener(String id);

	interface SessionListener {
		void onDispose();
	}
}
