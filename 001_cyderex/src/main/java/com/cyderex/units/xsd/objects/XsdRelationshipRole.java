/*
 * Exposes one outgoing relationship role of a source XsdEntity as an XSD property whose value is
 * either one target entity or a list of them, depending on whether the role's maxCard is "many".
 * Targets are read lazily from the source bean's field; when a proxy bean reports the field as
 * unreadable, the persister fetches the role and the field is read again. Each target bean goes
 * through the persister's getPersistentObject and is wrapped in a new XsdEntity. createObject adds
 * a fresh target, and save writes the current target or targets through the persister's
 * saveRelationshipRole.
 */
package com.cyderex.units.xsd.objects;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.EntityBeanConverter;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * This class represents an entity relationship role. A 
 * <code>XsdRelationshipRole</code> is associated with a parent 
 * <code>XsdEntity</code> and it refers to a target entity.
 */
public class XsdRelationshipRole implements IXsdObjectProperty {
	
	private final String roleId;
	private final XsdEntity sourceXsdEntity;
	private final XsdService xsdService;
	private final ModelService modelService;
	/**
	 * True only when the model's maxCard property equals "many"; any other value, including null,
	 * makes the role single-valued.
	 */
	private final boolean carMany;
	private final EntityPersister entityPersister;
	private String fieldName;
	private IXsdObject relObject;
	private List<IXsdObject> relCollection;
	/**
	 * Shared by getXsdObject and getXsdObjects; whichever runs first sets it, and the other then
	 * skips loading and returns its own field as it stands.
	 */
	private boolean initialized = false;

	public XsdRelationshipRole(String roleId, XsdEntity source, EntityPersister entityPersister, RTXService xsdService) throws RTXException {
		this.roleId = roleId;
		this.sourceXsdEntity = source;
		this.xsdService = XsdService.get(xsdService);
		this.modelService = xsdService.getManager().getModelService();
		// Field name used with BeanHelper to read the target value from the source bean.
		this.fieldName = this.modelService.getRoleFieldName(roleId);
		this.carMany = "many".equals(this.xsdService.getManager().getModelService().getRoleProperty(roleId, "maxCard"));
		this.entityPersister = entityPersister;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMappingName() {
		return this.xsdService.getMappingName(this.roleId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XsdPath getXmlSchemaElementPath() {
		return this.xsdService.getRoleXmlSchemaElementPath(this.roleId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCollection() {
		return this.carMany;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IXsdObject getXsdObject() throws Exception {
		// The result is cached even when it is null, so a role with no target is not read again on
		// later calls.
		if (!this.initialized) {
			Object sourceObject = this.sourceXsdEntity.getObject();
			// Retrieve the target object
			Object targetObject = BeanHelper.getBeanProperty(sourceObject, this.fieldName, this.xsdService);
			// Check if the current role is not initialized and the object implements IEntityBeanProxy
			if (targetObject == null && sourceObject instanceof EntityBeanConverter.IEntityBeanProxy) {
				// On a proxy, a null field may only mean the role was never loaded. Only when the
				// proxy reports the field as unreadable is fetchRole called and the field read a
				// second time.
				String realRoleName = this.modelService.getRoleFieldName(this.roleId);
				if (!((EntityBeanConverter.IEntityBeanProxy)sourceObject).isPropertyReadable(realRoleName)) {
					this.entityPersister.fetchRole(this.sourceXsdEntity.getEntityId(), sourceObject, this.roleId);
					targetObject = BeanHelper.getBeanProperty(this.sourceXsdEntity.getObject(), this.fieldName, this.xsdService);
				}
			}
			if (targetObject != null) {
				// Retrieve the target entityId
				String targetEntityId = this.modelService.getRoleProperty(this.roleId, "target");
				if (this.entityPersister != null) {
					// The persister may swap the bean for its persistent counterpart or return
					// null; on null, no target entity is created.
					targetObject = this.entityPersister.getPersistentObject(targetObject, targetEntityId);
				}
				if (targetObject != null) {
					this.relObject = new XsdEntity(targetEntityId, targetObject, entityPersister, this.xsdService);
				}
			}
			this.initialized = true;
		}
		return this.relObject;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<IXsdObject> getXsdObjects() throws Exception {
		if (!this.initialized) {
			Object sourceObject = this.sourceXsdEntity.getObject();
			// Allocated before loading, so a role with no targets yields an empty list.
			this.relCollection = new ArrayList<IXsdObject>();
			// Retrieve the target entityId
			String targetEntityId = this.modelService.getRoleProperty(this.roleId, "target");
			Set<Object> targetObjects = (Set<Object>) BeanHelper.getBeanProperty(this.sourceXsdEntity.getObject(), this.fieldName, this.xsdService);
			// Check if the current role is not initialized and the object implements IEntityBeanProxy
			if (targetObjects.isEmpty() && sourceObject instanceof EntityBeanConverter.IEntityBeanProxy) {
				String realRoleName = this.modelService.getRoleFieldName(this.roleId);
				if (!((EntityBeanConverter.IEntityBeanProxy)sourceObject).isPropertyReadable(realRoleName)) {
					this.entityPersister.fetchRole(this.sourceXsdEntity.getEntityId(), sourceObject, this.roleId);
					targetObjects = (Set<Object>) BeanHelper.getBeanProperty(this.sourceXsdEntity.getObject(), this.fieldName, this.xsdService);
				}
			}
			// Targets are copied out of the set and sorted with EntityBeanComparator for the
			// target entity, so the list follows the comparator's order instead of the set's
			// iteration order.
			List<Object> sortedObjects = new ArrayList<Object>(targetObjects);
			Collections.sort(sortedObjects, new EntityBeanComparator(targetEntityId, this.modelService));
			for(Object obj : sortedObjects) {
				if (this.entityPersister != null) {
					obj = this.entityPersister.getPersistentObject(obj, targetEntityId);
				}
				// Beans the persister maps to null are dropped, so the list can be shorter than
				// the set.
				if (obj != null) {
					this.relCollection.add(new XsdEntity(targetEntityId, obj, this.entityPersister, this.xsdService));
				}
			}
			this.initialized = true;
		}
		return this.relCollection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IXsdObject createObject() throws Exception {
		// Retrieve the target entityId
		String targetEntityId = this.modelService.getRoleProperty(this.roleId, "target");
		// XsdEntity instantiates the new target bean from the model class. For many-valued roles
		// it is appended to any list already loaded or created; otherwise it replaces the single
		// target.
		IXsdObject obj = new XsdEntity(targetEntityId, null, this.entityPersister, this.xsdService);
		if (this.carMany) {
			if (this.relCollection == null) {
				this.relCollection = new ArrayList<IXsdObject>();
			}
			this.relCollection.add(obj);
		} else {
			this.relObject = obj;
		}
		return obj;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void save() throws Exception {
		if (this.entityPersister != null) {
			// Retrieve the source entityId
			String sourceEntityId = this.modelService.getRoleProperty(this.roleId, "source");
			if (this.carMany) {
				// Makes one saveRelationshipRole call per target, in list order.
				for(IXsdObject obj : this.relCollection) {
					this.entityPersister.saveRelationshipRole(this.sourceXsdEntity.getObject(), obj.getObject(), sourceEntityId, this.roleId);
				}
			} else {
				this.entityPersister.saveRelationshipRole(this.sourceXsdEntity.getObject(), this.relObject.getObject(), sourceEntityId, this.roleId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Produces text of the form fieldName[roleId:id].
		return this.fieldName + "[roleId:" + this.roleId + "]";
	}

}
