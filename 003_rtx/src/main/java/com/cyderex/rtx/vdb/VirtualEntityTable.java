package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.SerializableLock;
import com.cyderex.rtx.application.LocalDataModel;
import com.cyderex.rtx.application.RTXDataModel;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps the rows of one entity in a storage context (session or application map) under the key
 * "com.cyderex.rtx.vdb.TABLE." plus the entity ID. Every instance built for the same entity and
 * context shares those rows and the lock stored under the same key plus ".LOCK".
 */
public class VirtualEntityTable {

    private static final Log log = LogFactory.getLog(VirtualEntityTable.class);

    private String entity;

    private Class entityClass;

    private Map storageCtx;

    private RTXService service;

    private ModelService ms;

    private Random random;

    private Set keyFields;

    private final Object lock;

    /**
     * The core of VirtualEntityTable: it is the representation of the table of
     * an RTX entity
     *
     * @param entity
     *            the entity ID
     * @param sessionOrStorageCtx
     *            the session or storage context
     * @param service
     *            the RTX service
     * @throws RTXException
     */
    public VirtualEntityTable(String entity, Map sessionOrStorageCtx, RTXService service) throws RTXException {
        this.entity = entity;
        this.service = service;
        this.ms = service.getManager().getModelService();
        storageCtx = getStorageContext(entity, sessionOrStorageCtx);
        random = new Random();
        keyFields = new HashSet(ms.getKeyAttributeFieldNames(entity));
        entityClass = ms.getEntityClass(entity);
        // Creating the lock while holding the context's monitor makes two instances built at the
        // same time end up with one shared lock object, not two separate ones.
        synchronized (storageCtx) {
            Object _lock = storageCtx.get(new StringBuffer().append("com.cyderex.rtx.vdb.TABLE.").append(entity)
                    .append(".LOCK").toString());
            if (_lock == null) {
                _lock = new SerializableLock();
                storageCtx.put(new StringBuffer().append("com.cyderex.rtx.vdb.TABLE.").append(entity).append(".LOCK")
                        .toString(), _lock);
            }
            lock = _lock;
        }
    }

    private Map getStorageContext(String entity, Map sessionOrStorageCtx) throws RTXException {
        // Entities with duration "volatileApplication" live in an application-wide context, so all
        // sessions see the same rows. The session context passed in is used for every other
        // duration.
        if ("volatileApplication".equals(ms.getEntityProperty(entity, "duration"))) {
            RTXDataModel dataModel = ms.getDataModel();
            // A non-local entity of a LocalDataModel is stored in the application's context rather
            // than the manager's own.
            if (dataModel instanceof LocalDataModel && !((LocalDataModel) dataModel).isLocal(entity)) {
                return (ms.getManager()).getApplication().getApplicationContext();
            } else {
                return (ms.getManager()).getApplicationContext();
            }
        }
        return sessionOrStorageCtx;
    }

    /**
     * Gets the number of rows of this table
     *
     * @return the number of rows
     */
    public final int size() {
        synchronized (getLock()) {
            return getRows().size();
        }
    }

    /**
     * Gets the ID of the entity corresponding to this table
     *
     * @return the entity ID
     */
    public final String getEntityId() {
        return entity;
    }

    /**
     * Gets a row
     *
     * @param index
     *            the row index
     * @return the row
     */
    public final Object getRow(int index) {
        synchronized (getLock()) {
            return getRows().get(index);
        }
    }

    /**
     * Finds a row corresponding to a given primary key
     *
     * @param key
     *            the primary key to look for
     * @return the row if found, null otherwise
     * @throws RTXException
     */
    public Object findByKey(Map key) throws RTXException {
        synchronized (getLock()) {
            return getListMap().getMap().get(key);
        }
    }

    /**
     * If the field names are exactly the key field names, this is a hash lookup by key. Otherwise
     * every row is scanned. An empty map then matches every row, unless the entity has no key
     * fields.
     */
    public List findByFields(Map fieldMap) throws RTXException {
        List result = new ArrayList();
        synchronized (getLock()) {
            if (!keyFields.equals(fieldMap.keySet())) {
                for (Iterator i = getRows().iterator(); i.hasNext();) {
                    Object row = i.next();
                    boolean found = true;
                    for (Iterator iter = fieldMap.keySet().iterator(); iter.hasNext();) {
                        String fieldName = (String) iter.next();
                        // The scan compares the forms produced by BeanHelper.asString. The key
                        // lookup instead compares the map values themselves, so there the value
                        // types must match those read from the rows.
                        String fieldValue = BeanHelper.asString(fieldMap.get(fieldName));
                        String rowFieldValue = BeanHelper.asString(BeanHelper.getBeanProperty(row, fieldName, service));
                        if (!ObjectUtils.equals(fieldValue, rowFieldValue)) {
                            found = false;
                        }
                    }
                    if (found) {
                        result.add(row);
                    }
                }
            } else {
                // findByKey takes the same monitor again; Java monitors are reentrant.
                Object obj = findByKey(fieldMap);
                if (obj != null) {
                    result.add(obj);
                }
            }
        }
        return result;
    }

    /**
     * Gets the primary key from an object of the type of the entity
     * corresponding to this table
     *
     * @param object
     *            object from which extract the key fields
     * @return the primary key
     * @throws RTXException
     */
    public Map getKeyMap(Object object) throws RTXException {
        // The key map uses field names, not attribute IDs, as its keys. This is the same shape
        // findByKey and ListMap expect.
        Map keyMap = new HashMap();
        for (Iterator i = ms.getKeyAttributeIds(entity).iterator(); i.hasNext();) {
            String keyAttrId = (String) i.next();
            String keyAttrName = ms.getAttributeFieldName(keyAttrId);
            Object keyValue = BeanHelper.getBeanProperty(object, keyAttrName, service);
            keyMap.put(keyAttrName, keyValue);
        }
        return keyMap;
    }

    /**
     * Saves a row in this table and in the tables of the ancestor entities,
     * generating its key when needed. The operation is atomic
     *
     * @param object
     * @throws RTXException
     */
    public void save(Object object) throws RTXException {
        // A null object is ignored.
        if (object == null) {
            return;
        }
        // A type mismatch is only logged; the object is still saved.
        if (!entityClass.isAssignableFrom(object.getClass())) {
            log.error(new StringBuffer().append("The object '").append(object).append(
                    "' is not assignable to the type '").append(entityClass).append(
                    "' of the virtual entity table '").append(ms.getEntityProperty(entity, "name")).append(
                    " [").append(entity).append("]'").toString());
        }
        synchronized (getLock()) {
            // The key is settled before the object is indexed, so every table stores it under its
            // final key. The duplicate check covers only this table's rows.
            generateKey(object);
            List entityIds = ms.getAncestorEntityIdsAndSelf(entity);
            for (Iterator i = entityIds.iterator(); i.hasNext();) {
                // The object goes into this entity's table and every ancestor's table, all on the
                // same storage context. Each key map is computed with this table's key attributes.
                // This table's lock stays held while each ancestor's lock is taken.
                VirtualEntityTable ancestorTable = new VirtualEntityTable((String) i.next(), storageCtx, service);
                synchronized (ancestorTable.getLock()) {
                    ancestorTable.getListMap().add(object, this);
                }
            }
        }
    }

    /**
     * Keeps the key the object already has when all its key fields are set and no row uses it. A
     * missing or duplicate composite key is an error. A duplicate single key is an error only
     * under the "onDuplicateError" policy. Otherwise a single key is replaced by a random one.
     */
    private void generateKey(Object obj) throws RTXException {
        Map key = new HashMap();
        List keyAttributes = ms.getKeyAttributeIds(entity);
        if (keyAttributes.isEmpty()) {
            return;
        }
        String volatileKeyPolicy = ms.getVolatileKeyPolicy();

        for (Iterator i = keyAttributes.iterator(); i.hasNext();) {
            String keyAttrId = (String) i.next();
            String keyAttrName = ms.getAttributeFieldName(keyAttrId);
            Object keyValue = BeanHelper.getBeanProperty(obj, keyAttrName, service);
            if (keyValue == null) {
                key = null;
                break;
            }
            key.put(keyAttrName, keyValue);
        }

        if (key != null) {
            if (findByKey(key) == null) {
                return;
            }
            if (keyAttributes.size() > 1) {
                throw new RTXException(new StringBuffer().append("Duplicated key '").append(key).append(
                        "'").toString());
            }
            if (keyAttributes.size() == 1 && "onDuplicateError".equals(volatileKeyPolicy)) {
                throw new RTXException(new StringBuffer().append("Duplicated key '").append(key).append(
                        "'").toString());
            }
        } else {
            if (keyAttributes.size() > 1) {
                throw new RTXException("Primary key not provided");
            }
        }

        // Draws random values until the key is not used by any row of this table.
        do {
            key = new HashMap();
            for (Iterator i = keyAttributes.iterator(); i.hasNext();) {
                String keyAttrId = (String) i.next();
                String keyAttrName = ms.getAttributeFieldName(keyAttrId);
                Object randomValue = getRandomValue(ms.getAttributeJavaType(keyAttrId));
                key.put(keyAttrName, randomValue);
                if (randomValue == null && findByKey(key) != null) {
                    throw new RTXException(new StringBuffer().append("Cannot generate a value for key '").append(
                            keyAttrName).append("'").toString());
                }
            }
        } while (findByKey(key) != null);

        // Writes the generated values back to the object's key fields.
        for (Iterator i = key.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            BeanHelper.setBeanProperty(obj, (String) entry.getKey(), entry.getValue(), service);
        }
    }

    /**
     * Returns a non-negative value, or null for any type not listed. BigDecimal and Double fall in
     * [0, 1). Strings look like "A" followed by digits, e.g. "A1804289383".
     */
    private Object getRandomValue(Class javaType) {
        if (javaType == BigDecimal.class) {
            return new BigDecimal(Math.abs(random.nextDouble()));
        }
        if (javaType == Boolean.class) {
            return random.nextBoolean() ? Boolean.TRUE : Boolean.FALSE;
        }
        if (javaType == Date.class) {
            return new java.sql.Date(Math.abs(Math.abs(random.nextLong())));
        }
        if (javaType == Double.class) {
            return new Double(Math.abs(random.nextDouble()));
        }
        if (javaType == Integer.class) {
            return new Integer(Math.abs(random.nextInt()));
        }
        if (javaType == Long.class) {
            return new Long(Math.abs(random.nextLong()));
        }
        if (javaType == String.class) {
            return new StringBuffer().append("A").append(Math.abs(random.nextInt())).toString();
        }
        if (javaType == Time.class) {
            return new Time(Math.abs(Math.abs(random.nextLong())));
        }
        if (javaType == Timestamp.class) {
            return new Timestamp(Math.abs(random.nextLong()));
        }
        return null;
    }

    /**
     * Gets the list of the rows contained in this table
     *
     * @return the rows list
     */
    public final List getRows() {
        return getListMap().getList();
    }

    /**
     * The ListMap is created on first access and stored in the context, so later instances find
     * the same one.
     */
    private ListMap getListMap() {
        ListMap listMap = (ListMap) storageCtx.get(new StringBuffer().append("com.cyderex.rtx.vdb.TABLE.").append(entity).toString());
        if (listMap == null) {
            listMap = new ListMap();
            storageCtx.put(new StringBuffer().append("com.cyderex.rtx.vdb.TABLE.").append(entity).toString(), listMap);
        }
        return listMap;
    }

    /**
     * Gets the lock protecting the atomicity and isolation of operations on
     * this or related tables
     *
     * @return the lock protecting the atomicity and isolation of operations on
     *         this or related tables
     */
    public final Object getLock() {
        return lock;
    }

    /**
     * Creates a link between two entities corresponding to the given primary
     * objects via the given role. The connection is symmetric i.e. the link is
     * established on both the tables representing the two related entities.
     * The operation is atomic
     *
     * @param object
     *            the first object
     * @param targetObject
     *            the second object
     * @param roleId
     *            the roleId linking <code>object</code> to <code>targetObject</code>
     * @throws RTXException
     */
    public void connect(Object object, Object targetObject, String roleId) throws RTXException {
        // Both directions are set under one lock. The reverse direction uses the role's
        // "inverseId".
        synchronized (getLock()) {
            doConnect(object, targetObject, roleId);
            doConnect(targetObject, object, ms.getRoleProperty(roleId, "inverseId"));
        }
    }

    private void doConnect(Object object, Object targetObject, String roleId) throws RTXException {
        // A "many" role holds a Set, created on first use; adding an object already present
        // changes nothing.
        boolean many = ms.getRoleProperty(roleId, "maxCard").equals("many");
        String fieldName = ms.getRoleFieldName(roleId);
        if (many) {
            Set targetObjects = (Set) BeanHelper.getBeanProperty(object, fieldName, service);
            if (targetObjects == null) {
                targetObjects = new HashSet();
                BeanHelper.setBeanProperty(object, fieldName, targetObjects, service);
            }
            targetObjects.add(targetObject);
        } else {
            Object oldTargetObject = BeanHelper.getBeanProperty(object, fieldName, service);
            // Before a single-valued role is overwritten, the old target's link back to this
            // object is removed, so it does not keep pointing here. The check is by identity.
            if (oldTargetObject != null && oldTargetObject != targetObject) {
                doDisconnect(oldTargetObject, object, ms.getRoleProperty(roleId, "inverseId"));
            }
            BeanHelper.setBeanProperty(object, fieldName, targetObject, service);
        }
    }

    /**
     * Deletes a previously created link between two entities corresponding to
     * the given primary objects via the given role. The connection is
     * symmetric: the method deletes the link from the tables of both the
     * entities. The operation is atomic
     *
     * @param sourceObject
     *            the first entity which takes part in the link
     * @param targetObject
     *            the second entity which takes part in the link
     * @param roleId
     *            the roleId to disconnect
     * @throws RTXException
     */
    public void disconnect(Object sourceObject, Object targetObject, String roleId) throws RTXException {
        // A null on either side makes this a no-op.
        if (sourceObject == null || targetObject == null) {
            return;
        }
        synchronized (getLock()) {
            doDisconnect(sourceObject, targetObject, roleId);
            doDisconnect(targetObject, sourceObject, ms.getRoleProperty(roleId, "inverseId"));
        }
    }

    private void doDisconnect(Object sourceObject, Object targetObject, String roleId) throws RTXException {
        boolean many = ms.getRoleProperty(roleId, "maxCard").equals("many");
        String fieldName = ms.getRoleFieldName(roleId);
        if (many) {
            Set targetObjects = (Set) BeanHelper.getBeanProperty(sourceObject, fieldName, service);
            if (targetObjects != null) {
                targetObjects.remove(targetObject);
            }
        } else {
            // A single-valued link is cleared only if it currently equals the given target; a link
            // to any other object is left as is.
            if (targetObject != null
                    && targetObject.equals(BeanHelper.getBeanProperty(sourceObject, fieldName, service))) {
                BeanHelper.setBeanProperty(sourceObject, fieldName, null, service);
            }
        }
    }

    /**
     * Gets, from a given object and through the given role, all the connected
     * rows. The roleId can be composed by a chain of roles. In this case the
     * method provides on output the result of the chain
     *
     * @param object
     *            the starting object
     * @param roleChain
     *            the roleId chain to follow
     * @return a Set containing all the connected objects
     * @throws RTXException
     */
    public Set getConnectedObjects(Object object, String roleChain) throws RTXException {
        synchronized (getLock()) {
            return _getConnectedObjects(object, roleChain);
        }
    }

    /**
     * A dot-separated chain such as "r1.r2" follows r1, then r2 from each object reached, and
     * joins all the results. A null link at any step yields the shared immutable empty set, which
     * callers must not modify. Other results are new sets.
     */
    private Set _getConnectedObjects(Object object, String roleChain) throws RTXException {
        String firstRoleId = roleChain;
        boolean isRoleChain = roleChain.indexOf(".") != -1;
        if (isRoleChain) {
            firstRoleId = StringUtils.substringBefore(roleChain, ".");
            roleChain = StringUtils.substringAfter(roleChain, ".");
        }
        boolean many = ms.getRoleProperty(firstRoleId, "maxCard").equals("many");
        String fieldName = ms.getRoleFieldName(firstRoleId);
        if (many) {
            Set targetObjects = (Set) BeanHelper.getBeanProperty(object, fieldName, service);
            if (targetObjects != null) {
                if (isRoleChain) {
                    Set temp = new HashSet(10);
                    for (Iterator iterator = targetObjects.iterator(); iterator.hasNext();) {
                        Object targetObj = iterator.next();
                        temp.addAll(_getConnectedObjects(targetObj, roleChain));
                    }
                    return temp;
                } else {
                    return new HashSet(targetObjects);
                }
            }
        } else {
            Object targetObject = BeanHelper.getBeanProperty(object, fieldName, service);
            if (targetObject != null) {
                if (isRoleChain) {
                    return _getConnectedObjects(targetObject, roleChain);
                } else {
                    Set targetObjects = new HashSet(1);
                    targetObjects.add(targetObject);
                    return targetObjects;
                }
            }
        }
        return Collections.EMPTY_SET;
    }

    /**
     * Disconnects the object before deleting it
     *
     * @param object
     *            the object to delete
     * @throws RTXException
     */
    public void disconnectBeforeDelete(Object object) throws RTXException {
        synchronized (getLock()) {
            // Roles of descendant entities are added only when the object is an instance of that
            // descendant's class.
            Set outgoingRoles = new HashSet(ms.getOutgoingRoleIds(entity));
            List descendantEntities = ms.getDescendantEntities(entity);
            for (Iterator iter = descendantEntities.iterator(); iter.hasNext();) {
                String descendantEntityId = (String) iter.next();
                Class descendantEntityClass = ms.getEntityClass(descendantEntityId);

                if (descendantEntityClass.isInstance(object)) {
                    outgoingRoles.addAll(ms.getOutgoingRoleIds(descendantEntityId));
                }
            }
            for (Iterator i = outgoingRoles.iterator(); i.hasNext();) {
                String roleId = (String) i.next();
                String inverseRoleId = ms.getRoleProperty(roleId, "inverseId");
                Set connectedObjects = getConnectedObjects(object, roleId);
                for (Iterator j = connectedObjects.iterator(); j.hasNext();) {
                    // Only the other objects' references back to this one are cleared; the
                    // object's own role fields are left unchanged.
                    doDisconnect(j.next(), object, inverseRoleId);
                }
            }
        }
    }

    /**
     * Deletes a number of objects from this table. The operation is atomic and
     * thread safe
     *
     * @param objects
     *            the collection of objects to delete
     * @throws RTXException
     */
    public void delete(Collection objects) throws RTXException {
        synchronized (getLock()) {
            // Rows are matched by the collection's contains. Each map entry is removed under the
            // key read from the row's current field values.
            getListMap().delete(objects, this);
        }
    }

    public boolean contains(Object object) throws RTXException {
        synchronized (getLock()) {
            // Membership is by key equality, not by object identity.
            return findByKey(getKeyMap(object)) != null;
        }
    }

    /**
     * Holds the rows in insertion order for index access, with a map from key map to row. It is
     * Serializable because it is stored in a session or application context.
     */
    private static final class ListMap implements Serializable {

        private static final long serialVersionUID = -5602135409923691709L;

        private List list;

        private Map map;

        public ListMap() {
            list = new ArrayList();
            map = new HashMap();
        }

        private List getList() {
            return list;
        }

        private Map getMap() {
            return map;
        }

        private void add(Object obj, VirtualEntityTable table) throws RTXException {
            Map key = table.getKeyMap(obj);
            // If the key is already in use, the map entry is replaced but the list gains a second
            // entry.
            list.add(obj);
            map.put(key, obj);
        }

        public void delete(Collection objects, VirtualEntityTable table) throws RTXException {
            for (Iterator i = list.iterator(); i.hasNext();) {
                Object obj = i.next();
                if (objects.contains(obj)) {
                    Map key = table.getKeyMap(obj);
                    map.remove(key);
                    i.remove();
                }
            }
        }
    }
}
