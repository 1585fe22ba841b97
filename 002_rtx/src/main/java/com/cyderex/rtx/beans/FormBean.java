package com.cyderex.rtx.beans;

import com.cyderex.rtx.context.FormContext;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface to manage the bean that stores the data of a "submit form" request.
 */
public interface FormBean extends Serializable {

	/**
	 * Retrieves the form context.
	 * 
	 * @return the form context
	 */
	FormContext getFormContext();

	/**
	 * Retrieves a unmodifiable {@link Map map} containing the form properties.
	 * 
	 * @return a {@link Map map} with the form parameters
	 */
	Map<String, Object> getFormProperties();

	/**
	 * Adds a form property.
	 * 
	 * @param name the name of the property
	 * @param value the value the property
	 */
	void set(String name, Object value);

	/**
	 * Retrieves a form property.
	 * 
	 * @param name the name of the property
	 * @return the value of the property
	 */
	Object get(String name);

	/**
	 * Sets the last visited URL.
	 * 
	 * @param lastURL the URL
	 */
	public void setLastURL(String lastURL);

	/**
	 * Returns the last visited URL.
	 * 
	 * @return the URL
	 */
	public String getLastURL();

}
