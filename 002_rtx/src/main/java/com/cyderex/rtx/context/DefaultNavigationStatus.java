/*
 * Holds the mutable state of one navigation step: logic path, module contexts, link ids, start
 * page, operation chain history, propagated parameter names, ajax flags, page target, conditions,
 * multi-page state and the broken-chain flag. Setters normalise their input: a blank logic path is
 * rejected, a blank link id is ignored, an empty start page becomes null and a null module context
 * becomes an empty one. createWorkingCopy builds a new instance and fillStatus copies state into
 * it, giving the copy its own module-context copies and its own sets. set(NavigationStatus) pulls
 * the same values from any NavigationStatus through its getters.
 */
package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MultiPageManagerService;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The default implementation of the {@link NavigationStatus}.
 */
public class DefaultNavigationStatus implements ModifiableNavigationStatus {

	/*
	 * Instance fields
	 */

	private String               logicPath;
	private ModuleContext        moduleContext;
	private String               linkId;
	private ScopedId             actualPageTargetRef;
	private String               conditions;
	private String               startPage;
	private ModuleContext        startModuleContext;
	/**
	 * Starts empty and is never null, because setOperationChainLinks always assigns a fresh set. A
	 * LinkedHashSet keeps links in registration order and drops duplicates.
	 */
	private Set<String>          operationChainLinkHistory  = new LinkedHashSet<>();
	/**
	 * Stays null until a non-empty set is given to setOperationPropagatedParams or
	 * registerOperationPropagatedParams is called. The getter passes that null on.
	 */
	private Set<String>          operationPropagatedParams;
	private boolean              ajax;
	private boolean              ajaxRefresh;
	private MultiPageManagerService.MultiPageState multiPageState;
	private boolean              brokenChain;

	/*
	 * Constructors
	 */

	/**
	 * Construct an empty {@code DefaultNavigationStatus} instance.
	 */
	protected DefaultNavigationStatus() {
	}

	/*
	 * Public methods
	 */

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLogicPath(String logicPath) {
		// isBlank is true for null, "" and whitespace-only text, so each of these throws. Because
		// set(NavigationStatus) calls this setter, that method also needs a source with a
		// non-blank logic path.
		if (StringUtils.isBlank(logicPath)) {
			throw new IllegalArgumentException("Invalid blank logicPath parameter");
		}
		this.logicPath = logicPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLogicPath() {
		return logicPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModuleContext getModuleContext() {
		return moduleContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setModuleContext(ModuleContext moduleContext) {
		// After any call the field is non-null, since a null argument becomes
		// ModuleContext.provideEmpty(). Before the first call the field is still null.
		if (moduleContext == null) {
			moduleContext = ModuleContext.provideEmpty();
		}
		this.moduleContext = moduleContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLinkId() {
		return linkId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLinkId(String linkId) {
		// blank link ids are silently ignored
		if (!StringUtils.isBlank(linkId)) {
			// A blank id keeps the previous link id, so this setter cannot clear it.
			this.linkId = linkId;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setStartPageId(String startPage) {
		// defaultIfEmpty maps only null and "" to null. A whitespace-only id such as " " is stored
		// unchanged.
		this.startPage = StringUtils.defaultIfEmpty(startPage, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStartPageId() {
		return startPage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setStartModuleContext(ModuleContext startModuleContext) {
		this.startModuleContext = startModuleContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModuleContext getStartModuleContext() {
		return startModuleContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getOperationChainLinkHistory() {
		// The result is a read-only view of the live set, so it shows links registered after the
		// call.
		return Collections.unmodifiableSet(operationChainLinkHistory);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerOperationChainLink(String linkId) {
		// The history skips blank ids and ids ending in ".redirect", "validation-failed" or
		// "impl". For example, "order.redirect" is not recorded, while "order.save" is added once.
		if (!(StringUtils.isBlank(linkId) || linkId.endsWith(".redirect") || linkId.endsWith("validation-failed") || linkId.endsWith("impl"))) {
			operationChainLinkHistory.add(linkId);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOperationChainLinks(Set<String> linkIds) {
		if (linkIds != null) {
			// Copies into a new set, so later changes to the caller's set do not reach this
			// status. The caller's iteration order is kept.
			operationChainLinkHistory = new LinkedHashSet<>(linkIds);
		} else {
			operationChainLinkHistory = new LinkedHashSet<>();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getOperationPropagatedParams() {
		if (operationPropagatedParams != null) {
			return Collections.unmodifiableSet(operationPropagatedParams);
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerOperationPropagatedParams(Set<String> paramNames) {
		// The set is created lazily on first registration. Registering an empty set therefore
		// leaves an empty set rather than null, unlike setOperationPropagatedParams.
		if (this.operationPropagatedParams == null) {
			this.operationPropagatedParams = new HashSet<>();
		}
		// A null argument throws NullPointerException from addAll, after the empty set has already
		// been created.
		this.operationPropagatedParams.addAll(paramNames);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOperationPropagatedParams(Set<String> paramNames) {
		// Null and empty inputs both reset the field to null, so the getter never returns an empty
		// set after this call.
		if (paramNames != null && !paramNames.isEmpty()) {
			this.operationPropagatedParams = new HashSet<>(paramNames);
		} else {
			this.operationPropagatedParams = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAjax() {
		return ajax;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAjaxRefresh() {
		return ajaxRefresh;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAjax(boolean ajax) {
		this.ajax = ajax;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAjaxRefresh(boolean ajaxRefresh) {
		this.ajaxRefresh = ajaxRefresh;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setActualPageTargetRef(ScopedId scopedId) {
		this.actualPageTargetRef = scopedId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ScopedId getActualPageTargetRef() {
		return actualPageTargetRef;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getConditions() {
		return conditions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConditions(String conditions) {
		this.conditions = conditions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMultiPageState(MultiPageManagerService.MultiPageState multiPageState) {
		this.multiPageState = multiPageState;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MultiPageManagerService.MultiPageState getMultiPageState() {
		return multiPageState;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBrokenChain(boolean brokenChain) {
		this.brokenChain = brokenChain;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBrokenChain() {
		return brokenChain;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DefaultNavigationStatus createWorkingCopy() {
		// Uses the protected constructor and fills the new instance through fillStatus.
		DefaultNavigationStatus copy = new DefaultNavigationStatus();
		fillStatus(copy);
		return copy;
	}

	/**
	 * Fill the {@code NavigationStatus} argument with the content of this {@code NavigationStatus}.
	 * 
	 * @param status the {@code NavigationStatus} instance
	 */
	protected void fillStatus(DefaultNavigationStatus status) {
		// The blank checks skip setters that would throw (logic path) or do nothing (link id).
		// Those fields then stay null in the copy.
		if (!StringUtils.isBlank(linkId)) {
			status.setLinkId(linkId);
		}
		if (!StringUtils.isBlank(logicPath)) {
			status.setLogicPath(logicPath);
		}
		// The copy gets its own ModuleContext via createCopy. A null moduleContext becomes the
		// empty context in the copy through setModuleContext, while a null start module context
		// stays null.
		status.setModuleContext(moduleContext != null ? moduleContext.createCopy() : null);
		status.setStartModuleContext(startModuleContext != null ? startModuleContext.createCopy() : null);
		status.setStartPageId(startPage);
		// Both setters allocate new sets, so the copy and the original never share a set.
		status.setOperationChainLinks(this.operationChainLinkHistory);
		status.setOperationPropagatedParams(this.operationPropagatedParams);
		// These fields are assigned directly, so the target ref, conditions and multi-page state
		// objects are shared by reference with the copy.
		status.ajax = this.ajax;
		status.ajaxRefresh = this.ajaxRefresh;
		status.actualPageTargetRef = actualPageTargetRef;
		status.conditions = conditions;
		status.multiPageState = multiPageState;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void set(NavigationStatus status) {
		// Steps run in this order, so a blank source logic path throws at the next line after the
		// link id has already been updated. A blank source link id keeps this status's current
		// link id.
		setLinkId(status.getLinkId());
		setLogicPath(status.getLogicPath());
		// Unlike fillStatus, the source's module contexts are stored by reference, not copied.
		setModuleContext(status.getModuleContext());
		setStartModuleContext(status.getStartModuleContext());
		setStartPageId(status.getStartPageId());
		// The source returns a view, and setOperationChainLinks copies it into a new set.
		setOperationChainLinks(status.getOperationChainLinkHistory());
		setOperationPropagatedParams(status.getOperationPropagatedParams());
		setAjax(status.isAjax());
		setAjaxRefresh(status.isAjaxRefresh());
		setActualPageTargetRef(status.getActualPageTargetRef());
		setConditions(status.getConditions());
		setMultiPageState(status.getMultiPageState());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Starts with Object.toString's class name and hash code, followed by the fields in
		// braces.
		sb.append(super.toString());
		sb.append("{");
		// The logic path and module context are always printed, even when null. The other optional
		// fields are printed only when present.
		sb.append("\n  logicPath:").append(getLogicPath());
		String linkId = getLinkId();
		if (linkId != null) {
			sb.append("\n  linkId:").append(linkId);
		}
		String startPage = getStartPageId();
		if (startPage != null) {
			sb.append("\n  startPage:").append(startPage);
		}
		sb.append("\n  moduleContext:").append(getModuleContext());
		ModuleContext startModuleContext = getStartModuleContext();
		if (startModuleContext != null) {
			sb.append("\n  startModuleContext:").append(startModuleContext);
		}
		if (getOperationChainLinkHistory() != null && !getOperationChainLinkHistory().isEmpty()) {
			sb.append("\n  operationChainLinkHistory:").append(getOperationChainLinkHistory());
		}
		sb.append("\n  ajax:").append(isAjax());
		sb.append("\n  ajaxRefresh:").append(isAjaxRefresh());
		sb.append("\n}");
		return sb.toString();
	}

}
