/*
 * Stand-in for the maker's object library (com.cyderex.json.objects.IJsonObject), which no registry
 * serves: the interface as the runtime implements it.
 */
package com.cyderex.json.objects;

import java.util.List;

/**
 * An object whose properties are read from and written to JSON documents.
 */
public interface IJsonObject {

	public String getEntityId();

	public List<IJsonProperty> getProperties() throws Exception;

	public IJsonProperty getProperty(String name) throws Exception;

	public Object getObject() throws Exception;

	public void save() throws Exception;
}
