/*
 * Wraps one model entity instance as an XSD-facing object, pairing the bean with the schema
 * element and schema collection that the XSD service resolves for its entity id. The constructor
 * either instantiates a fresh bean from the model's entity class or hands a supplied bean to the
 * persister for initialization, then looks up the schema data. Properties are built lazily on the
 * first call to getProperties or getProperty: one XsdAttribute per mapped attribute and one
 * XsdRelationshipRole per mapped outgoing role, each holding a back reference to this entity. save
 * delegates to the persister and keeps whatever object it returns as the new bean.
 */
package com.cyderex.units.xsd.objects;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents an XSD entity.
 */
public class XsdEntity implements IXsdObject {

	private final String entityId;
	private final ModelService modelService;
	private final XsdService xsdService; 
	private final XmlSchemaObject xmlSchemaObject;
	private final XmlSchema xmlSchema;
	private final XmlSchemaCollection xmlSchemaCollection;
	private final EntityPersister entityPersister;
	/**
	 * Not final because save replaces it with the object returned by the persister.
	 */
	private Object entityObject;
	/**
	 * Null until initProperties runs; that null check is the only lazy-init guard, so this list
	 * and the name map are built together once and then reused.
	 */
	private List<IXsdProperty> properties;
	private Map<String, IXsdProperty> propertiesByName;

	public XsdEntity(String entityId, Object object, EntityPersister entityPersister, RTXService xsdService) throws RTXException {
		this.modelService = xsdService.getManager().getModelService();
		// A null object means a new entity: the bean is created with the model class's no-arg
		// constructor and is not passed to the persister; only a supplied object goes through
		// initBean, and only when a persister exists.
		if (object == null) {
			try {
				object = modelService.getEntityClass(entityId).newInstance();
			} catch (Exception ex) {
				throw new RTXException("Unable to instantiate the entity object for '" + entityId + "' entity", ex);
			}
		} else if (entityPersister != null) {
			entityPersister.initBean(entityId, object);
		}
		this.xsdService = XsdService.get(xsdService);
		IXsdProvider xsdProvider = this.xsdService.getEntityXsdProviderById(entityId);
		this.entityId = entityId;
		this.entityObject = object;
		this.xmlSchemaObject = this.xsdService.getEntityXmlSchemaObject(entityId);
		// The provider maps the resolved schema object to the schema that holds it, so this must
		// run after xmlSchemaObject is set.
		this.xmlSchema = xsdProvider.getXmlSchema(this.xmlSchemaObject);
		this.xmlSchemaCollection = xsdProvider.getXmlSchemas();
		this.entityPersister = entityPersister;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEntityId() {
		return this.entityId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IXsdProperty> getProperties() throws Exception {
		initProperties();
		return Collections.unmodifiableList(this.properties);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IXsdProperty getProperty(String name) throws Exception {
		initProperties();
		return this.propertiesByName.get(name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XmlSchemaObject getXmlSchemaObject() {
		return this.xmlSchemaObject;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XmlSchema getXmlSchema() {
		return this.xmlSchema;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XmlSchemaCollection getXmlSchemaCollection() {
		return this.xmlSchemaCollection;
	}

	/**
	 * Initialization of properties (attributes and roles) for current entity.
	 * 
	 * @throws RTXException
	 *             raised in case of any error
	 */
	private void initProperties() throws RTXException {
		// Later calls return the lists built the first time, so model or mapping changes made
		// afterwards are not picked up.
		if (this.properties != null)
			return;
		
		this.properties = new ArrayList<IXsdProperty>();
		this.propertiesByName = new HashMap<String, IXsdProperty>();
		
		// Attributes are added before roles, so the list holds attribute ids, then role ids, each
		// in the model's order. Members with a blank mapping name are skipped and cannot be
		// reached by name. If two members share a mapping name, both stay in the list, but the map
		// keeps only the later one.
		for(String attrId : (List<String>) this.modelService.getAttributeIds(this.entityId)) {
			String attrName = this.xsdService.getMappingName(attrId);
			if (!StringUtils.isBlank(attrName)) {
				XsdAttribute attr = new XsdAttribute(attrId, this, this.xsdService);
				this.properties.add(attr);
				this.propertiesByName.put(attrName, attr);
			}
		}
		for(String roleId : (List<String>) this.modelService.getOutgoingRoleIds(this.entityId)) {
			String roleName = this.xsdService.getMappingName(roleId);
			if (!StringUtils.isBlank(roleName)) {
				XsdRelationshipRole role = new XsdRelationshipRole(roleId, this, this.entityPersister, this.xsdService);
				this.properties.add(role);
				this.propertiesByName.put(roleName, role);
			}
		}
		
		// Wrapped here so the stored list itself cannot be modified; getProperties wraps it once
		// more.
		this.properties = Collections.unmodifiableList(this.properties);
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getObject() throws Exception {
		return this.entityObject;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void save() throws Exception {
		// Without a persister, save does nothing and the bean exists only in memory.
		if (this.entityPersister != null) {
			this.entityObject = this.entityPersister.save(this.entityObject, this.entityId);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Builds text of the form name[entityId:id] from the model's "name" property for this
		// entity.
		return this.modelService.getEntityProperty(this.entityId, "name") + "[entityId:" + this.entityId + "]";
	}

}
