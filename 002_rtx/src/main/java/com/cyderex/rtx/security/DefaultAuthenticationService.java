/*
 * Authenticates users against the component's data source and builds the UserIdentity for a
 * session. A password login runs the configured login query by user name and verifies the stored
 * password with the User password attribute's crypt algorithm. It then writes the user and role
 * oids into session scope, resets the AccessibleModules state, tells the job manager about the
 * login, loads the full User bean, and fills the identity with role names and the remaining user
 * attributes. A token login finds the User by its token attribute, checks it with
 * AuthorizationTokens, and then reuses the password path with the password check turned off.
 */
package com.cyderex.rtx.security;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.data.crypto.CryptAlgorithm;
import com.cyderex.data.crypto.CryptAlgorithm2;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.datasource.ComponentDataSourceService;
import com.cyderex.rtx.jobs.JobManagerService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Hibernate;

public class DefaultAuthenticationService extends ComponentDataSourceService
		implements AuthenticationService, UncollectableService {

	/**
	 * Attribute ids that are not copied onto the identity by serializeOtherProperties.
	 */
	private final static Set<String> RESERVED_ATTRIBUTES_IDS = new HashSet<String>();
	static {
		RESERVED_ATTRIBUTES_IDS.add("userName");
		RESERVED_ATTRIBUTES_IDS.add("password");
		RESERVED_ATTRIBUTES_IDS.add("token");
	}

	/**
	 * Run with acond1 = user name. Its first row's columns are read by position in performLogin.
	 */
	private final Query loginQuery;
	private final ClassModel userClassModel;
	private final AttributeModel usernameAttribute;
	/**
	 * Besides naming the stored property, this attribute supplies the crypt algorithm used by
	 * verifyPassword.
	 */
	private final AttributeModel passwordAttribute;

	public DefaultAuthenticationService(String id, RTXManager rtx,
			Element descr) throws RTXException {
		super(id, rtx, descr);
		userClassModel = getModelService().getDomainModel().getClassModel(
				"User");
		usernameAttribute = userClassModel.getAttributeModel("userName");
		passwordAttribute = userClassModel.getAttributeModel("password");
		loginQuery = createQuery(DescriptorHelper.getChild(descr, "Query", true, this));
		if (getDataSource() == null) {
			getLog().error(
					"Unable to determine the database mapping entities: User, Role, ModelElement");
		}
	}

	@Override
	public UserIdentity performLogin(String userName, String password,
			NavigationContext context) throws RTXException {
		return performLogin(userName, password, context, true);
	}

	/**
	 * checkPassword is false only for the token login, which has already identified the user.
	 */
	private UserIdentity performLogin(String userName, String password,
			NavigationContext context, boolean checkPassword) throws RTXException {
		if (getDataSource() == null) {
			return null;
		}
		List<?> queryResult = Collections.emptyList();
		DataSourceSession session = null;
		try {
			session = getDataSource().openSession(
					TransactionSupport.getTransactionHandler(context));
			DefaultQueryContext defaultQueryContext = DefaultQueryContext
					.createNew();
			defaultQueryContext.set("acond1", userName);
			queryResult = session.list(loginQuery, defaultQueryContext);
			Object userBean = null;
			// An unknown user name returns null before any session value is written.
			if (queryResult.isEmpty()) {
				return null;
			}

			// Columns are read by position: 0 user oid, 1 stored password, 2 optional role oid, 3
			// optional default element id, 4 optional element domain name. For example, a 3-column
			// row leaves modelElementId null, which later becomes "___nodefault___".
			Object[] result = BeanHelper
					.asStringArray(queryResult.get(0));
			String userOid = (String) result[0];
			String savedPassword = (String) result[1];
			// The password is verified before the user oid is checked for null, so a wrong
			// password returns null either way.
			if (checkPassword && !verifyPassword(password, savedPassword)) {
				return null;
			}
			String roleOid = (result.length > 2 ? (String) result[2] : null);
			String modelElementId = (result.length > 3 ? (String) result[3]
					: null);

			if (userOid == null) {
				return null;
			}

			// Request-scoped flag whose value comes from the enableSessionRenewal configuration
			// property, false when unset.
			context.set("RENEW_SESSION", getManager().getConfiguration().getBooleanProperty("enableSessionRenewal",
										false), Scope.REQUEST);
			if (StringUtils.isBlank(modelElementId)) {
				modelElementId = "___nodefault___";
			}
			logDebug("Authenticated userOid "
					+ userOid
					+ " with groupOid "
					+ roleOid
					+ " accessing default module "
					+ modelElementId);
			// RoleCtxParam is the value DefaultAccessService reads in strict module access mode.
			context.set("UserCtxParam", userOid, Scope.SESSION);
			context.set("RoleCtxParam", roleOid, Scope.SESSION);
			// Drops the access cache state for this context, which both DefaultAccessService
			// lookups fill. This keeps grants cached before the login from being reused for the
			// new user.
			AccessibleModules.invalidate(context);
			((JobManagerService) getManager().getService(
													"_job.manager")).userLogin(context.getSessionContext());

			// Only in a sub-model, and only for a 5-column row with a non-blank domain name
			// mapping to a different model id, is the identity's module qualified with that model.
			// For example, model id "m2" and element "home" give "m2.home".
			if (getManager().getModelService().isSubModel() &&
				result.length == 5) {
				String modelElementDomainName = (String) result[4];
				if (!StringUtils.isBlank(modelElementDomainName)) {
					String modelId = getManager().getApplication()
																			 .getModelId(modelElementDomainName);
					if (!getManager().getModelService().getModelId().equals(modelId)) {
						if (userBean == null) {
							try {
								// NumberUtils.toInt turns a non-numeric oid into 0.
								userBean = getUserBean(NumberUtils.toInt(userOid),
										context, session);
							} catch (Exception e) {
								throw new RTXException(
													   "Unable to retrieve the user data from the db", e);
							}
						}
						UserIdentity userIdentity = new UserIdentity(userName, "", modelId + "." + modelElementId, getRoles(
																															  context, userBean));
						try {
							serializeOtherProperties(userBean, userIdentity,
																			 userClassModel, getModelService());
						} catch (Exception e) {
							throw new RTXException("Unable to create the user identity bean",
														 e);
						}
						return userIdentity;
					}
				}
			}

			if (userBean == null) {
				try {
					userBean = getUserBean(NumberUtils.toInt(userOid), context,
										   session);
				} catch (Exception e) {
					throw new RTXException(
										   "Unable to retrieve the user data from the db", e);
				}
			}
			// The identity is given an empty password. Its roles are the role names of the loaded
			// User bean.
			UserIdentity userIdentity = new UserIdentity(userName, "", modelElementId, getRoles(
																													context, userBean));
			try {
				serializeOtherProperties(userBean, userIdentity, userClassModel,
										 getModelService());
			} catch (Exception e) {
				throw new RTXException("Unable to create the user identity bean",
									   e);
			}
			return userIdentity;
		} catch (Throwable e) {
			// Every failure, including the RTXExceptions raised above, is wrapped once more. The
			// session is closed in the finally block on every path.
			throw new RTXException(e);
		} finally {
			closeSession(session);
		}
	}

	@Override
	public UserIdentity performLoginWithAuthorizationToken(String token,
			NavigationContext context) throws RTXException {
		if (getDataSource() == null) {
			return null;
		}
		ModelService ms = getManager().getModelService();
		Object userBean = null;
		DataSourceSession session = null;
		try {
			session = getDataSource().openSession(
					TransactionSupport.getTransactionHandler(context));
			// Looks up the user by token. A missing user or a token that AuthorizationTokens
			// rejects returns null without any login side effects.
			userBean = getUserBean(token, context, session);
			if (userBean == null) {
				return null;
			}
			if (!AuthorizationTokens.hasValidToken(userBean, this)) {
				return null;
			}
			String userName = BeanHelper.asString(BeanHelper.getBeanProperty(
					userBean, usernameAttribute.getPropertyName(), ms));
			String password = BeanHelper.asString(BeanHelper.getBeanProperty(
					userBean, passwordAttribute.getPropertyName(), ms));
			// Reuses the password login path with the stored user name and the check turned off,
			// so it sets the same session values and job-manager notification.
			UserIdentity userIdentity = performLogin(userName, password, context, false);
			userIdentity.setToken(token);
			try {
				// Copies the attributes of the user found by token onto the identity, on top of
				// those already set by performLogin.
				serializeOtherProperties(userBean, userIdentity, userClassModel,
						getModelService());
				return userIdentity;
			} catch (Exception e) {
				throw new RTXException(
						"Unable to create the user identity", e);
			}
		} catch (Exception e) {
			throw new RTXException("Unable to retrieve the user data from the db", e);
		} finally {
			closeSession(session);
		}
	}

	/**
	 * Reads role names through the User2Role association, in the collection's iteration order.
	 * Hibernate.initialize loads the collection while the session is still open. A null bean or a
	 * null collection gives an empty array.
	 */
	private String[] getRoles(NavigationContext context, Object userBean)
			throws RTXException {
		ModelService ms = getManager().getModelService();
		DomainModel dm = ms.getDomainModel();
		if (userBean == null) {
			return new String[0];
		}
		Collection<?> roles = (Collection<?>) BeanHelper.getBeanProperty(
				userBean,
				dm.getAssociationRoleModel("User2Role").getPropertyName(), ms);
		Hibernate.initialize(roles);
		if (roles == null) {
			return new String[0];
		}
		String[] roleNames = new String[roles.size()];
		int index = 0;
		AttributeModel roleNameAttributeModel = dm
				.getAttributeModel("roleName");
		for (Object bean : roles) {
			roleNames[index] = BeanHelper.asString(BeanHelper.getBeanProperty(
					bean, roleNameAttributeModel.getPropertyName(), ms));
			index++;
		}
		return roleNames;
	}

	/**
	 * For each User attribute whose id is not reserved, the value is read as a string and set on
	 * the identity. The field name is made valid with ClassHelper, and the XSD type is mapped from
	 * the attribute's type name.
	 */
	private static void serializeOtherProperties(Object user,
			UserIdentity userIdentity, ClassModel userClass, ModelService ms)
			throws Exception {
		for (AttributeModel attribute : userClass.getAttributes()) {
			if (!RESERVED_ATTRIBUTES_IDS.contains(attribute.getId())) {
				String attributeValue = BeanHelper.asString(BeanHelper
						.getBeanProperty(user, attribute.getPropertyName(), ms));
				JsonDocumentUtils.setValue(userIdentity, ClassHelper.toValidFieldName(attribute.getName()),
						XsdBaseType.getByWebMlType(attribute.getType().name()),
						attributeValue);
			}
		}
	}

	private Object getUserBean(int userOid, NavigationContext context,
			DataSourceSession dataSourceSession) throws Exception {
		try {
			// At most one User is fetched, matched by the userOidCond key condition with
			// kcond1.userOID bound to the numeric oid.
			QueryBuilder queryBuilder = QueryBuilder.from("User").maxResults(1);
			queryBuilder.selector().keyCondition("kcond1", "userOidCond");
			ResultIterator<Object> iterator = dataSourceSession.iterate(queryBuilder.build(),
					DefaultQueryContext.createNew().set("kcond1.userOID",
																							userOid));
			return iterator.hasNext() ? iterator.next() : null;
		} catch (Exception e) {
			throw e;
		}
	}

	private Object getUserBean(String token, NavigationContext context,
			DataSourceSession dataSourceSession) throws Exception {
		try {
			// At most one User is fetched, matched by the authorizationTokenCond condition on the
			// token attribute.
			QueryBuilder queryBuilder = QueryBuilder.from("User").maxResults(1);
			queryBuilder.selector()
			.attributeCondition("acond1", "authorizationTokenCond")
			.attribute(new String[] { "token" });
			ResultIterator<Object> iterator = dataSourceSession
			.iterate(queryBuilder.build(), DefaultQueryContext
					.createNew().set("acond1", token));
			return iterator.hasNext() ? iterator.next() : null;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Null inputs are compared as empty strings. A CryptAlgorithm2 verifies the password itself;
	 * any other algorithm encrypts the plain password and compares the result with the stored
	 * value; with no algorithm, the plain strings are compared.
	 */
	private boolean verifyPassword(String password, String savedPassword) {
		if (password == null) {
			password = "";
		}
		if (savedPassword == null) {
			savedPassword = "";
		}
		CryptAlgorithm cryptAlgorithm = passwordAttribute.getCryptAlgorithm();
		if (cryptAlgorithm instanceof CryptAlgorithm2) {
			return ((CryptAlgorithm2) cryptAlgorithm).verify(password,
					savedPassword);
		} else if (cryptAlgorithm != null) {
			return cryptAlgorithm.encrypt(password).equals(savedPassword);
		} else {
			return password.equals(savedPassword);
		}
	}
}
