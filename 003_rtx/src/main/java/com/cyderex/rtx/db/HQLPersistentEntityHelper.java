/*
 * Builds HQL statements for entities described by the model service and runs them on a
 * caller-supplied Hibernate session to fetch, update, connect, disconnect and delete rows by key.
 * Each key-based statement uses the same three steps: getKeyConditionValues turns key values into
 * bind values, getKeyCondition builds the matching left-hand expression (one field, or a concat of
 * formatted fields for composite keys), and expandInCondition with setKeyConditionValues splits
 * the in-list into numbered chunks when maxInCardinality is set. Deleting runs in a fixed order:
 * disconnect links, remove BLOB files, delete rows, then recursively delete cascade-connected
 * objects. Role properties are cached by role id in persistentProperties for the lifetime of the
 * helper.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.hibernate.VolatileDatabaseProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.mapping.PersistentClass;

/**
 * Helper that builds and executes Hibernate HQL queries to fetch, modify, connect and delete
 * the entity objects handled by a {@link RTXService}.
 */
public class HQLPersistentEntityHelper {
	/**
	 * Column property set next to the foreign key fields in connect, but only when the role's
	 * mapped class defines an ownerFilter.
	 */
	private static final String WR_OWNER_ID_PROP_NAME = "WROWNERID";
	/**
	 * Placed between composite key parts, both inside the HQL concat and in the joined bind
	 * values, unless the entity defines its own concatSeparator property.
	 */
	private static final String DEFAULT_CONCAT_SEPARATOR = "_$$_";
	/**
	 * Base name of the named list parameter for key in-conditions; when values are chunked, a
	 * number is appended, as in values0 and values1.
	 */
	private static final String VALUES_PARAM = "values";
	/**
	 * Maps a model attribute type to the function wrapped around a key field in a composite key
	 * concat; a field whose type is not listed is used as it is.
	 */
	private static final Map FORMAT_FUNCTIONS;
	
	static {
		FORMAT_FUNCTIONS = new HashMap();
		FORMAT_FUNCTIONS.put("integer", "format_number");
		FORMAT_FUNCTIONS.put("float", "format_number");
		FORMAT_FUNCTIONS.put("decimal", "format_number");
		FORMAT_FUNCTIONS.put("date", "format_date");
		FORMAT_FUNCTIONS.put("time", "format_time");
		FORMAT_FUNCTIONS.put("timestamp", "format_timestamp");
	}

	/**
	 * Records, per target entity id, the key values of objects reached through cascade-delete
	 * roles from the objects being deleted, so they can be deleted after the parent rows.
	 */
	private final class ConnectedObjects {
		/**
		 * Entity whose objects are being deleted; read only for trace output.
		 */
		final String entityId;
		/**
		 * Target entity id mapped to a Set of the key values fetched along roles that lead to that
		 * entity.
		 */
		final Map map = new HashMap();

		public ConnectedObjects(String entityId) {
			this.entityId = entityId;
		}

		/**
		 * Adds to the existing set when a second role leads to the same target entity, so
		 * cascadeDelete gets one combined collection per entity.
		 */
		public void addObjects(String targetEntity, Collection objects) {
			if (map.containsKey(targetEntity)) {
				((Set) map.get(targetEntity)).addAll(objects);
			} else {
				map.put(targetEntity, new HashSet(objects));
			}
		}
		
		/**
		 * Returns the stored set itself, or an empty collection when no cascade role led to that
		 * entity.
		 */
		public Collection getConnectedObjects(String targetEntity) {
			if (map.containsKey(targetEntity)) {
				return (Set) map.get(targetEntity);
			} else {
				return CollectionUtils.EMPTY_COLLECTION;
			}
		}
		
		public Set getTargetEntityIds() {
			return map.keySet();
		}

		/**
		 * Writes one line per target entity with its class name and id, then each key value
		 * through ArrayUtils.toString so composite keys print as arrays.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			for (Iterator i = map.keySet().iterator(); i.hasNext();) {
				String entityId = (String) i.next();
				String entityName = ms.getEntityClass(entityId).getName();
				buf.append(new StringBuffer("   ENTITY: ").append(entityName)
						.append("[").append(entityId).append("]  -> ")
						.toString());
				Set objects = (Set) map.get(entityId);
				for (Iterator e = objects.iterator(); e.hasNext();) {
					buf.append(ArrayUtils.toString(e.next()));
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
	 * Maximum number of values in one in-list; zero or a negative value (the default is -1) means
	 * a single in-list of any size.
	 */
	private int maxInCardinality = -1;
	private RTXService service;
	private RTXManager rtx;
	private ModelService ms;

	/**
	 * Role id to RoleProperty, filled lazily in disconnect(String, ...) and kept across calls on
	 * this helper.
	 */
	private Map persistentProperties;
	/**
	 * When true, a delete that finds existing links on a non-cascade role throws instead of
	 * clearing them.
	 */
	private boolean failOnDisconnect;

	/**
	 * Create a new helper with the given service 
	 * @param service
	 * @throws RTXException
	 */
	public HQLPersistentEntityHelper(RTXService service) throws RTXException {
		this.service = service;
		rtx = service.getManager();
		ms = rtx.getModelService();
		persistentProperties = new HashMap();
		// Only the exact string "true" turns this on; a missing or any other value leaves it
		// false.
		failOnDisconnect = "true".equals(rtx.getModelService().getProjectProperty("failOnDisconnect"));
	}
	
	/**
	 * Both expandInCondition and setKeyConditionValues read this value and must agree on the chunk
	 * count, so it should not change between building a query and binding it.
	 */
	public void setMaxInCardinality(int maxInCardinality) {
		this.maxInCardinality = maxInCardinality;
	}

	/**
	 * Builds "from <Class> _e where <key condition> in(:values)" and returns the matching entity
	 * objects; keys that match no row are simply not in the result.
	 */
	public List fetchEntityObjects(EntityKey key, Session hbSession) throws RTXException {
		// The separator comes from the entity's concatSeparator property, falling back to the
		// default when it is empty or missing.
		String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(key.getEntityId(), "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		
		String alias = "_e";
		StringBuffer buf = new StringBuffer("from ");
		buf.append(new StringBuffer(String.valueOf(ms.getEntityClass(key.getEntityId()).getName()))
				.append(" ").append(alias).toString());
		buf.append(" where ");
		String keyCondition = getKeyCondition(key.getEntityId(), new StringBuffer(String.valueOf(alias)).append(".").toString(), concatSep);
		List keyCondValues = getKeyConditionValues(key.getEntityId(), key.getKeyValues(), concatSep);
		// The same keyCondValues list is passed here and to setKeyConditionValues, so the number
		// of placeholders equals the number of chunks that get bound.
		buf.append(expandInCondition(keyCondition, VALUES_PARAM, keyCondValues));
		if (isTraceEnabled()) {
			logTrace(new StringBuffer("Fetching entity ").append(getEntityClassAndId(key.getEntityId())).append(" objects").toString());
			logTrace(new StringBuffer("Fetch query: ").append(buf.toString()).toString());
		}

		Query query = hbSession.createQuery(buf.toString());
		setKeyConditionValues(query, VALUES_PARAM, keyCondValues);
		return query.list();
	}

	/**
	 * Deletes every object of the entity in pages of up to 1000 keys through deleteObjects, so
	 * each page gets the full disconnect, BLOB and cascade handling. Returns true only when the
	 * last key query found nothing left.
	 */
	public boolean deleteAll(final String entityId, Session hbSession, Map operationContext) throws RTXException {
		StringBuffer selectBuf = new StringBuffer("select ");
		// Selects only the key fields, so each result row has the form deleteObjects expects: one
		// value for a single key, an Object[] for a composite key.
		for (Iterator i= ms.getKeyAttributeFieldNames(entityId).iterator(); i.hasNext();) {
			selectBuf.append("_e.");
			selectBuf.append(i.next());
			if (i.hasNext()) {
				selectBuf.append(", ");
			}
		}
		StringBuffer buf  = new StringBuffer(" from ");
		buf.append(ms.getEntityClass(entityId).getName());
		buf.append(" _e");
		selectBuf.append(buf.toString());
		
		// The count query reuses the same from-clause and is used only to bound the number of
		// rounds.
		StringBuffer countBuf = new StringBuffer("select count(*) ").append(buf);
		Query countQuery = hbSession.createQuery(countBuf.toString());
		long rowCount = ((Number)countQuery.uniqueResult()).longValue();
		
		if (isTraceEnabled()) {
				logTrace(new StringBuffer("Deleting all entity ").append(getEntityClassAndId(entityId)).append(" objects (found ").append(rowCount).append(")").toString());
				logTrace(new StringBuffer("Fetch query: ").append(selectBuf.toString()).toString());
		}

		// deletes in pages of 1000 keys, with a bounded number of iterations
		Query query  = hbSession.createQuery(selectBuf.toString());
		// Each round runs the same query again from the start; because the previous page was
		// deleted, the next call returns the next keys that remain.
		query.setMaxResults(1000);
		List keyValues = query.list();
		if (!keyValues.isEmpty()) {
			// Example: 2500 rows give 2500/1000+2 = 4 rounds, enough for three pages plus one
			// check; the cap also ends the loop if keys keep coming back.
			int maxIterationCount = ((int)rowCount/1000)+2;
			for (int i=0; i<maxIterationCount; i++) {
				// Once a page is empty, deleteObjects returns at once, so any remaining rounds
				// only run the select again.
				deleteObjects(entityId, keyValues, hbSession, operationContext);
				keyValues = query.list();
			}
		}
		
		// False means keys were still present after the last allowed round.
		return keyValues.isEmpty();
	}

	/**
	 * Wraps one key, scalar or composite, as a single Object[] in a set and delegates to
	 * deleteObjects; a key that converts to an empty array deletes nothing.
	 */
	public void deleteObject(final String entityId, Object keyValue,
			Session hbSession, Map operationContext) throws RTXException {
		if (isTraceEnabled()) {
			logTrace(new StringBuffer("Deleteing entity ").append(getEntityClassAndId(entityId)).append(" objects").toString());
		}
		
		Object[] arrayValue = BeanHelper.asObjectArray(keyValue); 
		if (!ArrayUtils.isEmpty(arrayValue)) {
			Set keyValues = new HashSet();
			keyValues.add(arrayValue);
			deleteObjects(entityId, keyValues, hbSession, operationContext);
		}
	}

	/**
	 * The order of the steps matters. Disconnect gathers cascade targets before it clears the link
	 * columns. BLOB paths are read while the rows that hold them still exist. Rows are then
	 * deleted, and only after that are the gathered objects deleted recursively. A null or empty
	 * collection returns at once.
	 */
	public void deleteObjects(final String entityId, Collection keyValues,
			Session hbSession, Map operationContext) throws RTXException {
		if(keyValues == null || keyValues.isEmpty()) {
			return;
		}
		if (isTraceEnabled()) {
			StringBuffer buf = new StringBuffer(new StringBuffer(
					"Deleting entity ").append(getEntityClassAndId(entityId))
					.append(" oids: ").toString());
			for (Iterator i = keyValues.iterator(); i.hasNext();) {
				buf.append(ArrayUtils.toString(i.next()));
				if (i.hasNext()) {
					buf.append(", ");
				}
			}

			logTrace(buf.toString());
		}

		// Can throw when failOnDisconnect is set; in that case no BLOBs or rows are deleted by
		// this call.
		ConnectedObjects connectedObjects = disconnect(entityId, keyValues, hbSession);
		deleteBlobs(entityId, keyValues, operationContext, hbSession);
		delete(entityId, keyValues, hbSession);
		cascadeDelete(connectedObjects, hbSession, operationContext);
	}

	/**
	 * Calls deleteObjects for each target entity, so the cascade continues through the targets'
	 * own cascade-delete roles; a null argument does nothing.
	 */
	private void cascadeDelete(ConnectedObjects connectedObjects,
			Session hbSession, Map operationContext) throws RTXException {
		if (connectedObjects != null) {
			if (isTraceEnabled()) {
				logTrace(new StringBuffer("Cascade delete objects connected to '").append(getEntityClassAndId(connectedObjects.entityId)).append("  -> ").append(connectedObjects.toString()).toString());
			}
			for (Iterator i=connectedObjects.getTargetEntityIds().iterator(); i.hasNext(); ) {
				final String entityId = (String)i.next();
				deleteObjects(entityId, connectedObjects.getConnectedObjects(entityId), hbSession, operationContext);
			}
		}
	}

	/**
	 * Outgoing roles of all descendant entities are included, because objects of a subclass can
	 * carry links that only the subclass defines.
	 */
	private ConnectedObjects disconnect(final String entityId,
			Collection keyValues, Session hbSession) throws RTXException {
		ConnectedObjects connectedObjects = new ConnectedObjects(entityId);
		
		Set outgoingRoles = new HashSet(ms.getOutgoingRoleIds(entityId));
		List descendantEntities = ms.getDescendantEntities(entityId);
		for(Iterator iter = descendantEntities.iterator(); iter.hasNext();) {
			String descendantEntity = (String) iter.next();
			outgoingRoles.addAll(ms.getOutgoingRoleIds(descendantEntity));
		}
		
		for (Iterator roleIterator = outgoingRoles.iterator(); roleIterator.hasNext();) {
			final String roleId = (String) roleIterator.next();
			// Reuses a cached RoleProperty, creating and storing it on first use of the role id.
			PersistentProperty.RoleProperty roleProp = (PersistentProperty.RoleProperty) persistentProperties.get(roleId);
			
			if(roleProp == null) {
				roleProp = PersistentProperty.createRoleProperty(roleId, service);
				persistentProperties.put(roleId, roleProp);
			}
			
			// Cascade targets are fetched before the disconnect below runs, since afterwards the
			// link columns no longer name them.
			boolean cascadeDeleteRole = isCascadeDeleteRole(roleProp.id);
			if(cascadeDeleteRole) {
				connectedObjects.addObjects(
					roleProp.targetEntityId, 
					getConnectedObjects(roleProp, keyValues, hbSession));
			}
		
			// Links are cleared only when neither the role nor its inverse is derived, and the
			// role is many-to-many or not direct; direct single-valued roles are skipped here.
			if( !"true".equals(ms.getRoleProperty(roleProp.id, "derived"))
				&&
				!"true".equals(ms.getRoleProperty(roleProp.inverseId, "derived"))
				&&
				(roleProp.isManyToMany || !roleProp.isDirect) ) {
				
				int rowCount=disconnect(roleProp, keyValues, hbSession);
				// With failOnDisconnect, any cleared link on a role that does not cascade aborts
				// the operation; updates already run for earlier roles stay in the session's
				// transaction.
				if (!cascadeDeleteRole && failOnDisconnect && rowCount>0) {
					throw new RTXException(new StringBuffer("Operation aborted to the presence of required disconnect (").append(roleProp).append(")").toString());
				}
			}
		}
		
		return connectedObjects;
	}
	
	/**
	 * Selects the target-side key fields from the role's mapped entity for rows whose source key
	 * is in keyValues. Null results are dropped, so cascadeDelete never receives a null key.
	 */
	private List getConnectedObjects(PersistentProperty.RoleProperty roleProp, Collection keyValues, Session hbSession) throws RTXException {
		if(keyValues == null || keyValues.isEmpty()) {
			return ListUtils.EMPTY_LIST;
		}
		List targetKeyFields = ms.getKeyAttributeFieldNames(roleProp.targetEntityId);
		String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(roleProp.sourceEntityId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		
		List condValues = getKeyConditionValues(roleProp.sourceEntityId, keyValues, concatSep);
		
		String alias = "_re";
		String keyCondition = getKeyCondition(roleProp.sourceEntityId, new StringBuffer(String.valueOf(alias)).append(".source_").toString(), concatSep);
		StringBuffer buf = new StringBuffer(new StringBuffer("select ")
				.append(alias).append(".target_").toString());
		// Joining with the separator ", _re.target_" after the leading "_re.target_" gives, for
		// key fields a and b, "_re.target_a, _re.target_b".
		buf.append(StringUtils.join(targetKeyFields, new StringBuffer(", ").append(alias).append(".target_").toString()));
		buf.append(new StringBuffer(" from ").append(roleProp.fakeEntityName)
				.append(" ").append(alias).toString());
		buf.append(" where ");
		buf.append(expandInCondition(keyCondition, VALUES_PARAM, condValues));
		if(isTraceEnabled()) {
			logTrace(new StringBuffer("Fetching connected objects along role ").append(roleProp).toString());
			logTrace(new StringBuffer("Fetch query: ").append(buf.toString()).toString());
		}
		
		Query query = hbSession.createQuery(buf.toString());	
		setKeyConditionValues(query, VALUES_PARAM, condValues);
		List result = new ArrayList();
		// Each result is a scalar for a single target key field, or an Object[] when several
		// fields are selected.
		for (Iterator iterator = query.iterate(); iterator.hasNext();) {
			Object object = iterator.next();
			if(object!=null) {
				result.add(object);
			}
		}
		return result;
	}
	
	/**
	 * For single-valued roles, sets the foreign key columns to null (target_ fields when direct,
	 * source_ fields otherwise) on rows whose source key matches. For many-to-many roles, deletes
	 * the bridge rows instead. Returns the affected row count, which the caller checks against
	 * failOnDisconnect.
	 */
	private int disconnect(PersistentProperty.RoleProperty roleProp, Collection keyValues,
			Session hbSession) throws RTXException {
		if(keyValues == null || keyValues.isEmpty()) {
			return 0;
		}
		String sourceId = roleProp.sourceEntityId;
		String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(sourceId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		List condValues = getKeyConditionValues(sourceId, keyValues, concatSep);

		StringBuffer buf = new StringBuffer();
		String alias = "_re";
		String keyCondition = getKeyCondition(sourceId, new StringBuffer(String.valueOf(alias)).append(".source_").toString(), concatSep);
		if(!roleProp.isManyToMany) {
			buf.append(new StringBuffer("update ").append(roleProp.fakeEntityName)
					.append(" ").append(alias).append(" set ").toString());
			// A direct role clears the columns named after the target entity's key fields; an
			// inverse role clears those named after the source entity's key fields.
			List targetKeyFields = 
					roleProp.isDirect ?
							ms.getKeyAttributeFieldNames(roleProp.targetEntityId) :
								ms.getKeyAttributeFieldNames(sourceId);
	
			for (Iterator i=targetKeyFields.iterator(); i.hasNext(); ) {
				buf.append(new StringBuffer(String.valueOf(alias)).append(roleProp.isDirect?".target_":".source_").append(i.next()).append(" = null").toString());
				if (i.hasNext()) {
					buf.append(", ");
				}
			}
			buf.append(" where ");
			buf.append(expandInCondition(keyCondition, VALUES_PARAM, condValues));
		} else {
			buf.append(new StringBuffer("delete from ").append(roleProp.fakeEntityName).append(" ").append(alias).toString());
			buf.append(" where ");
			buf.append(expandInCondition(keyCondition, VALUES_PARAM, condValues));
		}
		if (isTraceEnabled()) {
			logTrace(new StringBuffer("Disconnect role ")
					.append(roleProp).toString());
			logTrace(new StringBuffer("Disconnect query: ").append(buf.toString())
					.toString());
		}
		
		Query query = hbSession.createQuery(buf.toString());
		setKeyConditionValues(query, VALUES_PARAM, condValues);
		int rowCount=query.executeUpdate();
		// Flushes the session after the bulk statement, before the next step of the delete
		// sequence runs.
		hbSession.flush();
		return rowCount;
	}
	
	/**
	 * Collects file paths from the entity and its leaf descendants. Each non-blank path is either
	 * handed to the FileTransaction found in operationContext or, when there is none, the file is
	 * deleted at once if it exists.
	 */
	private void deleteBlobs(String entityId, Collection keyValues, Map operationContext,
			Session hbSession) throws RTXException {
		Set filePaths = new HashSet();

		List descendantEntities = ms.getDescendantEntities(entityId);

		// Without subclasses, the entity itself is queried. Otherwise the entity itself and its
		// leaf descendants are queried.
		if (descendantEntities.isEmpty()) {
			filePaths.addAll(collectFilePaths(entityId, keyValues, hbSession));
		} else {
			filePaths.addAll(collectFilePaths(entityId, keyValues, hbSession));
			for (Iterator i=descendantEntities.iterator(); i.hasNext(); ) {
				String descendantEntity = (String)i.next();
				// Only descendants that have no descendants of their own are queried; intermediate
				// subclasses are skipped.
				if (ms.getDescendantEntities(descendantEntity).isEmpty()) {
					filePaths.addAll(collectFilePaths(descendantEntity, keyValues, hbSession));					
				}
			}
		}
	
		if (!filePaths.isEmpty()) {
			RTXBLOBService blobService = rtx.getBLOBService();
			FileTransaction ft = BLOBHelper.locateFileTransaction(operationContext);
			for (Iterator iterator = filePaths.iterator(); iterator.hasNext();) {
				String path = (String) iterator.next();
				// A blank path means no file is stored for that attribute, so it is skipped.
				if (!StringUtils.isBlank(path)) {
					File file = blobService.getFile(path);
					
					if(isTraceEnabled()){
						logTrace(new StringBuffer("Deleting file: ").append(file).toString());
					}
					if(ft!= null) {
						ft.addFileToRemove(path);
					} else {
						if(file != null && file.exists()) {
							file.delete();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only BLOB attributes with deletePolicy "delete" and storageType "file" are used; when none
	 * qualify, no query runs. Each result row is flattened with asStringArray, so one row with two
	 * BLOB reference fields adds two paths. Null or empty keys give an empty set.
	 */
	private Set collectFilePaths(String entityId, Collection keyValues, Session hbSession) throws RTXException {
		if(keyValues == null || keyValues.isEmpty()) {
			return SetUtils.EMPTY_SET;
		}
		List blobAttributes = new ArrayList();
		List blobFields = new ArrayList();
		for (Iterator i = ms.getBLOBAttributes(entityId).iterator(); i.hasNext();) {
			String attrId = (String)i.next();
			if ("delete".equals(ms.getAttributeProperty(attrId, "deletePolicy")) && "file".equals(ms.getAttributeProperty(attrId, "storageType"))) {
				blobAttributes.add(attrId);
				blobFields.add(ms.getBLOBRefFieldName(attrId));
			}
		}
		if(blobAttributes.isEmpty()) {
			return SetUtils.EMPTY_SET;
		}
		String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(entityId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		List condValues = getKeyConditionValues(entityId, keyValues, concatSep);

		String alias = "_e";
		String keyCondition = getKeyCondition(entityId, new StringBuffer(String.valueOf(alias)).append(".").toString(), concatSep);
		StringBuffer buf = new StringBuffer(new StringBuffer(
				"select ").append(alias).append(".").toString());
		buf.append(StringUtils.join(blobFields, new StringBuffer(", ").append(alias).append(".").toString()));
		buf.append(new StringBuffer(" from ").append(
				ms.getEntityClass(entityId).getName()).append(" ").append(alias)
				.toString());
		buf.append(" where ");
		buf.append(expandInCondition(keyCondition, VALUES_PARAM, condValues));
		if (isTraceEnabled()) {
			logTrace(new StringBuffer("Collecting file path for entity ")
					.append(getEntityClassAndId(entityId)).toString());
			logTrace(new StringBuffer("Blob Query: ").append(buf.toString())
					.toString());
		}

		Query query = hbSession.createQuery(buf.toString());
		setKeyConditionValues(query, VALUES_PARAM, condValues);
		Set paths = new HashSet();
		for (Iterator iterator = query.iterate(); iterator.hasNext();) {
			paths.addAll(Arrays.asList(BeanHelper.asStringArray(iterator.next()))); 
		}
		
		return paths;
	}	
	
	/**
	 * A bulk HQL delete does not apply mapped cascades, so related links and objects are handled
	 * by the other steps in deleteObjects.
	 */
	private void delete(final String entityId, Collection keyValues, Session hbSession) throws RTXException {
		if(keyValues == null || keyValues.isEmpty()) {
			return;
		}
		String alias = "_e";
		String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(entityId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		List condValues = getKeyConditionValues(entityId, keyValues, concatSep);
		
		String keyCondition = getKeyCondition(entityId, new StringBuffer(String.valueOf(alias)).append(".").toString(), concatSep);
		StringBuffer buf = new StringBuffer("delete from ");
		buf.append(new StringBuffer(String.valueOf(ms.getEntityClass(entityId).getName()))
				.append(" ").append(alias).toString());
		buf.append(" where ");
		buf.append(expandInCondition(keyCondition, VALUES_PARAM, condValues));
		if (isTraceEnabled()) {
			logTrace(new StringBuffer("Deleting entity ")
					.append(getEntityClassAndId(entityId)).append(" objects")
					.toString());
			logTrace(new StringBuffer("Delete query: ").append(buf.toString())
					.toString());
		}

		Query query = hbSession.createQuery(buf.toString());
		setKeyConditionValues(query, VALUES_PARAM, condValues);
		query.executeUpdate();
	}

	/**
	 * Produces bind values in the form getKeyCondition compares against. For a composite key it
	 * joins the padded string parts into one string per key. For a single key it converts the
	 * string to the attribute's Java type. An entity with no key attributes gives an empty list.
	 */
	private List getKeyConditionValues(final String entityId, Collection values, String concatSep) throws RTXException {
		final List keyAttributes = ms.getKeyAttributeIds(entityId);
		List condValues = new ArrayList();
		if (keyAttributes.size() > 1) {
			// composite keys are compared as the concatenation of their padded parts
			int[] fixedCharLengths = new int[keyAttributes.size()];
			for (int i=0; i<fixedCharLengths.length; i++) {
				fixedCharLengths[i] = NumberUtils.toInt(ms.getAttributeProperty((String)keyAttributes.get(i), "fixedCharLength"), -1);
			}
			for (Iterator iterator = values.iterator(); iterator.hasNext();) {
				// Example: lengths 4 and unset, key {"ab","7"} gives "ab  " and "7", joined to "ab
				// _$$_7" with the default separator.
				String[] temp = BeanHelper.asStringArray(iterator.next());
				for (int i=0; i<temp.length; i++) {
					temp[i] = pad(temp[i], fixedCharLengths[i]);
				}
				condValues.add(StringUtils.join(temp, concatSep));
			}
			return condValues;
		} else if(keyAttributes.size() == 1) {
			// Example: with a Long key type, value "42" becomes 42L, so the parameter type matches
			// the mapped key field.
			Class type = ms.getAttributeJavaType((String)keyAttributes.get(0));
			for (Iterator iterator = values.iterator(); iterator.hasNext();) {
				condValues.add(ConvertUtils.convert(BeanHelper.asString(iterator.next()), type));
			}
			return condValues;
		} else {
			return condValues;
		}
	}

	/**
	 * Makes a value exactly length characters long by cutting it or adding trailing spaces. For
	 * example, pad("abc",5) gives "abc  " and pad("abcdef",4) gives "abcd". Values ending in "%"
	 * are not padded. A null value or a length of zero or less returns the value unchanged.
	 */
	private String pad(String value, int length) {
		if(value != null && length > 0) {
			if(value.length() > length) {
				value = value.substring(0, length);
			} else {
				if(value.length() < length && !value.endsWith("%")) {
					StringBuffer sb = new StringBuffer(value);
					int n = length  - value.length();
					for (int i = 0; i < n; i++) {
						sb.append(' ');
					}
					value = sb.toString();
				}
			}
		}
		return value;
	}

	/**
	 * A single key gives prefix plus field, such as "_e.id". A composite key gives, for example,
	 * "concat(format_number(_e.a),'_$$_',_e.b)", matching the joined bind values from
	 * getKeyConditionValues.
	 */
	private String getKeyCondition(String entityId, String prefix, String concatSep) {
		List keyAttributes = ms.getKeyAttributeIds(entityId);
		List keyFieldNames = ms.getKeyAttributeFieldNames(entityId);
		if (keyAttributes.size() == 1) {
			return new StringBuffer(String.valueOf(prefix)).append(keyFieldNames.get(0)).toString();
		} else {
			List parts = new ArrayList();
			for (int i = 0; i < keyAttributes.size(); i++) {
				parts.add(decorateField((String)keyAttributes.get(i), prefix, (String) keyFieldNames.get(i)));
			}
			return new StringBuffer("concat(")
					.append(StringUtils.join(parts, new StringBuffer(",'").append(concatSep).append("',").toString()))
					.append(")").toString();
		}
	}

	/**
	 * Looks up the attribute's type property; for example, a date part becomes
	 * "format_date(_e.day)" and a string part stays "_e.day".
	 */
	private String decorateField(String attrId, String prefix, String fieldName) {
		String formatFunction = (String) FORMAT_FUNCTIONS.get(ms.getAttributeProperty(attrId, "type"));
		if (formatFunction == null) {
			return new StringBuffer(String.valueOf(prefix)).append(fieldName).toString();
		}
		return new StringBuffer(String.valueOf(formatFunction)).append("(").append(prefix).append(fieldName).append(")").toString();
	}

	/**
	 * Example: with maxInCardinality 2 and 5 values, inCount is (5-1)/2+1 = 3, giving "(f
	 * in(:values0) or f in(:values1) or f in(:values2))". Two values or fewer give "f
	 * in(:values)". Must match setKeyConditionValues, which computes the same count from the same
	 * size.
	 */
	private String expandInCondition(String field, String param, Collection values) {
		StringBuffer buf = new StringBuffer();
		if (maxInCardinality > 0 && values.size() > maxInCardinality) {
			buf.append('(');
			int inCount = (values.size() - 1) / maxInCardinality + 1 ;
			for (int i=0; i<inCount; i++) {
				if (i>0) {
					buf.append(" or ");
				}
				buf.append(new StringBuffer(String.valueOf(field))
						.append(" in(:").append(param).append(i).append(")").toString());
			}
			buf.append(')');
		} else {
			buf.append(new StringBuffer(String.valueOf(field))
					.append(" in(:").append(param).append(")").toString());
		}
		return buf.toString();
	}

	private void setKeyConditionValues(Query query, String param, List condValues) {
		// Binds either one list under param, or numbered chunks under param0, param1 and so on,
		// using the same rule as expandInCondition.
		Object[] values = condValues.toArray();
		if (maxInCardinality > 0 && values.length > maxInCardinality) {
			int inCount = (values.length - 1) / maxInCardinality + 1 ;
			for (int i=0; i<inCount; i++) {
				// ArrayUtils.subarray clamps the end index, so with 5 values and a size of 2 the
				// last chunk holds only the fifth value.
				Object[] subValues = ArrayUtils
						.subarray(values, i * maxInCardinality, (i + 1)
								* maxInCardinality);
				query.setParameterList(new StringBuffer(String.valueOf(param))
						.append(i).toString(), subValues);
				if (isTraceEnabled()) {
					LogHelper.logTrace(new StringBuffer("Setting parameter: ")
							.append(param).append(i).append("=").toString(),
							subValues, service);
				}
			}
			return;
		}
		if (isTraceEnabled()) {
			LogHelper.logTrace(new StringBuffer("Setting parameter: ").append(param).append("=").toString(), values, service);
		}
		query.setParameterList(param, values);
	}

	/**
	 * Updates attribute columns in one bulk update, then connects or disconnects each given role,
	 * using values read from operationContext under "<serviceId>.<propertyId>" names. At the end
	 * it flushes and clears the session, so entities loaded earlier are detached.
	 */
	public void modifyObjects(String entityId, Collection keyValues,
			PersistentProperty[] properties, Map operationContext,
			Session hbSession) throws RTXException {
		if (keyValues == null || keyValues.isEmpty()) {
			return;
		}
		final Map propertyValues = new HashMap();
		final List roleProperties = new ArrayList();
		final List updateAttributeParts = new ArrayList(properties.length);
		for (int i = 0; i < properties.length; i++) {
			PersistentProperty property = properties[i];
			// A null value leaves the attribute out of the set clause; the "$$NULL$$" marker keeps
			// it in and binds null.
			if (property instanceof PersistentProperty.AttributeProperty) {
				Object propertyValue = getPropertyValue(
						(PersistentProperty.AttributeProperty) property, operationContext);
				if (propertyValue != null) {
					updateAttributeParts
							.add(new StringBuffer("_e.").append(
									property.propertyName).append(" = :")
									.append(property.id).toString());
					propertyValues.put(property, propertyValue);
				}
			} else if (property instanceof PersistentProperty.RoleProperty) {
				roleProperties.add(property);
			}
		}
		// Returns with no query when no attribute has a value and no role was given.
		if (updateAttributeParts.isEmpty() && roleProperties.isEmpty()) {
			return;
		}
		String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(entityId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		final List keyCondValues = getKeyConditionValues(entityId, keyValues, concatSep);
		if (!updateAttributeParts.isEmpty()) {
			StringBuffer buf = new StringBuffer();
			buf.append("update ");
			buf.append(ms.getEntityClass(entityId).getName());
			buf.append(" _e set ");
			buf.append(StringUtils.join(updateAttributeParts, ','));
			buf.append(" where ");
			buf.append(expandInCondition(getKeyCondition(entityId, "_e.", concatSep), VALUES_PARAM, keyCondValues));
			if (isTraceEnabled()) {
				logTrace(new StringBuffer("Updating entity ").append(getEntityClassAndId(entityId)).append(" objects").toString());
				logTrace(new StringBuffer("Update query: ").append(buf.toString()).toString());
			}
			Query query = hbSession.createQuery(buf.toString());
			if (isTraceEnabled()) {
				for (int i = 0; i < properties.length; i++) {
					if (propertyValues.containsKey(properties[i])) {
						LogHelper.logTrace(new StringBuffer("Setting parameter: ").append(properties[i]).append("=").toString(),
								propertyValues.get(properties[i]), service);
					}
				}
			}
			for (int i = 0; i < properties.length; i++) {
				if (propertyValues.containsKey(properties[i])) {
					Object value = propertyValues.get(properties[i]);
					// The parameter name is the property id, matching the ":" + id placeholder in
					// the set clause; the marker is replaced by null here.
					query.setParameter(properties[i].id, "$$NULL$$".equals(value) ? null : value);
				}
			}
			setKeyConditionValues(query, VALUES_PARAM, keyCondValues);
			query.executeUpdate();
		}
		if (!roleProperties.isEmpty()) {
			for (Iterator iterator = roleProperties.iterator(); iterator.hasNext();) {
				PersistentProperty.RoleProperty roleProp = (PersistentProperty.RoleProperty) iterator.next();
				// For each target key part the context value is read. "$$NULL$$" on any part means
				// disconnect, and all parts "" also means disconnect. When every part is present,
				// the source keys are connected to that one target key. A mix of present and
				// missing parts changes nothing.
				boolean disconnect = false;
				boolean allEmpty = true;
				final List temp = new ArrayList(roleProp.getTargetKeyProperties().size());
				for (Iterator i = roleProp.getTargetKeyProperties().iterator(); i.hasNext();) {
					PersistentProperty.AttributeProperty attrProp = (PersistentProperty.AttributeProperty) i.next();
					Object keyValue = BeanHelper.asString(operationContext.get(getParameterName(roleProp, attrProp)));
					if ("$$NULL$$".equals(keyValue)) {
						disconnect = true;
						break;
					}
					// Stays true only while every part read so far was exactly "".
					allEmpty &= "".equals(keyValue);
					if (keyValue != null) {
						temp.add(ConvertUtils.convert(keyValue.toString(), attrProp.javaClass));
					} else {
						temp.add(null);
					}
				}
				// Example: parts "5" and null give [5, null], so the role is skipped; parts "5"
				// and "6" give [5, 6], so the role is connected to that key.
				if (allEmpty || !temp.contains(null)) {
					if (disconnect || allEmpty) {
						// Uses the two-collection disconnect, which clears every link of the
						// source keys on this role, not a single target.
						disconnect(roleProp, keyValues, hbSession);
					} else {
						List targetKeyValues = new ArrayList(1);
						targetKeyValues.add(temp.toArray());
						connect(roleProp, keyValues, targetKeyValues, hbSession);
					}
				}
			}
		}
		// Clearing the session drops cached entities that the bulk statements may have made out of
		// date.
		hbSession.flush();
		hbSession.clear();
	}
	
	/**
	 * Writes foreign key values into the role's mapped entity. A direct role writes the target key
	 * into rows matching the source keys; an inverse role writes the source key into rows matching
	 * the target keys. Only the first element of the writing side's collection is used. Empty or
	 * null collections do nothing, and many-to-many roles throw.
	 */
	public void connect(PersistentProperty.RoleProperty roleProp, Collection sourceKeyValues, Collection targetKeyValues, Session hbSession) throws HibernateException, RTXException {
		if(sourceKeyValues == null || sourceKeyValues.isEmpty() || targetKeyValues == null || targetKeyValues.isEmpty()) {
			return ;
		}
		if(roleProp.isManyToMany) {
			throw new UnsupportedOperationException("Using HQL is not possible to insert tubles within a bridge table of a N-N relationship");
		}
		// For one-to-one roles, existing links on the affected side are cleared first, so the new
		// link is the only one.
		if(roleProp.isOneToOne) {
			if(roleProp.isDirect) {
				disconnect(roleProp.getInverseRoleProperty(), targetKeyValues, hbSession);
			} else {
				disconnect(roleProp, sourceKeyValues, hbSession);
			}
		}
		String relEntity = ms.getRoleEntityClassName(roleProp.id);
		String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(roleProp.sourceEntityId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		
		StringBuffer buf = new StringBuffer();
		buf.append("update ");
		buf.append(relEntity);
		buf.append(" _e set ");
		List fkProps = roleProp.isDirect ? roleProp.getTargetKeyProperties() : roleProp.getSourceKeyProperties();
		String prefix = roleProp.isDirect ? "_e.target_" : "_e.source_";
		for (Iterator i=fkProps.iterator(); i.hasNext(); ) {
			PersistentProperty.AttributeProperty attrProp = (PersistentProperty.AttributeProperty) i.next();
			buf.append(new StringBuffer(String.valueOf(prefix)).append(attrProp.propertyName).append(" = :").append(attrProp.id).toString());
			if (i.hasNext()) {
				buf.append(',');
			}
		}
		
		PersistentClass persistentClass = getPersistentClassByRoleProperty(roleProp);
		// Owner-aware means the mapped class of the role has a filter named ownerFilter; the owner
		// id column is then set in the same update.
		final boolean ownerIdAware = persistentClass!=null && persistentClass.getFilterMap().containsKey("ownerFilter");
		
		if (ownerIdAware) {
			buf.append(", ").append(prefix).append(WR_OWNER_ID_PROP_NAME).append("=:ownerId");
		}
		
		buf.append(" where ");
		if (roleProp.isDirect) {
			buf.append(expandInCondition(getKeyCondition(roleProp.sourceEntityId, "_e.source_", concatSep), VALUES_PARAM, sourceKeyValues));
		} else {
			buf.append(expandInCondition(getKeyCondition(roleProp.targetEntityId, "_e.target_", concatSep), VALUES_PARAM, targetKeyValues));
		}
		
		if(isTraceEnabled()){
			logTrace(new StringBuffer("Connecting role '").append(roleProp).append("'").toString());
			logTrace(new StringBuffer("Connect query: ").append(buf.toString()).toString());
		}
		Query query = hbSession.createQuery(buf.toString());
		// fkValues are matched to fkProps by position, so a composite key array must list its
		// parts in the same order as the key properties.
		Object[] fkValues = BeanHelper.asObjectArray( roleProp.isDirect ? targetKeyValues.iterator().next() : sourceKeyValues.iterator().next());
		if (isTraceEnabled()) {
			for (int j=0; j<fkProps.size(); j++) {
				LogHelper.logDebug(new StringBuffer("Setting parameter: ").append(((PersistentProperty.AttributeProperty)fkProps.get(j)).id).append("=").toString(), fkValues[j], service);
			}
		}
		for (int j=0; j<fkProps.size(); j++) {
			query.setParameter(((PersistentProperty.AttributeProperty)fkProps.get(j)).id, fkValues[j]);
		}
		// The where-clause side decides which entity's key values and padding rules are used for
		// the bind values.
		setKeyConditionValues(query, VALUES_PARAM, roleProp.isDirect?getKeyConditionValues(roleProp.sourceEntityId, sourceKeyValues, concatSep):getKeyConditionValues(roleProp.targetEntityId, targetKeyValues, concatSep));
		
		if (ownerIdAware) {
			String dbId = ms.getDatabaseId(roleProp.id);
			VolatileDatabaseProvider vdbProvider = VolatileDatabaseProvider.get(dbId);
			// The owner id comes from the volatile database reference for the current thread's
			// session context; when there is none, null is bound.
			VolatileDatabaseProvider.VolatileDatabaseReference vdbRef = vdbProvider.getVolatileDatabaseReference(ThreadLocalContext.getSessionContext());
			if (vdbRef!=null) {
				query.setParameter("ownerId", new Integer(vdbRef.getOwnerId()));
			} else {
				query.setParameter("ownerId", null);
			}
		}
		
		query.executeUpdate();
		hbSession.flush();
	}
	
	/**
	 * Clears only the links between the given sources and the given targets by restricting both
	 * sides: many-to-many bridge rows are deleted, and single-valued foreign key columns are set
	 * to null. Returns at once when either collection is null or empty.
	 */
	public void disconnect(PersistentProperty.RoleProperty roleProp, Collection sourceKeyValues, Collection targetKeyValues, Session hbSession) throws HibernateException, RTXException {
		if(sourceKeyValues == null || sourceKeyValues.isEmpty() || targetKeyValues == null || targetKeyValues.isEmpty()) {
			return ;
		}
		String relEntity = ms.getRoleEntityClassName(roleProp.id);
		String concatSep = StringUtils.defaultIfEmpty(ms.getEntityProperty(roleProp.sourceEntityId, "concatSeparator"), DEFAULT_CONCAT_SEPARATOR);
		
		StringBuffer buf = new StringBuffer();
		if (roleProp.isManyToMany) {
			buf.append("delete from ");
		} else {
			buf.append("update ");
		}
		buf.append(relEntity);
		buf.append(" _e ");
		if (!roleProp.isManyToMany) {
			buf.append(" set ");
			String prefix = roleProp.isDirect ? "_e.target_" : "_e.source_";
			List fkProps = roleProp.isDirect ? roleProp.getTargetKeyProperties():roleProp.getSourceKeyProperties();
			for (Iterator i=fkProps.iterator(); i.hasNext(); ) {
				PersistentProperty.AttributeProperty attrProp = (PersistentProperty.AttributeProperty) i.next();
				buf.append(new StringBuffer(String.valueOf(prefix)).append(attrProp.propertyName).append(" = null").toString());
				if (i.hasNext()) {
					buf.append(',');
				}
			}
		}
		buf.append(" where ");
		if (roleProp.isDirect) {
			buf.append(expandInCondition(getKeyCondition(roleProp.sourceEntityId, "_e.source_", concatSep), VALUES_PARAM, sourceKeyValues));
		} else {
			buf.append(expandInCondition(getKeyCondition(roleProp.targetEntityId, "_e.target_", concatSep), VALUES_PARAM, targetKeyValues));
		}
		// The second in-list uses its own parameter name, values2, so both lists can be bound on
		// the same query.
		buf.append(" and ");
		if (roleProp.isDirect) {
			buf.append(expandInCondition(getKeyCondition(roleProp.targetEntityId, "_e.target_", concatSep), "values2", targetKeyValues));
		} else {
			buf.append(expandInCondition(getKeyCondition(roleProp.sourceEntityId, "_e.source_", concatSep), "values2", sourceKeyValues));
		}
		if(isTraceEnabled()){
			logTrace(new StringBuffer("Disconnecting role ").append(roleProp).toString());
			logTrace(new StringBuffer("Disconnect query: ").append(buf.toString()).toString());
		}
		
		Query query = hbSession.createQuery(buf.toString());
		setKeyConditionValues(query, VALUES_PARAM, roleProp.isDirect?getKeyConditionValues(roleProp.sourceEntityId, sourceKeyValues, concatSep):getKeyConditionValues(roleProp.targetEntityId, targetKeyValues, concatSep));
		setKeyConditionValues(query, "values2", roleProp.isDirect?getKeyConditionValues(roleProp.targetEntityId, targetKeyValues, concatSep):getKeyConditionValues(roleProp.sourceEntityId, sourceKeyValues, concatSep));
		query.executeUpdate();
		hbSession.flush();
	}
	
	/**
	 * Reads the context value at "<serviceId>.<propertyId>". Null means no change. "$$NULL$$"
	 * means set the column to null. Any other value is turned into a string, encrypted when the
	 * property has a crypter, and converted to the property's Java type. BLOB and CLOB properties
	 * throw.
	 */
	private Object getPropertyValue(PersistentProperty.AttributeProperty attrProp, Map operationContext) {
		if (!attrProp.blob && !attrProp.clob) {
			Object value = BeanHelper.asObject(operationContext.get(getParameterName(attrProp)));
			if (value == null) {
				return null;
			} else if ("$$NULL$$".equals(ObjectUtils.toString(value))) {
				return "$$NULL$$";
			}
			String stringValue = BeanHelper.asString(value);
			if (attrProp.crypter != null) {
				stringValue = attrProp.crypter.encrypt(stringValue);
			}
			value = ConvertUtils.convert(stringValue, attrProp.javaClass);
			// "$$NULL$$" marks a value to be explicitly set to null
			return value == null ? "$$NULL$$" : value;
		} else {
			StringBuffer buffer = new StringBuffer(
					"LOB properties can be modified only using hibernate entities, see ");
			throw new UnsupportedOperationException(buffer.append(PersistentEntityHelper.class).toString());
		}
	}

	private boolean isTraceEnabled() {
		return service.getLog().isTraceEnabled();
	}

	private void logTrace(String msg) {
		service.logTrace(msg);
	}

	/**
	 * Only the exact role property value "true" enables cascade delete.
	 */
	public boolean isCascadeDeleteRole(String roleId){
		return "true".equals(ms.getRoleProperty(roleId, "cascadeDelete"));
	}
	
	/**
	 * Example: service id "svc" and property id "name" give "svc.name".
	 */
	protected String getParameterName(PersistentProperty property) {
		return new StringBuffer(String.valueOf(service.getId())).append(".").append(property.id).toString();
	}
	
	/**
	 * Example: "svc.role.attr" for service "svc", role "role" and attribute "attr".
	 */
	protected String getParameterName(PersistentProperty.RoleProperty roleProperty, PersistentProperty.AttributeProperty property) {
		return new StringBuffer(String.valueOf(service.getId())).append(".").append(roleProperty.id).append(".").append(property.id).toString();
	}

	private String getEntityClassAndId(String entityId) {
		return new StringBuffer(String.valueOf(ms.getEntityClass(entityId).getName()))
				.append(" [id:").append(entityId).append("]").toString();
	}
	
	/**
	 * A fakeEntityName without a dot is qualified with the package of the source entity's class
	 * before the mapping is looked up in the role's Hibernate service.
	 */
	private PersistentClass getPersistentClassByRoleProperty(PersistentProperty.RoleProperty roleProp) throws RTXException {
		String roleEntityName = roleProp.fakeEntityName;
		if (roleEntityName.indexOf(".")==-1) {
			roleEntityName = new StringBuffer(String.valueOf(ms.getEntityClass(roleProp.sourceEntityId).getPackage().getName())).append(".").append(roleEntityName).toString();
		}
		return roleProp.hbService.getEntityMappingByName(roleEntityName);
	}
}
