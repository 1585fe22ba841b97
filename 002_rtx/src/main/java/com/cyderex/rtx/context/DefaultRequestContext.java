/*
 * A request-scoped context whose entries live in a plain HashMap, exposed to
 * AbstractMapBasedContext through getContextMap. createWorkingCopy fills a new instance entry by
 * entry through set.
 */
package com.cyderex.rtx.context;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

final class DefaultRequestContext extends AbstractMapBasedContext implements RequestContext {

	private static final long serialVersionUID = 1L;
	private final Map<Object, Object> map = new HashMap<>();

	DefaultRequestContext() {
		super(Scope.REQUEST);
	}

	@Override
	protected Map<Object, Object> getContextMap() {
		return map;
	}
	

	@Override
	public RequestContext createWorkingCopy() {
		DefaultRequestContext copy = new DefaultRequestContext();
		for (Map.Entry<Object, Object> entry : getContextMap().entrySet()) {
			// cloneIfPossible returns a clone for Cloneable values and the same object otherwise,
			// so values that cannot be cloned are shared with the copy.
			Object value = ObjectUtils.cloneIfPossible(entry.getValue());
			copy.set(entry.getKey(), value);
		}
		return copy;
	}

}
