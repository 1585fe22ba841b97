/*
 * Checks a user name and password against a database through a configured HQL query, then stores
 * the user and group in the session context and returns the default module to open, or null when
 * login fails. The constructor reads the database id, the login query and the crypt algorithm from
 * the descriptor. If no database id is given, the Hibernate service stays null and performLogin
 * returns null on every call. performLogin reuses a transaction session found in the local context
 * if there is one, and opens its own otherwise. It compares the password with verifyPassword.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.CryptAlgorithm;
import com.cyderex.rtx.CryptAlgorithm2;
import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.core.AccessibleModules;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.CryptHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;

public class AuthenticationService extends AbstractDBService implements RTXAuthenticationService, RTXUncollectableService {

	private HibernateService hbService;
	protected String loginQuery;
	protected CryptAlgorithm cryptAlgorithm;

	public AuthenticationService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		String databaseId = DescriptorHelper.getChildValue(descr, "Database", true, this);
		if (StringUtils.isBlank(databaseId)) {
			// no database associated to the Security Service:
			// no Authentication service will be available
			getLog().error("Unable to determine the database mapping entities: User, Group, Module");
		} else {
			this.hbService = getHibernateService(databaseId);
			loginQuery = DescriptorHelper.getChildValue(descr, "LoginQuery", true, this);
			// If the helper yields null, verifyPassword falls back to a plain string comparison.
			cryptAlgorithm = CryptHelper.getCryptAlgorithm(DescriptorHelper.getChildValue(descr, "CryptAlgorithm", true, this));
		}
	}
	
	public String performLogin(String userName, String password,
			Map localContext, Map sessionContext) throws RTXException {
		if (hbService == null)
			// no database associated to the service: no authentication service available
			return null;
		if (localContext == null)
			localContext = new HashMap();
		if (sessionContext == null)
			sessionContext = new HashMap();
		List queryResult = Collections.EMPTY_LIST;
		Session session = null;
		boolean autoSession = false;
		try {
			// A session from an existing transaction sets autoSession, so commitAndClose receives
			// false and only a session opened here is passed with true.
			session = locateTransactionSession(hbService, localContext);
			if (session != null)
				autoSession = true;
			else
				session = openSession(hbService, localContext, sessionContext);
			// The query must bind a userName parameter and return rows laid out as userOid, stored
			// password, groupOid, moduleId and, optionally, a module domain name.
			Query query = session.createQuery(loginQuery);
			setQueryParameter(query, "userName", userName, "userName", hbService);
			queryResult = query.list();
		} catch (Throwable t) {
			throw new RTXException(t);
		} finally {
			commitAndClose(session, !autoSession);
		}
		if (!queryResult.isEmpty()) {
			// Only the first row is read; any further rows for the same user name are ignored.
			Object[] result = BeanHelper.asStringArray(queryResult.get(0));
			String savedPassword = (String)result[1];
			if (verifyPassword(password, savedPassword)) {
				String userOid = (String)result[0];
				String groupOid = (String)result[2];
				String moduleId = (String)result[3];
				if (userOid != null) {
					localContext.put("RENEW_SESSION", getManager().getConfiguration().getBooleanProperty("enableSessionRenewal"));
				    if (StringUtils.isBlank(moduleId))
				    	moduleId = "___nodefault___";
					logDebug(new StringBuffer().
						append("Authenticated userOid ").
						append(userOid).
						append(" with groupOid ").
						append(groupOid).
						append(" accessing default module ").
						append(moduleId).
						toString());
					sessionContext.put("UserCtxParam", userOid);
					sessionContext.put("GroupCtxParam", groupOid);
				    AccessibleModules.invalidate(sessionContext);
					((RTXJobManagerService)getManager().getService("_job.manager")).userLogin(sessionContext);
					// Example: with moduleId "home", whose domain maps to model "billing" while
					// the current model is "core", the result is "billing.home".
					if (getManager().getModelService().isSubModel() && result.length == 5) {
						// check if the default module is on a different sub-model
						// if so compose the fully qualified module name
						String moduleDomainName = (String)result[4];
						if (!StringUtils.isBlank(moduleDomainName)) {
							String modelId = getManager().getApplication().getModelId(moduleDomainName);
							if (!getManager().getModelService().getModelId().equals(modelId))
								return new StringBuffer(String.valueOf(modelId)).append(".").append(moduleId).toString();
						}
					}
					return moduleId;
				}
			}
		}
		return null;
	}
	
	/**
	 * Null inputs become empty strings. CryptAlgorithm2 performs its own verification. A plain
	 * CryptAlgorithm must encrypt the same input to the same output, because its result is
	 * compared with the stored value.
	 */
	private boolean verifyPassword(String password, String savedPassword) {
		if (password == null)
			password = "";
		if (savedPassword == null)
			savedPassword = "";
		if (cryptAlgorithm instanceof CryptAlgorithm2) {
			return ((CryptAlgorithm2)cryptAlgorithm).verify(password, savedPassword);
		} else if (cryptAlgorithm != null) {
			return cryptAlgorithm.encrypt(password).equals(savedPassword);
		}
		return password.equals(savedPassword);
	}

	/**
	 * Holds nothing to release, since performLogin closes its sessions on each call.
	 */
	public void dispose() {
		
	}
	
	/**
	 * Example: a parent qualifier "DB" and id "auth" give "DB[auth]".
	 */
	protected String getLogQualifier() {
		return new StringBuffer(String.valueOf(super.getLogQualifier()))
				.append("[").append(getId()).append("]")
				.toString();
	}

}
