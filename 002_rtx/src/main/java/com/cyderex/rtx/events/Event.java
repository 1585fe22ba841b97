/*
 * A serializable event made of a fixed code plus a map of parameters that can still be changed.
 */
package com.cyderex.rtx.events;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Event implements Serializable {
	private static final long serialVersionUID = 1L;

    public final String code;

    private Map<EventParameter, Object> parameters = new HashMap<EventParameter, Object>();

    public Event(String code) {
        this.code = code;
    }

    public void setParameter(EventParameter parameter, Object value) {
        // Setting a parameter that is already present replaces its earlier value.
        parameters.put(parameter, value);
    }

    public Map<EventParameter, Object> getParameters() {
        // The returned map is a read-only view, so later setParameter calls show through it.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public String toString() {
        return code;
    }
}
