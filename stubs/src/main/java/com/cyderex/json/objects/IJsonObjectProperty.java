/*
 * Stand-in for the maker's object library (com.cyderex.json.objects.IJsonObjectProperty), which no registry
 * serves: the interface as the runtime implements it.
 */
package com.cyderex.json.objects;

import java.util.List;

/**
 * A field holding one related object or a collection of them.
 */
public interface IJsonObjectProperty extends IJsonProperty {

	public boolean isCollection();

	public List<IJsonObject> getJsonObjects() throws Exception;

	public IJsonObject getJsonObject() throws Exception;

	/** Creates a related object and adds it to this field. */
	public IJsonObject createObject() throws Exception;

	/** Adds an existing object to this field. */
	public void setObject(IJsonObject object) throws Exception;

	/** Stores the link from the owner to the related objects. */
	public void save() throws Exception;

	public String getRelationshipRoleId() throws Exception;
}
