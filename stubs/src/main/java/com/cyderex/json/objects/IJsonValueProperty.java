/*
 * Stand-in for the maker's object library (com.cyderex.json.objects.IJsonValueProperty), which no registry
 * serves: the interface as the runtime implements it.
 */
package com.cyderex.json.objects;

/**
 * A field holding one simple value in its text form.
 */
public interface IJsonValueProperty extends IJsonProperty {

	public String getValue() throws Exception;

	public void setValue(String value) throws Exception;
}
