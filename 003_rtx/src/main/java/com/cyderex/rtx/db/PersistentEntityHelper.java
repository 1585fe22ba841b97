/*
 * Creates, modifies, deletes, connects and disconnects Hibernate-mapped objects whose entities,
 * roles and attributes are described by the model service. New values come from an operation
 * context map keyed by the service id and model ids. A delete first follows outgoing
 * cascade-delete roles recursively, then unlinks the object from objects that still point at it,
 * then removes file-stored BLOBs, and only then deletes and flushes. Create and modify set
 * attributes first and then resolve each role's targets by running the role's target fetch query
 * with key values from the context. Role descriptors are built lazily and cached in a map that all
 * calls on one helper share, and most steps end with an update followed by the overridable flush
 * hook.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.PersistentProperty.AttributeProperty;
import com.cyderex.rtx.db.PersistentProperty.RoleProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.engine.HibernateIterator;

/**
 * This is a helper class that can be used to perform some basic operations on
 * persisent entities like: queries, creation, update, delete, connect,
 * disconnect.
 * 
 */
public class PersistentEntityHelper {

	/**
	 * Supplies the manager, the id used as the prefix of every context parameter name, and the log
	 * used for tracing.
	 */
	private RTXService service;
	private RTXManager rtx;
	private ModelService ms;
	/**
	 * Cache from role id to RoleProperty. cascadeDelete and deleteInverseRoles fill it on first
	 * use of a role, so later deletes on the same helper reuse the descriptor.
	 */
	private Map persistentProperties; // all the persistent properties of the
	// service
	private boolean failOnDisconnect;

	/**
	 * Creates a new persistent entity helper bound to a service.
	 * 
	 * @param service
	 * @throws RTXException
	 *             if an error occurs
	 */
	public PersistentEntityHelper(RTXService service) throws RTXException {
		this.service = service;
		this.rtx = service.getManager();
		this.ms = rtx.getModelService();
		persistentProperties = new HashMap();
		// True only when the project property is exactly "true". A missing value or any other
		// value leaves it false. When true, deleteInverseRoles throws instead of unlinking objects
		// that still reference the object being deleted.
		failOnDisconnect = "true".equals(rtx.getModelService()
				.getProjectProperty("failOnDisconnect"));
	}

	/**
	 * Deletes all instances of an entity.
	 * 
	 * @param entityId
	 *            the entity model id.
	 * @param hbSession
	 *            the hibernate session.
	 * @param operationContext
	 *            operation context map
	 * @throws RTXException
	 *             if something fails.
	 */
	public void deleteAll(String entityId, Session hbSession,
			Map operationContext) throws RTXException {
		// The HQL "from <entity class name>" selects every instance. iterate() loads the entities
		// one at a time as the loop advances.
		Iterator iterator = hbSession.createQuery(
				new StringBuffer("from ").append(ms.getEntityClassName(entityId))
						.toString()).iterate();
		try {
			for (; iterator.hasNext();) {
				deleteObject(entityId, iterator.next(), hbSession, operationContext);
			}
		} finally {
			// The iterator is closed in finally, so its underlying result set is released even
			// when a delete throws.
			if (iterator instanceof HibernateIterator)
				((HibernateIterator) iterator).close();
		}

	}

	/**
	 * Deletes a collection of objects.
	 * 
	 * @param entityId
	 *            the entity model id
	 * @param objects
	 *            the collection of objects
	 * @param hbSession
	 *            the hibernate session.
	 * @param operationContext
	 *            operation context map
	 * @throws RTXException
	 */
	public void deleteObjects(String entityId, Collection objects,
			Session hbSession, Map operationContext) throws RTXException {
		// A null collection does nothing. Null elements are passed on and ignored by deleteObject.
		if (objects != null) {
			for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
				deleteObject(entityId, iterator.next(), hbSession,
						operationContext);
			}
		}
	}

	/**
	 * Deletes an object.
	 * 
	 * @param entityId
	 *            the entity model id
	 * @param obj
	 *            the object to delete
	 * @param hbSession
	 *            the Hibernate session
	 * @param operationContext
	 *            operation context map
	 * 
	 * @throws RTXException
	 *             if something fails.
	 */
	public void deleteObject(String entityId, Object obj, Session hbSession,
			Map operationContext) throws RTXException {
		if (obj == null)
			return;

		// The cascade runs before the contains check, so children reachable through cascade roles
		// are processed even when obj itself is not in this session.
		cascadeDelete(entityId, obj, hbSession, operationContext);
		if (hbSession.contains(obj)) {
			// Incoming references are removed before the delete so no other object is left
			// pointing at the deleted row. BLOB files are handled while obj's reference fields are
			// still readable.
			deleteInverseRoles(entityId, obj, hbSession);
			deleteBlobs(entityId, obj, operationContext);
			hbSession.delete(obj);
			flush(hbSession);
		}
	}

	/**
	 * Collects the outgoing roles of entityId and of every descendant entity whose class obj is an
	 * instance of, so roles declared on obj's actual subtype are included. The Set keeps each role
	 * id only once.
	 */
	private void cascadeDelete(String entityId, Object obj, Session hbSession,
			Map operationContext) throws RTXException {
		Set outgoingRoles = new HashSet(ms.getOutgoingRoleIds(entityId));
		for (Iterator iter = ms.getDescendantEntities(entityId).iterator(); iter
				.hasNext();) {
			String descendantEntityId = (String) iter.next();
			Class descendantEntityClass = ms.getEntityClass(descendantEntityId);
			if (descendantEntityClass.isInstance(obj))
				outgoingRoles.addAll(ms.getOutgoingRoleIds(descendantEntityId));
		}

		for (Iterator iter = outgoingRoles.iterator(); iter.hasNext();) {
			String roleId = (String) iter.next();
			// The descriptor is built and cached even for roles that the check below then skips.
			RoleProperty roleProp = (RoleProperty) persistentProperties
					.get(roleId);
			if (roleProp == null) {
				roleProp = PersistentProperty.createRoleProperty(roleId,
						service);
				persistentProperties.put(roleId, roleProp);
			}

			if (!isCascadeDeleteRole(roleId)) {
				continue;
			}

			if (isTraceEnabled())
				logTrace(new StringBuffer(
						"Perform cascade delete along the role: ").append(
						roleProp.propertyName).append("[").append(roleId)
						.append("]").toString());

			Object others = BeanHelper
					.getBeanProperty(obj, roleProp.propertyName, service);
			// A relation counts as derived when either its own role or its inverse role is marked
			// "derived". Derived relations are not unlinked; their targets are only deleted.
			boolean isDerivedRel = "true".equals(ms.getRoleProperty(roleId,
					"derived"))
					|| "true".equals(ms.getRoleProperty(
							ms.getInverseRoleId(roleId), "derived"));
			if (others instanceof Set) {
				// Iterates over a copy because deleteReference removes elements from the live set.
				Set temp = new HashSet((Set) others);
				if (!isDerivedRel) {
					for (Iterator i = temp.iterator(); i.hasNext();) {
						Object objToDelete = i.next();
						if (hbSession.contains(objToDelete)) {
							deleteReference(roleProp, obj, objToDelete,
									hbSession);
						} else {
							// Targets outside the session are dropped from the copy, so the
							// recursive delete below skips them. This filter runs only for
							// non-derived relations.
							i.remove();
						}
					}
				}

				// Each remaining target is deleted through deleteObject, which in turn cascades
				// along that target's own roles.
				for (Iterator i = temp.iterator(); i.hasNext();) {
					deleteObject(roleProp.targetEntityId, i.next(), hbSession,
							operationContext);
				}
			} else if (others != null && hbSession.contains(others)) {
				if (!isDerivedRel) {
					deleteReference(roleProp, obj, others, hbSession);
				}
				deleteObject(roleProp.targetEntityId, others, hbSession,
						operationContext);
			}
		}
	}

	/**
	 * Collects the inverse roles of entityId and of matching descendant entities, meaning roles
	 * through which other objects hold obj. Each referencing object then has obj removed from its
	 * side of the relation only.
	 */
	private void deleteInverseRoles(String entityId, Object obj,
			Session hbSession) throws RTXException {
		Set inverseRoles = new HashSet(ms.getInverseRoleIds(entityId));
		for (Iterator iter = ms.getDescendantEntities(entityId).iterator(); iter
				.hasNext();) {
			String descendantEntityId = (String) iter.next();
			Class descendantEntityClass = ms.getEntityClass(descendantEntityId);
			if (descendantEntityClass.isInstance(obj))
				inverseRoles.addAll(ms.getInverseRoleIds(descendantEntityId));
		}

		for (Iterator i = inverseRoles.iterator(); i.hasNext();) {
			String inverseRoleId = (String) i.next();
			// The direct role is the one whose property on the other object holds obj, so its
			// descriptor supplies both propertyName and inversePropertyName.
			String directRoleId = ms.getInverseRoleId(inverseRoleId);
			// Derived relations are skipped, matching the rule used in cascadeDelete.
			if ("true".equals(ms.getRoleProperty(inverseRoleId, "derived"))
					|| "true".equals(ms.getRoleProperty(directRoleId, "derived"))) {
				continue;
			}

			RoleProperty roleProp = (RoleProperty) persistentProperties
					.get(directRoleId);
			if (roleProp == null) {
				roleProp = PersistentProperty.createRoleProperty(directRoleId,
						service);
				persistentProperties.put(directRoleId, roleProp);
			}

			if (isTraceEnabled())
				logTrace(new StringBuffer(
						"Retrieve connected objects along the role: ").append(
						ms.getEntityClassName(entityId)).append(".").append(
						roleProp.inversePropertyName).toString());

			Object others = BeanHelper.getBeanProperty(obj,
					roleProp.inversePropertyName, service);
			if (others instanceof Set) {
				// With failOnDisconnect set, a non-empty set aborts before anything along this
				// role is unlinked. Unlinks already done and flushed for earlier roles in this
				// loop are not reverted here.
				if (!((Set) others).isEmpty() && failOnDisconnect)
					throw new RTXException(
							new StringBuffer(
									"Operation aborted to the presence of required disconnect (")
									.append(roleProp).append(")").toString());

				for (Iterator j = ((Set) others).iterator(); j.hasNext();) {
					Object objToDisconnect = j.next();
					// Referencing objects outside the session are left as they are.
					if (hbSession.contains(objToDisconnect)) {
						deleteReference(objToDisconnect, obj,
								roleProp.propertyName, roleProp.maxCardMany,
								hbSession);
					}
				}
			} else if (others != null && hbSession.contains(others)) {
				if (failOnDisconnect)
					throw new RTXException(
							new StringBuffer(
									"Operation aborted to the presence of required disconnect (")
									.append(roleProp).append(")").toString());

				deleteReference(others, obj, roleProp.propertyName,
						roleProp.maxCardMany, hbSession);
			}
		}
	}

	/**
	 * Unlinks both directions. Source drops target along the role, then target drops source along
	 * the inverse role, using each side's own cardinality.
	 */
	private void deleteReference(RoleProperty roleProp, Object source,
			Object target, Session hbSession) throws RTXException {
		deleteReference(source, target, roleProp.propertyName,
				roleProp.maxCardMany, hbSession);
		deleteReference(target, source,
				roleProp.getInverseRoleProperty().propertyName,
				roleProp.getInverseRoleProperty().maxCardMany, hbSession);
	}

	/**
	 * Unlinks one side. A many-valued property removes the reference from its Set, and a non-Set
	 * value is left untouched. A single-valued property is set to null whatever it held.
	 */
	private void deleteReference(Object from, Object reference,
			String propertyName, boolean many, Session hbSession)
			throws RTXException {
		if (many) {
			Object objs = BeanHelper
					.getBeanProperty(from, propertyName, service);
			if (objs instanceof Set) {
				((Set) objs).remove(reference);
			}
		} else {
			BeanHelper.setBeanProperty(from, propertyName, null, service);
		}

		if (isTraceEnabled()) {
			if (many)
				logTrace(new StringBuffer(
						"Remove referenced object from set '").append(
						propertyName).append("'").toString());
			else
				logTrace(new StringBuffer("Set property '").append(propertyName)
						.append("' to null").toString());
		}
		// Each single unlink is updated and flushed immediately, so a delete with many references
		// causes many flushes.
		hbSession.update(from);
		flush(hbSession);
	}

	/**
	 * Gathers BLOB attributes from the entity and from all of its descendants, without checking
	 * obj's type. The readability check below skips attributes whose reference field obj does not
	 * have.
	 */
	private void deleteBlobs(String entityId, Object obj, Map operationContext)
			throws RTXException {
		Set blobAttributes = new HashSet(ms.getBLOBAttributes(entityId));
		for (Iterator iter = ms.getDescendantEntities(entityId).iterator(); iter
				.hasNext();) {
			blobAttributes
					.addAll(ms.getBLOBAttributes((String) iter.next()));
		}

		RTXBLOBService blobService = rtx.getBLOBService();
		FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
		for (Iterator iter = blobAttributes.iterator(); iter.hasNext();) {
			String attr = (String) iter.next();
			// Only file-stored attributes whose deletePolicy is "delete" lose their file.
			// Database-stored BLOBs go away with the row.
			if ("delete".equals(ms.getAttributeProperty(attr, "deletePolicy"))
					&& "file".equals(ms
							.getAttributeProperty(attr, "storageType"))) {

				String refFieldName = ms.getBLOBRefFieldName(attr);
				if (!PropertyUtils.isReadable(obj, refFieldName)) {
					continue;
				}

				String path = BeanHelper.asString(BeanHelper.getBeanProperty(
						obj, refFieldName, service));
				if (StringUtils.isBlank(path)) {
					continue;
				}

				File file = blobService.getFile(path);
				// Inside a file transaction the removal is only recorded, so the transaction
				// decides when the file goes. Without one the file is deleted at once, and the
				// result of File.delete is ignored.
				if (ft != null) {
					ft.addFileToRemove(path);
				} else {
					if (file != null && file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Creates a new object of a given entity model id.
	 * 
	 * @param entityId
	 *            the entity model id
	 * @param properties
	 *            the list of properties to set.
	 * @param notBlankProperties
	 *            the set of notBlank properties.
	 * @param operationContext
	 *            operation context map
	 * @param hbSession
	 *            the Hibernate session
	 * @return the new object
	 * @throws RTXException
	 *             if something fails.
	 */
	public Object create(String entityId, PersistentProperty[] properties,
			Set notBlankProperties, Map operationContext, Session hbSession)
			throws RTXException {
		// Attributes are set on a fresh instance before anything is saved, so an instance rejected
		// by the blank check is never persisted.
		Object ob = BeanHelper.newInstance(ms.getEntityClass(entityId), service);
		boolean allPropsBlank = true;
		Set roleProperties = new HashSet();
		for (int i = 0; i < properties.length; i++) {
			PersistentProperty property = properties[i];
			if (property instanceof AttributeProperty) {
				AttributeProperty attrProp = (AttributeProperty) property;
				setProperty(ob, attrProp, operationContext, hbSession);
				// Only properties listed in notBlankProperties count toward the blank check. For a
				// BLOB, the check reads its reference field instead of the binary data.
				if (notBlankProperties.contains(property.id)) {
					if (attrProp.blob) {
						String refFieldName = ms.getBLOBRefFieldName(attrProp.id);
						if (!BeanHelper
								.isNullOrEmptyString(BeanHelper.getBeanProperty(ob,
										refFieldName, service))) {
							allPropsBlank = false;
						}
					} else if (!BeanHelper.isNullOrEmptyString(BeanHelper
							.getBeanProperty(ob, property.propertyName, service))) {
						allPropsBlank = false;
					}
				}

			} else if (property instanceof RoleProperty) {
				roleProperties.add(property);
			}
		}

		// Returns null without saving when notBlankProperties is non-empty and every listed
		// property stayed null or empty. For example, with notBlank {a, b} and both empty, the
		// result is null; once b holds "x", creation goes on. An empty notBlankProperties always
		// creates.
		if (allPropsBlank && notBlankProperties.isEmpty() == false)
			return null;

		// Direct single-valued roles are set before save because the new object holds that
		// reference itself. The order among roles is not fixed, since they sit in a HashSet.
		for (Iterator iterator = roleProperties.iterator(); iterator.hasNext();) {
			RoleProperty roleProperty = (RoleProperty) iterator.next();
			if (roleProperty.isDirect && !roleProperty.maxCardMany)
				setRole(ob, roleProperty, operationContext, hbSession);
		}

		// Inverse and many-valued roles are set after save, so the new object is already
		// persistent when target objects or collections reference it. The final update and flush
		// then write those changes.
		hbSession.save(ob);
		for (Iterator iterator = roleProperties.iterator(); iterator.hasNext();) {
			RoleProperty roleProperty = (RoleProperty) iterator.next();
			if (!roleProperty.isDirect || roleProperty.maxCardMany) {
				setRole(ob, roleProperty, operationContext, hbSession);
			}
		}
		hbSession.update(ob);
		flush(hbSession);

		return ob;
	}

	/**
	 * Modifies an object of a given entity model id.
	 * 
	 * @param entityId
	 *            the entity model id
	 * @param object
	 *            the object to modify
	 * @param properties
	 *            the list of properties to set
	 * @param operationContext
	 *            operation context map
	 * @param hbSession
	 *            the Hibernate session
	 * @throws RTXException
	 *             if something fails.
	 */
	public void modify(String entityId, Object object,
			PersistentProperty[] properties, Map operationContext,
			Session hbSession) throws RTXException {
		// Unlike create, modify performs no blank check and sets every role after all attributes,
		// because the object is already persistent.
		if (isTraceEnabled())
			LogHelper.logTrace("Modifying object: ", object, service);
		Set roleProperties = new HashSet();
		for (int i = 0; i < properties.length; i++) {
			PersistentProperty property = properties[i];
			if (property instanceof AttributeProperty)
				setProperty(object, (AttributeProperty) property,
						operationContext, hbSession);
			else if (property instanceof RoleProperty)
				roleProperties.add(property);
		}

		for (Iterator iterator = roleProperties.iterator(); iterator.hasNext();) {
			RoleProperty roleProperty = (RoleProperty) iterator.next();
			setRole(object, roleProperty, operationContext, hbSession);
		}

		hbSession.update(object);
		flush(hbSession);
	}

	private void setProperty(Object object, AttributeProperty attrProp,
			Map operationContext, Session hbSession) throws RTXException {
		try {
			if (attrProp.blob) {
				setBlobProperty(object, attrProp, operationContext, hbSession);
				return;
			}

			// Reads the parameter "<service id>.<attribute id>". An absent value (null) leaves the
			// property unchanged, so only submitted attributes are modified.
			Object value = BeanHelper.asObject(operationContext
					.get(getParameterName(attrProp)));
			if (isTraceEnabled())
				LogHelper.logTrace(new StringBuffer("Attribute property: ")
						.append(attrProp).append(" = ").toString(), value,
						service);

			if (value != null) {
				// The token "$$NULL$$" is how a caller asks to set the attribute to null
				// explicitly.
				if ("$$NULL$$".equals(ObjectUtils.toString(value)))
					value = null;

				// A CLOB value is written through a LOB persister that is then registered, so
				// registerLobPersister must be overridden for CLOB attributes to work.
				if (attrProp.clob) {
					RTXLobPersister clobPersister = attrProp
							.createLobPersister();
					clobPersister.updateField(object, ms.getCLOBFieldName(attrProp.id),
							value, hbSession, service);
					registerLobPersister(clobPersister);
				} else {
					String stringValue = BeanHelper.asString(value);
					// Encryption is applied to the string form of the value, before it is
					// converted to the attribute's Java class.
					if (attrProp.crypter != null) {
						stringValue = attrProp.crypter.encrypt(stringValue);
					}
					Object typedValue = ConvertUtils.convert(stringValue,
							attrProp.javaClass);
					BeanHelper.setBeanProperty(object, attrProp.propertyName,
							typedValue, service);
				}
			}
		} catch (Exception e) {
			// Any failure, including one from the BLOB path or registerLobPersister, reaches the
			// caller wrapped in RTXException naming the attribute.
			throw new RTXException(new StringBuffer(
					"Unable to set attribute property '").append(attrProp)
					.append("'").toString(), e);
		}
	}

	/**
	 * Finds role targets by key values read from "<service id>.<role id>.<key attribute id>". It
	 * then reconnects sourceObject along the role, or disconnects it, depending on whether the
	 * role is direct or inverse.
	 */
	private void setRole(Object sourceObject, RoleProperty roleProp,
			Map operationContext, Session hbSession)
			throws HibernateException, RTXException {
		try {
			int targetCount = 0;
			Map keyValues = new HashMap();
			boolean allParamsSet = true;
			boolean disconnect = true;

			for (Iterator j = roleProp.getTargetKeyProperties().iterator(); j
					.hasNext();) {
				AttributeProperty attrProp = (AttributeProperty) j.next();
				String[] values = BeanHelper.asStringArray(operationContext
						.get(getParameterName(roleProp, attrProp)));
				// If any key parameter is missing or empty, the role is left untouched.
				if (ArrayUtils.isEmpty(values)) {
					allParamsSet = false;
					break;
				}
				// "$$NULL$$" as the first value means disconnect. Reading stops here, so keyValues
				// may hold only the keys read before this one.
				if ("$$NULL$$".equals(values[0])) {
					allParamsSet = true;
					disconnect = true;
					break;
				}
				// disconnect stays true only if every key's first value is the empty string. One
				// non-empty key value switches to connecting.
				if (!"".equals(values[0]))
					disconnect = false;

				Object[] typedValues = (Object[]) ConvertUtils.convert(values,
						attrProp.javaClass);
				// The last key read sets targetCount, so all keys are expected to supply arrays of
				// the same length, one entry per target.
				targetCount = typedValues.length;
				keyValues.put(attrProp.id, typedValues);
			}

			if (!allParamsSet)
				return;

			List targetObjects = new ArrayList();
			Query query = hbSession.createQuery(roleProp.getTargetFetchQuery());
			// Runs the fetch query once per index, binding the i-th value of every key. For
			// example, key values ["3","7"] give two lookups, and targets not found are skipped.
			for (int i = 0; i < targetCount; i++) {
				for (Iterator iterator = keyValues.entrySet().iterator(); iterator
						.hasNext();) {
					Entry entry = (Entry) iterator.next();
					String paramName = (String) entry.getKey();
					Object[] typedValues = BeanHelper.asObjectArray(entry
							.getValue());
					query.setParameter(paramName, typedValues[i]);
					if (isTraceEnabled())
						logTrace(new StringBuffer("Setting parameter ")
								.append(paramName).append("=").append(
										ArrayUtils.toString(typedValues))
								.toString());
				}

				Object targetObject = query.uniqueResult();
				if (targetObject != null)
					targetObjects.add(targetObject);
			}

			// Direct role: sourceObject owns the property, so changes are made on it and the
			// caller's update writes them.
			if (roleProp.isDirect) {
				// The disconnect path returns without updating; create and modify update
				// sourceObject afterwards.
				if (disconnect) {
					if (isTraceEnabled())
						logTrace(new StringBuffer("Disconnecting '").append(
								sourceObject).append("' from role '").append(
								roleProp.propertyName).append("'").toString());

					if (roleProp.maxCardMany) {
						Object connectedObjects = BeanHelper.getBeanProperty(
								sourceObject, roleProp.propertyName, service);
						if (connectedObjects instanceof Set)
							((Set) connectedObjects).clear();
					} else {
						BeanHelper.setBeanProperty(sourceObject,
								roleProp.propertyName, null, service);
					}
					return;
				}

				if (isTraceEnabled())
					logTrace(new StringBuffer("Connecting '")
							.append(sourceObject).append("' on role '")
							.append(roleProp.propertyName).append("'")
							.toString());

				if (isTraceEnabled())
					logTrace(new StringBuffer("Target object(s): ").append(
							ArrayUtils.toString(targetObjects)).toString());
				if (!targetObjects.isEmpty()) {
					// For a one-to-one role, the object currently linked to the chosen target
					// loses its link first, so the target ends up with a single partner.
					if (roleProp.isOneToOne) {
						Object brother = BeanHelper.getBeanProperty(
								targetObjects.get(targetObjects.size() - 1),
								roleProp.inversePropertyName, service);
						if (brother != null) {
							if (isTraceEnabled())
								logTrace(new StringBuffer(
										"Disconnecting '").append(brother)
										.append("' from 1:1 role'").append(
												roleProp.propertyName).append(
												"'").toString());
							BeanHelper.setBeanProperty(brother,
									roleProp.propertyName, null, service);
							hbSession.update(brother);
						}
					}

					// A many-valued role is replaced, not merged: the set is cleared and then
					// refilled with the found targets. If no target was found, nothing changes at
					// all.
					if (roleProp.maxCardMany) {
						Object connectedObjects = BeanHelper.getBeanProperty(
								sourceObject, roleProp.propertyName, service);
						if (connectedObjects instanceof Set) {
							((Set) connectedObjects).clear();
							((Set) connectedObjects).addAll(targetObjects);
						}
					} else {
						// Single-valued: only the last found target is kept. Keys that resolve to
						// [A, B] leave the property set to B.
						BeanHelper.setBeanProperty(sourceObject,
								roleProp.propertyName, targetObjects
										.get(targetObjects.size() - 1),
								service);
					}
				}
			} else {
				// Inverse role: the targets hold the reference. When nothing was found and
				// disconnect is requested, the objects sourceObject is currently linked to become
				// the ones to disconnect.
				if (targetObjects.isEmpty() && disconnect) {
					Object tempTarget = BeanHelper.getBeanProperty(sourceObject,
							roleProp.propertyName, service);
					if (tempTarget instanceof Collection) {
						targetObjects.addAll((Collection) tempTarget);
					} else if (tempTarget != null) {
						targetObjects.add(tempTarget);
					}
				}

				if (isTraceEnabled())
					logTrace(new StringBuffer("Target object: ").append(
							targetObjects).toString());
				if (!targetObjects.isEmpty()) {
					if (disconnect) {
						if (isTraceEnabled())
							logTrace(new StringBuffer(
									"Disconnecting '").append(sourceObject)
									.append("' from role '").append(
											roleProp.inversePropertyName)
									.append("'").toString());
						List sourceObjects = new ArrayList();
						sourceObjects.add(sourceObject);
						// disconnect receives the lists in inverse orientation and swaps them to
						// the direct side itself.
						disconnect(roleProp, sourceObjects, targetObjects,
								hbSession);
						return;
					}

					// One-to-one: sourceObject's current partner has its reference to sourceObject
					// cleared before the new target is linked.
					if (roleProp.isOneToOne) {
						Object brother = BeanHelper.getBeanProperty(
								sourceObject, roleProp.propertyName, service);
						if (brother != null) {
							if (isTraceEnabled())
								logTrace(new StringBuffer(
										"Disconnecting '").append(brother)
										.append("' from 1:1 role'").append(
												roleProp.propertyName).append(
												"'").toString());
							BeanHelper.setBeanProperty(brother,
									roleProp.inversePropertyName, null, service);
							hbSession.update(brother);
						}
					}

					if (isTraceEnabled())
						logTrace(new StringBuffer("Connecting '").append(
								ArrayUtils.toString(targetObjects)).append(
								"' to '").append(sourceObject).append(
								"' on role '").append(roleProp.inversePropertyName)
								.append("'").toString());

					// Each target gains a link to sourceObject and is updated. The source's other
					// existing partners are not removed in this branch.
					for (Iterator iterator = targetObjects.iterator(); iterator
							.hasNext();) {
						Object targetObject = iterator.next();
						if (roleProp.getInverseRoleProperty().maxCardMany) {
							Object connectedObjects = BeanHelper
									.getBeanProperty(targetObject,
											roleProp.inversePropertyName,
											service);
							if (connectedObjects instanceof Set)
								((Set) connectedObjects).add(sourceObject);
						} else
							BeanHelper.setBeanProperty(targetObject,
									roleProp.inversePropertyName, sourceObject,
									service);
						hbSession.update(targetObject);
					}
				}
			}
		} catch (Exception e) {
			// Failures, including query errors, reach the caller wrapped in RTXException naming
			// the role.
			throw new RTXException(new StringBuffer(
					"Unable to set role property '").append(roleProp).append(
					"'").toString(), e);
		}
	}

	/**
	 * Connects a list of source objects to a list of target objects.
	 * 
	 * @param roleProperty
	 *            the role property along which the data are connected.
	 * @param sourceObjects
	 *            the list of source objects.
	 * @param targetObjects
	 *            the list of target objects
	 * @param hbSession
	 *            the hibernate session
	 * @throws RTXException
	 *             if something fails.
	 */
	public void connect(RoleProperty roleProperty, List sourceObjects,
			List targetObjects, Session hbSession) throws RTXException {
		// A null or empty list on either side makes this a no-op.
		if (sourceObjects == null || sourceObjects.isEmpty()
				|| targetObjects == null || targetObjects.isEmpty()) {
			return;
		}

		// Inverse roles are turned into their direct counterpart and the lists swapped, so changes
		// are always made on the side that owns propertyName.
		if (!roleProperty.isDirect) {
			roleProperty = roleProperty.getInverseRoleProperty();
			List temp = targetObjects;
			targetObjects = sourceObjects;
			sourceObjects = temp;
		}

		for (Iterator i = sourceObjects.iterator(); i.hasNext();) {
			Object source = i.next();
			// Many-valued: targets are added to the existing set, and current members stay.
			if (roleProperty.maxCardMany) {
				Object connectedObjects = BeanHelper.getBeanProperty(source,
						roleProperty.propertyName, service);
				if (connectedObjects instanceof Set) {
					((Set) connectedObjects).addAll(targetObjects);
				}
			} else {
				// Single-valued: only the first target is used.
				Object target = targetObjects.get(0);
				if (roleProperty.isOneToOne) {
					Object brother = BeanHelper.getBeanProperty(target,
							roleProperty.inversePropertyName, service);
					if (brother != null) {
						BeanHelper.setBeanProperty(brother,
								roleProperty.propertyName, null, service);
						hbSession.update(brother);
					}
				}
				BeanHelper.setBeanProperty(source, roleProperty.propertyName,
						target, service);
			}
			// Each source is updated and flushed on its own.
			hbSession.update(source);
			flush(hbSession);
		}
	}

	/**
	 * Disconnects all source objects from the target objects.
	 * 
	 * @param roleProperty
	 *            the role property along which the disconnections must be done
	 * @param sourceObjects
	 *            the list of source objects
	 * @param targetObjects
	 *            the list of target objects
	 * @param hbSession
	 *            the Hibernate session
	 * @throws RTXException
	 *             if something fails.
	 */
	public void disconnect(RoleProperty roleProperty, List sourceObjects,
			List targetObjects, Session hbSession) throws RTXException {
		// Same orientation swap as in connect. Unlike connect, null lists are not checked here.
		if (!roleProperty.isDirect) {
			roleProperty = roleProperty.getInverseRoleProperty();
			List temp = targetObjects;
			targetObjects = sourceObjects;
			sourceObjects = temp;
		}

		for (Iterator i = sourceObjects.iterator(); i.hasNext();) {
			Object source = i.next();
			// Null sources are skipped.
			if (source != null) {
				if (roleProperty.maxCardMany) {
					Object connectedObjects = BeanHelper.getBeanProperty(
							source, roleProperty.propertyName, service);
					if (connectedObjects instanceof Set) {
						((Set) connectedObjects).removeAll(targetObjects);
					}
				} else {
					Object connectedObject = BeanHelper.getBeanProperty(source,
							roleProperty.propertyName, service);
					// A single-valued reference is cleared only if its current value is among the
					// targets, compared with List.contains, so links to other objects survive.
					if (targetObjects.contains(connectedObject)) {
						BeanHelper.setBeanProperty(source,
								roleProperty.propertyName, null, service);
					}
				}

				hbSession.update(source);
				flush(hbSession);
			}
		}
	}

	/**
	 * Handles one BLOB attribute. The data comes from the attribute's parameter and the display
	 * name from that parameter plus "_name". Example: parameter "orders.doc" gives name parameter
	 * "orders.doc_name".
	 */
	private void setBlobProperty(Object object, AttributeProperty attrProp,
			Map operationContext, Session hbSession) throws RTXException {
		String paramName = getParameterName(attrProp);
		Object value = BeanHelper.asObject(operationContext.get(paramName));
		String blobName = BLOBHelper.getBLOBName(operationContext
				.get(new StringBuffer(String.valueOf(paramName))
						.append("_name").toString()));

		// With neither data nor a name submitted, the BLOB stays as it is.
		if (value == null && blobName == null) {
			return;
		}

		if (isTraceEnabled())
			LogHelper.logTrace(new StringBuffer("Attribute property: ")
					.append(attrProp).append(" = ").toString(), value, service);

		// "$$NULL$$" clears both data and name.
		boolean clearBlob = "$$NULL$$".equals(ObjectUtils.toString(value));
		if (clearBlob) {
			value = null;
			blobName = null;
		}

		FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
		RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(value, rtx);
		String refFieldName = ms.getBLOBRefFieldName(attrProp.id);

		// DEFAULT BLOB NAME
		if (blobData != null) {
			// An empty submitted name falls back to the name carried by the data.
			blobName = StringUtils.defaultIfEmpty(blobName, blobData.getName());
		}

		// Database storage: the reference field holds the name and the bytes go to a binary field
		// through a LOB persister.
		if ("database".equals(ms.getAttributeProperty(attrProp.id, "storageType"))) {
			RTXLobPersister blobPersister = attrProp.createLobPersister();
			// Cleared, or empty data together with a blank name, nulls both the name and the
			// binary field.
			if (clearBlob
					|| (BLOBHelper.isEmpty(blobData) && StringUtils
							.isBlank(blobName))) {
				BeanHelper.setBeanProperty(object, refFieldName, null, service);
				blobPersister.updateField(object,
						ms.getBLOBBinaryFieldName(attrProp.id), null, hbSession,
						service);
			} else {
				// DEFAULT BLOB NAME
				blobName = BLOBHelper.getDefaultBLOBNameIfEmpty(blobName,
						attrProp.id, service);

				BeanHelper.setBeanProperty(object, refFieldName, blobName,
						service);
				// A name without new data only renames, and returns before the persister is
				// registered.
				if (blobData == null) {
					return;
				}

				blobData.setTransaction(operationContext);
				blobPersister.updateField(object,
						ms.getBLOBBinaryFieldName(attrProp.id), blobData,
						hbSession, service);
			}
			registerLobPersister(blobPersister);
		} else {
			// File storage: the reference field holds a path relative to the BLOB service, and the
			// previous path is kept for the deletePolicy step below.
			RTXBLOBService blobService = rtx.getBLOBService();
			String oldPath = (String) BeanHelper.getBeanProperty(object,
					refFieldName, service);
			if (clearBlob
					|| (BLOBHelper.isEmpty(blobData) && StringUtils
							.isBlank(blobName))) {
				BeanHelper.setBeanProperty(object, refFieldName, null, service);
			} else {
				// A rename without new data reloads the data from the old path, so the file is
				// rewritten under the new name.
				if (blobData == null) {
					blobData = BLOBHelper.getRTXBLOBData(oldPath, rtx);
				}
				if (blobData == null) {
					return;
				}
				blobData.setTransaction(operationContext);

				// Nothing is written when both the name and the path are unchanged.
				if (ObjectUtils.equals(blobData.getName(), blobName)
						&& ObjectUtils.equals(oldPath, ObjectUtils
								.toString(blobData))) {
					return;
				}

				// DEFAULT BLOB NAME
				blobName = BLOBHelper.getDefaultBLOBNameIfEmpty(blobName,
						attrProp.id, service);

				File targetFile = blobService.getNewFile(blobName, attrProp.id);
				String entityId = ms.getEntityId(attrProp.id);
				HibernateService hbService = HibernateService.get(ms
						.getDatabaseId(entityId), rtx);
				// For a volatile database, the new file is registered as virtual. The flag is true
				// only when the entity's duration is "volatileApplication".
				if (hbService.isVolatileDatabase()) {
					BLOBHelper.registerVirtualFile(operationContext, targetFile,
							"volatileApplication".equals(ms.getEntityProperty(
									entityId, "duration")));
				}

				boolean overwrite = "overwrite".equals(ms.getAttributeProperty(
						attrProp.id, "uploadPolicy"));
				// With the "overwrite" policy an existing target file is backed up in the
				// transaction before being replaced. Otherwise the new path is recorded as an
				// added file.
				if (ft != null && overwrite)
					ft.backupFile(targetFile);
				blobService.writeBLOB(blobData, targetFile);
				String path = blobService.getRelativePath(targetFile);
				BeanHelper.setBeanProperty(object, refFieldName, path, service);
				if (ft != null && !overwrite)
					ft.addAddedFile(path);
			}

			// With deletePolicy "delete", the old file is removed once the reference points
			// elsewhere, including when it was cleared. Removal is deferred to the file
			// transaction when one exists.
			if ("delete".equals(ms.getAttributeProperty(attrProp.id,
					"deletePolicy"))) {
				String path = BeanHelper.asString(BeanHelper.getBeanProperty(
						object, refFieldName, service));
				if (!StringUtils.isBlank(oldPath) && !oldPath.equals(path)) {
					File file = blobService.getFile(oldPath);
					if (ft != null) {
						ft.addFileToRemove(oldPath);
					} else {
						if (file != null && file.exists()) {
							file.delete();
						}
					}
				}
			}
		}
	}

	private boolean isTraceEnabled() {
		return service.getLog().isTraceEnabled();
	}

	private void logTrace(String msg) {
		service.logTrace(msg);
	}

	/**
	 * Checks whether the role having the given id is to be cascade deleted.
	 * 
	 * @param roleId
	 *            the role id
	 * @return true if the role is to be cascade deleted
	 */
	protected boolean isCascadeDeleteRole(String roleId) {
		// Only the exact value "true" enables cascading. The method is protected so subclasses can
		// change the rule.
		return "true".equals(ms.getRoleProperty(roleId, "cascadeDelete"));
	}

	/**
	 * Returns the request parameter name for the given attribute property. This
	 * method does not take into account any role property it may belong.
	 * 
	 * @param property
	 *            the attribute property
	 * @return the parameter name
	 */
	protected String getParameterName(AttributeProperty property) {
		// Builds "<service id>.<attribute id>". For example, service "orders" and attribute
		// "title" give "orders.title".
		return new StringBuffer(String.valueOf(service.getId())).append(".").append(
				property.id).toString();
	}

	/**
	 * Returns the request parameter name for the given attribute property
	 * belonging to a role.
	 * 
	 * @param roleProperty
	 *            the role property
	 * @param property
	 *            the attribute property
	 * @return the parameter name
	 */
	protected String getParameterName(RoleProperty roleProperty,
			AttributeProperty property) {
		// Builds "<service id>.<role id>.<attribute id>". For example, "orders", "customer" and
		// "code" give "orders.customer.code".
		return new StringBuffer(String.valueOf(service.getId())).append(".").append(
				roleProperty.id).append(".").append(property.id).toString();
	}

	/**
	 * Subclasses must override this method to register their own LOB persister
	 * instance. This method is invoked whenever an attribute of type BLOB or
	 * CLOB has been modified.
	 * 
	 * @param lobPersister
	 *            the LOB persister
	 */
	protected void registerLobPersister(RTXLobPersister lobPersister) {
		// Called for CLOB attributes and for database-stored BLOBs. Until a subclass overrides it,
		// those paths fail with this exception, wrapped in RTXException by setProperty.
		throw new UnsupportedOperationException(
				"Override this method to register LOB persister");
	}

	/**
	 * Flushes the changes to the underlying database. This method is useful to
	 * override if some post processing must be performed after flushing
	 * changes.
	 * 
	 * @param session
	 *            the Hibernate session
	 */
	protected void flush(Session session) {
		// Every create, modify, delete, connect and disconnect step ends here, often once for each
		// reference change.
		session.flush();
	}
}
