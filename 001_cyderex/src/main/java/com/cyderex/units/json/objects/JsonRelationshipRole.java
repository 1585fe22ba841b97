/*
 * Represents one outgoing relationship role of a source JsonEntity and exposes the bean or beans
 * it points to as JsonEntity objects. The model's "maxCard" property decides between the
 * collection path (getJsonObjects) and the single-object path (getJsonObject). Loading reads the
 * role field of the source bean. If the source is an unloaded proxy, the persister fetches the
 * role first. Each target is then swapped for its persistent counterpart, and the result is
 * cached. createObject and setObject add to or replace that same cache, and save sends every
 * cached link to the persister.
 */
package com.cyderex.units.json.objects;

import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonObjectProperty;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.EntityBeanConverter;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.units.xsd.objects.EntityBeanComparator;
import com.cyderex.units.xsd.objects.EntityPersister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class JsonRelationshipRole implements IJsonObjectProperty {

	private final ModelService ms;
	private final JsonEntity sourceJsonEntity;
	private final String roleId;
	private final boolean carMany;
	private final EntityPersister entityPersister;
	private String fieldName;
	private IJsonObject relObject;
	private List<IJsonObject> relCollection;
	/**
	 * One flag is shared by both getters, so whichever runs first marks the role as loaded.
	 */
	private boolean initialized = false;

	public JsonRelationshipRole(String roleId, JsonEntity sourceJsonEntity, EntityPersister entityPersister, ModelService ms) {
		this.roleId = roleId;
		this.sourceJsonEntity = sourceJsonEntity;
		this.ms = ms;
		// Only the exact value "many" makes this a collection role; any other value is treated as
		// single-valued.
		carMany = "many".equals(ms.getRoleProperty(roleId, "maxCard"));
		this.entityPersister = entityPersister;
		this.fieldName = ms.getRoleFieldName(roleId);
	}

	public boolean isCollection() {
		return carMany;
	}

	public List<IJsonObject> getJsonObjects() throws Exception {
		if (!initialized) {
			Object sourceObject = sourceJsonEntity.getObject();
			relCollection = new ArrayList<IJsonObject>();
			String targetEntityId = ms.getRoleProperty(roleId, "target");
			// The role field of a many-valued role is expected to hold a Set.
			Set<?> targetObjectsTemp = (Set<?>) BeanHelper.getBeanProperty(sourceJsonEntity.getObject(),fieldName, ms);
			// An empty set on a proxy may only mean the role is not loaded yet; when the field is
			// not readable, the persister fetches it and the field is read again.
			if (targetObjectsTemp.isEmpty() && sourceObject instanceof EntityBeanConverter.IEntityBeanProxy){
				String roleFieldName = ms.getRoleFieldName(roleId);
				if(!((EntityBeanConverter.IEntityBeanProxy) sourceObject).isPropertyReadable(roleFieldName)){//fetch the role relationship
					entityPersister.fetchRole(sourceJsonEntity.getEntityId(),sourceObject,roleId);
					targetObjectsTemp = (Set<?>) BeanHelper.getBeanProperty(sourceJsonEntity.getObject(),fieldName, ms);
				}
			}
			// Copied into a list so it can be sorted with EntityBeanComparator, giving the related
			// objects a deterministic order.
			List<?> targetObjects = new ArrayList<Object>(targetObjectsTemp);
			Collections.sort(targetObjects, new EntityBeanComparator(targetEntityId, ms));
			for(Object targetObject: targetObjects){
				if(entityPersister!=null){
					// Each target is replaced by its persisted counterpart; targets the persister
					// resolves to null are dropped.
					targetObject = entityPersister.getPersistentObject(targetObject,targetEntityId);	
				}
				if(targetObject !=null ){
					relCollection.add(new JsonEntity(targetEntityId,targetObject,entityPersister,ms));
				}
			}
			initialized=true;
		}
		return relCollection;
	}
	
	
	public IJsonObject getJsonObject() throws Exception {
		if (!initialized) {
			Object sourceObject = sourceJsonEntity.getObject();
			Object targetObject = BeanHelper.getBeanProperty(sourceObject, fieldName, ms);

			// A null target on a proxy is handled the same way as the empty set in getJsonObjects:
			// fetch the role, then read it again.
			if (targetObject == null && sourceObject instanceof EntityBeanConverter.IEntityBeanProxy){
				String roleFieldName = ms.getRoleFieldName(roleId);
				if(!((EntityBeanConverter.IEntityBeanProxy) sourceObject).isPropertyReadable(roleFieldName)){//fetch the role relationship
					entityPersister.fetchRole(sourceJsonEntity.getEntityId(),sourceObject,roleId);
					targetObject = BeanHelper.getBeanProperty(sourceJsonEntity.getObject(),fieldName, ms);
				}
			}
			
			if (targetObject!=null) {
				String targetEntityId = ms.getRoleProperty(roleId, "target");
				if(entityPersister!=null){
					targetObject=entityPersister.getPersistentObject(targetObject,targetEntityId);	
				}
				if(targetObject!=null){
					relObject = new JsonEntity(targetEntityId,targetObject,entityPersister,ms);
				}
			}
			initialized = true;
		}
		return relObject;
	}
	
	public IJsonObject createObject() throws Exception {
		// Passing a null object makes JsonEntity instantiate a new bean of the role's target
		// entity class.
		IJsonObject object = new JsonEntity(ms.getRoleProperty(roleId, "target"),null, entityPersister,ms);
		
		if (carMany) {
			// The list can still be null if getJsonObjects has not run yet.
			if (relCollection == null) {
				relCollection = new ArrayList<IJsonObject>();
			}
			// The initialized flag is left unset, so a later first call to getJsonObjects rebuilds
			// relCollection from the bean.
			relCollection.add(object);
			
		} else {
			relObject = object;
		}
		return object;
	}


	public void save() throws Exception {
		if(entityPersister!=null){
			// The role's "source" model property is passed to the persister together with the role
			// id.
			String sourceId = ms.getRoleProperty(roleId, "source");
			
			if(carMany){
				// Each related object is saved as a separate link from the source bean.
				for(IJsonObject obj: relCollection){
						entityPersister.saveRelationshipRole(sourceJsonEntity.getObject(),obj.getObject(),sourceId,roleId);
				}
			}else{
				entityPersister.saveRelationshipRole(sourceJsonEntity.getObject(),relObject.getObject(),sourceId,roleId);
			}
		}
	}

	public String getMappingName() {
		return ms.getRoleFieldName(roleId);
	}

	public String getRelationshipRoleId() throws Exception {
		return roleId;
	}
	
	/**
	 * Stores the given object the same way createObject stores a new one: appended for collection
	 * roles, replacing the single value otherwise.
	 */
	public void setObject(IJsonObject object) throws Exception{
		if (carMany) {
			if (relCollection == null) {
				relCollection = new ArrayList<IJsonObject>();
			}
			relCollection.add(object);
		} else {
			relObject = object;
		}
	}

}
