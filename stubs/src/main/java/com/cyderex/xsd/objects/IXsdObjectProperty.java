/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.objects.IXsdObjectProperty), which no registry
 * serves: the interface as the runtime implements and calls it.
 */
package com.cyderex.xsd.objects;

import java.util.List;

/**
 * A field holding one related object or a collection of them.
 */
public interface IXsdObjectProperty extends IXsdProperty {

	public boolean isCollection();

	public IXsdObject getXsdObject() throws Exception;

	public List<IXsdObject> getXsdObjects() throws Exception;

	/** Creates a related object and adds it to this field. */
	public IXsdObject createObject() throws Exception;

	/** Stores the link from the owner to the related objects. */
	public void save() throws Exception;
}
