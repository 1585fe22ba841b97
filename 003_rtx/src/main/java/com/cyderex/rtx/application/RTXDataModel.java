package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXFileUploader;

import java.util.List;
import java.util.Map;

/**
 * Read-only description of databases, entities, attributes and roles, each addressed by ID, with
 * string-valued properties. The session manager relies on the "duration" property. An entity whose
 * duration is "volatileSession" and whose "database" property is blank is kept in the session.
 */
public interface RTXDataModel {
	/**
	 * Returns the base package for Java classes related to the data model.
	 * 
	 * @return the base package for Java classes related to the data model.
	 */
	public String getBasePackageName();


	/**
	 * Returns the package name of given <code>entityName</code>.
	 * 
	 * @param entityName the entity name.
	 * @return the package name of given <code>entityName</code>.
	 */
	public String getPackageName(String entityName);


	/**
	 * Returns the volatile key policy.
	 * 
	 * @return the volatile key policy.
	 */
	public String getVolatileKeyPolicy();

	/**
	 * Returns the <code>fieldName</code> for <code>entityName.attributeName</code>.
	 * 
	 * @param entityName the entity name.
	 * @param attributeName the attribute name.
	 * @return the <code>fieldName</code> for <code>entityName.attributeName</code>.
	 */
	public String getFieldName(String entityName, String attributeName);

	/**
	 * @return true if the specified <code>entityName.attributeName</code> is an attribute entity-name
	 */
	public boolean isAttribute(String entityName_attributeName);

	/**
	 * @return true if the specified <code>entityName.roleName</code> is a role entity-name
	 */
	public boolean isRole(String entityName_roleName);

	/**
	 * Returns the named list of field names corresponding to attribute names same as those defined
	 * in list <code>attributeNames</code>.
	 * 
	 * @param attributeNames the named list of attribute names.
	 * @return the named list of field names corresponding to attribute names same as those defined
	 *         in list <code>attributeNames</code>
	 */
	public List toFieldNames(List attributeNames);

	/**
	 * Returns the named list of field names corresponding to attribute names same as those defined
	 * in list <code>attributeNames</code>.
	 * 
	 * @param attributeNames the named list of attribute names.
	 * @return the named list of field names corresponding to attribute names same as those defined
	 *         in list <code>attributeNames</code>
	 */
	public List toFieldNames(List attributeNames, String entityName);

	/**
	 * Returns the container ID of given <code>entityId</code>.
	 * 
	 * @param entityId the entity ID.
	 * @return the container ID of given <code>entityId</code>.
	 */
	public String getDatabaseId(String entityId);

	/**
	 * Returns the container IDs.
	 * 
	 * @return the container IDs.
	 */
	public List getDatabaseIds();

	/**
	 * Returns the <code>property</code> for given <code>containerId</code>.
	 * 
	 * @param containerId the container ID.
	 * @param property the property name.
	 * @return the <code>property</code> for given <code>containerId</code>.
	 */
	public String getDatabaseProperty(String containerId, String property);

	/**
	 * Returns the <code>property</code> for given <code>entityId</code>.
	 * 
	 * @param entityName the entity ID.
	 * @param property the property name.
	 * @return the <code>property</code> for given <code>entityId</code>.
	 */
	public String getEntityProperty(String entityName, String property);

	/**
	 * Returns the custom properties of given <code>entityName</code>.
	 * 
	 * @param entityName the entity ID.
	 * @return the custom properties of given <code>entityName</code>.
	 */
	public Map getEntityCustomProperties(String entityName);

	/**
	 * Returns the entity Java class for given <code>entityId</code>.
	 * 
	 * @param entityId the entity ID.
	 * @return the entity Java class for given <code>entityId</code>.
	 */
	public Class getEntityClass(String entityId);

	/**
	 * Returns the entity Java class name for given <code>entityId</code>.
	 * 
	 * @param entityId the entity ID.
	 * @return the entity Java class name for given <code>entityId</code>.
	 */
	public String getEntityClassName(String entityId);

	/**
	 * Returns the named list of entity IDs.
	 * 
	 * @return the named list of entity IDs.
	 */
	public List getEntityIds();

	/**
	 * Returns a named list of attribute IDs corresponding to attribute names defined in
	 * <code>entityName</code>.
	 * 
	 * @param entityName the entity ID
	 * @return a named list of attribute IDs corresponding to attribute names defined in
	 *         <code>entityName</code>.
	 */
	public List getAttributeIds(String entityName);

	/**
	 * Returns a named list of key attribute IDs for <code>entityName</code>.
	 * 
	 * @param entityName the entity name.
	 * @return a named list of key attribute IDs for <code>entityName</code>.
	 */
	public List getKeyAttributeIds(String entityName);

	/**
	 * Returns a named list of field names of key attributes IDs for <code>entityName</code>.
	 * 
	 * @param entityName the entity name.
	 * @return a named list of field names of key attributes IDs for <code>entityName</code>.
	 */
	public List getKeyAttributeFieldNames(String entityName);

	/**
	 * Returns a named list of BLOB attribute IDs defined in <code>entityId</code>.
	 * 
	 * @param entityId the entity ID.
	 * @return a named list of BLOB attribute IDs defined in <code>entityId</code>.
	 */
	public List getBLOBAttributes(String entityId);

	/**
	 * Returns a named list of CLOB attribute IDs defined in <code>entityId</code>.
	 * 
	 * @param entityId the entity ID.
	 * @return a named list of CLOB attribute IDs defined in <code>entityId</code>.
	 */
	public List getCLOBAttributes(String entityId);

	/**
	 * Returns a named list of IDs of the ancestor entites and itself of <code>entityId</code>.
	 * 
	 * @param entityId the entity ID.
	 * @return a named list of IDs of the ancestor entites and itself of <code>entityId</code>.
	 */
	public List getAncestorEntityIdsAndSelf(String entityId);

	/**
	 * Returns a named list of IDs of the descendant entites of <code>entityId</code>.
	 * 
	 * @param entityId the entity ID.
	 * @return a named list of IDs of the descendant entites of <code>entityId</code>.
	 */
	public List getDescendantEntities(String entityId);

	/**
	 * Returns the IDs of the roles starting from the given entity; getInverseRoleIds gives the
	 * opposite direction.
	 */
	public List getOutgoingRoleIds(String entityId);

	public List getInverseRoleIds(String entityId);

	/**
	 * Returns the <code>property</code> for given <code>attributeId</code>.
	 * 
	 * @param attributeId the attribute ID.
	 * @param property the property name.
	 * @return the <code>property</code> for given <code>attributeId</code>.
	 */
	public String getAttributeProperty(String attributeId, String property);

	/**
	 * Returns the custom properties of given <code>attributeId</code>.
	 * 
	 * @param attributeId the attribute ID.
	 * @return the custom properties of given <code>attributeId</code>.
	 */
	public Map getAttributeCustomProperties(String attributeId);

	/**
	 * Returns the Java type for given <code>attributeId</code>.
	 * 
	 * @param attributeId the attribute ID.
	 * @return the Java type for given <code>attributeId</code>.
	 */
	public Class getAttributeJavaType(String attributeId);

	/**
	 * Returns the BLOB refField name for given <code>attributeId</code>.
	 * 
	 * @param attributeId the attribute ID.
	 * @return the BLOB refField name for given <code>attributeId</code>.
	 */
	public String getBLOBRefFieldName(String attributeId);

	/**
	 * Returns the BLOB binary field name for given <code>attributeId</code>.
	 * 
	 * @param attributeId the attribute ID.
	 * @return the BLOB binary field name for given <code>attributeId</code>.
	 */
	public String getBLOBBinaryFieldName(String attributeId);

	/**
	 * Returns the CLOB field name for given <code>attributeId</code>.
	 * 
	 * @param attributeId the attribute ID.
	 * @return the CLOB field name for given <code>attributeId</code>.
	 */
	public String getCLOBFieldName(String attributeId);

	/**
	 * Returns the field name for given <code>attributeId</code>.
	 * 
	 * @param attributeId the attribute ID.
	 * @return the field name for given <code>attributeId</code>.
	 */
	public String getAttributeFieldName(String attributeId);

	/**
	 * Returns the entity ID for given <code>id</code> of a role or attribute.
	 * 
	 * @param id the ID of a role or attribute.
	 * @return the entity ID for given <code>id</code> of a role or attribute.
	 */
	public String getEntityId(String id);

	/**
	 * Returns the file uploader associated to given <code>attributeId</code>.
	 * 
	 * @param attributeId the attribute ID.
	 * @return the file uploader associated to given <code>attributeId</code>.
	 */
	public RTXFileUploader getFileUploader(String attributeId);

	/**
	 * Returns the entity class name for given <code>roleId</code>.
	 * 
	 * @param roleId the role ID.
	 * @return the entity class name for given <code>roleId</code>.
	 */
	public String getRoleEntityClassName(String roleId);

	/**
	 * Returns the field name for given <code>roleId</code>.
	 * 
	 * @param roleId the role ID.
	 * @return the field name for given <code>roleId</code>.
	 */
	public String getRoleFieldName(String roleId);

	/**
	 * Returns the field name for inverse <code>roleId</code>.
	 * 
	 * @param roleId the role ID.
	 * @return the field name for inverse <code>roleId</code>.
	 */
	public String getInverseRoleFieldName(String roleId);

	/**
	 * Returns the ID of the inverse role of <code>roleId</code>.
	 * 
	 * @param roleId the role ID.
	 * @return the ID of the inverse role of <code>roleId</code>.
	 */
	public String getInverseRoleId(String roleId);

	/**
	 * Returns the <code>property</code> for given <code>roleId</code>.
	 * 
	 * @param roleId the role ID.
	 * @param property the property name.
	 * @return the <code>property</code> for given <code>roleId</code>.
	 */
	public String getRoleProperty(String roleId, String property);

	/**
	 * Returns the custom properties of given <code>roleId</code>.
	 * 
	 * @param roleId the role ID.
	 * @return the custom properties of given <code>roleId</code>.
	 */
	public Map getRoleCustomProperties(String roleId);

	/**
	 * Role counterpart of toFieldNames: maps role IDs to field names.
	 */
	public List toRoleFieldNames(List roleIds);
}
