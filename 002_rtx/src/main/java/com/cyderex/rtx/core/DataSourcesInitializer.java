/*
 * Startup helper that makes sure every role in the security model has a stored instance of the
 * domain class named Role. initialize runs updateRoles. updateRoles reads the stored role names
 * through a session on that class's data source, collects the names that are missing, and passes
 * them to createRoles using the same session. Nothing happens when no Role class exists, and only
 * a warning is logged when the class has no data source mapping.
 */
package com.cyderex.rtx.core;

import com.google.common.collect.Sets;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.RoleModel;

import java.util.Set;

/**
 * Handles data sources initialization
 * 
 */
class DataSourcesInitializer {
    private static final Log LOG = LogFactory.getLog(DataSourcesInitializer.class);
    
    private final RTXManager rtx;

    public DataSourcesInitializer(RTXManager rtx) {
        this.rtx = rtx;
    }
    
    protected void initialize() throws RTXException, DataException {
        updateRoles();
    }

    /**
     * keep Role entity updated if role has been added in security model
     * 
     * @throws DataException
     * @throws RTXException
     */
    @SuppressWarnings("unchecked")
    private void updateRoles() throws RTXException, DataException {
        ModelService modelService = rtx.getModelService(); 
        Set<RoleModel> roles = modelService.getRoleModels();
        ClassModel roleClassModel = modelService.getDomainModel().getClassModel("Role");
        
        // A domain model without a Role class has nothing to synchronize, so the method returns
        // without logging.
        if (roleClassModel == null) {
            return;
        }

        if (roleClassModel.getDataSourceModel() == null) {
            LOG.warn(new StringBuilder("The domain-class ").append(roleClassModel.getNameAndId()).append(" in unmmaped").toString());
            return;
        }
        
        DataSource dataSource = DataSourceService.get(roleClassModel.getDataSourceModel(), rtx).getDataSource();
        

        QueryBuilder queryBuilder = QueryBuilder.from(roleClassModel.getId()).select(new String[]{"roleName"});
        DataSourceSession session = null; 
        try {
            session = dataSource.openSession();
            // A fresh query context is created for this single read, and the iterator is drained
            // fully before any role is created.
            ResultIterator<Object[]> it = session.iterate(queryBuilder.build(),DefaultQueryContext.createNew());

            Set<String> storedRoleNames = Sets.newHashSet();
            while (it.hasNext()) {
                Object[] value = it.next(); 
                // Stored values are converted with Beans.asString, so role models are matched
                // against them by name alone.
                storedRoleNames.add(Beans.asString(value[1]));
            }
            
            Set<String> rolesToCreate = Sets.newHashSet();  
            for (RoleModel roleModel : roles) {
                String roleName = roleModel.getName();
                if (!storedRoleNames.contains(roleName)) {
                     rolesToCreate.add(roleName);
                } 
            }
            // When every role already exists, no persister is built.
            if (!rolesToCreate.isEmpty()) {
                createRoles(rolesToCreate, session, roleClassModel);
            }
            
        } catch (DataException e) {
            // On a data or RTX failure the session is rolled back before the exception is
            // rethrown; the finally block then commits and closes any session that was opened.
            if (session != null) {
                session.rollback();
            }
            throw e;
        } catch (RTXException e) {
            if (session != null) {
                session.rollback();
            }
            throw e;
        } finally {
            if (session != null) {
                session.commit();
                session.close();
            }
        }
    }

    /**
     * Creates an instance of the role class for each of the given role names.
     * 
     * @param roleNames
     * @param session
     * @param roleClassModel
     * @throws RTXException 
     * @throws DataException 
     */
    @SuppressWarnings("unchecked")
    public void createRoles(Set<String> roleNames, DataSourceSession session, ClassModel roleClassModel) throws RTXException, DataException {
        AttributeModel roleNameAttribute = roleClassModel.getAttributeModel("roleName");
        // A single persister for the Role class writes one new instance per name, setting only the
        // roleName attribute.
        ClassPersister classPersister = session.createPersister(roleClassModel, null);
        for (String roleName : roleNames) {
            ClassData classData = new ClassData();
            classData.set(roleNameAttribute, roleName);
            classPersister.create(classData);
        }
    }
}
