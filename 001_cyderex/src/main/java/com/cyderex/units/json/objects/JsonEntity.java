/*
 * Wraps one entity bean together with its model entity id and presents it as a JSON object. The
 * object's properties are its attributes, as JsonAttribute, and its outgoing relationship roles,
 * as JsonRelationshipRole. The constructor either instantiates a fresh bean of the model's entity
 * class or hands an existing bean to the optional EntityPersister for initialisation. The property
 * list and name map are built lazily on first access and cached. Saving and lookup by key are
 * delegated to the persister and do nothing without one.
 */
package com.cyderex.units.json.objects;

import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonProperty;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.units.xsd.objects.EntityPersister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class JsonEntity implements IJsonObject{
	
	private final String entityId;
	private final ModelService ms;
	private final EntityPersister entityPersister;
	private Object entityObject;
	/**
	 * Both collections stay null until initProperties runs; a non-null properties list marks them
	 * as built.
	 */
	private List<IJsonProperty> properties;
	private Map<String,IJsonProperty> propertiesByName;

	
	public JsonEntity(String entityId, Object entityObject, EntityPersister entityPersister, RTXService service) throws RTXException {
		this.ms = service.getManager().getModelService();
		if(entityObject==null){
			try {
				// Requires the model's entity class to have an accessible no-arg constructor; any
				// failure is wrapped in an RTXException.
				entityObject = this.ms.getEntityClass(entityId).newInstance();
			} catch (Exception e) {
				throw new RTXException("Unable to instantiate the entity object for '"+entityId+"' entity",e);
			}
		}else if(entityPersister!=null){
			// Only beans supplied by the caller go through initBean; freshly created ones do not.
			entityPersister.initBean(entityId, entityObject);
		}
		this.entityId = entityId;
		this.entityObject = entityObject;
		this.entityPersister = entityPersister;
	}


	public String getEntityId() {
		return entityId;
	}
	
	public List<IJsonProperty> getProperties() throws Exception {
		initProperties();
		return Collections.unmodifiableList(properties);
	}

	public IJsonProperty getProperty(String propertyName) throws Exception {
		initProperties();
		return propertiesByName.get(propertyName);
	}

	private void initProperties() throws RTXException {
		if (properties!=null) {
			return;
		}

		properties = new ArrayList<IJsonProperty>();
		propertiesByName = new HashMap<String,IJsonProperty>();
		
		for(Object _attrId: ms.getAttributeIds(entityId)){
			String attrId = (String) _attrId;
			// The property name is the attribute id itself, and blank ids are skipped.
			String propertyName = attrId; 
			if (!StringUtils.isBlank(propertyName)) {
				JsonAttribute attribute = new JsonAttribute(attrId,this,ms);
				properties.add(attribute);
				// On a duplicate name the later put wins, so a role sharing an id with an
				// attribute replaces it in the map while both stay in the list.
				propertiesByName.put(propertyName,attribute);
			}
		}
		
		for(Object _roleId: ms.getOutgoingRoleIds(entityId)){
			String roleId = (String) _roleId;
			String propertyName = roleId; 
			if (!StringUtils.isBlank(propertyName)) {
				JsonRelationshipRole role = new JsonRelationshipRole(roleId,this,entityPersister,ms);
				properties.add(role);
				propertiesByName.put(propertyName,role);
			}
		}
		
		// Wrapped here so later calls cannot modify the list.
		properties = Collections.unmodifiableList(properties);
	}

	public Object getObject() throws Exception {
		return entityObject;
	}

	public void save() throws Exception {
		if (entityPersister!=null) {
			// The persister may return a different instance, which replaces the held bean so that
			// attributes read from the saved object.
			entityObject = entityPersister.save(entityObject,entityId);
		}
	}
	
	@Override
	public String toString(){
		return ms.getEntityProperty(entityId, "name")+"[entityId:"+entityId+"]";
	}
	
	public List<Object> getObjectsByKeyValues(Map keyAttributesValues) throws RTXException{
		// Returns null, not an empty list, when there is no persister.
		return entityPersister!=null?entityPersister.getPersistentObjectByKeyAttributes(entityId, keyAttributesValues):null;
	}


	/**
	 * The cached properties are kept; attributes pick up the new bean because they call getObject
	 * on each read.
	 */
	public void setEntityObject(Object entityObject) {
		this.entityObject = entityObject;
	}
	
}
