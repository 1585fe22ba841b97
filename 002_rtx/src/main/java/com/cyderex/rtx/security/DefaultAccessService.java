/*
 * Decides whether a role may reach a protected model element, and finds a role through which a
 * user may reach one, using the AccessibleModules state located from the navigation context as a
 * cache. Each lookup first asks that cache. Only on a miss does it run the descriptor's configured
 * queries, with acond1 set to the role or user oid and acond2 to the module domain name, register
 * every returned row into the cache, and ask the cache again. In strict mode, getValidGroupOid
 * does no query of its own: it checks the session's RoleCtxParam through isAccessGranted.
 */
package com.cyderex.rtx.security;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.datasource.ComponentDataSourceService;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DefaultAccessService extends ComponentDataSourceService
        implements AccessService, UncollectableService {

    /**
     * Built in descriptor order from AccessQueries/Query. The second column of each row is a
     * protected element id granted to the role bound as acond1. Left unset when the constructor
     * finds no dataSourceModel.
     */
    private Query[] accessQueries;
    /**
     * Built in descriptor order from GroupQueries/Query. Each row is read as tuple[0] = group oid
     * and tuple[1] = element id, with the user oid bound as acond1.
     */
    private Query[] roleQueries;
    /**
     * Part of every cache key. It is bound as acond2 only when it is non-null.
     */
    private String modelElementDomainName;
    /**
     * Only the exact descriptor value "true" turns this on; any other value or a missing child
     * leaves it false.
     */
    private boolean strictModuleAccess;

    public DefaultAccessService(String id, RTXManager rtx, Element descr)
            throws RTXException {
        super(id, rtx, descr);
        this.modelElementDomainName = rtx.getModelService()
                .getModuleDomainName();
        // The flag and both query arrays are set only when a data source model exists. Otherwise a
        // warning is logged and they keep their defaults.
        if (dataSourceModel != null) {
            strictModuleAccess = "true".equals(DescriptorHelper.getChildValue(
                    descr, "StrictModuleAccess", false, this));
            List<?> accessQueryList = descr
                    .selectNodes("AccessQueries/Query");
            List<?> groupQueryList = descr.selectNodes("GroupQueries/Query");
            accessQueries = new Query[accessQueryList.size()];
            roleQueries = new Query[groupQueryList.size()];
            // Each array is sized to the nodes found, so an empty section gives a zero-length
            // array and no query runs for that kind of lookup.
            for (int i = 0; i < accessQueries.length; i++) {
                accessQueries[i] = createQuery(
                        (Element) accessQueryList.get(i));
            }
            for (int i = 0; i < roleQueries.length; i++) {
                roleQueries[i] = createQuery((Element) groupQueryList.get(i));
            }
        } else {
            getLog().warn(
                    "Unable to determine the database mapping entities: User, Role, ModelElement");
        }
    }

    @Override
    public String getModelElementDomainName() {
        return modelElementDomainName;
    }

    /**
     * Returns one group oid through which the user reaches the element, or null when there is no
     * data source, the user oid is blank, or no group is found.
     */
    @Override
    public String getValidGroupOid(String userOid,
            String protectedModelElementId, NavigationContext context)
            throws RTXException {
        if (getDataSource() == null || StringUtils.isBlank(userOid)) {
            return null;
        }

        if (strictModuleAccess) {
            // The role stored in the session at login is the only candidate here. A null or blank
            // role makes isAccessGranted return false, so the result is null.
            String roleOid = context.getString("RoleCtxParam",
                    Scope.SESSION);
            if (isAccessGranted(roleOid, protectedModelElementId, context)) {
                return roleOid;
            }
            return null;
        }

        AccessibleModules accessibleModelElements = AccessibleModules
                .locate(context);

        // If several groups are cached for the element, the one returned is whichever the set's
        // iterator yields first.
        Set<?> validRoleOids = accessibleModelElements.getValidGroupOids(
                modelElementDomainName, protectedModelElementId);
        if (validRoleOids != null && !validRoleOids.isEmpty()) {
            return (String) validRoleOids.iterator().next();
        }

        // On a miss, every group query is run and all of its rows are registered, covering the
        // user's other elements as well as the one requested.
        DataSourceSession dataSourceSession = null;
        try {
            dataSourceSession = getDataSource().openSession(
                    TransactionSupport.getTransactionHandler(context));
            for (int i = 0; i < roleQueries.length; i++) {
                logDebug("data-source query: " + roleQueries[i]);
                Query query = roleQueries[i];
                DefaultQueryContext queryContext = DefaultQueryContext
                        .createNew();
                queryContext.set("acond1", userOid);
                if (modelElementDomainName != null) {
                    queryContext.set("acond2", modelElementDomainName);
                }

                for (Iterator<?> iter = dataSourceSession.list(query,
                        queryContext).iterator(); iter.hasNext();) {
                    Object[] tuple = (Object[]) iter.next();
                    accessibleModelElements.registerAccessibleModule(
                            modelElementDomainName,
                            BeanHelper.asString(tuple[1]),
                            BeanHelper.asString(tuple[0]));
                }

            }
        } catch (Throwable e) {
            // Any failure, including errors, is wrapped. The finally block still closes the
            // session, and passes null when opening it failed.
            throw new RTXException(e);
        } finally {
            closeSession(dataSourceSession);
        }

        // The cache is read again after loading. If the element is still not registered for any
        // group, the result is null.
        Set<?> groupOids = accessibleModelElements.getValidGroupOids(
                modelElementDomainName, protectedModelElementId);
        if (groupOids != null && !groupOids.isEmpty()) {
            return (String) groupOids.iterator().next();
        }
        return null;
    }

    /**
     * The cache gives a three-way answer: ACCESS_GRANT, ACCESS_DENIED, or any other value, which
     * means unknown and leads to a query.
     */
    @Override
    public boolean isAccessGranted(String roleOid,
            String protectedModelElementId, NavigationContext context)
            throws RTXException {
        if (getDataSource() == null || StringUtils.isBlank(roleOid)) {
            return false;
        }

        AccessibleModules accessibleModelElements = AccessibleModules
                .locate(context);

        String accessResult = accessibleModelElements.isAccessGranted(
                modelElementDomainName, protectedModelElementId, roleOid);
        if ("ACCESS_GRANT".equals(accessResult)) {
            return true;
        }
        if ("ACCESS_DENIED".equals(accessResult)) {
            return false;
        }

        DataSourceSession dataSourceSession = null;
        try {
            dataSourceSession = getDataSource().openSession(
                    TransactionSupport.getTransactionHandler(context));
            for (int i = 0; i < accessQueries.length; i++) {
                logDebug("data-source query: " + accessQueries[i]);
                Query query = accessQueries[i];
                DefaultQueryContext queryContext = DefaultQueryContext
                        .createNew();
                queryContext.set("acond1", roleOid);
                if (modelElementDomainName != null) {
                    queryContext.set("acond2", modelElementDomainName);
                }

                for (Iterator<?> iter = dataSourceSession.list(query,
                        queryContext).iterator(); iter.hasNext();) {
                    String protectedModelElement = BeanHelper
                            .asString(BeanHelper.asStringArray(iter.next())[1]);
                    // Rows with a blank element id are skipped rather than registered.
                    if (!StringUtils.isBlank(protectedModelElement)) {
                        accessibleModelElements.registerAccessibleModule(
                                modelElementDomainName, protectedModelElement,
                                roleOid);
                    }
                }
            }
        } catch (Throwable e) {
            throw new RTXException(e);
        } finally {
            closeSession(dataSourceSession);
        }

        // The cache is read again now that this role's grants from every access query are
        // registered.
        accessResult = accessibleModelElements.isAccessGranted(
                modelElementDomainName, protectedModelElementId, roleOid);
        if ("ACCESS_GRANT".equals(accessResult)) {
            return true;
        }
        if ("ACCESS_DENIED".equals(accessResult)) {
            return false;
        }

        // When the answer is still unknown, the pair is recorded as unaccessible before returning
        // false. For example, if role "7" asks for "m1" and the queries return only "m2", then
        // "m2" is registered as accessible, "m1" as unaccessible, and the result is false.
        accessibleModelElements.registerUnaccessibleModule(
                modelElementDomainName, protectedModelElementId, roleOid);

        return false;
    }

}
