/*
 * Describes one attribute or role of a model entity, reading its settings from the ModelService
 * once, when the object is built. The two static factories get the model service from the
 * RTXService's manager. They return an AttributeProperty (field name, Java type, key flag, type,
 * blob flag and crypt algorithm) or a RoleProperty (field name, inverse role, target entity). A
 * RoleProperty builds the key attribute properties of its target entity on first request and keeps
 * them.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.CryptAlgorithm;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.CryptHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a virtual property inside an entity. This class stands
 * as a basis for both attribute properties and role properties
 *
 */
public class VirtualProperty {

    public final String id;

    public final String propertyName;

    public static AttributeProperty createAttributeProperty(String attributeId, RTXService service) throws com.cyderex.rtx.RTXException {
        return new AttributeProperty(attributeId, service.getManager().getModelService());
    }

    public static RoleProperty createRoleProperty(String roleId, RTXService service) throws com.cyderex.rtx.RTXException {
        return new RoleProperty(roleId, service.getManager().getModelService());
    }

    /**
     * The constructor is private, so only the two nested classes can extend this class, and
     * callers get instances through the factory methods.
     */
    private VirtualProperty(String id, String propertyName) {
        this.id = id;
        this.propertyName = propertyName;
    }

    public final static class AttributeProperty extends VirtualProperty {

        public final Class javaClass;

        public final boolean key;

        public final String type;

        public final boolean blob;

        public final CryptAlgorithm crypter;

        private AttributeProperty(String attributeId, ModelService ms) throws com.cyderex.rtx.RTXException {
            super(attributeId, ms.getAttributeFieldName(attributeId));
            javaClass = ms.getAttributeJavaType(attributeId);
            // This is true only when the model's "key" property is exactly the string "true"; a
            // null or any other value gives false.
            key = "true".equals(ms.getAttributeProperty(attributeId, "key"));
            type = ms.getAttributeProperty(attributeId, "type");
            // Calling equals on type assumes the model gives every attribute a "type" property; a
            // null type would throw a NullPointerException here.
            this.blob = type.equals("blob");
            this.crypter = CryptHelper.getCryptAlgorithm(ms.getAttributeProperty(attributeId, "cryptAlgorithm"));
        }

        public String toString() {
            return new StringBuffer().append(propertyName).append("[id:").append(id).append("][type:").append(
                    javaClass).append("]").toString();
        }
    }

    public final static class RoleProperty extends VirtualProperty {

        public final String inverseId;

        public final String inverseFieldName;

        public final String targetEntityId;

        /**
         * Stays null until the first call to getTargetKeyProperties, which fills it.
         */
        public List fetchSelectorParameters;

        public final ModelService ms;

        private RoleProperty(String roleId, ModelService ms) {
            super(roleId, ms.getRoleFieldName(roleId));
            this.ms = ms;
            inverseId = ms.getInverseRoleId(roleId);
            inverseFieldName = ms.getInverseRoleFieldName(roleId);
            targetEntityId = ms.getRoleProperty(roleId, "target");
        }

        public List getTargetKeyProperties() throws com.cyderex.rtx.RTXException {
            // On the first call this builds one AttributeProperty for each key attribute of the
            // target entity and stores the list as unmodifiable; later calls return that same
            // list.
            if (fetchSelectorParameters == null) {
                List properties = new ArrayList();
                for (Iterator iterator = ms.getKeyAttributeIds(targetEntityId).iterator(); iterator.hasNext();) {
                    String attributeId = (String) iterator.next();
                    properties.add(new AttributeProperty(attributeId, ms));
                }
                fetchSelectorParameters = Collections.unmodifiableList(properties);
            }
            return fetchSelectorParameters;
        }

        public String toString() {
            return new StringBuffer().append(propertyName).append("[id:").append(id).append("]").toString();
        }

    }

}
