/*
 * Saves and looks up entity beans either through a Hibernate session or, when the session is null,
 * through virtual tables that this instance builds on the session context. Most operations share
 * one step: finding the stored object whose key attribute values match a bean's. save uses that
 * lookup to decide between updating and inserting, after it has first written the bean's BLOB
 * attributes. BLOB data goes either to the database through LOB persisters, which save finishes
 * and closes around the flush, or to files through the BLOB service, with the constructor's file
 * transaction recording backups and added files.
 */
package com.cyderex.units.xsd.objects;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.PersistentProperty;
import com.cyderex.rtx.vdb.VirtualEntityTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

public final class EntityPersister {
	/**
	 * May be null; a null session sends saves, role links and lookups to the virtual tables, and
	 * makes initBean and fetchRole do nothing.
	 */
	private final Session hbSession;
	private final Map<?, ?> sessionContext;
	private final Map<?, ?> operationContext;
	private final RTXService service;
	/**
	 * Cached by entity id and filled lazily by getVirtualEntityTable, which is only reached when
	 * hbSession is null.
	 */
	private final Map<String, VirtualEntityTable> tables = new HashMap<String, VirtualEntityTable>();
	private final ModelService ms;
	private final FileTransaction fileTransaction;

	public EntityPersister(Session hbSession, Map<?, ?> operationContext,
			Map<?, ?> sessionContext, RTXService service) throws RTXException {
		this.hbSession = hbSession;
		this.operationContext = operationContext;
		this.sessionContext = sessionContext;
		this.service = service;
		this.ms = service.getManager().getModelService();
		// The file transaction is only looked up when the operation runs inside a transaction. If
		// none exists, one is created and stored in the operation context, and this instance keeps
		// it. Outside a transaction it stays null, and BLOB writes here skip backup and added-file
		// tracking.
		FileTransaction tempFileTx = null;
		if (Boolean.TRUE.equals(operationContext
				.get("com.cyderex.rtx.IN_TRANSACTION"))) {
			tempFileTx = BLOBHelper.locateFileTransaction(operationContext);
			if (tempFileTx == null) {
				BLOBHelper.createAndStoreFileTransaction(operationContext,
						service.getManager());
				tempFileTx = BLOBHelper.locateFileTransaction(operationContext);
			}
		}
		this.fileTransaction = tempFileTx;
	}

	public void initBean(String entityId, Object bean) throws RTXException {
		if (hbSession != null) {
			try {
				DataProvider.initializeEntityBean(entityId, bean, service);
			} catch (RTXException e) {
				throw new RTXException("Unable to inizialize the bean for entity " + entityId, e);
			}
		}
	}

	/**
	 * Returns the object that now holds the data: the stored object matched by key when there is
	 * one, otherwise the passed bean. BLOB attributes are written first so the bean already
	 * carries the updated BLOB references when it is saved or copied.
	 */
	public Object save(Object entityObject, String entityId)
			throws RTXException {
		Object persistentObject = getPersistentObject(entityObject, entityId);
		Set<RTXLobPersister> lobPersisters = new HashSet<RTXLobPersister>();
		updateBlobAttributes(entityObject, entityId, lobPersisters);
		if (hbSession != null) {
			if (persistentObject != null) {
				// merge copies the incoming bean's state into the session, and the object found by
				// key is what the caller gets back.
				hbSession.merge(entityObject);
				hbSession.update(persistentObject);
				entityObject = persistentObject;
			} else {
				hbSession.save(entityObject);
			}
			// LOB persisters finish their writes after the save or update and before the flush;
			// the finally block closes their streams even when a write or the flush fails.
			try {
				for (RTXLobPersister lobPersister: lobPersisters) {
					lobPersister.postUpdateField(hbSession, service);
				}
				hbSession.flush();
			} finally {
				for (RTXLobPersister lobPersister: lobPersisters) {
					lobPersister.closeStreams();
				}
			}
		} else {
			if (persistentObject != null) {
				// Without a session, every attribute value is copied from the incoming bean onto
				// the object already held in the virtual table, and that object is returned.
				for (Iterator<?> iterator = ms.getAttributeIds(entityId).iterator(); iterator.hasNext();) {
					String propName = ms.getAttributeFieldName((String) iterator.next());
					Object value = BeanHelper.getBeanProperty(entityObject, propName, service);
					BeanHelper.setBeanProperty(persistentObject, propName, value, service);
				}
				entityObject = persistentObject;
			} else {
				getVirtualEntityTable(entityId).save(entityObject);
			}
		}
		return entityObject;
	}

	/**
	 * The Hibernate helper takes lists, so source and target are each wrapped in a one-element
	 * list; entityId is only used to pick the virtual table.
	 */
	public void saveRelationshipRole(Object source, Object target, String entityId, String roleId)
			throws RTXException {
		if (hbSession != null) {
			PersistentProperty.RoleProperty roleProperty = PersistentProperty.RoleProperty.createRoleProperty(roleId,
					service);
			List<Object> sourceObjects = new ArrayList<Object>();
			List<Object> targetObjects = new ArrayList<Object>();
			sourceObjects.add(source);
			targetObjects.add(target);
			new PersistentEntityHelper(service).connect(roleProperty,
					sourceObjects, targetObjects, hbSession);
		} else {
			getVirtualEntityTable(entityId).connect(source, target, roleId);
		}
	}
	
	/**
	 * Returns null without querying when any key attribute of the bean is null. Otherwise builds
	 * an HQL query with one named parameter per key field, so key fields id and code give "from
	 * <class> _e where _e.id=:a1 and _e.code=:a2". Any failure, including more than one matching
	 * row, is rethrown as RTXException.
	 */
	public Object getPersistentObject(Object entityObject, String entityId) throws RTXException {
		try {
			for (Iterator<?> iterator = ms.getKeyAttributeFieldNames(entityId).iterator(); iterator.hasNext();) {
				if (BeanHelper.getBeanProperty(entityObject, (String) iterator
						.next(), service) == null) {
					return null;
				}
			}
			
			if (hbSession != null) {
				StringBuilder sb = new StringBuilder("from ");
				sb.append(ms.getEntityClassName(entityId));
				sb.append(" _e where ");
				int pos = 1;
				for (Iterator<?> iterator = ms.getKeyAttributeFieldNames(entityId)
						.iterator(); iterator.hasNext();) {
					sb.append("_e.");
					sb.append((String) iterator.next());
					sb.append("=:a" + pos++);
					if (iterator.hasNext()) {
						sb.append(" and ");
					}
				}
				Query query = hbSession.createQuery(sb.toString());
				// Parameters are numbered again from a1, so this loop must visit the key fields in
				// the same order as the loop that built the query.
				pos = 1;
				for (Iterator<?> iterator1 = ms.getKeyAttributeFieldNames(
						entityId).iterator(); iterator1.hasNext();) {				
					query.setParameter("a" + pos++, BeanHelper.getBeanProperty(
							entityObject, (String) iterator1.next(), service));
				}
				return query.uniqueResult();
			} else {
				VirtualEntityTable table = getVirtualEntityTable(entityId);
				return table.findByKey(table.getKeyMap(entityObject));				
			}
		} catch (Exception e) {
			throw new RTXException("Unable to refresh entity object '"
					+ entityObject + "'", e);
		}
	}
	
	/**
	 * Each map key is used as a field name and must be a String; its value is bound to the
	 * matching parameter, and all rows that match every pair are returned.
	 */
	public List<Object> getPersistentObjectByKeyAttributes(String entityId, Map<Object, Object> keyAttributesValues)
			throws RTXException {
		try {
			// An empty map returns an empty list rather than building a query that ends in a bare
			// where clause.
			if (keyAttributesValues.isEmpty()) {
				return new ArrayList<Object>();
			}
			if (hbSession != null) {				
				StringBuilder sb = new StringBuilder("from ");
				sb.append(ms.getEntityClassName(entityId));
				sb.append(" _e where ");
				int pos = 1;
				for (Iterator<?> iterator = keyAttributesValues.keySet().iterator(); iterator.hasNext();) {
					sb.append("_e.");
					sb.append((String) iterator.next());
					sb.append("=:a" + pos++);
					if (iterator.hasNext()) {
						sb.append(" and ");
					}
				}
				Query query = hbSession.createQuery(sb.toString());
				pos = 1;
				// The key set is walked a second time to bind a1, a2 and so on; this matches the
				// query only while the map is not changed between the two loops.
				for (Iterator<?> iterator = keyAttributesValues.keySet().iterator(); iterator.hasNext();) {				
					query.setParameter("a" + pos++, keyAttributesValues.get(iterator.next()));
				}
				return query.list();
			} else {
				VirtualEntityTable table = getVirtualEntityTable(entityId);
				return table.findByFields(keyAttributesValues);		
			}
		} catch (Exception e) {
			throw new RTXException("Unable to retrieve the entity object '"
					+ ms.getEntityClassName(entityId) + "'", e);
		}
	}

	private VirtualEntityTable getVirtualEntityTable(String entityId) throws RTXException {
		VirtualEntityTable table = tables.get(entityId);
		if (table == null) {
			table = new VirtualEntityTable(entityId, (Map) sessionContext, service);
			tables.put(entityId, table);
		}
		return table;
	}
	
	/**
	 * For each BLOB attribute whose bean value is not null, stores the data and rewrites the
	 * bean's BLOB and reference properties. Database-stored BLOBs get a LOB persister, which is
	 * added to lobPersisters so save can finish and close it; other BLOBs are written to a new
	 * file from the BLOB service.
	 */
	@SuppressWarnings("unchecked")
	private void updateBlobAttributes(Object entityObject, String entityId, Set<RTXLobPersister> lobPersisters)
			throws RTXException {
		for (Iterator<?> iterator = ms.getBLOBAttributes(entityId).iterator(); iterator.hasNext();) {
			String attrId = (String) iterator.next();
			String propName = ms.getAttributeFieldName(attrId);
			RTXBLOBData blobData = (RTXBLOBData) BeanHelper.getBeanProperty(entityObject, propName, service);
			if (blobData == null) {
				continue;
			}
			blobData.setTransaction(operationContext);
			String storageType = ms.getAttributeProperty(attrId, "storageType");
			String refFieldName = ms.getBLOBRefFieldName(attrId);
			if ("database".equals(storageType)) {
				HibernateService hbService = HibernateService.get(ms.getDataModel().getDatabaseId(entityId), service);
				RTXLobPersister blobPersister = hbService.createBlobPersister();
				blobPersister.updateField(
						entityObject, ms.getBLOBBinaryFieldName(attrId), blobData, hbSession, service);
				lobPersisters.add(blobPersister);			
				BeanHelper.setBeanProperty(entityObject, propName, blobData, service);
				// The reference field receives the BLOB's name here, whereas file-stored BLOBs
				// store the string form of the re-read BLOB data.
				BeanHelper.setBeanProperty(entityObject, refFieldName, blobData.getName(), service);
			} else {
				RTXBLOBService blobService = service.getManager().getBLOBService();
				File targetFile = blobService.getNewFile(blobData.getName(), attrId);
				// The target file's current content is backed up only inside a transaction and
				// only for the overwrite upload policy.
				if (this.fileTransaction != null &&
						"overwrite".equals(ms.getAttributeProperty(attrId, "uploadPolicy"))) {
					this.fileTransaction.backupFile(targetFile);
				}
				// Entities whose duration starts with "volatile" register the file as virtual; the
				// flag passed is true only for "volatileApplication".
				if (ms.getDataModel().getEntityProperty(entityId, "duration").startsWith("volatile")) {
					BLOBHelper.registerVirtualFile(
							operationContext, targetFile, "volatileApplication".equals(ms.getEntityProperty(entityId, "duration")));
				}
				blobService.writeBLOB(blobData, targetFile);
				String path = blobService.getRelativePath(targetFile);
				// The bean's BLOB value is replaced by data built from the written file's relative
				// path, so it refers to the stored file and not to the uploaded content.
				blobData = BLOBHelper.getRTXBLOBData(path, blobService.getManager());
				if (this.fileTransaction != null) {
					this.fileTransaction.addAddedFile(path);
				}
				BeanHelper.setBeanProperty(entityObject, propName, blobData, service);
				// The reference field is only set when a Hibernate session is present.
				if (hbSession != null) {
					BeanHelper.setBeanProperty(entityObject, ms.getBLOBRefFieldName(attrId), blobData.toString(), service);				
				}
			}
		}
	}

	/**
	 * Loads the stored source object by key and, for each target held in its role property,
	 * whether a collection or a single bean, connects a new target instance to the given source
	 * bean. Returns without loading when there is no session or when any key value of the source
	 * is null.
	 */
	public void fetchRole(String entityId, Object sourceObject, String roleId)
			throws RTXException {
		if (hbSession == null) {
			return;
		}
		String roleFieldName = ms.getRoleFieldName(roleId);
		try {
			for (Iterator<?> iterator = ms.getKeyAttributeFieldNames(entityId).iterator(); iterator.hasNext();) {
				if (BeanHelper.getBeanProperty(sourceObject, (String) iterator
						.next(), service) == null) {
					return;
				}
			}
				
			StringBuilder sb = new StringBuilder("from ");
			sb.append(ms.getEntityClassName(entityId));
			sb.append(" _e where ");
			int pos = 1;
			for (Iterator<?> iterator = ms.getKeyAttributeFieldNames(entityId)
					.iterator(); iterator.hasNext();) {
				sb.append("_e.");
				sb.append((String) iterator.next());
				sb.append("=:a" + pos++);
				if (iterator.hasNext()) {
					sb.append(" and ");
				}
			}
			Query query = hbSession.createQuery(sb.toString());
			pos = 1;
			for (Iterator<?> iterator1 = ms.getKeyAttributeFieldNames(
					entityId).iterator(); iterator1.hasNext();) {				
				query.setParameter("a" + pos++, BeanHelper.getBeanProperty(
						sourceObject, (String) iterator1.next(), service));
			}
			// Limiting the query to one row keeps uniqueResult from failing when several rows
			// match the key.
			query.setMaxResults(1);
			Object originalSourceObject = query.uniqueResult();
			Object originalTargetBean = BeanHelper.getBeanProperty(
					originalSourceObject, roleFieldName, service);
			String targetEntityId = ms.getRoleProperty(roleId,
					"target");
			if (originalTargetBean instanceof Collection) {
				for (Iterator<?> iterator = ((Collection) originalTargetBean)
						.iterator(); iterator.hasNext();) {
					// Only the target's key attribute values are copied onto the new instance, so
					// the source is linked to key-only beans rather than to the loaded targets.
					EntityKey targetKey = new EntityKey(targetEntityId, ms)
							.addValues(iterator.next());
					Object targetBean = ms.getEntityClass(targetEntityId).newInstance();
					for (Iterator<?> iterator1 = targetKey.getKeyAttributeIds()
							.iterator(); iterator1.hasNext();) {
						Object attrId = iterator1.next();
						BeanHelper.setBeanProperty(targetBean,
								ms.getAttributeFieldName((String) attrId),
								targetKey.getKeyAttributeValue((String) attrId), service);
					}
					BeanHelper.connect(sourceObject, targetBean, roleId, service);
				}
			} else {
				EntityKey targetKey = new EntityKey(targetEntityId, ms).addValues(originalTargetBean);
				Object targetBean = ms.getEntityClass(targetEntityId).newInstance();
				for (Iterator<?> iterator1 = targetKey.getKeyAttributeIds().iterator(); iterator1.hasNext();) {
					 Object attrId = iterator1.next();
					 BeanHelper.setBeanProperty(targetBean, ms
							.getAttributeFieldName((String) attrId), targetKey
							.getKeyAttributeValue((String) attrId), service);
				}

				BeanHelper.connect(sourceObject, targetBean, roleId, service);
			}
		} catch (Exception e) {
			throw new RTXException("Unable to refresh property '"
					+ roleFieldName + "' of entity object '" + sourceObject
					+ "'", e);
		}
	}
}
