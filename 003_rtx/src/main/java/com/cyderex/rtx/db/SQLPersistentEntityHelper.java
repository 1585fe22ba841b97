/*
 * Deletes persisted entity rows with plain SQL on a Hibernate session, without loading objects.
 * For a set of key values, deleteObjects first visits the outgoing roles of the entity and its
 * descendants. It collects the keys of objects reached along cascade-delete roles and clears link
 * rows or link columns. It then reads file paths of file-stored BLOBs and removes those files,
 * deletes the rows from every non-derived table of the inheritance hierarchy, and finally recurses
 * into the collected cascade targets. Key conditions are built from mapping metadata as IN lists,
 * optionally split into OR-ed groups and prefixed with an owner-id test when the database is
 * volatile per session. Mapping lookups and owner-id columns are cached per instance, and
 * statement and row counters build up across calls for getStatistics.
 */
package com.cyderex.rtx.db;

import com.cyderex.commons.sql.SQLUtils;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.hibernate.VolatileDatabaseProvider;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.jdbc.Work;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Component;
import org.hibernate.mapping.DependantValue;
import org.hibernate.mapping.JoinedSubclass;
import org.hibernate.mapping.KeyValue;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;

/**
 * Caches and counters are plain instance fields with no locking. They are filled lazily and kept
 * for the lifetime of the instance, so results of mapping lookups are reused by every later
 * delete.
 */
public class SQLPersistentEntityHelper {

    /**
     * Property name that marks the owner column; getOwnerIdColumn matches it exactly or as a
     * suffix after an underscore, such as a name ending in _WROWNERID.
     */
    private static final String WR_OWNER_ID_PROP_NAME = "WROWNERID";
    /**
     * Placed between composite key parts both in the SQL concat expression and in the joined bound
     * values, so both sides of the IN comparison produce the same string; used when the entity
     * defines no concatSeparator property.
     */
    private static final String DEFAULT_CONCAT_SEPARATOR = "_$$_";
    /**
     * Label passed to setKeyConditionValues for the bound key values; it only appears in trace
     * output, since every statement uses positional ? markers.
     */
    private static final String VALUES_PARAM = "values";

    
    /**
     * Maps attribute type names to format function names; the three numeric types share one
     * function.
     */
    private static final Map FORMAT_FUNCTIONS = new HashMap();
    static {
        FORMAT_FUNCTIONS.put("integer", "format_number");
        FORMAT_FUNCTIONS.put("float", "format_number");
        FORMAT_FUNCTIONS.put("decimal", "format_number");
        FORMAT_FUNCTIONS.put("date", "format_date");
        FORMAT_FUNCTIONS.put("time", "format_time");
        FORMAT_FUNCTIONS.put("timestamp", "format_timestamp");
    }


    
    
    private RTXService service;
    private HibernateService hbService;
    private RTXManager rtx;
    private ModelService ms;
    /**
     * Upper bound on the number of ? markers in one IN list. Zero or a negative value, including
     * the default -1, produces a single IN list however many keys there are.
     */
    private int maxInCardinality = -1;
    /**
     * When true, each update or delete run through doWork is committed on its JDBC connection
     * right after it executes; selects are never committed here.
     */
    private boolean autoCommit;
    
    /**
     * Role properties by role id, created on first use in disconnect and reused by later calls on
     * this instance.
     */
    private Map persistentProperties;
    /**
     * One cache keyed by three kinds of strings: entity ids, role ids and mapped class names. Each
     * lookup method writes under its own key kind, and getPersistentClassByEntityId also fills the
     * class-name entry through getPersistentClassByName.
     */
    private Map persistenClassMap = new HashMap();
    /**
     * Owner-id column per mapping. A null column is stored as well, and containsKey tells a cached
     * null apart from a missing entry, so a mapping without an owner column is scanned only once.
     */
    private Map ownerIdPropMap = new HashMap();
    /**
     * Hibernate service id with a trailing ".hibernate" removed, e.g. "main.hibernate" becomes
     * "main"; used for database properties and to locate the volatile database provider.
     */
    private String databaseId;

    /**
     * Fixed when the instance is built; true only when the database "duration" property is exactly
     * "volatileSession", and then every condition also restricts rows to the current session's
     * owner id.
     */
    private boolean addOwnerIdCondition;
    
    
    /**
     * Counts JDBC statements run through doWork that finished without an exception; the count
     * query and key fetch of deleteAll are not included.
     */
    private int statementCount = 0;
    /**
     * Running sum of executeUpdate results from the link-clearing updates and deletes and from the
     * row deletes.
     */
    private int updatedRowCount = 0;
    
    
    
    
    /**
     * Resolves the manager and model service from the service once and reads the database duration
     * property. The owner-id mode therefore cannot change later without building a new instance.
     */
    public SQLPersistentEntityHelper(HibernateService hbService, RTXService service) throws RTXException {
        this.service = service;
        this.hbService = hbService;
        rtx = service.getManager();
        ms = rtx.getModelService();
        persistentProperties = new HashMap();
        databaseId = StringUtils.removeEnd(hbService.getId(), ".hibernate");
        addOwnerIdCondition = "volatileSession".equals(ms.getDatabaseProperty(databaseId, "duration"));
    }


    
    /**
     * Only affects conditions built after the call; a value of 1 puts every key in its own IN
     * group.
     */
    public void setMaxInCardinality(int maxInCardinality) {
        this.maxInCardinality = maxInCardinality;
    }
    
    
    
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }
    
    
    
    
    /**
     * Deletes every row of the entity in batches of up to 1000 keys and returns true when the last
     * fetch found no more keys. The loop runs at most rowCount/1000 + 2 passes, e.g. 2500 rows
     * give 4 passes. It therefore stops even when some rows are never removed, and false then
     * means rows were still found after the last pass.
     */
    public boolean deleteAll(
            String entityId, 
            Session hbSession,
            Map operationContext) throws RTXException {
        
        PersistentClass persistentClass = getPersistentClassByEntityId(entityId);
        String dbId = ms.getDatabaseId(entityId);
        // Key columns are always selected through e_, even when the alias used for the owner
        // filter is switched to r_ for joined subclasses.
        String entityAlias = "e_";
        StringBuffer selectBuf = new StringBuffer("select ");
        for (Iterator iterator = ms.getKeyAttributeFieldNames(entityId).iterator(); iterator.hasNext();) {
            String keyColumnName = getColumnName(persistentClass, (String)iterator.next());
            selectBuf.append(entityAlias).append('.').append(keyColumnName);
            if (iterator.hasNext()) {
                selectBuf.append(", ");
            }
        }
        StringBuffer buf = new StringBuffer(" from ");
        buf.append(getTableName(persistentClass));
        buf.append(' ').append(entityAlias);
        // For a joined subclass the root table is joined, and the owner filter is written against
        // the root alias "r_" rather than "e_".
        if (addOwnerIdCondition && persistentClass instanceof JoinedSubclass) {
            buf.append(computeRootJoin(entityId, persistentClass, entityAlias, "r_"));
            entityAlias = "r_";
        }
        if (addOwnerIdCondition) {
            // The filter text is taken from the mapping's ownerFilter definition and appended
            // after the alias. createQuery binds the named parameter ownerId, which this text must
            // contain for the query to accept the binding.
            buf
                .append(" where ")
                .append(entityAlias)
                .append('.')
                .append(persistentClass.getFilterMap().get("ownerFilter"));
        }
        selectBuf.append(buf.toString());
        // The count shares the from and where parts but not the select list, so it counts exactly
        // the rows the key fetch can see.
        StringBuffer countBuf = new StringBuffer("select count(*) ").append(buf);
        Query countQuery = createQuery(dbId, countBuf, addOwnerIdCondition, hbSession);
        // The type returned for count(*) depends on the driver, hence the cast to Number rather
        // than a specific wrapper.
        long rowCount = ((Number)countQuery.uniqueResult()).longValue();
        if (isTraceEnabled()) {
            logTrace(new StringBuffer("Deleting all entity ")
                .append(getEntityClassAndId(entityId))
                .append(" objects (found ")
                .append(rowCount)
                .append(")")
                .toString());
            logTrace(new StringBuffer("Fetch query: ").append(selectBuf.toString()).toString());
        }
        Query query = createQuery(dbId, selectBuf, addOwnerIdCondition, hbSession);
        // The same query runs again on each pass. Rows deleted in a pass no longer match, so the
        // next pass returns the next 1000 keys without any offset.
        query.setMaxResults(1000);
        List keyValues = query.list();
        if (!keyValues.isEmpty()) {
            // The long count is narrowed to int before dividing; the + 2 allows a final pass that
            // finds the table empty.
            int maxIterationCount = ((int)rowCount / 1000) + 2;
            for (int i = 0; i < maxIterationCount; i++) {
                // Each element is a single key value, or an Object[] when more than one key column
                // is selected. These are the two shapes getKeyConditionValues handles.
                deleteObjects(entityId, keyValues, hbSession, operationContext);
                keyValues = query.list();
            }
        }
        return keyValues.isEmpty();
    }

    
    /**
     * Builds a native SQL query. In owner mode it binds ownerId to the owner of the current
     * session's volatile database, or to null when the session has no reference.
     */
    private static Query createQuery(String dbId, StringBuffer buf, boolean addOwnerIdCondition, Session hbSession) throws RTXException {
        Query query = hbSession.createSQLQuery(buf.toString());
        if (addOwnerIdCondition) {
            VolatileDatabaseProvider vdbProvider = VolatileDatabaseProvider.get(dbId);
            VolatileDatabaseProvider.VolatileDatabaseReference vdbRef = vdbProvider.getVolatileDatabaseReference(ThreadLocalContext.getSessionContext());
            if (vdbRef != null) {
                query.setParameter("ownerId", new Integer(vdbRef.getOwnerId()));
            } else {
                query.setParameter("ownerId", null);
            }
        }
        return query;
    }
    
    
    /**
     * Builds a left join from the subclass table to its root table by pairing primary key columns
     * by position, e.g. " left join ROOT r_ ON e_.ID=r_.ID". The root's column count drives the
     * loop, so both keys must list matching columns in the same order.
     */
    private String computeRootJoin(
            String subEntityId, 
            PersistentClass subPersistentClass, 
            String subAlias, 
            String rootAlias) throws RTXException {
        
        StringBuffer buf = new StringBuffer(" left join ");
        PersistentClass rootPersistentClass = getPersistentClassByEntityId(getRootEntityId(subEntityId));
        buf.append(getTableName(rootPersistentClass)).append(' ').append(rootAlias);
        buf.append(" ON ");
        
        List rootColumns = rootPersistentClass.getTable().getPrimaryKey().getColumns();
        List subColumns = subPersistentClass.getTable().getPrimaryKey().getColumns();
        for (int i = 0; i < rootColumns.size(); i++) {
            buf
                .append(subAlias)
                .append('.')
                .append(((Column)subColumns.get(i)).getQuotedName());
            buf.append('=');
            buf
                .append(rootAlias)
                .append('.')
                .append(((Column)rootColumns.get(i)).getQuotedName());
            if (i < rootColumns.size() - 1) {
                buf.append(" AND ");
            }
        }
        return buf.toString();
    }
    
    
    
    
    /**
     * Resolves the mapping through the entity's Java class name and caches it under the entity id
     * as well as the class name.
     */
    private PersistentClass getPersistentClassByEntityId(String entityId) throws RTXException {
        PersistentClass persistentClass = (PersistentClass)persistenClassMap.get(entityId);
        if (persistentClass == null) {
            persistentClass = getPersistentClassByName(ms.getEntityClass(entityId).getName());
            persistenClassMap.put(entityId, persistentClass);
        }
        return persistentClass;
    }
    
    
    /**
     * The role's fakeEntityName is resolved as a mapped class name. A name without a dot is
     * qualified with the package of the source entity's class, e.g. "Order_items" under package
     * com.x becomes com.x.Order_items. The result is cached under the role id.
     */
    private PersistentClass getPersistentClassByRoleProperty(PersistentProperty.RoleProperty roleProp) throws RTXException {
        PersistentClass persistentClass = (PersistentClass)persistenClassMap.get(roleProp.id);
        if (persistentClass == null) {
            String roleEntityName = roleProp.fakeEntityName;
            if (roleEntityName.indexOf(".") == -1) {
                roleEntityName = new StringBuffer()
                    .append(ms.getEntityClass(roleProp.sourceEntityId).getPackage().getName())
                    .append(".")
                    .append(roleEntityName)
                    .toString();
            }
            persistentClass = getPersistentClassByName(roleEntityName);
            persistenClassMap.put(roleProp.id, persistentClass);
        }
        return persistentClass;
    }
    
    
    /**
     * Asks the Hibernate service for the mapping and caches the result. A cached null is looked up
     * again next time, because only a non-null hit skips the service call.
     */
    private PersistentClass getPersistentClassByName(String className) throws RTXException {
        PersistentClass persistentClass = (PersistentClass)persistenClassMap.get(className);
        if (persistentClass == null) {
            persistentClass = hbService.getEntityMappingByName(className);
            persistenClassMap.put(className, persistentClass);
        }
        return persistentClass;
    }
    
    
    /**
     * Qualifies the table with the catalog and schema from its own mapping; the two null arguments
     * supply no default catalog or schema.
     */
    private String getTableName(PersistentClass persistentClass) {
        return persistentClass.getTable().getQualifiedName(hbService.getDialect(), null, null);
    }
    
    
    /**
     * Maps a property name to a column. When the property exists and the class key depends on a
     * parent key, a property that is part of the parent's composite key resolves by position to
     * the subclass's own key column. A property missing from the class is looked up in the
     * composite id. Nothing found raises IllegalArgumentException. The dependent-key paths return
     * unquoted names and the others return quoted names.
     */
    private String getColumnName(PersistentClass persistentClass, String propName) {
        Property property = null;
        // getProperty throws when the name is not a directly mapped property. The exception is
        // swallowed so the composite-id lookup further down can still run.
        try {
            property = persistentClass.getProperty(propName);
        } catch (Exception e) {
            // Non required property
        }
        KeyValue keyValue = persistentClass.getKey();
        if (property != null && 
                keyValue instanceof DependantValue) {
            KeyValue parentKeyValue = property.getPersistentClass().getKey();
            if (parentKeyValue instanceof Component) {
                int columnKeyPos = 0;
                for(Iterator iterator = ((Component)parentKeyValue).getPropertyIterator(); iterator.hasNext();){
                    Property parentKeyProperty = (Property)iterator.next();
                    if(parentKeyProperty.getName().equals(propName)) {
                        // The counter is the property's position in the parent's composite key,
                        // e.g. the second key property picks the second constraint column of the
                        // subclass key.
                        return ((Column)((SimpleValue)keyValue).getConstraintColumns().get(columnKeyPos)).getName();
                    } else {
                        columnKeyPos ++;
                    }
                }
            } else if(parentKeyValue instanceof SimpleValue) {
                // With a single-value parent key, the subclass's first key column is returned.
                return ((Column)((SimpleValue)keyValue).getColumnIterator().next()).getName();
            }
        } else if(property == null && keyValue instanceof Component) {
            // Properties of a composite identifier are not returned by getProperty, so they are
            // searched in the id component instead.
            property = ((Component)keyValue).getProperty(propName);
        }
        if(property == null) {
            throw new IllegalArgumentException(new StringBuffer("Unable to retrieve column for ")
            .append(propName)
            .append(" of entity ")
            .append(persistentClass)
            .toString());
        }
        // Only the first column is used, so a property mapped to several columns yields just one
        // of them.
        return ((Column)property.getColumnIterator().next()).getQuotedName();
    }
    
    
    
    
    /**
     * Wraps a single key, scalar or array, in a one-element set and delegates to deleteObjects. A
     * key that converts to a null or empty array deletes nothing. The set holds the converted
     * array, not the original value.
     */
    public void deleteObject(
            String entityId, 
            Object keyValue, 
            Session hbSession,
            Map operationContext) throws RTXException {
        
        if (isTraceEnabled()) {
            logTrace(new StringBuffer("Deleteing entity ")
                .append(getEntityClassAndId(entityId))
                .append(" objects")
                .toString());
        }
        
        Object[] arrayValue = BeanHelper.asObjectArray(keyValue);
        if (!ArrayUtils.isEmpty(arrayValue)) {
            Set keyValues = new HashSet();
            keyValues.add(arrayValue);
            deleteObjects(entityId, keyValues, hbSession, operationContext);
        }
    }
    
    
    /**
     * Order matters here. Role links are cleared and cascade targets collected before rows go,
     * BLOB paths are read while their rows still exist, and hierarchy tables are deleted subclass
     * first. Cascaded objects are deleted last through this same method. Any failure is rethrown
     * as an exception naming the entity, and statements already committed under autoCommit stay
     * committed.
     */
    public void deleteObjects(
            String entityId, 
            Collection keyValues, 
            Session hbSession,
            Map operationContext) throws RTXException {
        
        if (keyValues == null || keyValues.isEmpty()) {
            return;
        }
        
        if (isTraceEnabled()) {
            StringBuffer buf = new StringBuffer(
                new StringBuffer("Deleting entity ")
                    .append(getEntityClassAndId(entityId))
                    .append(" oids: ")
                    .toString());
            
            for (Iterator i = keyValues.iterator(); i.hasNext();) {
                Object keyValue = i.next();
                buf.append(ArrayUtils.toString(keyValue));
                if (i.hasNext()) {
                    buf.append(", ");
                }
            }
            logTrace(buf.toString());
        }
        
        try {
            
            // Runs before the row deletes so the connected-object fetch still finds the link rows
            // it reads from.
            ConnectedObjects connectedObjects = disconnect(entityId, keyValues, hbSession);
            
            List hierarchy = getHierarchyEntityIds(entityId);
            // Path collection reads every hierarchy table, so it must come before the loop below
            // removes those rows.
            deleteBlobs(hierarchy, keyValues, operationContext, hbSession);
            for (Iterator iterator = hierarchy.iterator(); iterator.hasNext();) {
                String ent = (String)iterator.next();
                delete(ent, keyValues, hbSession);
            }
            
            // Each target entity's collected keys go back through deleteObjects, which repeats the
            // whole sequence for them.
            cascadeDelete(connectedObjects, hbSession, operationContext);
        }
        catch (Exception e) {
            throw new RTXException(
                "Unable to delete object for entity " + entityId,
                e);
        }
    }
    
    
    /**
     * Returns the root entity and all its descendants, reversed so subclass tables come before the
     * root, minus entities whose "derived" property is "true". Example: root A with descendants
     * [B, C] gives [C, B, A]. A subclass id still yields the whole hierarchy of its root.
     */
    private List getHierarchyEntityIds(String entityId) {
        
        final String rootEntityId = getRootEntityId(entityId);
        
        List entities = new ArrayList();
        entities.add(rootEntityId);
        entities.addAll(ms.getDescendantEntities(rootEntityId));
        if (entities.size() > 1) {
            Collections.reverse(entities);
        }
        
        // remove derived entities
        for (Iterator iterator = entities.iterator(); iterator.hasNext();) {
            String ent = (String)iterator.next();
            if ("true".equals(ms.getEntityProperty(ent, "derived"))) {
                iterator.remove();
            }
        }
        
        return entities;
    }
    
    
    /**
     * The ancestor list includes the entity itself with the root last, so the last element is the
     * root. A one-element list means the entity is its own root.
     */
    private String getRootEntityId(String entityId) {
        
        List temp = ms.getAncestorEntityIdsAndSelf(entityId);
        if (temp.size() > 1) {
            return (String)temp.get(temp.size() -1);
        }
        return entityId;
    }
    
    
    
    
    private void cascadeDelete(ConnectedObjects connectedObjects, Session hbSession, Map operationContext)
    throws RTXException {
        // A null argument does nothing. A result from disconnect with no target entities does
        // nothing beyond the trace line.
        if (connectedObjects != null) {
            if (isTraceEnabled()) {
                logTrace(new StringBuffer()
                    .append("Cascade delete objects connected to '")
                    .append(getEntityClassAndId(connectedObjects.entityId))
                    .append("  -> ")
                    .append(connectedObjects.toString())
                    .toString());
            }
            for (Iterator i = connectedObjects.getTargetEntityIds().iterator(); i.hasNext();) {
                String entityId = (String)i.next();
                deleteObjects(entityId, connectedObjects.getConnectedObjects(entityId), hbSession, operationContext);
            }            
        }
    }
    
    
    /**
     * Visits the outgoing roles of the entity and all its descendants; collecting them in a set
     * visits each role once. For cascade-delete roles, the linked target keys are collected before
     * any clearing. Then, unless the role or its inverse is derived, links of many-to-many or
     * non-direct roles are cleared.
     */
    private ConnectedObjects disconnect(
            String entityId, Collection keyValues, Session hbSession) throws Exception {
        
        ConnectedObjects connectedObjects = new ConnectedObjects(entityId);
        Set outgoingRoles = new HashSet(ms.getOutgoingRoleIds(entityId));
        List descendantEntities = ms.getDescendantEntities(entityId);
        for (Iterator iter = descendantEntities.iterator(); iter.hasNext();) {
            String descendantId = (String)iter.next();
            outgoingRoles.addAll(ms.getOutgoingRoleIds(descendantId));
        }
        for (Iterator iter = outgoingRoles.iterator(); iter.hasNext();) {
            String roleId = (String)iter.next();
            // Role properties are created through the service on first use and cached by role id
            // for later calls.
            PersistentProperty.RoleProperty roleProp = (PersistentProperty.RoleProperty)persistentProperties.get(roleId);
            if (roleProp == null) {
                roleProp = PersistentProperty.createRoleProperty(roleId, service);
                persistentProperties.put(roleId, roleProp);
            }

            if (isCascadeDeleteRole(roleProp.id)) {
                // getConnectedObjects runs before disconnect for the same role, so a many-to-many
                // link table still holds the rows it reads.
                connectedObjects.addObjects(roleProp.targetEntityId, getConnectedObjects(roleProp, keyValues, hbSession));
            }

            // Roles that are direct and not many-to-many get no separate statement here.
            if (!"true".equals(ms.getRoleProperty(roleProp.id, "derived")) &&
                    !"true".equals(ms.getRoleProperty(roleProp.inverseId, "derived")) &&
                    (roleProp.isManyToMany || ! roleProp.isDirect)) {
                disconnect(roleProp, keyValues, hbSession);
            }
        }
        return connectedObjects;
    }

    
    /**
     * Selects the target_ key columns of the role's mapping table for rows whose source_ key
     * matches any given key. A single-column target key gives scalar results, and a composite one
     * gives Object[] rows, the same shapes deleteObjects accepts.
     */
    private List getConnectedObjects(
            final PersistentProperty.RoleProperty roleProp, Collection keyValues, final Session hbSession) throws Exception {
        if (keyValues == null || keyValues.isEmpty()) {
            return ListUtils.EMPTY_LIST;
        }

        final List targetKeyFields = ms.getKeyAttributeFieldNames(roleProp.targetEntityId);
        String concatSep = StringUtils.defaultIfEmpty(
                ms.getEntityProperty(roleProp.sourceEntityId, "concatSeparator"),
                DEFAULT_CONCAT_SEPARATOR);
        
        // Values are bound in this list order. decorateKeyCondition may insert the owner id at
        // index 0, which matches the owner test it places before the IN lists.
        final List condValues = getKeyConditionValues(roleProp.sourceEntityId, keyValues, concatSep);
        final PersistentClass persistentClass = getPersistentClassByRoleProperty(roleProp);
        String keyCondition;
        String alias = "re_";
        keyCondition = getKeyCondition(roleProp.sourceEntityId, alias, "source_", concatSep, persistentClass);
        // The IN lists get one marker per value counted here, before any owner id is added.
        keyCondition = expandInCondition(keyCondition, VALUES_PARAM, condValues);
        keyCondition = decorateKeyCondition(keyCondition, condValues, alias, persistentClass);
        
        // compute query
        final StringBuffer buf = new StringBuffer("select ");
        for (Iterator iterator = targetKeyFields.iterator(); iterator.hasNext();) {
            Object field = iterator.next();
            String propName = new StringBuffer().append("target_").append(field).toString();
            String colName = getColumnName(persistentClass, propName);
            buf
                .append(alias)
                .append(".")
                .append(colName);
            if (iterator.hasNext()) {
                buf.append(", ");
            }
        }
        buf.append(new StringBuffer(" from ").append(getTableName(persistentClass)).append(" ").append(alias).toString());
        buf.append(" where ");
        buf.append(keyCondition);
        
        if (isTraceEnabled()) {
            logTrace(new StringBuffer()
                .append("Fetching connected objects along role ")
                .append(roleProp)
                .toString());
            logTrace(new StringBuffer("Fetch query: ").append(buf.toString()).toString());
        }
        
        try {
            final List result = new ArrayList();
            // doWork hands over the session's own JDBC connection, so the select sees changes the
            // session has already flushed to it.
            hbSession.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    try {
                        stmt = connection.prepareStatement(buf.toString());
                        setKeyConditionValues(stmt, VALUES_PARAM, condValues);
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                            // A single key column is added as a bare value and not as a
                            // one-element array, matching what getKeyConditionValues expects for
                            // single keys.
                            if (targetKeyFields.size() == 1) {
                                result.add(rs.getObject(1));
                            } else {
                                Object[] values = new Object[targetKeyFields.size()];
                                for (int i = 0; i < values.length; i++) {
                                    values[i] = rs.getObject(i+1);
                                }
                                result.add(values);
                            }
                        }
                    } finally {
                        SQLUtils.closeQuietly(rs);
                        SQLUtils.closeQuietly(stmt);
                    }
                    // Counted only after a successful run, since an exception leaves this line
                    // unreached.
                    statementCount++;
                }
            });
            return result;
        } catch (Exception e) {
            throw new RTXException(new StringBuffer()
                .append("Unable to compute the connected objects along role ")
                .append(roleProp)
                .toString(),  
                e);
        }
    }

    
    /**
     * For roles that are not many-to-many, sets link columns to null in place. Direct roles clear
     * the target_ key columns, and other roles clear the source_ key columns, in rows whose
     * source_ key matches. For many-to-many roles the matching link rows are deleted instead.
     */
    private void disconnect(
            final PersistentProperty.RoleProperty roleProp, Collection keyValues, final Session hbSession) throws Exception {
        
        if (keyValues == null || keyValues.isEmpty()) {
            return;
        }

        String sourceId = roleProp.sourceEntityId;
        String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(sourceId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
        
        final List condValues = getKeyConditionValues(sourceId, keyValues, concatSep);
        final PersistentClass persistentClass = getPersistentClassByRoleProperty(roleProp);
        String keyCondition;
        final StringBuffer buf = new StringBuffer();
        String alias = "re_";
        
        // generate the first part of the query
        keyCondition = getKeyCondition(sourceId, alias, "source_", concatSep, persistentClass);
        keyCondition = expandInCondition(keyCondition, VALUES_PARAM, condValues);
        keyCondition = decorateKeyCondition(keyCondition, condValues, alias, persistentClass);
        if (!roleProp.isManyToMany) {
            buf.append(new StringBuffer("update ")
                .append(getTableName(persistentClass))
                .append(" ")
                .append(alias)
                .append(" set ")
                .toString());
            // The list of columns to null depends on the role kind: target key fields for direct
            // roles, the source entity's key fields otherwise.
            List targetKeyFields = roleProp.isDirect ? 
                    ms.getKeyAttributeFieldNames(roleProp.targetEntityId) : 
                    ms.getKeyAttributeFieldNames(sourceId);
            for (Iterator i = targetKeyFields.iterator(); i.hasNext();) {
                String propName = new StringBuffer().append(roleProp.isDirect ? "target_" : "source_").append(i.next()).toString();
                buf.append(new StringBuffer()
                    .append(alias)
                    .append('.')
                    .append(getColumnName(persistentClass, propName))
                    .append(" = null")
                    .toString());
                if (i.hasNext()) {
                    buf.append(", ");
                }
            }
            buf.append(" where ");
            // The where clause always matches on source_ columns, whichever columns the set clause
            // clears.
            buf.append(keyCondition);
        } else {
            buf.append(new StringBuffer("delete from ").append(getTableName(persistentClass)).append(" ").append(alias).toString());
            buf.append(" where ");
            buf.append(keyCondition);
        }

        if (isTraceEnabled()) {
            logTrace(new StringBuffer()
                .append("Disconnect role ")
                .append(roleProp)
                .toString());
            logTrace(new StringBuffer("Disconnect query: ").append(buf.toString()).toString());
        }
        
        try {
            hbSession.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        stmt = connection.prepareStatement(buf.toString());
                        setKeyConditionValues(stmt, VALUES_PARAM,condValues);
                        updatedRowCount += stmt.executeUpdate();
                    } finally {
                        SQLUtils.closeQuietly(stmt);
                    }
                    // Commits right after each statement when autoCommit is set, so earlier
                    // changes persist even if a later step fails.
                    if(autoCommit) {
                        connection.commit();
                    }
                    statementCount++;
                }
            });
        } catch (Exception e) {
            throw new RTXException(new StringBuffer().append("Unable to disconnected objects along role ").append(roleProp).toString(), e);
        }
    }
    
    
    /**
     * Gathers file paths from every hierarchy table and removes duplicates in a set. When the
     * operation context carries a file transaction, removal is handed to it. Otherwise existing
     * files are deleted at once, and the boolean result of File.delete is ignored.
     */
    private void deleteBlobs(List hierarchy, Collection keyValues, Map operationContext, Session hbSession) throws Exception {
        
        Set filePaths = new HashSet();
        for (Iterator i = hierarchy.iterator(); i.hasNext();) {
            String ent = (String)i.next();
            filePaths.addAll(collectFilePaths(ent, keyValues, hbSession));
        }
        
        if (!filePaths.isEmpty()) {
            RTXBLOBService blobService = rtx.getBLOBService();
            FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
            for (Iterator iterator = filePaths.iterator(); iterator.hasNext();) {
                String path = (String)iterator.next();
                if (!StringUtils.isBlank(path)) {
                    File file = blobService.getFile(path);
                    
                    if (isTraceEnabled()) {
                        logTrace(new StringBuffer("Deleting file: ").append(file).toString());
                    }
                    
                    // With a file transaction only the path is recorded; the File resolved above
                    // is used just for the trace line.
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
    }

    
    // Returns the set of file paths which need to be deleted by the specified entity
    private Set collectFilePaths(
            String entityId, Collection keyValues, Session hbSession) throws Exception {
        
        // Empty input returns the shared immutable empty set without querying, so callers must not
        // add to the result.
        if (keyValues == null || keyValues.isEmpty()) {
            return SetUtils.EMPTY_SET;
        }
        List blobAttributes = new ArrayList();
        final List blobFields = new ArrayList();
        for (Iterator i = ms.getBLOBAttributes(entityId).iterator(); i.hasNext();) {
            String attrId = (String)i.next();
            // Only BLOB attributes declared on this very entity, with delete policy "delete" and
            // storage type "file", count here. Inherited attributes are picked up when the
            // hierarchy loop reaches the entity that declares them.
            if (entityId.equals(ms.getEntityId(attrId)) && 
                "delete".equals(ms.getAttributeProperty(attrId, "deletePolicy")) &&
                    "file".equals(ms.getAttributeProperty(attrId, "storageType"))) {
                blobAttributes.add(attrId);
                blobFields.add(ms.getBLOBRefFieldName(attrId));
            }
        }
        // No qualifying attribute means no query at all.
        if (blobAttributes.isEmpty()) {
            return SetUtils.EMPTY_SET;
        }
        
        String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(entityId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
        final List condValues = getKeyConditionValues(entityId, keyValues, concatSep);
        final PersistentClass persistentClass = getPersistentClassByEntityId(entityId);
        String keyCondition;
        String alias = "e_";
        
        // generate the first part of the query
        keyCondition = getKeyCondition(entityId, alias, "", concatSep, persistentClass);
        keyCondition = expandInCondition(keyCondition, VALUES_PARAM, condValues);
        keyCondition = decorateKeyCondition(keyCondition, condValues, alias, persistentClass);
        
        // compute query
        final StringBuffer buf = new StringBuffer("select ");
        // One selected column per BLOB reference field, in the same order as blobFields, which the
        // reading loop below relies on.
        for (Iterator iterator = blobFields.iterator(); iterator.hasNext();) {
            String field = (String)iterator.next();
            String colName = getColumnName(persistentClass, field);
            buf
                .append(alias)
                .append('.')
                .append(colName);
            if (iterator.hasNext()) {
                buf.append(", ");
            }
        }
        buf.append(new StringBuffer(" from ").append(getTableName(persistentClass)).append(" ").append(alias).toString());
        buf.append(" where ");
        buf.append(keyCondition);
        
        if (isTraceEnabled()) {
            logTrace(new StringBuffer()
                .append("Collecting file path for entity ")
                .append(getEntityClassAndId(entityId))
                .toString());
            logTrace(new StringBuffer("Blob Query: ").append(buf.toString()).toString());
        }
        
        try {
            final Set paths = new HashSet();
            hbSession.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    ResultSet rs = null;
                    try {
                        stmt = connection.prepareStatement(buf.toString());
                        setKeyConditionValues(stmt, VALUES_PARAM,condValues);
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                            for (int i = 0; i < blobFields.size(); i++) {
                                // Every column of every row is read. Blank or null paths are
                                // skipped so no empty path reaches the file service.
                                String path = BeanHelper.asString(rs.getObject(i+1));
                                if(!StringUtils.isBlank(path)){
                                    paths.add(path);                                    
                                }
                            }
                        }
                    } finally {
                        SQLUtils.closeQuietly(rs);
                        SQLUtils.closeQuietly(stmt);
                    }
                    statementCount++;
                }
            });
            return paths;
        } catch (Exception e) {
            throw new RTXException(new StringBuffer("Unable to compute blob paths for entity ")
                .append(entityId)
                .toString(),  
                e);
        }
    }

    
    /**
     * Deletes rows of one table whose key, or concatenated composite key, is among the given
     * values, limited to the current owner in volatile mode.
     */
    private void delete(
            final String entityId, 
            Collection keyValues, 
            final Session hbSession) throws Exception {
        
        if (keyValues == null || keyValues.isEmpty()) {
            return;
        }

        String keyCondition;
        String alias = "e_";
        final StringBuffer buf = new StringBuffer();
        String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(entityId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
        final PersistentClass persistentClass = getPersistentClassByEntityId(entityId);
        final List condValues = getKeyConditionValues(entityId, keyValues, concatSep);
        
        // generate condition object identity
        keyCondition = getKeyCondition(entityId, alias, "", concatSep, persistentClass);
        keyCondition = expandInCondition(keyCondition, VALUES_PARAM, condValues);
        // Decoration must follow expansion: the owner id is inserted into condValues only after
        // the IN markers were counted from it.
        keyCondition = decorateKeyCondition(keyCondition, condValues, alias, persistentClass);

        buf.append("delete from ");
        buf.append(new StringBuffer().append(getTableName(persistentClass)).append(" ").append(alias).toString());
        buf.append(" where ");
        buf.append(keyCondition);
        
        if (isTraceEnabled()) {
            logTrace(new StringBuffer()
                .append("Deleting entity ")
                .append(getEntityClassAndId(entityId))
                .append(" objects")
                .toString());
            logTrace(new StringBuffer("Delete query: ").append(buf.toString()).toString());
        }
        
        try {
            hbSession.doWork(new Work() {
                public void execute(Connection connection) throws SQLException {
                    PreparedStatement stmt = null;
                    try {
                        stmt = connection.prepareStatement(buf.toString());
                        setKeyConditionValues(stmt, VALUES_PARAM,condValues);
                        updatedRowCount += stmt.executeUpdate();
                    } finally {
                        SQLUtils.closeQuietly(stmt);
                    }
                    if(autoCommit){
                        connection.commit();
                    }
                    statementCount++;
                }
            });
        } catch (Exception e) {
            throw new RTXException(new StringBuffer("Unable to delete rows for entity ").append(entityId).toString(), e);
        }
    }
    
    
    /**
     * Returns the list of values to be binded as parameters in the prepared statement in order to address
     * all the object instances identified by the specified OIDs.
     */
    private List getKeyConditionValues(
            String entityId, Collection values, String concatSep) throws RTXException {
        
        List keyAttributes = ms.getKeyAttributeIds(entityId);
        List condValues = new ArrayList();
        
        // Composite keys are compared as one string. Each part is padded or cut to its
        // fixedCharLength and then joined with the separator, e.g. parts "AB" and "7" with lengths
        // 4 and -1 give "AB  _$$_7" with the default separator.
        if (keyAttributes.size() > 1) {
            int[] fixedCharLengths = new int[keyAttributes.size()];
            for (int i = 0; i < fixedCharLengths.length; i++) {
                fixedCharLengths[i] = NumberUtils.toInt(ms.getAttributeProperty((String)keyAttributes.get(i), "fixedCharLength"), -1);
            }

            for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                // Each element must supply one part per key attribute, in key order, because parts
                // are matched to fixedCharLengths by index.
                String[] temp = BeanHelper.asStringArray(iterator.next());
                for (int i = 0; i < temp.length; i++) {
                    temp[i] = pad(temp[i], fixedCharLengths[i]);
                }
                condValues.add(StringUtils.join(temp, concatSep));
            }
            
            return condValues;
        }
        
        // A single key is converted from its string form to the attribute's Java type, e.g. "42"
        // to Integer 42 for an integer key. setKeyConditionValues later binds it as a string
        // again.
        if (keyAttributes.size() == 1) {
            Class type = ms.getAttributeJavaType((String)keyAttributes.get(0));
            for (Iterator iterator = values.iterator(); iterator.hasNext();) {
                Object temp = ConvertUtils.convert(BeanHelper.asString(iterator.next()), type);
                condValues.add(temp);
            }
            return condValues;
        }
        
        // An entity without key attributes yields an empty list.
        return condValues;
    }
    
    
    /**
     * Cuts values longer than length and pads shorter ones with spaces on the right, e.g.
     * pad("AB", 4) is "AB  " and pad("ABCDE", 4) is "ABCD". Values ending in "%", null values and
     * non-positive lengths are returned unchanged.
     */
    private String pad(String value, int length) {
        if (value != null && length > 0) {
            if (value.length() > length) {
                value = value.substring(0, length); 
            } else if (value.length() < length && !value.endsWith("%")) {
                StringBuffer sb = new StringBuffer(value);
                for (int i = 0, n = length - value.length(); i < n; i++) {
                    sb.append(' ');
                }
                value = sb.toString();
            }
        }
        return value;
    }
    

    /**
     * Returns the SQL expression the bound values are compared against. One key gives the
     * qualified column. Composite keys give the dialect's concat rendering of columns interleaved
     * with quoted separators, e.g. e_.A, '_$$_', e_.B. For joined subclasses the table's own
     * primary key columns are taken by position instead of by property name, and the prefix picks
     * source_ or target_ properties of role tables.
     */
    private String getKeyCondition(String entityId, String alias, String prefix, String concatSep, PersistentClass persistentClass) {
        List keyAttributes = ms.getKeyAttributeIds(entityId);
        List keyFieldNames = ms.getKeyAttributeFieldNames(entityId);
        if (keyAttributes.size() == 1) {
            if(persistentClass instanceof JoinedSubclass) {
                return new StringBuffer()
                    .append(alias)
                    .append('.')
                    .append(persistentClass.getTable().getPrimaryKey().getColumn(0).getQuotedName())
                    .toString();
            } else{
                return new StringBuffer()
                    .append(alias)
                    .append('.')
                    .append(getColumnName(persistentClass, new StringBuffer()
                        .append(prefix)
                        .append(keyFieldNames.get(0))
                        .toString()))
                    .toString();
            }
        }
        List parts = new ArrayList();
        for (int i = 0; i < keyAttributes.size(); i++) {
            String column = null;
            if(persistentClass instanceof JoinedSubclass) {
                column = persistentClass.getTable().getPrimaryKey().getColumn(i).getQuotedName();
            } else {
                column = getColumnName(persistentClass, new StringBuffer()
                    .append(prefix)
                    .append(keyFieldNames.get(i))
                    .toString());
            }
            parts.add(new StringBuffer()
                .append(alias)
                .append('.')
                .append(column)
                .toString());
            if (i < keyAttributes.size()-1) {
                // The separator is inlined as a SQL literal rather than bound, and the same text
                // joins the bound parts in getKeyConditionValues.
                parts.add("'" + concatSep + "'");
            }
        }
        // Rendering goes through the dialect's registered concat function, so the text, e.g. a
        // CONCAT call or an operator chain, follows the database in use.
        SQLFunction concatFunction = (SQLFunction)hbService.getDialect().getFunctions().get("concat");
        return concatFunction.render(parts, (SessionFactoryImplementor)hbService.getSessionFactory());
    }
    

    /**
     * Splits the values into IN groups of at most maxInCardinality markers joined by OR. Example:
     * 5 values with limit 2 gives "(f in(?,?) or f in(?,?) or f in(?))". The param argument does
     * not appear in the SQL. Without a limit, or when the count fits, one plain IN list is
     * produced.
     */
    private String expandInCondition(String field, String param, List values) throws RTXException {
        StringBuffer buf = new StringBuffer();
        if (maxInCardinality > 0 && values.size() > maxInCardinality) {
            buf.append('(');
            // Ceiling division: 5 values with limit 2 give (5-1)/2+1 = 3 groups.
            int inCount = (values.size()-1)/maxInCardinality + 1;
            int size = values.size();
            for (int i = 0; i < inCount; i++) {
                if (i > 0) {
                    buf.append(" or ");
                }
                // The last group takes the remaining markers, then the loop stops.
                if (size <= maxInCardinality) {
                    buf.append(new StringBuffer()
                        .append(field)
                        .append(" in(")
                        .append('?')
                        .append(StringUtils.repeat(",?", size - 1))
                        .append(")")
                        .toString());
                    break;
                }
                buf.append(new StringBuffer()
                    .append(field)
                    .append(" in(")
                    .append('?')
                    .append(StringUtils.repeat(",?", maxInCardinality - 1))
                    .append(")")
                    .toString());
                size -= maxInCardinality;
            }
            buf.append(')');
        } else {
            buf.append(new StringBuffer()
                .append(field)
                .append(" in(")
                .append('?')
                .append(StringUtils.repeat(",?", values.size() - 1))
                .append(")")
                .toString());
        }
        return buf.toString();
    }
    

    /**
     * In owner mode, and only when the mapping has an owner column, wraps the condition as
     * "(alias.col = ?) and (...)". It inserts the owner id at index 0 of the caller's list so the
     * binding order matches the marker order. When the session has no volatile database reference,
     * a null owner id is inserted.
     */
    private String decorateKeyCondition(
            String keyCondition, 
            List values, 
            String alias,
            PersistentClass persistentClass) throws Exception {
        
        if (addOwnerIdCondition) {
            String ownerIdColumn = getOwnerIdColumn(persistentClass);
            if (ownerIdColumn == null) {
                // the target class does not contain the WROWNERID
                return keyCondition;
            }
            VolatileDatabaseProvider vdbProvider = VolatileDatabaseProvider.get(databaseId);
            VolatileDatabaseProvider.VolatileDatabaseReference vdbRef = vdbProvider.getVolatileDatabaseReference(ThreadLocalContext.getSessionContext());
            values.add(0, vdbRef != null ? new Integer(vdbRef.getOwnerId()) : null);
            StringBuffer buf = new StringBuffer("(");
            buf.append(alias);
            buf.append('.');
            buf.append(ownerIdColumn);
            buf.append(" = ?) and (");
            buf.append(keyCondition);
            buf.append(")");
            return buf.toString();
        }
        return keyCondition;        
    }
    

    /*
     * In some cases the owner id is stored as WROWNERID
     * in some other cases it is stored as PERSON_WROWNERID
     * if both the property are stored into the record, the one used is WROWNERID
     * if none of them exists null is returned
     */
    private String getOwnerIdColumn(PersistentClass persistentClass) throws Exception {
        if (ownerIdPropMap.containsKey(persistentClass)) {
            return (String)ownerIdPropMap.get(persistentClass);
        }
        Property property = null;
        KeyValue keyValue = persistentClass.getKey();
        // Search order: composite id properties by exact name or suffix, then regular properties
        // by exact name, then regular properties by suffix. The first hit wins.
        if (keyValue instanceof Component) {
            for (Iterator iterator = ((Component)keyValue).getPropertyIterator(); iterator.hasNext();) {
                Property p = (Property)iterator.next();
                if (p.getName().equals(WR_OWNER_ID_PROP_NAME) || p.getName().endsWith("_" + WR_OWNER_ID_PROP_NAME)) {
                    property = p;
                    break;
                }
            }
        }
        if (property == null) {
            for (Iterator iterator = persistentClass.getPropertyIterator(); iterator.hasNext();) {
                Property p = (Property)iterator.next();
                if (p.getName().equals(WR_OWNER_ID_PROP_NAME)) {
                    property = p;
                    break;
                }
            }
        }
        if (property == null) {
            for (Iterator iterator = persistentClass.getPropertyIterator(); iterator.hasNext();) {
                Property p = (Property)iterator.next();
                if (p.getName().endsWith("_" + WR_OWNER_ID_PROP_NAME)) {
                    property = p;
                    break;
                }
            }
        }
        String column = null;
        if (property != null) {
            column = ((Column)property.getColumnIterator().next()).getQuotedName();
        }
        // A null result is cached too, so later calls return it without scanning.
        ownerIdPropMap.put(persistentClass, column);
        return column;
    }

    
    /**
     * Binds every value as a string at positions 1 to n in list order and leaves conversion to the
     * column type to the database. The param argument only labels the trace line.
     */
    private void setKeyConditionValues(
            PreparedStatement stmt, String param, List condValues) throws SQLException {
        
        Object[] values = condValues.toArray();
        if (isTraceEnabled()) {
            LogHelper.logTrace(new StringBuffer("Setting parameter: ")
                .append(param)
                .append("=")
                .toString(), 
                values, 
                service);
        }
        
        for (int i = 0, size = condValues.size(); i < size; i++) {
            stmt.setString(i+1, BeanHelper.asString(values[i]));
        }
    }
    
    
    
    
    private boolean isTraceEnabled() {
        return service.getLog().isTraceEnabled();
    }
    
    private void logTrace(String msg) {
        service.logTrace(msg);
    }
    
    private void logError(String msg, Throwable exception) {
        service.logError(msg, exception);
    }
    
    
    /**
     * Only the exact string "true" enables cascade; any other value, including a missing property,
     * disables it.
     */
    public boolean isCascadeDeleteRole(String roleId) {
        return "true".equals(ms.getRoleProperty(roleId, "cascadeDelete"));
    }
    


    /**
     * Builds "serviceId.propertyId", e.g. "svc.name" for a property with id "name".
     */
    protected String getParameterName(PersistentProperty property){
        return new StringBuffer()
            .append(service.getId())
            .append(".")
            .append(property.id)
            .toString();
    }
    

    /**
     * Builds "serviceId.roleId.attributeId", nesting the attribute id under the role id.
     */
    protected String getParameterName(PersistentProperty.RoleProperty roleProperty, PersistentProperty.AttributeProperty property){
        return new StringBuffer()
            .append(service.getId())
            .append(".")
            .append(roleProperty.id)
            .append(".")
            .append(property.id)
            .toString();
    }

    
    

    /**
     * Collects the keys of objects to cascade-delete for one source entity, grouped by target
     * entity. Keys arriving along several roles into the same entity merge into one set, which
     * drops duplicate scalar keys. Object[] keys use identity equality, so equal composite keys
     * from different rows both stay.
     */
    private final class ConnectedObjects {
        
        
        final String entityId;
        final Map map = new HashMap();
        
        
        public ConnectedObjects(String entityId) {
            this.entityId = entityId;
        }
        
        
        /**
         * The first call for an entity copies the objects into a new set; later calls add to that
         * set.
         */
        public void addObjects(String targetEntity, Collection objects) {
            if (map.containsKey(targetEntity)) {
                ((Set)map.get(targetEntity)).addAll(objects);
            } else {
                map.put(targetEntity, new HashSet(objects));
            }
        }
        
        
        /**
         * Returns the stored set itself, not a copy, or the shared empty collection when nothing
         * was added.
         */
        public Collection getConnectedObjects(String targetEntity) {
            if (map.containsKey(targetEntity)) {
                return (Set)map.get(targetEntity);                    
            }
            return CollectionUtils.EMPTY_COLLECTION;
        }        
        
        
        /**
         * The key set view is backed by the map, so entities added later also appear in it.
         */
        public Set getTargetEntityIds() {
            return map.keySet();
        }
        
        
        /**
         * Builds one line per target entity with its class name, id and keys, used only in trace
         * output.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            for (Iterator i = map.keySet().iterator(); i.hasNext();) {
                String entityId = (String)i.next();
                String entityName = ms.getEntityClass(entityId).getName();
                buf.append(new StringBuffer()
                    .append("   ENTITY: ")
                    .append(entityName)
                    .append("[")
                    .append(entityId)
                    .append("]  -> ")
                    .toString());
                Set objects = (Set)map.get(entityId);
                for (Iterator e = objects.iterator(); e.hasNext();) {
                    Object object = e.next();
                    buf.append(ArrayUtils.toString(object));
                    if (e.hasNext()) {
                        buf.append(", ");
                    }
                }
                buf.append('\n');
            }
            return buf.toString();
        }
    }
    
    /**
     * Formats e.g. "com.x.Order [id:order]" for log messages.
     */
    private String getEntityClassAndId(String entityId) {
        return new StringBuffer()
            .append(ms.getEntityClass(entityId).getName())
            .append(" [id:")
            .append(entityId)
            .append("]")
            .toString();
    }
    
    /**
     * Reports the running totals, e.g. "{statementCount:12, updatedRowCount:40}"; nothing in this
     * class resets the counters.
     */
    public String getStatistics(){
        return new StringBuffer()
            .append("{")
            .append("statementCount:")
            .append(statementCount)
            .append(", updatedRowCount:")
            .append(updatedRowCount)
            .append("}")
            .toString();
    }
    
}
