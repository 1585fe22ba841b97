/*
 * A session-scoped context backed by a synchronized HashMap. It has the same copy logic as the
 * request context: each value is cloned where possible and stored in a new instance through set.
 * replaceMap swaps the backing map.
 */
package com.cyderex.rtx.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

final class DefaultSessionContext extends AbstractMapBasedContext implements SessionContext {

	private static final long serialVersionUID = 1L;
	/**
	 * Not final, because replaceMap reassigns it.
	 */
	private Map<Object, Object> map = Collections.synchronizedMap(new HashMap<>());

	DefaultSessionContext() {
		super(Scope.SESSION);
	}

	@Override
	protected Map<Object, Object> getContextMap() {
		return map;
	}
	
	@Deprecated
	@Override
	public void replaceMap(Map<Object, Object> map) {
		// The given map is used as is and is not wrapped in synchronizedMap.
		this.map = map;
	}
	
	@Override
	public SessionContext createWorkingCopy() {
		DefaultSessionContext copy = new DefaultSessionContext();
		for (Map.Entry<Object, Object> entry : getContextMap().entrySet()) {
			Object value = ObjectUtils.cloneIfPossible(entry.getValue());
			copy.set(entry.getKey(), value);
		}
		return copy;
	}

}
