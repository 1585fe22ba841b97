/*
 * Reads model metadata for one attribute or role from ModelService once and keeps it in final
 * fields, together with the HibernateService of the database that owns it. The static factories
 * find the database id and its HibernateService, then call the private constructors, which copy
 * model properties into fields. RoleProperty also computes some values on first request and caches
 * them in plain, unsynchronized fields: the HQL that fetches the target entity, the key attributes
 * of each end, and the inverse role. AttributeProperty hands LOB handling to its HibernateService.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.CryptAlgorithm;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.CryptHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PersistentProperty {
  public final String id;

  public final String propertyName;

  /**
   * The database is found through the attribute's owning entity, because getDatabaseId is given
   * the entity id rather than the attribute id.
   */
  public static AttributeProperty createAttributeProperty(
      String attributeId, RTXService service) throws RTXException {
    ModelService ms = service.getManager().getModelService();
    String databaseId = ms.getDatabaseId(ms.getEntityId(attributeId));
    return new AttributeProperty(
        attributeId, ms, HibernateService.get(databaseId, ms));
  }

  /**
   * Unlike attributes, the role id itself is passed to getDatabaseId.
   */
  public static RoleProperty createRoleProperty(
      String roleId, RTXService service) throws RTXException {
    ModelService ms = service.getManager().getModelService();
    String databaseId = ms.getDatabaseId(roleId);
    return new RoleProperty(roleId, ms, HibernateService.get(databaseId, ms));
  }

  /**
   * Being private, only the nested AttributeProperty and RoleProperty can extend this class.
   */
  private PersistentProperty( String id, String propertyName ) {
    this.id = id;
    this.propertyName = propertyName;
  }

  public static final class AttributeProperty extends PersistentProperty {
    public final Class javaClass;

    public final boolean key;

    public final String type;

    public final boolean blob;

    public final boolean clob;

    public final CryptAlgorithm crypter;

    public final HibernateService hbService;

    private AttributeProperty(
        String id, ModelService ms, HibernateService hbService)
        throws RTXException {
      super(id, ms.getAttributeFieldName(id));
      this.hbService = hbService;
      this.javaClass = ms.getAttributeJavaType(id);
      // key and clob are true only when the model value is exactly "true"; a missing value gives
      // false.
      this.key = "true".equals(ms.getAttributeProperty(id, "key"));
      this.type = ms.getAttributeProperty(id, "type");
      // blob depends on the type property equalling "blob", so the model must supply a type for
      // every attribute built here.
      this.blob = type.equals("blob");
      this.clob = "true".equals(ms.getAttributeProperty(id, "clob"));
      this.crypter = CryptHelper.getCryptAlgorithm(ms.getAttributeProperty(id, "cryptAlgorithm"));
    }

    /**
     * Blob is checked first, so an attribute flagged as both blob and clob gets a blob persister;
     * non-LOB attributes return null, which callers must check.
     */
    public RTXLobPersister createLobPersister() throws RTXException {
      if ( blob ) {
        return hbService.createBlobPersister();
      }
      else if ( clob ) {
        return hbService.createClobPersister();
      }
      else {
        return null;
      }
    }

    public String toString() {
      return new StringBuffer().append(propertyName).append("[id:").append(id)
          .append("]").append("[type:").append(javaClass).append("]")
          .toString();
    }
  }

  public static final class RoleProperty extends PersistentProperty {
    public final String inverseId;

    public final String inversePropertyName;

    public final boolean isDirect;

    public final boolean maxCardMany;

    public final boolean isManyToMany;

    public final boolean isOneToOne;

    public final String sourceEntityId;

    public final String sourceEntityClassName;

    public final String targetEntityId;

    public final String targetEntityClassName;

    public final HibernateService hbService;

    /**
     * Not final, so unlike the other fields it can be reassigned after construction.
     */
    public String fakeEntityName;

    private String targetFetchQuery;

    private List sourceKeyProperties;

    private List targetKeyProperties;

    private RoleProperty inverseRoleProperty;

    private RoleProperty( String id, ModelService ms, HibernateService hbService ) {
      super(id, ms.getRoleFieldName(id));
      this.hbService = hbService;
      this.inverseId = ms.getInverseRoleId(id);
      this.inversePropertyName = ms.getInverseRoleFieldName(id);
      this.isDirect = "true".equals(ms.getRoleProperty(id, "direct"));
      this.maxCardMany = "many".equals(ms.getRoleProperty(id, "maxCard"));
      // Many-to-many needs maxCard "many" on both this role and its inverse, and one-to-one needs
      // "1" on both; a "many" to "1" pair is neither.
      this.isManyToMany = maxCardMany &&
        "many".equals(ms.getRoleProperty(inverseId, "maxCard"));
      this.isOneToOne = "1".equals(ms.getRoleProperty(id, "maxCard")) &&
        "1".equals(ms.getRoleProperty(inverseId, "maxCard"));
      this.sourceEntityId = ms.getRoleProperty(id, "source");
      this.sourceEntityClassName = ms.getEntityClassName(sourceEntityId);
      this.targetEntityId = ms.getRoleProperty(id, "target");
      this.targetEntityClassName = ms.getEntityClassName(targetEntityId);
      this.fakeEntityName = ms.getRoleEntityClassName(id);
    }

    /**
     * Builds HQL such as "from Cls _t where _t.code = :a1 and _t.year = :a2" for key attributes a1
     * (field code) and a2 (field year): properties use field names while named parameters use
     * attribute ids, so callers must bind by attribute id. The text is cached after the first
     * call.
     */
    public String getTargetFetchQuery() throws RTXException {
      if (targetFetchQuery == null) {
        ModelService ms = hbService.getManager().getModelService();
        StringBuffer buf = new StringBuffer();
        buf.append("from ");
        buf.append(targetEntityClassName);
        buf.append(" _t where ");
        for (Iterator iterator = ms.getKeyAttributeIds(targetEntityId)
            .iterator(); iterator.hasNext();) {
          String attributeId = (String) iterator.next();
          String attributeName = ms.getAttributeFieldName(attributeId);
          buf.append(new StringBuffer().append("_t.").append(attributeName)
              .toString());
          buf.append(new StringBuffer().append(" = :").append(attributeId)
              .toString());
          // The separator goes only between conditions, never after the last one.
          if (iterator.hasNext()) {
            buf.append(" and ");
          }
        }
        targetFetchQuery = buf.toString();
      }
      return targetFetchQuery;
    }

    /**
     * Builds one AttributeProperty per key of the target entity and caches them as an unmodifiable
     * list; they share this role's HibernateService.
     */
    public List getTargetKeyProperties() throws RTXException {
      if (targetKeyProperties == null) {
        List keys = new ArrayList();
        ModelService ms = hbService.getManager().getModelService();
        for (Iterator iterator = ms.getKeyAttributeIds(targetEntityId)
            .iterator(); iterator.hasNext();) {
          keys.add(new AttributeProperty((String) iterator
              .next(), ms, hbService));
        }
        targetKeyProperties = Collections.unmodifiableList(keys);
      }
      return targetKeyProperties;
    }

    /**
     * Same as the target version but for the source entity's keys, with its own separate cache.
     */
    public List getSourceKeyProperties() throws RTXException {
      if (sourceKeyProperties == null) {
        List keys = new ArrayList();
        ModelService ms = hbService.getManager().getModelService();
        for (Iterator iterator = ms.getKeyAttributeIds(sourceEntityId)
            .iterator(); iterator.hasNext();) {
          keys.add(new AttributeProperty(
              (String) iterator.next(), ms, hbService));
        }
        sourceKeyProperties = Collections.unmodifiableList(keys);
      }
      return sourceKeyProperties;
    }

    /**
     * Built once with this role's ModelService and HibernateService; the back-link lets the
     * inverse's getInverseRoleProperty return this object instead of building a third instance.
     */
    public RoleProperty getInverseRoleProperty() throws RTXException {
      if (inverseRoleProperty == null) {
        inverseRoleProperty = new RoleProperty(inverseId,
            hbService.getManager().getModelService(), hbService);
        inverseRoleProperty.inverseRoleProperty = this;
      }
      return inverseRoleProperty;
    }

    public String toString() {
      return new StringBuffer().append(propertyName).append("[id:").append(id)
          .append("]").toString();
    }
  }
}
