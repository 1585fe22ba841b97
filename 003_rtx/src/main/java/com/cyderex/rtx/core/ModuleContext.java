/*
 * Models the chain of nested module instances an operation runs within as a stack, with the
 * outermost module at the bottom. Each ModuleInstance copies, when it is built, the flags and ids
 * that the manager's operation unit and operation context services report for one unit id. A
 * context is made either by parsing a string of ids (provideNew with a string, or safeCast) or by
 * extending an existing context with one more service. An extended context keeps the old chain
 * only when the new unit's parent module id matches the top instance's module id. Queries then
 * scan the chain for any set flag, or walk from the top down to find the nearest master page.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.RTXService;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class ModuleContext implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * One shared instance is handed out by provideEmpty on every call.
	 */
	private static final ModuleContext EMPTY_CONTEXT = new ModuleContext();
	/**
	 * Each character is its own separator, so "a.b_c" splits into a, b and c, and a run of
	 * separators yields no empty ids.
	 */
	private static final String SEPARATORS = "._";
	/**
	 * Holds ModuleInstance objects: index 0 is the outermost module and lastElement the innermost.
	 */
	private final Stack stack = new Stack();

	private static class ModuleInstance implements Serializable {
		private final static long serialVersionUID = 1L;
		final String id;
		final String moduleId;
		final boolean checkPermission;
		final boolean secure;
		final boolean localized;
		final boolean ajax;
		final boolean ignoreMasterPage;
		final boolean singleLayout;
		final String protectedModuleId;
		final String visibleMasterPageId;

		/**
		 * singleLayout is set only by the exact string "true", and an empty master page id is
		 * stored as null, so later code only has to test for null.
		 */
		ModuleInstance(RTXOperationUnitService miuService) throws RTXException {
			this.id = miuService.getId();
			this.moduleId = BeanHelper.asString(BeanHelper.getBeanProperty(
					miuService, "moduleId", miuService));
			RTXOperationContextService opCtxService = miuService.getManager()
					.getOperationContextService(this.id);
			this.singleLayout = "true".equals(BeanHelper.asString(BeanHelper
					.getBeanProperty(miuService, "singleLayoutModule",
							miuService)));
			this.checkPermission = opCtxService.isProtected();
			this.secure = opCtxService.isSecure();
			this.localized = opCtxService.isLocalized();
			this.ajax = opCtxService.isAjax();
			this.ignoreMasterPage = opCtxService.ignoreMasterPage();
			this.visibleMasterPageId = StringUtils.defaultIfEmpty(
					opCtxService.getMasterPageId(), null);
			this.protectedModuleId = opCtxService.getProtectedModuleId();
		}

		/**
		 * Returns the unit id, which is what StringUtils.join uses when it builds the context
		 * value.
		 */
		@Override
		public String toString() {
			return this.id;
		}
	}

	ModuleContext() {
	}

	/**
	 * Returns this so that a push can end a return statement in provideNew.
	 */
	ModuleContext push(ModuleInstance miu) {
		this.stack.push(miu);
		return this;
	}

	public static ModuleContext provideEmpty() {
		return EMPTY_CONTEXT;
	}

	/**
	 * Ids are pushed in string order, so the last id becomes the innermost instance. A null or
	 * separator-only string yields null rather than an empty context.
	 */
	public static ModuleContext provideNew(String contextValue, RTXManager mgr)
			throws RTXException {
		String[] miuIds = StringUtils.split(contextValue, SEPARATORS);
		if (ArrayUtils.isEmpty(miuIds))
			return null;
		ModuleContext moduleContext = new ModuleContext();
		for (int i = 0; i < miuIds.length; i++) {
			RTXOperationUnitService miuService = mgr
					.getOperationUnitService(miuIds[i]);
			moduleContext.push(new ModuleInstance(miuService));
		}
		return moduleContext;
	}

	/**
	 * The old chain is copied, sharing its instances, only when the context exists and the new
	 * unit's parent module id equals the top instance's module id. Otherwise the result holds just
	 * the new instance. For example, with stack [a, b] whose top has module id M, a unit whose
	 * parent is M gives [a, b, new], while any other parent gives [new].
	 */
	public static ModuleContext provideNew(ModuleContext moduleContext,
			RTXOperationUnitService miuService) throws RTXException {
		if (miuService == null) {
			throw new InvalidParameterException(
					"Invalid null miuService parameter");
		}
		ModuleContext resultContext = new ModuleContext();
		if (moduleContext != null) {
			RTXOperationContextService opCtxService = miuService.getManager()
					.getOperationContextService(miuService.getId());
			if (!moduleContext.contextChanged(opCtxService.getParentModuleId())) {
				for (Enumeration<ModuleInstance> elements = moduleContext.stack
						.elements(); elements.hasMoreElements();) {
					ModuleInstance miu = elements.nextElement();
					resultContext.push(miu);
				}
			}
		}
		return resultContext.push(new ModuleInstance(miuService));
	}

	/**
	 * Joins the unit ids from bottom to top, e.g. "a.b" for separator "."; an empty stack gives
	 * null, not an empty string.
	 */
	public String getContextValue(String separator) {
		return this.stack.isEmpty() ? null : StringUtils.join(this.stack, separator);
	}
	
	/**
	 * Walking from bottom to top, a single-layout instance discards everything gathered below it
	 * and is itself left out. For stack [a, b, c, d] with b single-layout the result is "_c_d"; if
	 * d were single-layout the result would be empty.
	 */
	public String getJspPageContextSuffix() {
		if(this.stack.isEmpty()) {
			return "";
		}
		List result = new ArrayList();
		for (Iterator it = stack.iterator(); it.hasNext();) {
			ModuleInstance miu = (ModuleInstance) it.next();
			if(miu.singleLayout) {
				result.clear();
			} else {
				result.add(miu);
			}
		}
		if(result.isEmpty()) {
			return "";
		}
		return (new StringBuffer("_")).append(StringUtils.join(result, "_")).toString();
	}

	public String lastId() {
		return this.stack.isEmpty() ? null : ((ModuleInstance) this.stack
				.lastElement()).id;
	}

	public void removeLast() {
		if (!this.stack.isEmpty())
			this.stack.pop();
	}

	public boolean isEmpty() {
		return this.stack.isEmpty();
	}

	public String[] getModuleInstanceUnitIds() {
		return BeanHelper.asStringArray(this.stack.toArray());
	}

	/**
	 * Searches from the innermost instance outward. An ignoreMasterPage instance reached before
	 * any master page id ends the search with null, even if it carries an id itself.
	 */
	public String getVisibleMasterPageId() {
		if (!this.stack.isEmpty()) {
			for (int i = this.stack.size(); i > 0; i--) {
				ModuleInstance miu = (ModuleInstance) this.stack.elementAt(i - 1);
				if (miu.ignoreMasterPage)
					return null;

				if (miu.visibleMasterPageId != null)
					return miu.visibleMasterPageId;
			}
		}

		return null;
	}

	/**
	 * Runs the same top-down search but disregards ignoreMasterPage, so it can return an id that
	 * getVisibleMasterPageId hides.
	 */
	public String getClosestMasterPageId() {
		if (!this.stack.isEmpty()) {
			for (int i = this.stack.size(); i > 0; i--) {
				ModuleInstance miu = (ModuleInstance) this.stack.elementAt(i - 1);
				if (miu.visibleMasterPageId != null)
					return miu.visibleMasterPageId;
			}
		}

		return null;
	}

	/**
	 * This check and the three after it return true when any instance in the chain has the flag
	 * set, and false for an empty stack.
	 */
	public boolean isLocalized() {
		for (Enumeration elements = this.stack.elements(); elements
				.hasMoreElements();) {
			ModuleInstance miu = (ModuleInstance) elements.nextElement();
			if (miu.localized)
				return true;
		}

		return false;
	}

	public boolean isAjax() {
		for (Enumeration elements = this.stack.elements(); elements
				.hasMoreElements();) {
			ModuleInstance miu = (ModuleInstance) elements.nextElement();
			if (miu.ajax)
				return true;
		}

		return false;
	}

	public boolean isSecure() {
		for (Enumeration elements = this.stack.elements(); elements
				.hasMoreElements();) {
			ModuleInstance miu = (ModuleInstance) elements.nextElement();
			if (miu.secure)
				return true;
		}

		return false;
	}

	public boolean isProtected() {
		for (Enumeration elements = this.stack.elements(); elements
				.hasMoreElements();) {
			ModuleInstance miu = (ModuleInstance) elements.nextElement();
			if (miu.checkPermission)
				return true;
		}

		return false;
	}

	/**
	 * Walks from bottom to top, appending each id with no separator, and stops at the first
	 * instance that checks permission. It returns that instance's protectedModuleId when that is
	 * set and differs from its own id, and otherwise the ids appended so far. With no such
	 * instance the result is null.
	 */
	public String getProtectedModuleId() {
		StringBuffer buf = new StringBuffer();
		for (Enumeration elements = this.stack.elements(); elements
				.hasMoreElements();) {
			ModuleInstance miu = (ModuleInstance) elements.nextElement();
			buf.append(miu.id);
			if (miu.checkPermission)
				if (miu.protectedModuleId != null
						&& !miu.id.equals(miu.protectedModuleId))
					return miu.protectedModuleId;
				else
					return StringUtils.defaultIfEmpty(buf.toString(), null);
		}

		return null;
	}

	/**
	 * An empty context always counts as changed. Only page services are compared, through their
	 * parameter service's parent module id; every other service type counts as unchanged.
	 */
	public boolean contextChanged(RTXService service) throws RTXException {
		if (this.stack.isEmpty())
			return true;
		if (service instanceof RTXPageService) {
			RTXParameterService parameterService = service.getManager()
					.getParameterService(service.getId());
			return contextChanged(parameterService.getParentModuleId());
		} else {
			return false;
		}
	}

	/**
	 * A null module id never matches, so it always reports a change, as does an empty stack, whose
	 * parent module id is null.
	 */
	private boolean contextChanged(String moduleId) {
		if (moduleId != null && moduleId.equals(getParentModuleId()))
			return false;
		else
			return true;
	}

	public String getParentModuleId() {
		if (!this.stack.isEmpty())
			return ((ModuleInstance) this.stack.lastElement()).moduleId;
		else
			return null;
	}

	@Override
	public String toString() {
		return getContextValue(".");
	}

	/**
	 * Equality and hashCode both rest on the "."-joined id string, so two empty contexts are
	 * equal, and separately built contexts with the same ids match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof ModuleContext) {
			return ObjectUtils.equals(getContextValue("."),
					((ModuleContext) obj).getContextValue("."));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(getContextValue("."));
	}

	/**
	 * Any value that is not already a context is turned into a string and parsed, so the result is
	 * null for a value that converts to null or to an empty string.
	 */
	public static ModuleContext safeCast(Object value, RTXManager rtx)
			throws RTXException {
		if (value instanceof ModuleContext)
			return (ModuleContext) value;
		else
			return provideNew(BeanHelper.asString(value), rtx);
	}

	/**
	 * The copy gets its own stack holding the same ModuleInstance references, so pushing onto or
	 * removing from one does not affect the other.
	 */
	public ModuleContext createCopy() {
		ModuleContext mc = new ModuleContext();
		mc.stack.addAll(this.stack);
		return mc;
	}
}
