/*
 * Layers a local model descriptor over a shared RTXDataModel. The constructor collects the id
 * attribute of every element below the local descriptor's root into an unmodifiable set. Each
 * per-id query asks the superclass, which is built from that descriptor, when the id is in the
 * set, and asks the wrapped model otherwise. The base package name, package name and volatile key
 * policy always come from the wrapped model. getDatabaseIds and getEntityIds concatenate both
 * sides. Because routing only looks at the id passed in, related ids returned by a query are
 * routed again on their own when they are asked about.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFileUploader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class LocalDataModel extends DataModel {
    /**
     * The shared model that answers for every id not declared locally.
     */
    private final RTXDataModel dataModel;
    /**
     * One set holds ids of every kind, so an entity, attribute, role or database id in the local
     * descriptor is routed to the superclass by the same test.
     */
    private final Set localIds;

    public LocalDataModel(Element localDescr, RTXDataModel dataModel,
            ClassLoader classLoader) throws RTXException {
        super(localDescr, classLoader);
        this.dataModel = dataModel;
        Set temp = new HashSet();
        for (Iterator iterator = localDescr.selectNodes(".//*").iterator(); iterator
                .hasNext();) {
            String id = ((Element) iterator.next()).attributeValue("id");
            // Elements without an id attribute, or with a blank one, are skipped.
            if (!StringUtils.isBlank(id)) {
                temp.add(id);
            }
        }
        this.localIds = Collections.unmodifiableSet(temp);
    }

    /**
     * A null id is never in the set, so it is sent to the wrapped model.
     */
    public boolean isLocal(String id) {
        return localIds.contains(id);
    }

    public String getBasePackageName() {
        return dataModel.getBasePackageName();
    }

    /**
     * This is always delegated, so a local entity gets the wrapped model's package name.
     */
    public String getPackageName(String entityId) {
        return dataModel.getPackageName(entityId);
    }

    public String getVolatileKeyPolicy() {
        return dataModel.getVolatileKeyPolicy();
    }

    public boolean isAttribute(String id) {
        if (isLocal(id)) {
            return super.isAttribute(id);
        } else {
            return dataModel.isAttribute(id);
        }
    }

    public boolean isRole(String id) {
        if (isLocal(id)) {
            return super.isRole(id);
        } else {
            return dataModel.isRole(id);
        }
    }

    /**
     * Routing uses the element's own id: getDatabaseId on a local entity asks the superclass, and
     * on any other id it asks the wrapped model.
     */
    public String getDatabaseId(String elementId) {
        if (isLocal(elementId)) {
            return super.getDatabaseId(elementId);
        } else {
            return dataModel.getDatabaseId(elementId);
        }
    }

    public List getDatabaseIds() {
        // Local database ids come first, then the wrapped model's. An id present on both sides
        // appears twice, and the returned list cannot be modified.
        List temp = new ArrayList(super.getDatabaseIds());
        temp.addAll(dataModel.getDatabaseIds());
        return Collections.unmodifiableList(temp);
    }

    public String getDatabaseProperty(String databaseId, String propertyName) {
        if (isLocal(databaseId)) {
            return super.getDatabaseProperty(databaseId, propertyName);
        } else {
            return dataModel.getDatabaseProperty(databaseId, propertyName);
        }
    }

    public String getEntityProperty(String entityId, String propertyName) {
        if (isLocal(entityId)) {
            return super.getEntityProperty(entityId, propertyName);
        } else {
            return dataModel.getEntityProperty(entityId, propertyName);
        }
    }

    public Map getEntityCustomProperties(String entityId) {
        if (isLocal(entityId)) {
            return super.getEntityCustomProperties(entityId);
        } else {
            return dataModel.getEntityCustomProperties(entityId);
        }
    }

    public Class getEntityClass(String entityId) {
        if (isLocal(entityId)) {
            return super.getEntityClass(entityId);
        } else {
            return dataModel.getEntityClass(entityId);
        }
    }

    public String getEntityClassName(String entityId) {
        if (isLocal(entityId)) {
            return super.getEntityClassName(entityId);
        } else {
            return dataModel.getEntityClassName(entityId);
        }
    }

    public List getEntityIds() {
        // Entity ids are joined the same way: for local id L1 and shared ids S1, S2 the result is
        // L1, S1, S2.
        List temp = new ArrayList(super.getEntityIds());
        temp.addAll(dataModel.getEntityIds());
        return Collections.unmodifiableList(temp);
    }

    /**
     * The whole attribute list comes from one side only; a local entity's list is not merged with
     * the wrapped model's.
     */
    public List getAttributeIds(String entityId) {
        if (isLocal(entityId)) {
            return super.getAttributeIds(entityId);
        } else {
            return dataModel.getAttributeIds(entityId);
        }
    }

    public List getKeyAttributeIds(String entityId) {
        if (isLocal(entityId)) {
            return super.getKeyAttributeIds(entityId);
        } else {
            return dataModel.getKeyAttributeIds(entityId);
        }
    }

    public List getKeyAttributeFieldNames(String entityId) {
        if (isLocal(entityId)) {
            return super.getKeyAttributeFieldNames(entityId);
        } else {
            return dataModel.getKeyAttributeFieldNames(entityId);
        }
    }

    public List getBLOBAttributes(String entityId) {
        if (isLocal(entityId)) {
            return super.getBLOBAttributes(entityId);
        } else {
            return dataModel.getBLOBAttributes(entityId);
        }
    }

    public List getCLOBAttributes(String entityId) {
        if (isLocal(entityId)) {
            return super.getCLOBAttributes(entityId);
        } else {
            return dataModel.getCLOBAttributes(entityId);
        }
    }

    /**
     * The ancestor chain comes entirely from the side chosen by entityId, and the two results are
     * never combined.
     */
    public List getAncestorEntityIdsAndSelf(String entityId) {
        if (isLocal(entityId)) {
            return super.getAncestorEntityIdsAndSelf(entityId);
        } else {
            return dataModel.getAncestorEntityIdsAndSelf(entityId);
        }
    }

    public List getDescendantEntities(String entityId) {
        if (isLocal(entityId)) {
            return super.getDescendantEntities(entityId);
        } else {
            return dataModel.getDescendantEntities(entityId);
        }
    }

    /**
     * Role lists are chosen by the entity id, and each returned role id is then routed by its own
     * id in later role queries.
     */
    public List getOutgoingRoleIds(String entityId) {
        if (isLocal(entityId)) {
            return super.getOutgoingRoleIds(entityId);
        } else {
            return dataModel.getOutgoingRoleIds(entityId);
        }
    }

    public List getInverseRoleIds(String entityId) {
        if (isLocal(entityId)) {
            return super.getInverseRoleIds(entityId);
        } else {
            return dataModel.getInverseRoleIds(entityId);
        }
    }

    /**
     * getAttributeProperty("x", name) goes to the superclass only when x itself was declared
     * locally; the property name plays no part in the choice.
     */
    public String getAttributeProperty(String attributeId, String propertyName) {
        if (isLocal(attributeId)) {
            return super.getAttributeProperty(attributeId, propertyName);
        } else {
            return dataModel.getAttributeProperty(attributeId, propertyName);
        }
    }

    public Map getAttributeCustomProperties(String attributeId) {
        if (isLocal(attributeId)) {
            return super.getAttributeCustomProperties(attributeId);
        } else {
            return dataModel.getAttributeCustomProperties(attributeId);
        }
    }

    public Class getAttributeJavaType(String attributeId) {
        if (isLocal(attributeId)) {
            return super.getAttributeJavaType(attributeId);
        } else {
            return dataModel.getAttributeJavaType(attributeId);
        }
    }

    public String getBLOBRefFieldName(String attributeId) {
        if (isLocal(attributeId)) {
            return super.getBLOBRefFieldName(attributeId);
        } else {
            return dataModel.getBLOBRefFieldName(attributeId);
        }
    }

    public String getBLOBBinaryFieldName(String attributeId) {
        if (isLocal(attributeId)) {
            return super.getBLOBBinaryFieldName(attributeId);
        } else {
            return dataModel.getBLOBBinaryFieldName(attributeId);
        }
    }

    public String getCLOBFieldName(String attributeId) {
        if (isLocal(attributeId)) {
            return super.getCLOBFieldName(attributeId);
        } else {
            return dataModel.getCLOBFieldName(attributeId);
        }
    }

    public String getAttributeFieldName(String attributeId) {
        if (isLocal(attributeId)) {
            return super.getAttributeFieldName(attributeId);
        } else {
            return dataModel.getAttributeFieldName(attributeId);
        }
    }

    /**
     * Only the attribute id decides the side, regardless of where the owning entity is declared.
     */
    public String getEntityId(String attributeId) {
        if (isLocal(attributeId)) {
            return super.getEntityId(attributeId);
        } else {
            return dataModel.getEntityId(attributeId);
        }
    }

    /**
     * The uploader comes from whichever side owns the attribute id; a null id goes to the wrapped
     * model like every other unknown id.
     */
    public RTXFileUploader getFileUploader(String attributeId) {
        if (isLocal(attributeId)) {
            return super.getFileUploader(attributeId);
        } else {
            return dataModel.getFileUploader(attributeId);
        }
    }

    public String getRoleEntityClassName(String roleId) {
        if (isLocal(roleId)) {
            return super.getRoleEntityClassName(roleId);
        } else {
            return dataModel.getRoleEntityClassName(roleId);
        }
    }

    public String getRoleFieldName(String roleId) {
        if (isLocal(roleId)) {
            return super.getRoleFieldName(roleId);
        } else {
            return dataModel.getRoleFieldName(roleId);
        }
    }

    public String getInverseRoleFieldName(String roleId) {
        if (isLocal(roleId)) {
            return super.getInverseRoleFieldName(roleId);
        } else {
            return dataModel.getInverseRoleFieldName(roleId);
        }
    }

    /**
     * The inverse role id returned may belong to either side, and asking about it again routes it
     * by that id.
     */
    public String getInverseRoleId(String roleId) {
        if (isLocal(roleId)) {
            return super.getInverseRoleId(roleId);
        } else {
            return dataModel.getInverseRoleId(roleId);
        }
    }

    public String getRoleProperty(String roleId, String propertyName) {
        if (isLocal(roleId)) {
            return super.getRoleProperty(roleId, propertyName);
        } else {
            return dataModel.getRoleProperty(roleId, propertyName);
        }
    }

    /**
     * Custom property maps come whole from one side and are never merged.
     */
    public Map getRoleCustomProperties(String roleId) {
        if (isLocal(roleId)) {
            return super.getRoleCustomProperties(roleId);
        } else {
            return dataModel.getRoleCustomProperties(roleId);
        }
    }
}
