/*
 * Moves entity data between the data store and dom4j XML documents in the direction named by the
 * descriptor's Mode. Export loads entity beans, sorts them and turns each into one document with
 * XsdObjectDigester. Import can first delete all rows, then digests each incoming document into an
 * entity bean, reusing existing beans by position, connects the results to target entities along
 * every outgoing role, and returns their key values. With a Query in the descriptor the work runs
 * on a Hibernate session that execute commits or rolls back and then closes; without one, a
 * session-scoped virtual entity table is used. Errors are caught in execute and reported through
 * the bean instead of thrown.
 */
package com.cyderex.units.xsd;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXTransactionAware;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.EntityKey;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.rtx.db.HQLPersistentEntityHelper;
import com.cyderex.rtx.db.PersistentEntityHelper;
import com.cyderex.rtx.db.PersistentProperty;
import com.cyderex.rtx.db.SQLPersistentEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityHelper;
import com.cyderex.rtx.vdb.VirtualEntityTable;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.units.xsd.objects.EntityBeanComparator;
import com.cyderex.units.xsd.objects.EntityPersister;
import com.cyderex.units.xsd.objects.XsdEntity;
import com.cyderex.xsd.xml.digesters.XmlDocumentDigester;
import com.cyderex.xsd.xml.digesters.XsdObjectDigester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * XmlIOUnit service.
 */
public class XmlIOUnitService extends AbstractService
		implements RTXOperationUnitService, RTXTransactionAware {

	private final ModelService ms;
	/**
	 * Set only when the descriptor has a Query element; whether it is null decides between
	 * Hibernate storage and the virtual entity table throughout.
	 */
	private final DataProvider dataProvider;
	/**
	 * Only "export" and "import" do anything; any other value makes execute report success without
	 * work.
	 */
	private final String mode;
	private final String entityId;
	private final String rootElementName;
	private final boolean deleteAllBefore;
	private final boolean useSqlToDelete;
	private final boolean validateDocuments;

	/**
	 * XmlIOUnit service constructor.
	 * @param id the unique service id
	 * @param manager the RTXManager class
	 * @param descriptor the metadata section of the unit
	 * @throws RTXException
	 */
	public XmlIOUnitService(String id, RTXManager manager, Element descriptor) throws RTXException {
		super(id, manager, descriptor);
		ms= getManager().getModelService();

        mode = DescriptorHelper.getChildValue(descriptor, "Mode", true, this);
		entityId= DescriptorHelper.getChildValue(descriptor, "Entity", true, this);
		rootElementName= DescriptorHelper.getChildValue(descriptor, "RootElement", false, this);
		// Only the exact string "true" turns these descriptor flags on; a missing element leaves
		// them false.
		deleteAllBefore= "true".equals(DescriptorHelper.getChildValue(descriptor, "DeleteAllBefore", false, this));
		// Read from a project property, not the unit descriptor, so it applies to every unit of
		// this kind; it picks the SQL or the HQL helper when deleting through a session.
		useSqlToDelete= "true".equals(ms.getProjectProperty("xsd.useSqlToDelete"));
		validateDocuments= "true".equals(DescriptorHelper.getChildValue(descriptor, "ValidateDocuments", false, this));
		
        Element queryElement= (Element) descriptor.selectSingleNode("Query");
        dataProvider= (queryElement != null ? new DataProvider(queryElement, this) : null);
	}
	
	public void inTransaction(Map operationContext, Map sessionContext) throws RTXException {
        // Creates and stores a database transaction in the operation context only if none is found
        // there; without a Query nothing is done.
        if (dataProvider != null && dataProvider.getHibernateService().locateDBTransaction(operationContext) == null) {
			dataProvider.getHibernateService().createAndStoreDBTransaction(operationContext);
        }
	}

	/**
	 * Executes the unit operation, exporting or importing XML documents depending on the mode.
	 * @param operationContext the map containing the parameters of the operation. Every parameter
	 * is indexed by the <ServiceId + "." + ParameterId> key.
	 * @param sessionContext the map containing the session parameters.
	 * @return the unit bean which is a collection of named values corresponding to the output
	 * parameters of the operation.
	 * @throws RTXException
	 */
	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		ExtendedOperationUnitBean bean= new ExtendedOperationUnitBean();

		Session hbSession= null;
		try {
			
			if (dataProvider != null) {
				// A session bound to the operation's transaction is reused when found, otherwise
				// one is opened; in both cases this method commits or rolls back and closes it.
				hbSession= dataProvider.getHibernateService().locateTransactionSession(operationContext);
		
				if (hbSession == null) {
					hbSession= dataProvider.getHibernateService().openSession(
							operationContext, sessionContext);
				}
			}
		
			if("export".equals(mode)) {
				doExport(bean, operationContext, sessionContext, hbSession);
			} else if("import".equals(mode)) {
				doImport(bean, operationContext, sessionContext, hbSession);
			}
			
			bean.setResultCode("success");
			if (dataProvider != null && hbSession != null) {
				dataProvider.getHibernateService().commit(hbSession, operationContext);
			}
		} catch (Exception err) {
			if (dataProvider != null && hbSession != null) {
				dataProvider.getHibernateService().rollback(hbSession, operationContext);
			}
			// The exception is stored in the bean and not rethrown, so callers must check the
			// result code for "error".
			bean.setErrorMessage(err.getMessage());
			bean.setException(err);
			logError("Unable to execute XSD Object Unit service", err);
			bean.setResultCode("error");
		} finally {
			// Closing runs after both commit and rollback, and only when a session was obtained.
			if (dataProvider != null && hbSession != null) {
				dataProvider.getHibernateService().close(hbSession, operationContext);
			}
		}
		return bean;
	}
    
	private void doExport(ExtendedOperationUnitBean bean, Map operationContext
			, Map sessionContext, Session hbSession) throws Exception {
		List<Document> documents= new ArrayList<Document>();
		List<Object> entityObjects= fetchEntityObjects(entityId, getId(), operationContext, sessionContext, hbSession);
		// Sorting a copy leaves untouched the list returned by fetchEntityObjects, which can be a
		// view over the array passed in the context.
		entityObjects= new ArrayList<Object>(entityObjects);
		Collections.sort(entityObjects, new EntityBeanComparator(entityId, ms));
		if (!entityObjects.isEmpty()) {
			final XsdService xsdService= (XsdService)getManager().getService("_xsd");
			for (Object entityObject : entityObjects) {
				if (getLog().isTraceEnabled()) {
					logTrace("Exporting Entity Data:\n" + entityObject);
				}
				// A new persister and XsdEntity are built for each bean; RootElement, when not
				// blank, is parsed by QName.valueOf, so a "{namespace}local" value also sets the
				// namespace.
				final EntityPersister entityPersister= new EntityPersister(hbSession
						, operationContext, sessionContext, this);
				final XsdEntity xsdEntity= new XsdEntity(entityId, entityObject, entityPersister, xsdService);
				final XsdObjectDigester digester= new XsdObjectDigester(xsdEntity, validateDocuments);
				if(!StringUtils.isBlank(rootElementName)) {
					digester.setRootElement(QName.valueOf(rootElementName));
				}
				final Document doc= digester.digest();
				documents.add(doc);
				if (getLog().isTraceEnabled()) {
					logTrace("XML Document:\n" + XMLUtils.toString(doc));
				}
			}
		}
		// Always set, as an empty array when no beans were found.
		bean.put("xmlDocument", documents.toArray());
	}
	
	private void doImport(ExtendedOperationUnitBean bean, Map operationContext
			, Map sessionContext, Session hbSession) throws Exception {
		
		// Deletion runs before the documents are checked, so DeleteAllBefore clears the rows even
		// when no documents are passed.
		if(deleteAllBefore) {
			deleteAllBefore(operationContext, sessionContext, hbSession);
		}
		
		final Object[] docObjs= BeanHelper.asObjectArray(operationContext.get(getId() + ".xmlDocument")); 
		// Returning here puts no key values in the bean.
		if (ArrayUtils.isEmpty(docObjs)) {
			logDebug("Found no document(s) to import");
			return;
		}
		
		final long time= System.currentTimeMillis();
		logDebug("Found " + docObjs.length + " document(s) to import");
		// Every item is type-checked before any is digested, so one bad item ends the import
		// without partial digesting; dom4j's Branch covers both Document and Element.
		for(int i= 0; i< docObjs.length; ++ i) {
			if(!(docObjs[i] instanceof Branch)) {
				throw new RTXException("Invalid parameter type 'XML Document' expected 'org.dom4j.Document' but found '"
						+ docObjs[i].getClass() + "'");
			}
		}

		List<Object> entityObjects= fetchEntityObjects(entityId, getId(), operationContext, sessionContext, hbSession);
		final List<Object> resultEntityObjects= new ArrayList<Object>();
		for (int i= 0; i< docObjs.length; ++ i){
			Element element= null;
			if(docObjs[i] instanceof Document){
				element= ((Document)docObjs[i]).getRootElement();
			} else if(docObjs[i] instanceof Element) {
				element= (Element)docObjs[i];
			}
			
			if(element != null) {
				if (getLog().isTraceEnabled()) {
					logTrace("Importing Document:\n" + XMLUtils.toString(element));
				}
				// Documents pair with existing beans by index: with 3 documents and 2 beans,
				// documents 0 and 1 update beans 0 and 1, and document 2 gets null.
				Object entityBean= (!entityObjects.isEmpty() && i< entityObjects.size() ? entityObjects.get(i) : null);
				if (getLog().isTraceEnabled()) {
					logTrace("Updating Entity Bean:\n" + entityBean);
				}
				final XsdService xsdService= (XsdService)getManager().getService("_xsd");
				final EntityPersister entityPersister= new EntityPersister(hbSession
						, operationContext, sessionContext, this);
				final XsdEntity xsdEntity= new XsdEntity(entityId, entityBean, entityPersister, xsdService);
				final XmlDocumentDigester digester= new XmlDocumentDigester(element, xsdEntity);
				// The digested bean replaces the fetched one, and results keep document order.
				entityBean= digester.digest();
				resultEntityObjects.add(entityBean);
			}
		}
		
		if (getLog().isDebugEnabled()) {
			logDebug("Import done (" + (System.currentTimeMillis() - time) + " ms)");
		}
		
		// With a session, PersistentEntityHelper connects all results to the target beans of each
		// outgoing role; otherwise every result is connected to every target in the virtual table,
		// e.g. 2 results and 3 targets give 6 connect calls.
		if (hbSession != null) {
			final PersistentEntityHelper persistentEntityHelper= new PersistentEntityHelper(this);
			for (Iterator roleIter= ms.getOutgoingRoleIds(entityId).iterator(); roleIter.hasNext();) {
				String roleId= (String) roleIter.next();
				// Target keys are read from parameters named serviceId.roleId.attrId; none given
				// means no connections on that role.
				List<Object> targetObjects= fetchTargetEntityObjects(ms.getRoleProperty(roleId, "target")
						, roleId, operationContext, sessionContext, hbSession);
				PersistentProperty.RoleProperty roleProperty= PersistentProperty.RoleProperty.createRoleProperty(roleId, this);
				persistentEntityHelper.connect(roleProperty, resultEntityObjects, targetObjects, hbSession);
			}
		} else {
			final VirtualEntityTable virtualEntityTable= new VirtualEntityTable(entityId, sessionContext, this);
			for (Iterator roleIter= ms.getOutgoingRoleIds(entityId).iterator(); roleIter.hasNext();) {
				String roleId= (String) roleIter.next();
				List<Object> targetObjects= fetchTargetEntityObjects(ms.getRoleProperty(roleId, "target")
						, roleId, operationContext, sessionContext, hbSession);
				for (Object targetEntityBean : targetObjects) {
					for (Object entityBean : resultEntityObjects) {
						if (getLog().isTraceEnabled()) {
							logTrace("Connecting '" + entityBean + "' to '" + targetEntityBean + "' on role '" + roleId + "'");
						}
						virtualEntityTable.connect(entityBean, targetEntityBean, roleId);
					}
				}
			}
		}
		
		// The field names and key attribute ids are paired by index, so output i holds the values
		// of key attribute i across all result beans, in result order.
		List keyValues= BeanHelper.toArrays(ms.getKeyAttributeFieldNames(entityId), resultEntityObjects.toArray(), this);
		List keyAttributeIds= ms.getKeyAttributeIds(entityId);
		for (int i= 0; i < keyAttributeIds.size(); i++) {
			bean.put(keyAttributeIds.get(i), keyValues.get(i));
		}
	}
	
	private void deleteAllBefore(Map operationContext, Map sessionContext
			, Session hbSession) throws RTXException {
		// Clears the unit's entity and, recursively, entities reached through cascade roles;
		// persistent-helper failures are gathered and thrown as one RTXException after the timing
		// is logged.
		final XsdService xsdService= XsdService.get(getManager());
		final long time= System.currentTimeMillis();
		final Set<String> entityErrors= new HashSet<String>();
		
		if (hbSession != null) {
			if (getLog().isDebugEnabled()) {
				logDebug("Deleting all rows of persistent entity table '"
						+ entityId + "' and all related entities recursively."); 
			}
			if(useSqlToDelete) {
				final SQLPersistentEntityHelper helper= new SQLPersistentEntityHelper(dataProvider.getHibernateService(), this) {
					@Override
					public boolean isCascadeDeleteRole(String roleId) {
						// A role cascades if the base helper says so or the XSD service maps it to
						// an XML schema element path; only roles with neither are kept. The same
						// rule is repeated in each helper below.
						if(!super.isCascadeDeleteRole(roleId)) {
							if(xsdService.getRoleXmlSchemaElementPath(roleId) == null) {
								return false;
							}
						}
						return true;
					}
				};
				
				if (!helper.deleteAll(entityId, hbSession, operationContext)) {
					entityErrors.add(entityId);
				}
			} else {
				final HQLPersistentEntityHelper helper= new HQLPersistentEntityHelper(this) {
					@Override
					public boolean isCascadeDeleteRole(String roleId) {
						if(!super.isCascadeDeleteRole(roleId)) {
							if(xsdService.getRoleXmlSchemaElementPath(roleId) == null) {
								return false;
							}
						}
						return true;
					}
				};

				if (!helper.deleteAll(entityId, hbSession, operationContext)) {
					entityErrors.add(entityId);
				}
			}
		} else {
			if (getLog().isDebugEnabled()) {
				logDebug("Deleting all rows of virtual entity table '"
						+ entityId + "' and all related entities recursively."); 
			}
			final VirtualEntityHelper helper= new VirtualEntityHelper(this) {

				@Override
				public boolean isCascadeDeleteRole(String roleId) {
					if(!super.isCascadeDeleteRole(roleId)) {
						if(xsdService.getRoleXmlSchemaElementPath(roleId) == null) {
							return false;
						}
					}
					return true;
				}
			};
			
			// The virtual deletion's result is not checked, so this path never adds to
			// entityErrors.
			helper.deleteAll(entityId, sessionContext);
		}

		if (getLog().isDebugEnabled()) {
			logDebug("Deletion done (" + (System.currentTimeMillis() - time) + " ms)");
		}
		if (!entityErrors.isEmpty()) {
			throw new RTXException("Unable to delete all rows of the following entities: "
					+ StringUtils.join(entityErrors, ", "));
		}
		
	}
	

    private List<Object> fetchEntityObjects(String entityId, String paramQualifier, Map operationContext, Map sessionContext, Session hbSession) throws RTXException {
    	// Beans passed in serviceId.entityBeans take priority and skip all key lookups.
    	Object[] entityBeans= BeanHelper.asObjectArray(operationContext.get(getId() + ".entityBeans")); 
    	if (!ArrayUtils.isEmpty(entityBeans)) {
    		if (getLog().isTraceEnabled()) {
    			logTrace("Found " + entityBeans.length + " entityBeans");
    		}
    		return Arrays.asList(entityBeans);
    	}
    	
		EntityKey key= new EntityKey(entityId, ms);
    	for (Iterator attrIter= key.getKeyAttributeIds().iterator(); attrIter.hasNext();) {
    		String attrId= (String) attrIter.next();
    		// Key values come from parameters named paramQualifier.attrId; when none are set the
    		// key is empty and an empty list is returned.
    		String[] keyValues= BeanHelper.asStringArray(operationContext.get(paramQualifier + "." + attrId));
    		if (getLog().isTraceEnabled()) {
    			logTrace("Entity beans fetching key condition: " + attrId + "=" + ArrayUtils.toString(keyValues));
    		}
    		key.setKeyAttributeValues(attrId, keyValues);
    	}
    	List<Object> result= new ArrayList<Object>();
		if (key.isEmpty()) {
    		return result;
    	}
    	if (dataProvider != null) {
        	// The key values are copied into a separate context under serviceId.attrId so the
        	// Query sees them while the operation context stays unchanged.
        	Map tempContext= new HashMap(operationContext);
        	for (Iterator attrIter= key.getKeyAttributeIds().iterator(); attrIter.hasNext();) {
        		String attrId= (String) attrIter.next();
        		tempContext.put(getId() + "." + attrId, key.getKeyAttributeValues(attrId));
        	}
        	Iterator iter= dataProvider.beanIterate(hbSession, tempContext, sessionContext);
        	while (iter.hasNext()) {
        		result.add(iter.next());
        	}
    	} else {
    		final VirtualEntityTable virtualEntityTable= new VirtualEntityTable(entityId, sessionContext, this);
        	// Without a Query, each key combination is looked up in the session-scoped virtual
        	// table and the lookup result is added as is.
        	for (Iterator<Map<String, Object>> iter= key.keyValuesIterator(false); iter.hasNext();) {
        		result.add(virtualEntityTable.findByKey(iter.next()));
        	}
    	}
    	return result;
    }
    
    /**
     * Works like fetchEntityObjects for a role's target entity, but without passed-in beans and
     * with role-qualified parameter names.
     */
    private List<Object> fetchTargetEntityObjects(String entityId, String roleId, Map operationContext, Map sessionContext, Session hbSession) throws RTXException {
		EntityKey key= new EntityKey(entityId, ms);
    	for (Iterator attrIter= key.getKeyAttributeIds().iterator(); attrIter.hasNext();) {
    		String attrId= (String) attrIter.next();
    		String[] keyValues= BeanHelper.asStringArray(operationContext.get(getId() + "." + roleId + "." + attrId));
    		if (getLog().isTraceEnabled()) {
    			logTrace("Target entity beans fetching key condition: " + attrId + "=" + ArrayUtils.toString(keyValues));
    		}
    		key.setKeyAttributeValues(attrId, keyValues);
    	}
    	List<Object> result= new ArrayList<Object>();
		if (key.isEmpty()) {
    		return result;
    	}
    	// With a session, targets are fetched by key through HQLPersistentEntityHelper instead of
    	// the unit's Query; a session only exists when a Query was given.
    	if (hbSession != null) {
    		return new HQLPersistentEntityHelper(this).fetchEntityObjects(key, hbSession);    		
    	} else {
    		final VirtualEntityTable virtualEntityTable= new VirtualEntityTable(entityId, sessionContext, this);
        	for (Iterator<Map<String, Object>> iter= key.keyValuesIterator(false); iter.hasNext();) {
        		result.add(virtualEntityTable.findByKey(iter.next()));
        	}
        	return result;
    	}
    }
    
	/**
	 * Releases the service resources; this service holds none.
	 */
	public void dispose() {
	}

}
