/*
 * Stand-in for the maker's object library (com.cyderex.json.objects.IJsonProperty), which no registry
 * serves: the interface as the runtime implements it.
 */
package com.cyderex.json.objects;

/**
 * A field of an IJsonObject, named in the JSON document by its mapping name.
 */
public interface IJsonProperty {

	public String getMappingName();
}
