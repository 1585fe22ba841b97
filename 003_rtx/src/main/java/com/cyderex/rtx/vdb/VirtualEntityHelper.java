/*
 * Applies deletes and property edits to beans held in virtual entity tables, using the model
 * service for entity hierarchy, roles and BLOB attributes. Deleting runs deleteObjects, then
 * cascadeDelete (which calls deleteObjects again for targets of cascade-delete roles), then
 * disconnects, then deleteFiles, and finally removes the rows from every table in the entity's
 * ancestor and descendant hierarchy. Modifying walks an array of virtual properties and writes
 * plain attributes, BLOB attributes and role links from values in an operation context, keyed by
 * names built from the service id and property ids. The constructor sets the three fields once
 * from the service, and every method shares them.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;

public class VirtualEntityHelper {
    /**
     * Supplies the id that prefixes every parameter name, and is passed to each table and bean
     * helper call.
     */
    private RTXService service;
    private RTXManager rtx;
    private ModelService ms;

    public VirtualEntityHelper(RTXService service) throws RTXException {
        this.service = service;
        this.rtx = service.getManager();
        this.ms = rtx.getModelService();
    }

    /**
     * Holds the table's lock from reading the rows until deleteObjects finishes; deleteObjects
     * builds its own table instances for the same entity.
     */
    public void deleteAll(String entityId, Map sessionContext)
        throws RTXException {
        VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
        synchronized (table.getLock()) {
            deleteObjects(entityId, table.getRows(), sessionContext);
        }
    }

    /**
     * A null collection is a no-op. The caller's collection is changed in place, so it must
     * support Iterator.remove. Any failure, including an RTXException from a nested cascade, is
     * wrapped in a new RTXException.
     */
    public void deleteObjects(String entityId, Collection objects,
            Map sessionContext) throws RTXException {
        if (objects == null) {
            return;
        }
        VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
        try {
            // first of all perform all the disconnects
            for (Iterator objectIterator = objects.iterator(); objectIterator.hasNext();) {
                Object obj = objectIterator.next();
                // Cascading runs before this object's own disconnect, so its role properties still
                // reference the targets to be deleted.
                cascadeDelete(table, obj, sessionContext);
                if (table.contains(obj)) {
                    table.disconnectBeforeDelete(obj);
                } else {
                    // Objects this table does not contain are dropped here, so neither their files
                    // nor their rows are deleted below.
                    objectIterator.remove();
                }
            }
            // then delete the files
            deleteFiles(entityId, objects);

            // Every table of the entity, its ancestors and its descendants is asked to delete the
            // same set, so no table in the hierarchy keeps these beans.
            Set resultSet = new HashSet(objects);
            Set entities = new HashSet(ms.getAncestorEntityIdsAndSelf(entityId));
            entities.addAll(ms.getDescendantEntities(entityId));
            for (Iterator entityIterator = entities.iterator(); entityIterator.hasNext();) {
                new VirtualEntityTable((String) entityIterator.next(), sessionContext, service).delete(resultSet);
            }
        } catch (Throwable t) {
            throw new RTXException("Unable to delete virtual objects", t);
        }
    }

    private void cascadeDelete(VirtualEntityTable table, Object obj, Map sessionContext) throws Throwable {
        // Collects roles from the entity and from each descendant entity whose class the object is
        // an instance of. For example, if obj belongs to descendant B of A, the outgoing roles of
        // both A and B are checked.
        Set outgoingRoles = new HashSet(ms.getOutgoingRoleIds(table.getEntityId()));
        List descendantEntities = ms.getDescendantEntities(table.getEntityId());
        for (Iterator descendantIterator = descendantEntities.iterator(); descendantIterator.hasNext();) {
            String descendantEntityId = (String) descendantIterator.next();
            if (ms.getEntityClass(descendantEntityId).isInstance(obj)) {
                outgoingRoles.addAll(ms.getOutgoingRoleIds(descendantEntityId));
            }
        }
        for (Iterator roleIterator = outgoingRoles.iterator(); roleIterator.hasNext();) {
            String roleId = (String) roleIterator.next();
            if (!this.isCascadeDeleteRole(roleId)) {
                continue;
            }
            String otherEntity = ms.getRoleProperty(roleId, "target");
            // A missing role property makes PropertyUtils throw, and deleteObjects wraps that as
            // an RTXException.
            Object others = PropertyUtils.getProperty(obj, ms.getRoleFieldName(roleId));
            if (others instanceof Set) {
                // Iterates over a copy, so the loop does not depend on the bean's own set, which
                // the disconnects below may change.
                Set otherObjects = new HashSet((Set) others);
                for (Iterator tempIterator = otherObjects.iterator(); tempIterator.hasNext();) {
                    table.disconnect(obj, tempIterator.next(), roleId);
                }
                deleteObjects(otherEntity, otherObjects, sessionContext);
            } else if (others != null) {
                table.disconnect(obj, others, roleId);
                List toDelete = new ArrayList();
                toDelete.add(others);
                deleteObjects(otherEntity, toDelete, sessionContext);
            }
        }
    }

    /**
     * Deletes the stored files of BLOB attributes whose deletePolicy is "delete", across the
     * entity and its descendants. The two early returns skip fetching the BLOB service when no
     * attribute qualifies.
     */
    private void deleteFiles(String entityId, Collection objects) throws RTXException {
        Set blobAttributes = new HashSet(ms.getBLOBAttributes(entityId));
        for (Iterator descendantIterator = ms.getDescendantEntities(entityId).iterator(); descendantIterator.hasNext();) {
            blobAttributes.addAll(ms.getBLOBAttributes((String) descendantIterator.next()));
        }
        if (blobAttributes.isEmpty())
            return;
        for (Iterator policyIterator = blobAttributes.iterator(); policyIterator.hasNext();) {
            if (!"delete".equals(ms.getAttributeProperty((String) policyIterator.next(),
                "deletePolicy"))) {
                policyIterator.remove();
            }
        }
        if (blobAttributes.isEmpty())
            return;

        RTXBLOBService blobService = rtx.getBLOBService();
        for (Iterator objectIterator = objects.iterator(); objectIterator.hasNext();) {
            Object bean = objectIterator.next();
            for (Iterator attributeIterator = blobAttributes.iterator(); attributeIterator.hasNext();) {
                String refFieldName = ms.getBLOBRefFieldName((String) attributeIterator.next());
                // Attributes gathered from descendant entities may not exist on this bean's class,
                // so unreadable reference fields are skipped.
                if (PropertyUtils.isReadable(bean, refFieldName)) {
                    String path = BeanHelper.asString(BeanHelper.getBeanProperty(bean, refFieldName, service));
                    if (!StringUtils.isBlank(path)) {
                        File file = blobService.getFile(path);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    public void modify(String entityId, Object object, VirtualProperty[] properties,
            Map operationContext, Map sessionContext)
        throws RTXException {
        VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
        modify(table, object, properties, operationContext, sessionContext);
    }

    /**
     * Properties are applied in array order, and elements that are neither an attribute nor a role
     * property are ignored. The array must not be null.
     */
    public void modify(VirtualEntityTable table, Object object, VirtualProperty[] properties,
            Map operationContext, Map sessionContext)
        throws RTXException {
        for (int index = 0; index < properties.length; index++) {
            VirtualProperty property = properties[index];
            if (property instanceof VirtualProperty.AttributeProperty) {
                setProperty(object, (VirtualProperty.AttributeProperty) property, operationContext);
            } else if (property instanceof VirtualProperty.RoleProperty) {
                setRole(object, (VirtualProperty.RoleProperty) property, operationContext, sessionContext, table);
            }
        }
    }

    private void setProperty(Object object, VirtualProperty.AttributeProperty attrProp,
            Map operationContext) throws RTXException {
        // A null parameter leaves the property untouched, while the value "$$NULL$$" clears it.
        // When a crypter is set, the string form is encrypted before it is converted to the
        // attribute's Java class.
        if (attrProp.blob) {
            setBlobProperty(object, attrProp, operationContext);
        } else {
            Object value = BeanHelper.asObject(operationContext.get(getParameterName(attrProp)));
            if (value == null)
                return;

            if ("$$NULL$$".equals(ObjectUtils.toString(value))) {
                value = null;
            }
            String stringValue = BeanHelper.asString(value);
            if (attrProp.crypter != null) {
                stringValue = attrProp.crypter.encrypt(stringValue);
            }
            Object typedValue = ConvertUtils.convert(stringValue, attrProp.javaClass);
            // For a key attribute, a non-blank string that converts to null is rejected rather
            // than silently stored as null.
            if (attrProp.key && typedValue == null && !StringUtils.isBlank(stringValue)) {
                throw new RTXException(new StringBuffer(
                        "The provided key attribute value '").append(
                        stringValue).append("' is not of type ").append(
                        attrProp.javaClass.getName()).toString());
            }
            // The value is written only if the bean describes this property; otherwise it is
            // skipped without error.
            if (BeanHelper.describeBean(object, service).containsKey(attrProp.propertyName)) {
                BeanHelper.setBeanProperty(object, attrProp.propertyName, typedValue, service);
            }
        }
    }

    /**
     * Reads one parameter per target key attribute. If any key parameter is missing, nothing
     * changes. If a value is "$$NULL$$", all current links are removed. Otherwise the current
     * links are removed and the targets found by key are connected.
     */
    private void setRole(Object object, VirtualProperty.RoleProperty roleProp,
            Map operationContext, Map sessionContext, VirtualEntityTable table)
                    throws HibernateException, RTXException {
        EntityKey targetKeys = new EntityKey(roleProp.targetEntityId, service);
        boolean allParametersSet = true;
        boolean disconnect = true;
        for (Iterator keyIterator = roleProp.getTargetKeyProperties().iterator(); keyIterator
        .hasNext();) {
            VirtualProperty.AttributeProperty attrProp = (VirtualProperty.AttributeProperty) keyIterator.next();
            String[] values = BeanHelper.asStringArray(operationContext.get(getParameterName(roleProp, attrProp)));
            // "$$NULL$$" on any key wins and forces disconnect-only, even if earlier keys had
            // values.
            if (!ArrayUtils.isEmpty(values) && "$$NULL$$".equals(values[0])) {
                disconnect = true;
                allParametersSet = true;
                break;
            }
            if (ArrayUtils.isEmpty(values)) {
                allParametersSet = false;
                break;
            }
            // disconnect stays true only if every first value is empty. For example, key values
            // ["", ""] only unlink, while ["5", ""] leads to a lookup.
            if (!"".equals(values[0])) {
                disconnect = false;
            }
            targetKeys.setKeyAttributeValues(attrProp.id, values);
        }
        if (!allParametersSet)
            return;
        // Only a maxCard of exactly "1" counts as single-valued. Any other value makes the role
        // property a collection, which must be non-null.
        boolean singlecard = "1".equals(ms.getRoleProperty(roleProp.id, "maxCard"));
        if (!singlecard) {
            Collection currentTargetBeans = (Collection) BeanHelper.getBeanProperty(object, roleProp.propertyName, service);
            for (Iterator targetBeanIterator = currentTargetBeans.iterator(); targetBeanIterator.hasNext();) {
                table.disconnect(object, targetBeanIterator.next(), roleProp.id);
            }
        } else
            table.disconnect(object, BeanHelper.getBeanProperty(object, roleProp.propertyName, service), roleProp.id);
        if (!disconnect) {
            VirtualEntityTable targetTable = new VirtualEntityTable(roleProp.targetEntityId, sessionContext, service);
            // A lookup that finds nothing connects nothing. For a single-valued role, the first
            // match ends the method.
            for (Iterator keyValueIterator = targetKeys.keyValuesIterator(false); keyValueIterator.hasNext();) {
                Map tagetKey = (Map) keyValueIterator.next();
                Object targetObject = targetTable.findByKey(tagetKey);
                if (targetObject != null) {
                    table.connect(object, targetObject, roleProp.id);
                    if (singlecard)
                        return;
                }
            }
        }
    }

    /**
     * The content comes from the parameter itself and the file name from the parameter name plus
     * "_name". If both are null, nothing changes. Early returns below also skip the old-file
     * cleanup at the end.
     */
    private void setBlobProperty(Object object, VirtualProperty.AttributeProperty attrProp,
            Map operationContext) throws RTXException {
        String parameterName = getParameterName(attrProp);
        Object value = BeanHelper.asObject(operationContext.get(parameterName));
        String blobName = BLOBHelper.getBLOBName(operationContext.get(new StringBuffer(String.valueOf(parameterName)).append("_name").toString()));
        if (value == null && blobName == null) {
            return;
        }
        // A "volatileApplication" duration on the owning entity registers the new file with
        // application scope.
        boolean applicationScope = "volatileApplication".equals(ms.getEntityProperty(ms.getEntityId(attrProp.id), "duration"));
        boolean clearBlob = "$$NULL$$".equals(ObjectUtils.toString(value));
        if (clearBlob) {
            value = null;
            blobName = null;
        }
        RTXBLOBService blobService = rtx.getBLOBService();
        RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(value, rtx);
        if (blobData != null) {
            // An explicitly given name takes precedence over the name carried by the BLOB data.
            blobName = StringUtils.defaultIfEmpty(blobName, blobData.getName());
        }
        String refFieldName = ms.getBLOBRefFieldName(attrProp.id);
        String oldPath = (String)BeanHelper.getBeanProperty(object, refFieldName, service);
        if (!clearBlob && (!BLOBHelper.isEmpty(blobData) || !StringUtils.isBlank(blobName))) {
            if (blobData == null) {
                // When only a name is supplied, the content is taken from the currently stored
                // file, so the stored BLOB is renamed by copying it to a new file.
                blobData = BLOBHelper.getRTXBLOBData(oldPath, rtx);
            }
            if (blobData == null) {
                return;
            }
            // nothing to do when the stored BLOB is unchanged
            if (ObjectUtils.equals(blobData.getName(), blobName)
                && ObjectUtils.equals(oldPath, ObjectUtils.toString(blobData))) {
                return;
            }
            File targetFile = blobService.getNewFile(blobName, attrProp.id);
            // The operation context is attached as the transaction before writing, and the new
            // file is then registered in the same context.
            blobData.setTransaction(operationContext);
            blobService.writeBLOB(blobData, targetFile);
            BLOBHelper.registerVirtualFile(operationContext, targetFile, applicationScope);
            String path = blobService.getRelativePath(targetFile);
            // Rebuilt from the new relative path, so the bean's BLOB property reflects the file
            // just written rather than the uploaded data.
            blobData = BLOBHelper.getRTXBLOBData(path, rtx);
            if (BeanHelper.describeBean(object, service).containsKey(attrProp.propertyName)) {
                BeanHelper.setBeanProperty(object, refFieldName, path, service);
                BeanHelper.setBeanProperty(object, attrProp.propertyName, blobData, service);
            }
        } else {
            // Reached on "$$NULL$$", or when there is neither content nor a name, which clears
            // both the reference field and the BLOB property.
            if (BeanHelper.describeBean(object, service).containsKey(attrProp.propertyName)) {
                BeanHelper.setBeanProperty(object, refFieldName, null, service);
                BeanHelper.setBeanProperty(object, attrProp.propertyName, null, service);
            }
        }

        // Compares against the value now in the reference field. If the bean did not describe the
        // property, the field is unchanged, the paths match, and the old file is kept.
        if ("delete".equals(ms.getAttributeProperty(attrProp.id, "deletePolicy"))) {
            String path = BeanHelper.asString(BeanHelper.getBeanProperty(object, refFieldName, service));
            if (!StringUtils.isBlank(oldPath) && !oldPath.equals(path)) {
                File file = blobService.getFile(oldPath);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Only the exact role property value "true" enables cascading.
     */
    public boolean isCascadeDeleteRole(String roleId) {
        return "true".equals(ms.getRoleProperty(roleId, "cascadeDelete"));
    }

    /**
     * Joins the service id and property id with a dot; for example, service "svc" and property
     * "name" give "svc.name".
     */
    protected String getParameterName(VirtualProperty property) {
        return new StringBuffer(String.valueOf(service.getId())).append(".")
                .append(property.id).toString();
    }

    /**
     * Adds the role id between the two, so role "owner" with key attribute "id" under service
     * "svc" gives "svc.owner.id".
     */
    protected String getParameterName(VirtualProperty.RoleProperty roleProperty,
            VirtualProperty.AttributeProperty property) {
        return new StringBuffer(String.valueOf(service.getId())).append(".")
                .append(roleProperty.id).append(".").append(property.id).toString();
    }

}
