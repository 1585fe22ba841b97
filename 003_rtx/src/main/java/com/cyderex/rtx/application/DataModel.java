/*
 * Builds an immutable in-memory model of databases, entities, attributes and relationship roles
 * from a dom4j data-model element. Bean, Java-type and file-uploader classes are resolved through
 * the supplied class loader. The constructor reads the element in a fixed order: databases first,
 * then every attribute together with the super-to-sub entity links, then entities, whose
 * constructors look up the attributes already built, then roles, and last the ancestor and
 * descendant lists derived from each entity's superEntity link. After construction the id-keyed
 * maps are only read, and the public getters turn ids into field names, classes, properties and
 * hierarchy lists.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFileUploader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

class DataModel implements RTXDataModel {

    /**
     * Common base for the four element kinds. It keeps the XML descriptor so arbitrary XML
     * attributes can be read later, and it caches the nested Property children as custom
     * properties. It is an inner class so it can reach the outer classLoader.
     */
    private class DataModelElement {

        final Element descr;
        public final Map customProps;

        DataModelElement(Element descr) {
            this.descr = descr;
            customProps = readCustomProperties(descr);
        }

        /**
         * A missing XML attribute reads as the empty string, not null, so the property getters
         * return null only for an unknown element id.
         */
        public String getProperty(String propName) {
            return descr.attributeValue(propName, "");
        }

        /**
         * Bean, Java-type and uploader classes are all resolved through the class loader given to
         * DataModel, not through the loader of this class.
         */
        protected Class loadClass(String className) throws ClassNotFoundException {
            return classLoader.loadClass(className);
        }

    }

    public final class Database extends DataModelElement {

        public final String id;

        public final String name;

        public final String duration;

        public Database(Element descr) throws RTXException {
            super(descr);
            // Any runtime failure while reading the attributes is rethrown wrapped in
            // RTXException, so callers see a single checked type.
            try {
                this.id = descr.attributeValue("id", "");
                this.name = descr.attributeValue("name", "");
                this.duration = descr.attributeValue("duration", "");
            } catch (Exception e) {
                throw new RTXException(e);
            }
        }

    }

    /**
     * Resolved view of one Entity element, including the attributes and key attributes it inherits
     * along its superEntity chain. It is built in the second pass because it reads attributesById.
     */
    public final class Entity extends DataModelElement {

        public final String id;

        public final String name;

        public final String simpleClassName;

        public final Class beanClass;

        public final String databaseId;

        public final String superEntityId;

        public final List attributeIds;

        public final List keyAttributeIds;

        public final List keyAttributeFieldNames;

        public final List blobAttributeIds;

        public final List clobAttributeIds;

        public final List outgoingRoleIds;

        public final List inverseRoleIds;

        Entity(Element descr) throws RTXException {
            super(descr);
            this.id = descr.attributeValue("id", "");
            this.name = descr.attributeValue("name", "");
            // An empty or absent database attribute becomes null, so getDatabaseId returns null
            // for such an entity.
            this.databaseId = StringUtils.defaultIfEmpty(
                    descr.attributeValue("database"), null);
            String className = descr.attributeValue("className");
            // Takes the text after the last dot of className, and a name without a dot gives an
            // empty string. getEntityClassName uses it when qualified names are off, and
            // getRoleEntityClassName uses it too.
            this.simpleClassName = StringUtils.substringAfterLast(className,
                    ".");
            try {
                // Any failure to load the bean class is reported with the entity's name and id.
                this.beanClass = loadClass(className);
            } catch (Exception e) {
                throw new RTXException("Unable to load bean class for entity "
                        + name + " [" + id + "]", e);
            }
            this.superEntityId = StringUtils.defaultIfEmpty(
                    descr.attributeValue("superEntity"), null);
            // descr.getParent() is the data-model element, so the lookup by entity id searches
            // sibling Entity elements. The list runs from the root ancestor's attributes down to
            // this entity's own: C extends B extends A gives A's ids, then B's, then C's.
            this.attributeIds = Collections
                    .unmodifiableList(collectAttributeIds(id,
                            new ArrayList(), descr.getParent()));
            // Keys come only from the root of the superEntity chain, so a sub-entity shares its
            // root ancestor's key, and its own key="true" flags are not read.
            this.keyAttributeIds = Collections
                    .unmodifiableList(collectKeyAttributeIds(id,
                            descr.getParent()));
            List tempFieldNames = new ArrayList();
            // Each key id must already be in attributesById, which is why all attributes are
            // collected before any Entity is built.
            for (Iterator keyAttributeIter = keyAttributeIds.iterator(); keyAttributeIter
                    .hasNext();) {
                tempFieldNames
                        .add(((Attribute) attributesById
                                .get(keyAttributeIter.next())).fieldName);
            }

            this.keyAttributeFieldNames = Collections
                    .unmodifiableList(tempFieldNames);
            List tempBlobs = new ArrayList();
            List tempClobs = new ArrayList();
            // Inherited attributes are classified as well. Type "blob" is checked before the clob
            // property, so an attribute lands in at most one of the two lists.
            for (Iterator attributeIter = attributeIds.iterator(); attributeIter.hasNext();) {
                Attribute attribute = (Attribute) attributesById
                        .get(attributeIter.next());
                if ("blob".equals(attribute.type)) {
                    tempBlobs.add(attribute.id);
                } else if ("true".equals(attribute.getProperty("clob"))) {
                    tempClobs.add(attribute.id);
                }
            }

            this.blobAttributeIds = Collections.unmodifiableList(tempBlobs);
            this.clobAttributeIds =  Collections.unmodifiableList(tempClobs);
            // valueOf gives the text of the OutgoingRoles child element, with ids separated by
            // '|'. split drops empty tokens, so "r1||r2" yields [r1, r2], and blank or absent text
            // gives the shared empty list.
            String temp = descr.valueOf("OutgoingRoles");
            if (StringUtils.isBlank(temp)) {
                this.outgoingRoleIds = Collections.EMPTY_LIST;
            } else {
                this.outgoingRoleIds = Collections.unmodifiableList(Arrays.asList(StringUtils.split(temp, '|')));
            }
            // Same '|'-separated format and blank handling as OutgoingRoles.
            temp = descr.valueOf("InverseRoles");
            if (StringUtils.isBlank(temp)) {
                this.inverseRoleIds = Collections.EMPTY_LIST;
            } else {
                this.inverseRoleIds = Collections.unmodifiableList(Arrays.asList(StringUtils.split(temp, '|')));
            }
        }

    }

    /**
     * One Attribute element nested in an Entity element, built in the first pass before any Entity
     * exists.
     */
    public final class Attribute extends DataModelElement {

        public final String id;

        public final String name;

        public final String fieldName;

        public final String type;

        public final Class javaType;

        public final String entityId;

        public final RTXFileUploader fileUploader;

        Attribute(Element descr) throws RTXException {
            super(descr);
            this.id = descr.attributeValue("id", "");
            this.name = descr.attributeValue("name", "");
            this.fieldName = descr.attributeValue("fieldName", "");
            // The type defaults to "string" when absent, and Entity compares it with "blob" to
            // classify BLOB attributes.
            this.type = descr.attributeValue("type", "string");
            try {

                // An absent javaType is passed to the class loader as an empty name, and any
                // loading failure is wrapped with the attribute's name and id.
                this.javaType = loadClass(descr.attributeValue("javaType", ""));
            } catch (Exception e) {
                throw new RTXException("Unable to load Java type class for attribute "
                        + name + " [" + id + "]", e);
            }
            // The owning entity's id is read from the id attribute of the enclosing Entity
            // element.
            this.entityId = descr.getParent().valueOf("@id");
            String fileUploaderClass = descr.attributeValue("fileUploader", "");
            // A blank fileUploader attribute means no uploader. Otherwise a new instance is
            // created for this attribute through the class's no-arg constructor, and a class that
            // is not an RTXFileUploader fails the cast and is reported as an RTXException.
            if (StringUtils.isBlank(fileUploaderClass)) {
                this.fileUploader = null;
            } else {
                try {
                    this.fileUploader = (RTXFileUploader) loadClass(fileUploaderClass).newInstance();
                } catch (Exception e) {
                    throw new RTXException("Unable to instantiate the file uploader for attribute "
                            + name + " [" + id + "]", e);
                }
            }
        }

    }

    /**
     * One Role element describing one direction of a relationship. inverseRoleId names the role
     * for the opposite direction, which getInverseRoleFieldName follows.
     */
    public final class RelationshipRole extends DataModelElement {

        public final String id;

        public final String name;

        public final String inverseRoleId;

        public final String fieldName;

        public final String databaseId;

        public final String sourceId;

        public final String targetId;

        public RelationshipRole(Element descr) throws RTXException {
            super(descr);
            try {
                this.id = descr.attributeValue("id", "");
                this.name = descr.attributeValue("name", "");
                this.inverseRoleId = descr.attributeValue("inverseId", "");
                this.fieldName = descr.attributeValue("fieldName", "");
                // An empty database becomes null, as it does for entities. Source and target are
                // given no default, so they stay null when the XML attribute is absent.
                this.databaseId = StringUtils.defaultIfEmpty(
                        descr.attributeValue("database"), null);
                this.sourceId = descr.attributeValue("source");
                this.targetId = descr.attributeValue("target");
            } catch (Exception e) {
                throw new RTXException(e);
            }
        }

    }

    protected String basePackageName;

    protected final ClassLoader classLoader;

    private String volatileKeyPolicy;
    private boolean useQualifiedEntities;
    private List databaseIds;
    private Map databasesById;
    private List entityIds;
    private Map entitiesById;
    private Map attributesById;
    /**
     * Filled in the constructor after all entities have been built.
     */
    private Map rolesById = new HashMap();

    /**
     * Maps each entity id to its own id followed by its ancestor ids, nearest ancestor first.
     */
    private MultiValueMap ancestorEntityIdsMap = new MultiValueMap();
    /**
     * Maps each entity id to the ids of all its transitive sub-entities, and only entities that
     * have sub-entities get an entry.
     */
    private MultiValueMap descendantEntityIdsMap = new MultiValueMap();

    public DataModel(Element dataModel, ClassLoader classLoader) throws RTXException {
        this.classLoader = classLoader;
        this.basePackageName = dataModel.attributeValue("packageName");
        this.volatileKeyPolicy =  dataModel.attributeValue("volatileKeyPolicy");
        // Only the exact string "true" turns on fully qualified class names, so any other value,
        // or no value, leaves them off.
        this.useQualifiedEntities = "true".equals(dataModel.valueOf("@useQualifiedEntities"));
        databaseIds = new ArrayList();
        databasesById = new HashMap();
        for (Iterator dbIter = dataModel.selectNodes("Database").iterator(); dbIter.hasNext();) {
            Database db = new Database((Element) dbIter.next());
            databaseIds.add(db.id);
            databasesById.put(db.id, db);
        }
        databaseIds = Collections.unmodifiableList(databaseIds);
        databasesById = Collections.unmodifiableMap(databasesById);

        // First pass: collect all attributes and sub-entity relationships.
        attributesById = new HashMap();
        // Keyed by super-entity id and holding the ids of its direct sub-entities, so descendants
        // can be computed later without reparsing the XML.
        MultiValueMap subEntities = new MultiValueMap();
        for (Iterator entityElemIter = dataModel
                .elementIterator("Entity"); entityElemIter.hasNext();) {

            Element entityElement = (Element) entityElemIter.next();
            for (Iterator attrIter = entityElement
                    .elementIterator("Attribute"); attrIter.hasNext();) {
                Attribute attr = new Attribute((Element) attrIter.next());
                attributesById.put(attr.id, attr);
            }
            String superEntity = entityElement.attributeValue("superEntity");
            if (!StringUtils.isBlank(superEntity)) {
                subEntities.put(superEntity, entityElement.attributeValue("id"));
            }
        }
        // attributesById must be complete at this point, because the Entity constructors below
        // read it.
        attributesById = Collections.unmodifiableMap(attributesById);

        // Second pass: collect all entities.
        entityIds = new ArrayList();
        // LinkedHashMap keeps document order, so the hierarchy loop below visits entities in the
        // order they appear.
        entitiesById = new LinkedHashMap();
        for (Iterator entityIter = dataModel
                .elementIterator("Entity"); entityIter.hasNext();) {

            Entity entity = new Entity((Element) entityIter.next());
            entitiesById.put(entity.id, entity);
            entityIds.add(entity.id);
        }
        entityIds = Collections.unmodifiableList(entityIds);
        entitiesById = Collections.unmodifiableMap(entitiesById);

        // Collect roles.
        for (Iterator roleIter = dataModel.elementIterator("Role"); roleIter
                .hasNext();) {
            // A later role with the same id replaces an earlier one in rolesById.
            RelationshipRole role = new RelationshipRole(
                    (Element) roleIter.next());
            rolesById.put(role.id, role);
        }

        // Collect ancestors and descendants.
        for (Iterator entityValuesIter = entitiesById.values().iterator(); entityValuesIter.hasNext();) {
            Entity entity = (Entity) entityValuesIter.next();
            // Descendants.
            Set temp = collectDescendantEntityIds(entity.id, subEntities);
            if (temp != null && !temp.isEmpty()) {
                descendantEntityIdsMap.putAll(entity.id, temp);
            }
            // Ancestors.
            Set ancestorIds = new LinkedHashSet();
            // Walks from the entity itself up the superEntity links, so the entity's own id is
            // always first: C→B→A gives [C, B, A]. The loop stops at a blank superEntityId, at an
            // id that is not a known entity, or at an id already visited, so a cyclic chain ends
            // instead of looping.
            for (Entity ancestor = entity; ancestor != null
                    && !ancestorIds.contains(ancestor.id); ancestor = (Entity) entitiesById
                    .get(ancestor.superEntityId)) {
                ancestorIds.add(ancestor.id);
                if (StringUtils.isBlank(ancestor.superEntityId))
                    break;
            }
            // The entity itself is always added, so every entity gets an ancestor entry.
            if (ancestorIds != null && !ancestorIds.isEmpty()) {
                ancestorEntityIdsMap.putAll(entity.id, ancestorIds);
            }
        }
    }

    /**
     * Recurses to the root of the superEntity chain and returns, in document order, the ids of the
     * root's Attribute children marked key="true". For an entity with no super-entity, that is its
     * own key list.
     */
    private List collectKeyAttributeIds(String entityId, Element dataModel) {
        Element entityElement = (Element) dataModel.selectSingleNode(new StringBuffer().append("Entity[@id='").append(entityId).append("']").toString());
        String superEntity = entityElement.attributeValue("superEntity");
        if (!StringUtils.isBlank(superEntity))
            return collectKeyAttributeIds(superEntity, dataModel);
        List temp = new ArrayList();
        for (Iterator attrIter = entityElement.elementIterator("Attribute"); attrIter.hasNext();){
            Element attrElement = (Element) attrIter.next();
            if ("true".equals(attrElement.attributeValue("key")))
                temp.add(attrElement.attributeValue("id"));
        }
        return temp;
    }

    /**
     * Prepends each entity's attribute ids to the shared list, then recurses into its
     * super-entity, so ancestor attributes end up in front. A blank entity id ends the recursion
     * and returns the list unchanged.
     */
    private List collectAttributeIds(String entityId, List attributes, Element dataModel) {
        List temp;
        if (StringUtils.isBlank(entityId))
            return attributes;
        Element entityElement = (Element) dataModel.selectSingleNode(new StringBuffer().append("Entity[@id='").append(entityId).append("']").toString());
        temp = new ArrayList();
        for (Iterator attrIter = entityElement.elementIterator("Attribute"); attrIter.hasNext();)
            temp.add(((Element) attrIter.next()).attributeValue("id"));

        attributes.addAll(0, temp);
        collectAttributeIds(entityElement.attributeValue("superEntity"), attributes, dataModel);
        return attributes;
    }

    /**
     * Recursively collect the descendant entities
     * starting from the provided entity identifier.
     *
     * @param entityId the entity identifier
     * @param subEntities map from entity identifiers to their direct sub-entity identifiers
     *
     * @return an ordered set of descendant entities identifiers
     */
    private Set collectDescendantEntityIds(String entityId, MultiValueMap subEntities) {
        // Direct sub-entities are added before recursing into each, and the LinkedHashSet drops
        // repeats. A→{B,C} with B→{D} gives [B, C, D], and an id with no sub-entities gives an
        // empty set.
        Set temp = new LinkedHashSet();
        Collection directSubEntities = subEntities.getCollection(entityId);
        if (directSubEntities != null) {
            temp.addAll(directSubEntities);
            for (Iterator iter = directSubEntities.iterator(); iter.hasNext();)
                temp.addAll(collectDescendantEntityIds((String) iter.next(), subEntities));

            return temp;
        } else {
            return temp;
        }
    }

    /**
     * Collects the nested Property children as name→value, with both defaulting to "". A repeated
     * name keeps its last value, and an element with no properties gets the shared immutable empty
     * map.
     */
    private Map readCustomProperties(Element element) {
        Map props = new HashMap();
        for (Iterator propIter = element.elementIterator("Property"); propIter
                .hasNext();) {
            Element prop = (Element) propIter.next();
            props.put(prop.attributeValue("name", ""), prop.attributeValue(
                    "value", ""));
        }
        return props.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(props);
    }

    public String getBasePackageName() {
        return basePackageName;
    }

    /**
     * Returns the package of the entity's loaded bean class, or null for an unknown entity id.
     */
    public String getPackageName(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null? entity.beanClass.getPackage().getName(): null;
    }

    public String getVolatileKeyPolicy() {
        return volatileKeyPolicy;
    }

    /**
     * Splits idExpr on any character of separator. Every segment but the last is replaced by its
     * field name if it is a known role id, the last segment is replaced if it is a known attribute
     * id, and other segments stay as written. With ".", "r1.a1" becomes r1's field name, a dot,
     * then a1's field name. Blank input gives null.
     */
    public String getFieldName(String idExpr, String separator) {
        if (StringUtils.isBlank(idExpr)) {
            return null;
        } else {
            String[] parts = StringUtils.split(idExpr, separator);
            for (int i = 0; i < parts.length - 1; i++) {
                if (isRole(parts[i]))
                    parts[i] = getRoleFieldName(parts[i]);
            }

            // Only a known attribute is mapped here, so getAttributeFieldName takes its direct
            // lookup branch and cannot call back into this method.
            if (isAttribute(parts[parts.length - 1]))
                parts[parts.length - 1] = getAttributeFieldName(parts[parts.length - 1]);
            return StringUtils.join(parts, separator);
        }
    }

    public boolean isAttribute(String id) {
        return attributesById.containsKey(id);
    }

    public boolean isRole(String id) {
        return rolesById.containsKey(id);
    }

    public List toFieldNames(List attributeIds) {
        List result = new ArrayList();
        for (Iterator iter = attributeIds.iterator(); iter.hasNext();) {
            String attrId = (String) iter.next();
            result.add(getAttributeFieldName(attrId));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Each entry is treated as a path expression split on separator rather than as a plain
     * attribute id.
     */
    public List toFieldNames(List attributeIds, String separator) {
        List result = new ArrayList();
        for (Iterator iter = attributeIds.iterator(); iter.hasNext();) {
            String attrId = (String) iter.next();
            result.add(getFieldName(attrId, separator));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Entity ids are checked before role ids, and attribute ids, database ids or unknown ids give
     * null.
     */
    public String getDatabaseId(String elementId) {
        if (entitiesById.containsKey(elementId))
            return ((Entity) entitiesById.get(elementId)).databaseId;
        if (rolesById.containsKey(elementId))
            return ((RelationshipRole) rolesById.get(elementId)).databaseId;
        else
            return null;
    }

    public List getDatabaseIds() {
        return databaseIds;
    }

    public String getDatabaseProperty(String databaseId, String propertyName) {
        DataModel.Database db = (DataModel.Database) databasesById.get(databaseId);
        return db != null? db.getProperty(propertyName): null;
    }

    public String getEntityProperty(String entityId, String propertyName) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null? entity.getProperty(propertyName): null;
    }

    public Map getEntityCustomProperties(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null? entity.customProps: Collections.EMPTY_MAP;
    }

    public Class getEntityClass(String entityId) {
        return ((Entity) entitiesById.get(entityId)).beanClass;
    }

    /**
     * In qualified mode this returns the bean class's full name; otherwise it returns the simple
     * name parsed from the className attribute.
     */
    public String getEntityClassName(String entityId) {
        Entity entity = (Entity) entitiesById.get(entityId);
        if (useQualifiedEntities) {
            return entity.beanClass.getName();
        } else {
            return entity.simpleClassName;
        }
    }

    public List getEntityIds() {
        return entityIds;
    }

    public List getAttributeIds(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null? entity.attributeIds: null;
    }

    public List getKeyAttributeIds(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null? entity.keyAttributeIds: null;
    }

    public List getKeyAttributeFieldNames(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null? entity.keyAttributeFieldNames: null;
    }

    public List getBLOBAttributes(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null? entity.blobAttributeIds: null;
    }

    public List getCLOBAttributes(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null? entity.clobAttributeIds: null;
    }

    /**
     * The commons MultiValueMap stores each key's values in an ArrayList by default, so the
     * instanceof check holds for stored entries. An absent key yields null and therefore the empty
     * list.
     */
    public List getAncestorEntityIdsAndSelf(String entityId) {
        Collection ids = ancestorEntityIdsMap.getCollection(entityId);
        return ids instanceof List ? Collections.unmodifiableList((List) ids) : Collections.EMPTY_LIST;
    }

    /**
     * Entities without sub-entities have no entry and get the empty list.
     */
    public List getDescendantEntities(String entityId) {
        Collection ids = descendantEntityIdsMap.getCollection(entityId);
        return ids instanceof List ? Collections.unmodifiableList((List) ids) : Collections.EMPTY_LIST;
    }

    public List getOutgoingRoleIds(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null ? entity.outgoingRoleIds : Collections.EMPTY_LIST;
    }

    public List getInverseRoleIds(String entityId) {
        DataModel.Entity entity = (DataModel.Entity) entitiesById.get(entityId);
        return entity != null ? entity.inverseRoleIds : Collections.EMPTY_LIST;
    }

    public String getAttributeProperty(String attributeId, String propertyName) {
        DataModel.Attribute attribute = (DataModel.Attribute) this.attributesById.get(attributeId);
        return attribute != null? attribute.getProperty(propertyName): null;
    }

    public Map getAttributeCustomProperties(String attributeId) {
        DataModel.Attribute attribute = (DataModel.Attribute) this.attributesById.get(attributeId);
        return attribute != null? attribute.customProps: Collections.EMPTY_MAP;
    }

    public Class getAttributeJavaType(String attributeId) {
        Attribute attribute = (Attribute) this.attributesById.get(attributeId);
        return attribute != null? attribute.javaType: null;
    }

    /**
     * BLOB and CLOB column names come from the attribute's refFieldName, binaryFieldName and
     * clobFieldName XML attributes. These three getters return "" when the XML attribute is absent
     * and null for an unknown attribute id.
     */
    public String getBLOBRefFieldName(String attributeId) {
        return this.getAttributeProperty(attributeId, "refFieldName");
    }

    public String getBLOBBinaryFieldName(String attributeId) {
        return this.getAttributeProperty(attributeId, "binaryFieldName");
    }

    public String getCLOBFieldName(String attributeId) {
        return this.getAttributeProperty(attributeId, "clobFieldName");
    }

    /**
     * An unknown id containing "_" after its first character is treated as a path separated by
     * "_". An id containing "$" is first rewritten to that "_" form, so "r1$a1" becomes "r1_a1"
     * and each segment is mapped by getFieldName. Any other unknown id, or null, gives null.
     */
    public String getAttributeFieldName(String attributeId) {
        if (this.attributesById.containsKey(attributeId)) {
            return ((Attribute) this.attributesById.get(attributeId)).fieldName;
        } else {
            if (attributeId != null) {
                if (attributeId.indexOf("_") > 0) {
                    return this.getFieldName(attributeId, "_");
                }

                if (attributeId.indexOf("$") > 0) {
                    return this.getFieldName(StringUtils.replace(attributeId, "$",
                            "_"), "_");
                }
            }

            return null;
        }
    }

    public String getEntityId(String attributeId) {
        Attribute attribute = (Attribute) this.attributesById.get(attributeId);
        return attribute != null? attribute.entityId: null;
    }

    public RTXFileUploader getFileUploader(String attributeId) {
        DataModel.Attribute attribute = (DataModel.Attribute) this.attributesById.get(attributeId);
        return attribute != null? attribute.fileUploader: null;
    }

    /**
     * Names the relationship class from the role's source entity as "Rel_" + simple class name +
     * "_to_" + role field name. A source Order with field items gives Rel_Order_to_items, prefixed
     * with the source bean class's package when qualified names are on.
     */
    public String getRoleEntityClassName(String roleId) {
        RelationshipRole role = (RelationshipRole) this.rolesById.get(roleId);
        Entity entity = (Entity) entitiesById.get(role.sourceId);
        String entityClassName = new StringBuffer().append(
                "Rel_").append(entity.simpleClassName).append("_to_")
                .append(getRoleFieldName(roleId)).toString();
        if (useQualifiedEntities)
            entityClassName = new StringBuffer().append(entity.beanClass.getPackage().getName()).append(".").append(entityClassName).toString();
        return entityClassName;
    }

    public String getRoleFieldName(String roleId) {
        RelationshipRole role = (RelationshipRole) this.rolesById.get(roleId);
        return role != null? role.fieldName: null;
    }

    /**
     * Follows inverseRoleId to the opposite role and returns that role's field name, or null if
     * either role is unknown.
     */
    public String getInverseRoleFieldName(String roleId) {
        RelationshipRole role = (RelationshipRole) this.rolesById.get(roleId);
        if (role != null) {
            role = (RelationshipRole) this.rolesById.get(role.inverseRoleId);
            return role != null? role.fieldName: null;
        } else {
            return null;
        }
    }

    public String getInverseRoleId(String roleId) {
        RelationshipRole role = (RelationshipRole) this.rolesById.get(roleId);
        return role != null? role.inverseRoleId: null;
    }

    public String getRoleProperty(String roleId, String propertyName) {
        DataModel.RelationshipRole role = (DataModel.RelationshipRole) this.rolesById.get(roleId);
        return role != null? role.getProperty(propertyName): null;
    }

    public Map getRoleCustomProperties(String roleId) {
        DataModel.RelationshipRole role = (DataModel.RelationshipRole) this.rolesById.get(roleId);
        return role != null? role.customProps: Collections.EMPTY_MAP;
    }

    /**
     * Unknown role ids become null entries in the result.
     */
    public List toRoleFieldNames(List roleIdList) {
        List result = new ArrayList();
        for (Iterator iter = roleIdList.iterator(); iter.hasNext();)
            result.add(getRoleFieldName((String) iter.next()));
        return Collections.unmodifiableList(result);
    }

}
