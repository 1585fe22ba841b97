/*
 * Reads an operation's descriptor once into immutable flags, link-id lists and maps keyed by
 * result code, and then uses them around each execution. checkAccessRights gates the call by user
 * and role, which are kept in the session context. precomputeContext runs first: it propagates
 * parameters along the preceding links and runs the preceding collectors. computeNewContext runs
 * afterwards: it maps the result bean's resultCode to outgoing links, records link history and
 * propagates parameters. It then runs the following collectors. Collectors are other operation
 * services whose own decorator computes context from their result, and the status link id is saved
 * and restored around them.
 */
package com.cyderex.rtx.components;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.AbstractDecoratorService;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.links.LinkService;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.page.PageService;
import com.cyderex.rtx.security.AccessService;
import com.cyderex.rtx.security.CredentialsService;
import com.cyderex.rtx.security.PermissionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DefaultOperationDecoratorService extends AbstractDecoratorService
		implements OperationDecoratorService {

	/**
	 * Placeholder result passed to preceding links in precomputeContext, where this operation has
	 * produced no bean yet.
	 */
	private static final Object FAKE_RESULT_BEAN = new Object();

	private AccessService accessService;

	private boolean secure;

	private boolean localized;

	/**
	 * Even when this descriptor flag is false, access is still checked if the module context names
	 * a protected module.
	 */
	private boolean checkPermission;
	/**
	 * When null, checkAccessRights falls back to the module context's protected module id.
	 */
	private String protectedModuleId;

	private boolean ignoreMasterContainer;

	/**
	 * Stays null when MasterPage is absent or its ignore attribute is exactly "true".
	 */
	private String masterContainerId;

	private String parentContainerId;

	private boolean startsTransaction;

	private boolean ajax;
	
	/**
	 * Set from the descriptor in the constructor: enabled unless the element text is exactly
	 * "false", so a missing element means enabled.
	 */
	private boolean domainModelValidationEnabled;

	private List<String> secondaryIncomingFlowIds;
	private List<String> precedingIncomingFlowIds;

	/**
	 * Ids of operations executed before this one, and the union of their container parameter
	 * names, which getContainerParameterNames merges into this operation's own names.
	 */
	private List<String> precedingCollectorIds;
	private Set<String> precedingCollectorParamNames;
	private List<String> followingCollectorIds;

	/**
	 * All link ids per result code, transport links included; links without a resultCode attribute
	 * are stored under the empty string.
	 */
	private Map<String, List<String>> outgoingFlows;
	/**
	 * One non-transport link per result code; a later Link with the same code replaces an earlier
	 * one.
	 */
	private Map<String, String> primaryOutgoingFlows;
	private Set<String> outgoingDataFlows;
	private boolean linkHistoryRecorded;

	/**
	 * Built lazily; volatile so that the double-checked locking in getContainerParameterNames
	 * publishes a fully built set.
	 */
	private volatile Set<String> extendedContainerParamNames = null;

	public DefaultOperationDecoratorService(String id, RTXManager rtx,
			Element descr) throws RTXException {
		super(id, rtx, descr);
		this.accessService = rtx.getAccessService();
		this.secure = "true".equals(DescriptorHelper.getChildValue(descr,
				"Secure", true, this));
		this.localized = "true".equals(DescriptorHelper.getChildValue(descr,
				"Localized", false, this));
		this.checkPermission = "true".equals(DescriptorHelper.getChildValue(
				descr, "CheckPermission", true, this));
		this.protectedModuleId = DescriptorHelper.getChildValue(descr,
				"PermissionElement", false, this);
		Element masterConatinerElem = DescriptorHelper.getChild(descr,
				"MasterPage", false, this);
		if (masterConatinerElem != null) {
			this.ignoreMasterContainer = "true".equals(masterConatinerElem
					.attributeValue("ignore"));
			if (!this.ignoreMasterContainer) {
				this.masterContainerId = masterConatinerElem.getText();
			}
		}

		this.parentContainerId = DescriptorHelper.getChildValue(descr,
				"ParentContainer", true, this);
		this.startsTransaction = "true".equals(DescriptorHelper.getChildValue(
				descr, "StartsTransaction", false, this));
		this.ajax = "true".equals(DescriptorHelper.getChildValue(descr, "Ajax",
				false, this));
		// Splitting an empty string yields no tokens, so a missing element gives an empty list,
		// and "a||b" gives [a, b] because empty tokens are dropped.
		String secondaryLinkIds = StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(
				descr, "SecondaryIncomingLinks", false, this), "");
		this.secondaryIncomingFlowIds = Collections.unmodifiableList(Arrays
				.asList(StringUtils.split(secondaryLinkIds, "|")));
		String precedingLinkIds = StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(
				descr, "PrecedingIncomingLinks", false, this), "");
		this.precedingIncomingFlowIds = Collections.unmodifiableList(Arrays
				.asList(StringUtils.split(precedingLinkIds, "|")));
		this.precedingCollectorParamNames = new HashSet<String>();
		String collectors;
		this.precedingCollectorIds = new ArrayList<String>();
		// Each collector service is resolved while this one is still being constructed, so
		// collectors must already be available from the manager at that point.
		for (String collectorId : Arrays.asList(StringUtils.split((collectors = StringUtils
				.defaultIfEmpty(DescriptorHelper.getChildValue(descr,
						"PrecedingCollectors", false, this), "")), "|"))) {
			this.precedingCollectorIds.add(collectorId);
			this.precedingCollectorParamNames.addAll(rtx
					.getService(collectorId)
					.getAdapter(OperationDecoratorService.class)
					.getContainerParameterNames());
		}
		this.precedingCollectorIds = Collections
				.unmodifiableList((List<String>) this.precedingCollectorIds);
		this.precedingCollectorParamNames = Collections
				.unmodifiableSet((Set<String>) this.precedingCollectorParamNames);
		this.followingCollectorIds = Collections
				.unmodifiableList(Arrays.asList(StringUtils.split(
						(collectors = StringUtils.defaultIfEmpty(
								DescriptorHelper.getChildValue(descr,
										"FollowingCollectors", false, this),
								"")), "|")));
		this.outgoingFlows = new HashMap<String, List<String>>();
		this.primaryOutgoingFlows = new HashMap<String, String>();
		this.outgoingDataFlows = new HashSet<String>();
		// Example: Link "a" with resultCode ok plus Link "b" with resultCode ok and transport true
		// gives outgoingFlows {ok=[a, b]}, primaryOutgoingFlows {ok=a} and outgoingDataFlows {b}.
		Iterator<?> iter = descr.selectNodes("Outgoing/Link").iterator();
		while (iter.hasNext()) {
			Element linkElem = (Element) iter.next();
			String linkId = linkElem.getText();
			String resultCode = linkElem.attributeValue("resultCode", "");
			boolean transport = "true".equals(linkElem
					.attributeValue("transport"));
			List<String> linkIdsByResultCode = this.outgoingFlows
					.get(resultCode);
			this.outgoingFlows.get(resultCode);
			if (linkIdsByResultCode == null) {
				this.outgoingFlows.put(resultCode,
						linkIdsByResultCode = new ArrayList<String>());
			}
			linkIdsByResultCode.add(linkId);
			if (!transport) {
				this.primaryOutgoingFlows.put(resultCode, linkId);
			} else {
				this.outgoingDataFlows.add(linkId);
			}
		}
		// Each list is frozen before the map is wrapped, so neither the map nor its lists can
		// change after construction.
		for (Map.Entry<String, List<String>> entry : this.outgoingFlows
				.entrySet()) {
			entry.setValue(Collections.unmodifiableList(entry.getValue()));
		}
		this.outgoingFlows = Collections.unmodifiableMap(this.outgoingFlows);
		this.primaryOutgoingFlows = Collections
				.unmodifiableMap(this.primaryOutgoingFlows);
		this.outgoingDataFlows = Collections
				.unmodifiableSet(this.outgoingDataFlows);
		this.linkHistoryRecorded = "true".equals(DescriptorHelper
				.getChildValue(descr, "IsLinkHistoryRecorded", false, this));
		this.domainModelValidationEnabled = !"false".equals(DescriptorHelper
				.getChildValue(descr, "DomainModelValidationEnabled", false,
						this));
	}

	@Override
	protected String getContainerGroupTagName() {
		return "OperationParams";
	}

	@Override
	protected String getContainerTagName() {
		return "OperationParam";
	}

	/**
	 * Computes the union of the base names and the preceding collectors' names once; every later
	 * call returns that same unmodifiable set.
	 */
	@Override
	public Set<String> getContainerParameterNames() {
		if (this.extendedContainerParamNames == null) {
			synchronized (this) {
				if (this.extendedContainerParamNames == null) {
					final Set<String> names = new HashSet<String>();
					names.addAll(super
							.getContainerParameterNames());
					names
							.addAll(this.precedingCollectorParamNames);
					this.extendedContainerParamNames = Collections
							.unmodifiableSet(names);
				}
			}
		}
		return this.extendedContainerParamNames;
	}

	@Override
	public Set<String> getContainerParameterNames(NavigationContext context)
			throws RTXException {
		final RTXManager rtx = this.getManager();
		PageService pageService = null;
		PageService masterContainerService = null;
		final String startPageId = context.getStatus().getStartPageId();
		if (startPageId != null) {
			pageService = rtx.getPageService(startPageId);
		}
		if (pageService != null) {
			masterContainerService = pageService
					.getMasterPageService(context.getStatus().getModuleContext());
		}
		// With a master page the cached set is copied before names are added, so the shared cached
		// set stays untouched; without one, the cached set itself is returned.
		final Set<String> params = (masterContainerService != null) ? new HashSet<String>(
				this.getContainerParameterNames())
				: this.getContainerParameterNames();
		if (masterContainerService != null) {
			if (pageService != null) {
				// Adds the start page's names and then its master page's names, both resolved for
				// this request's context.
				params.addAll(pageService.getAdapter(DecoratorService.class)
						.getContainerParameterNames(context));
			}
			params.addAll(masterContainerService
					.getAdapter(DecoratorService.class)
					.getContainerParameterNames(context));
		}
		return params;
	}

	public boolean isSecure() {
		return this.secure;
	}

	public boolean isLocalized() {
		return this.localized;
	}

	public boolean isAjax() {
		return this.ajax;
	}
	
	@Override
	public boolean isDomainModelValidationEnabled() {
		return domainModelValidationEnabled;
	}

	public boolean isProtected() {
		return this.checkPermission;
	}

	public String getProtectedModuleId() {
		return this.protectedModuleId;
	}

	public boolean ignoreMasterPage() {
		return this.ignoreMasterContainer;
	}

	public String getMasterPageId() {
		return this.masterContainerId;
	}

	public String getParentContainerId() {
		return this.parentContainerId;
	}

	public boolean startsTransaction() {
		return this.startsTransaction;
	}

	public List<String> getSecondaryIncomingLinkIds() {
		return this.secondaryIncomingFlowIds;
	}

	public String getPrimaryOutgoingLink(final String resultCode) {
		return this.primaryOutgoingFlows.get(resultCode);
	}

	/**
	 * Returns at once when checkPermission finds nothing to check. A missing user id, or the id
	 * "0", makes the credentials service supply a user and role for the session. The role is then
	 * tested against the effective module. If it is refused, a valid group for the user replaces
	 * the session role, and PermissionException is thrown only when no such group exists.
	 */
	public void checkAccessRights(NavigationContext context)
			throws PermissionException, RTXException {
		final ScopedContext sessionContext = context.getSessionContext();
		final ModuleContext moduleContext = context.getStatus()
				.getModuleContext();
		if (!checkPermission(moduleContext)) {
			return;
		}

		String uid = sessionContext.getString("UserCtxParam");
		String gid = sessionContext.getString("RoleCtxParam");
		if (uid == null || uid.equals("0")) {
			final CredentialsService credentialsService = getManager()
					.getCredentialService();
			if (credentialsService != null) {
				final ImmutablePair<String, String> pair = credentialsService
						.getCredentials(context, getManager());
				if (pair != null) {
					sessionContext.set("UserCtxParam", pair.first);
					sessionContext.set("RoleCtxParam", pair.second);
				}
				// Re-read even when no pair was returned, so both values are whatever the session
				// holds afterwards.
				uid = sessionContext.getString("UserCtxParam");
				gid = sessionContext.getString("RoleCtxParam");
			}
		}
		// The descriptor's PermissionElement wins; otherwise the module context's id is used, and
		// it may still be null.
		String protectedModuleId = getProtectedModuleId();
		if (protectedModuleId == null && moduleContext != null) {
			protectedModuleId = moduleContext.getProtectedModuleId();
		}
		this.logDebug("Checking access grant for groupOid " + gid
				+ " to module " + protectedModuleId);
		if (!this.accessService.isAccessGranted(gid, protectedModuleId,
				context)) {
			this.logDebug("Trying changing group of useroid " + uid);
			String gid2;
			// The replacement group is written to RoleCtxParam, so later checks in the same
			// session use it directly.
			if (null == (gid2 = this.accessService.getValidGroupOid(uid,
					protectedModuleId, context))) {
				throw new PermissionException("Access denied", getId(),
						protectedModuleId);
			}
			this.logDebug("Found groupOid " + gid2
					+ " and reclassifying user");
			sessionContext.set("RoleCtxParam", gid2);
		}
	}

	/**
	 * A check is needed when the descriptor flag is true or the module context names a protected
	 * module.
	 */
	private boolean checkPermission(final ModuleContext moduleContext) {
		if (this.checkPermission) {
			return true;
		}
		if (moduleContext != null && moduleContext.getProtectedModuleId() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void precomputeContext(NavigationContext context)
			throws RTXException {
		final ScopedContext requestContext = context.getRequestContext();
		final List<Locale> userPreferredLocales = (List<Locale>) requestContext
				.get("USER_PREFERRED_LOCALES");
		// The locale is resolved from the user's preferred locales stored in the request, but only
		// when the service counts as localized for this context.
		if (LocalizationHelper.isServiceLocalized(this.getId(), context,
				getManager())) {
			getManager().getLocalizationService().getLocale(
					userPreferredLocales, context);
		}
		// Running profiles are stored in request scope before the preceding links and collectors
		// run.
		requestContext.set("RunningProfileCtxParam",
				getManager().getModelService().getRunningProfiles());
		if (!this.precedingIncomingFlowIds.isEmpty()) {
			for (String linkId : this.precedingIncomingFlowIds) {
				final LinkService linkService = getManager().getLinkService(
						linkId);
				final LinkInfo linkInfo = linkService.getLinkInfo(context);
				linkInfo.propagateOperationParameters(
						DefaultOperationDecoratorService.FAKE_RESULT_BEAN,
						context);
			}
		}
		if (!this.precedingCollectorIds.isEmpty()) {
			// Each collector's computeNewContext overwrites the status link id, so the current id
			// is saved here and restored after the loop; this cast and the one below it require a
			// modifiable status.
			String previousLinkId = context.getStatus().getLinkId();
			for (String collectorId : this.precedingCollectorIds) {
				final OperationService collector = getManager()
						.getOperationService(collectorId);
				Object bean = collector.execute(context);
				collector.getAdapter(OperationDecoratorService.class)
						.computeNewContext(bean, context);
			}
			((ModifiableNavigationStatus) context.getStatus())
					.setLinkId(previousLinkId);
		}
	}

	/**
	 * Does nothing when the bean has no resultCode. Otherwise it sets the status link id to the
	 * primary outgoing link for that code, or to "impl" when there is none. Example: resultCode
	 * "forward.orders" registers "orders.link" in the history if that service exists and is a
	 * landmark link, and "orders.enter" otherwise.
	 */
	@Override
	public void computeNewContext(final Object resultBean,
			final NavigationContext context) throws RTXException {
		final RTXManager rtx = this.getManager();
		try {
			final Object resultCodeObj = BeanHelper.getBeanProperty(resultBean,
					"resultCode", this);
			if (resultCodeObj == null) {
				return;
			}
			final String resultCode = resultCodeObj.toString();

			final String linkId = this.primaryOutgoingFlows.get(resultCode);
			final String contextLinkId = (linkId != null) ? linkId : "impl";
			((ModifiableNavigationStatus) context.getStatus())
					.setLinkId(contextLinkId);

			// History records the chosen link id and, if a service with that id exists, the link
			// service's following link.
			if (this.linkHistoryRecorded
					&& (context.getStatus() instanceof ModifiableNavigationStatus)) {
				((ModifiableNavigationStatus) context.getStatus())
						.registerOperationChainLink(contextLinkId);

				if (rtx.serviceExists(contextLinkId)) {
					final String followingLinkId = rtx.getLinkService(
							contextLinkId).getFollowingLink();
					if (followingLinkId != null) {
						((ModifiableNavigationStatus) context.getStatus())
								.registerOperationChainLink(followingLinkId);
					}
				}
			}

			if (resultCode.startsWith("forward.")) {
				final String forwardServiceId = StringUtils.removeStart(
						resultCode, "forward.");
				final String forwardLandmarkLinkId = forwardServiceId + ".link";

				if (context.getStatus() instanceof ModifiableNavigationStatus) {
					if (rtx.serviceExists(forwardLandmarkLinkId)
							&& rtx.getLinkService(forwardLandmarkLinkId)
									.getLinkInfo().isLandmarkLink()) {
						((ModifiableNavigationStatus) context.getStatus())
								.registerOperationChainLink(forwardLandmarkLinkId);
					} else {
						((ModifiableNavigationStatus) context.getStatus())
								.registerOperationChainLink(forwardServiceId
										+ ".enter");
					}
				}
			}

			// Only codes with outgoing links propagate parameters and run the following
			// collectors; every link for the code, transport ones included, gets the result bean.
			final List<String> flows = this.outgoingFlows.get(resultCode);
			if (flows != null) {
				for (String outFlowId : flows) {
					final LinkInfo linkInfo = rtx.getLinkService(outFlowId)
							.getLinkInfo(context);
					linkInfo.propagateOperationParameters(resultBean, context);
				}
				if (!this.followingCollectorIds.isEmpty()) {
					final String previousLinkId = context.getStatus()
							.getLinkId();
					for (String collectorId : this.followingCollectorIds) {
						final OperationService collector = rtx
								.getOperationService(collectorId);
						Object bean = collector.execute(context);
						collector.getAdapter(OperationDecoratorService.class)
								.computeNewContext(bean, context);
					}
					((ModifiableNavigationStatus) context.getStatus())
							.setLinkId(previousLinkId);
				}
			}
		} catch (RTXException re) {
			// Logs the cause when there is one, then rethrows the original exception unchanged;
			// only RTXException is caught here.
			Throwable t = re;
			if (re.getCause() != null) {
				t = re.getCause();
			}
			this.logError("Could not compute new context", t);
			throw re;
		}
	}

}
