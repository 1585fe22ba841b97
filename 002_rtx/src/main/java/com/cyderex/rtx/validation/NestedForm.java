package com.cyderex.rtx.validation;

import java.util.Map;

/**
 * Interface implemented by all forms that are nested in another form.
 */
public interface NestedForm {
	/**
	 * Returns true if no values are set, false otherwise.
	 */
	public boolean isEmpty();
	
	/**
	 * Sets a value to the nested form.
	 */
	public void setValue(String key, Object value);
	
	/**
	 * Get a value from the nested form.
	 */
	public Object getValue(String key);
	
	/**
	 * Returns a map where are stored all values of the nested form.
	 */
	public Map<?, ?> getMap();
}
