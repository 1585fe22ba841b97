/*
 * Decides whether a user's group may enter a protected module by running HQL queries read from the
 * service descriptor, and caches the outcomes in an AccessibleModules object located in the
 * session context. If the descriptor names no database, hbService stays null, and both lookups
 * then return null or false without querying. getValidGroupOid and isAccessGranted each check the
 * cache first, then run their queries and register every returned pair, then check the cache
 * again. Each reuses the session of an ongoing transaction when one is found, and otherwise opens
 * its own session.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXAccessService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.core.AccessibleModules;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Implementation of an {@link RTXAccessService}.
 */
public class AccessService extends AbstractDBService implements RTXAccessService, RTXUncollectableService {

    private HibernateService hbService;

    private String[] accessQueries;

    private String[] groupQueries;

    private String userOIDAttributeId;

    private String groupOIDAttributeId;
    
    private String moduleDomainName;
    
    private boolean strictModuleAccess;
    
    public AccessService(String id, RTXManager mgr, Element descr) throws RTXException{
        super(id, mgr, descr);
        moduleDomainName = mgr.getModelService().getModuleDomainName();
        String databaseId = DescriptorHelper.getChildValue(descr, "Database", true, this);
        if( !StringUtils.isBlank(databaseId) ){
            hbService = getHibernateService(databaseId);
            // Strict mode is on only when the child value is exactly "true"; a missing or other
            // value leaves it off.
            strictModuleAccess = "true".equals(DescriptorHelper.getChildValue(descr, "StrictModuleAccess", false, this));
            List accessQueryList = descr.selectNodes("AccessQueries/Query");
            List groupQueryList = descr.selectNodes("GroupQueries/Query");
            accessQueries = new String[accessQueryList.size()];
            groupQueries = new String[groupQueryList.size()];
            for(int i=0; i < accessQueries.length; i++)
                accessQueries[i] = ((Element)accessQueryList.get(i)).getText();
            for(int i=0; i < groupQueries.length; i++)
                groupQueries[i] = ((Element)groupQueryList.get(i)).getText();
            // The first key attribute of the User and Group entities gives the Java type and
            // Hibernate type that setQueryParameter uses to convert the OID strings bound into the
            // queries.
            userOIDAttributeId = (String)mgr.getModelService().getKeyAttributeIds("User").get(0);
            groupOIDAttributeId = (String)mgr.getModelService().getKeyAttributeIds("Group").get(0);
        }else{
            getLog().warn("Unable to determine the database mapping entities: User, Group, Module");
        }
    }

    public String getModuleDomainName(){
        return moduleDomainName;
    }

    public String getValidGroupOid(String userOid, String protectedModuleId, Map localContext, Map sessionContext) throws RTXException {
        if (hbService == null || StringUtils.isBlank(userOid)) {
            return null;
        }

        // In strict mode only the group stored in the session under "GroupCtxParam" is tested, and
        // the user's other groups are never looked up.
        if(strictModuleAccess){
        	String groupOid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
        	if(isAccessGranted(groupOid, protectedModuleId, localContext, sessionContext))
        		return groupOid;
        	else
        		return null;
        }

        AccessibleModules accessibleModules = AccessibleModules.locate(sessionContext);
        Set validGroupOids = accessibleModules.getValidGroupOids(moduleDomainName, protectedModuleId);
        // When several groups are valid, the one returned is whichever the set's iterator yields
        // first.
        if(validGroupOids != null && !validGroupOids.isEmpty())
        	return (String)validGroupOids.iterator().next();

        boolean inTransaction = false;
        Session hbSession = null;
        try {
            hbSession = locateTransactionSession(hbService, localContext);
            if (hbSession != null) {
                inTransaction = true;
            } else {
                // No transaction session was found, so this call owns the new session and must
                // finish it in the finally block.
                hbSession = openSession(hbService, localContext, sessionContext);
            }
            for(int i=0; i < groupQueries.length; i++){
                logDebug(new StringBuffer("HQL query: ").append(groupQueries[i]).toString());
                Query query = hbSession.createQuery(groupQueries[i]);
                setQueryParameter(query, "userOid", userOid, userOIDAttributeId, hbService);
                if(moduleDomainName != null)
                    setQueryParameter(query, "moduleDomainName", moduleDomainName, "moduleDomainName", hbService);
                for(Iterator iter = query.iterate(); iter.hasNext();){
                	// Each row of a group query must select the group OID at index 0 and the
                	// module id at index 1, since they are registered in that order.
                	Object[] tuple = (Object[])iter.next();
                    accessibleModules.registerAccessibleModule(moduleDomainName, BeanHelper.asString(tuple[1]), BeanHelper.asString(tuple[0]));
                }
            }
        } catch (Throwable e) {
            // Any failure, including a type conversion error, is wrapped in an RTXException, and
            // the finally block still runs.
            throw new RTXException(e);
        } finally {
            // Commits and closes only a session this call opened; a session owned by a transaction
            // is left to its owner.
            commitAndClose(hbSession, !inTransaction);
        }
        // The cache is read again so that the pairs just registered by the queries are taken into
        // account.
        Set groupOids = accessibleModules.getValidGroupOids(moduleDomainName, protectedModuleId);
        if(groupOids != null && !groupOids.isEmpty())
        	return (String)groupOids.iterator().next();

        return null;
        
    }

    public boolean isAccessGranted(String groupOid, String protectedModuleId, Map localContext, Map sessionContext) throws RTXException {
        if(hbService == null || StringUtils.isBlank(groupOid))
            return false;

        AccessibleModules accessibleModules = AccessibleModules.locate(sessionContext);
        String accessResult = accessibleModules.isAccessGranted(moduleDomainName, protectedModuleId, groupOid);
        if("ACCESS_GRANT".equals(accessResult))
        	return true;
        else if("ACCESS_DENIED".equals(accessResult))
        	return false;
        
        boolean inTransaction = false;
        Session hbSession = null;
        try {
            hbSession = locateTransactionSession(hbService, localContext);
            if (hbSession != null) {
                inTransaction = true;
            } else {
                hbSession = openSession(hbService, localContext, sessionContext);
            }
            for(int i=0; i < accessQueries.length; i++){
                logDebug(new StringBuffer("HQL query: ").append(accessQueries[i]).toString());
                Query query = hbSession.createQuery(accessQueries[i]);
                setQueryParameter(query, "groupOid", groupOid, groupOIDAttributeId, hbService);
                if(moduleDomainName != null)
                    setQueryParameter(query, "moduleDomainName", moduleDomainName, "moduleDomainName", hbService);
                for(Iterator j = query.iterate(); j.hasNext();){	
                	// Each row of an access query is one module id; blank ids are skipped, and
                	// every other id is registered for the given group.
                	String protectedModule = BeanHelper.asString(j.next());
                	if(!StringUtils.isBlank(protectedModule))
                		accessibleModules.registerAccessibleModule(moduleDomainName, protectedModule, groupOid);
                }
            }
        } catch (Throwable e) {
            throw new RTXException(e);
        } finally {
            commitAndClose(hbSession, !inTransaction);
        }
        
        accessResult = accessibleModules.isAccessGranted(moduleDomainName, protectedModuleId, groupOid);
        if("ACCESS_GRANT".equals(accessResult))
        	return true;
        else if("ACCESS_DENIED".equals(accessResult))
        	return false;
        
        // When even the fresh query results give no verdict, the module is recorded as
        // unaccessible for this group, and false is returned.
        accessibleModules.registerUnaccessibleModule(moduleDomainName, protectedModuleId, groupOid);
        return false;
    }
    
    /**
	 * Disposes the RTX service.
	 */
	public void dispose() {}

    protected String getLogQualifier() {
        // Appends the service id in brackets to the inherited qualifier; String.valueOf turns a
        // null qualifier into the text "null".
        return new StringBuffer(String.valueOf(super.getLogQualifier())).append("[").append(getId()).append("]").toString();
    }
}
