/*
 * Holds an ordered stack of module entries, each a snapshot of flags read from an operation
 * service and its decorator when the entry is built. A context is parsed from a string of ids
 * split on '.' or '_' via provideNew(String, RTXManager), or made by putting one operation on top
 * of an existing context. The old entries are kept only when the new operation's parent module id
 * equals the top entry's moduleId. Queries scan the stack: the flag getters are true if any entry
 * sets the flag, while the master page lookup runs from the top down. Equality, hashing and
 * toString all use the ids joined with '.', so two contexts with the same id sequence are equal
 * whatever their flags.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.page.PageService;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class ModuleContext implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * provideEmpty returns this one instance on every call, so all callers share it.
	 */
	private static final ModuleContext EMPTY_CONTEXT = new ModuleContext();

    /**
     * Each character is a separator on its own, so "a.b_c" yields three ids, and StringUtils.split
     * merges adjacent separators, so no empty ids appear.
     */
    private static final String SEPARATORS = "._";

    /**
     * Every field is final and filled once in the constructor, so later changes to the service are
     * not seen by a context that already holds the entry.
     */
    private static class ModuleInstance implements Serializable {
        private static final long serialVersionUID = 1L;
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

        ModuleInstance(OperationService actService) throws RTXException {
            this.id = actService.getId();
            this.moduleId = BeanHelper.asString(BeanHelper
                    .getBeanProperty(actService, "moduleId", actService));
            OperationDecoratorService decoratorService = actService
                    .getAdapter(OperationDecoratorService.class);
            this.singleLayout = "true".equals(BeanHelper.asString(BeanHelper
                    .getBeanProperty(actService, "singleLayoutModule",
                            actService)));
            this.checkPermission = decoratorService.isProtected();
            this.secure = decoratorService.isSecure();
            this.localized = decoratorService.isLocalized();
            this.ajax = decoratorService.isAjax();
            this.ignoreMasterPage = decoratorService.ignoreMasterPage();
            // Null when the decorator ignores the master page or gives a blank id, so
            // getVisibleMasterPageId can skip this entry with a plain null check.
            this.visibleMasterPageId = ignoreMasterPage
                    || StringUtils.isBlank(decoratorService.getMasterPageId()) ? null
                    : decoratorService.getMasterPageId();
            this.protectedModuleId = decoratorService.getProtectedModuleId();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    private final Stack<ModuleInstance> stack = new Stack<ModuleInstance>();

    ModuleContext() {}

    ModuleContext push(ModuleInstance act) {
        stack.push(act);
        return this;
    }

    public static ModuleContext provideEmpty() {
        return EMPTY_CONTEXT;
    }

    public static ModuleContext provideNew(String contextValue, RTXManager rtx)
            throws RTXException {
        String[] actionIds = StringUtils.split(contextValue, SEPARATORS);
        // A null value splits to null and a blank one to an empty array, and both return null
        // rather than an empty context.
        if (ArrayUtils.isEmpty(actionIds)) {
            return null;
        }
        ModuleContext moduleContext = new ModuleContext();
        // Ids are pushed in string order, so the first id ends up at the bottom and the last at
        // the top.
        for (int i = 0; i < actionIds.length; i++) {
            OperationService actionService = rtx
                    .getOperationService(actionIds[i]);
            moduleContext
                    .push(new ModuleInstance(actionService));
        }
        return moduleContext;
    }

    public static ModuleContext provideNew(ModuleContext moduleContext,
            OperationService actionService) throws RTXException {
        if (actionService == null) {
            throw new InvalidParameterException(
                    "Invalid null actService parameter");
        }
        ModuleContext resultContext = new ModuleContext();
        if (moduleContext != null) {
            OperationDecoratorService decoratorService = actionService
                    .getAdapter(OperationDecoratorService.class);
            // Example: top entry moduleId "m1" and decorator parent "m1" gives the old entries
            // plus the new one; parent "m2" or null gives a context holding only the new entry.
            if (!moduleContext.contextChanged(decoratorService.getParentModuleId())) {
                // Iterating a Stack runs bottom to top, so order is kept; entries are shared, not
                // rebuilt.
                for (ModuleInstance act : moduleContext.stack) {
                    resultContext.push(act);
                }
            }
        }
        return resultContext.push(new ModuleInstance(actionService));
    }

    public String getContextValue(String separator) {
        return stack.isEmpty() ? null : StringUtils.join(stack, separator);
    }

    /**
     * A singleLayout entry drops itself and everything below it. Example: [a, b(single), c] gives
     * "_c", and [a, b(single)] gives "".
     */
    public String getJspPageContextSuffix() {
        if (stack.isEmpty()) {
            return "";
        } else {
        	List<ModuleInstance> result = new ArrayList<ModuleContext.ModuleInstance>();
            for (ModuleInstance act : stack) {
            	if (act.singleLayout) {
            		result.clear();
            	} else {
					result.add(act);
            	}
            }
            if (result.isEmpty()) {
                return "";
            } else { 
                return new StringBuilder("_").append(StringUtils.join(result, "_")).toString();
            }
        }
    }

    public String lastId() {
        return stack.isEmpty() ? null : stack.lastElement().id;
    }

    public void removeLast() {
        if (!stack.isEmpty()) {
            stack.pop();
        }
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public String[] getModuleIds() {
        return BeanHelper.asStringArray(stack.toArray());
    }

    /**
     * Scans top down; an ignoreMasterPage entry ends the search with null even if a lower entry
     * names a master page.
     */
    public String getVisibleMasterPageId() {
        if (!stack.isEmpty()) {
            for (int i = stack.size(); i > 0; i--) {
                ModuleInstance act = stack.elementAt(i - 1);
                if (act.ignoreMasterPage) {
                    return null;
                } 
                if (act.visibleMasterPageId != null) {
                    return act.visibleMasterPageId;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public boolean isLocalized() {
        for (ModuleInstance act : stack) {
            if (act.localized) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isAjax() {
        for (ModuleInstance act : stack) {
            if (act.ajax) {
                return true;
            }
        }
        return false;
    }

    public boolean isSecure() {
        for (ModuleInstance act : stack) {
            if (act.secure) {
                return true;
            }
        }
        return false;
    }

    public boolean isProtected() {
        for (ModuleInstance act : stack) {
            if (act.checkPermission) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids are appended with no separator up to the first protected entry. Example: [a, b] with b
     * protected and no protectedModuleId gives "ab"; a protectedModuleId other than b's id is
     * returned as it stands.
     */
    public String getProtectedModuleId() {
        StringBuffer buf = new StringBuffer();
        for (ModuleInstance act : stack) {
            buf.append(act.id);
            if (act.checkPermission) {
                if (act.protectedModuleId == null) {
                    return StringUtils.defaultIfEmpty(buf.toString(), null);
                } else if (act.id.equals(act.protectedModuleId)) {
                    return StringUtils.defaultIfEmpty(buf.toString(), null);
                } else {
                    return act.protectedModuleId;
                }
            }
        }
        return null;
    }

    /**
     * An empty context always counts as changed; services that are not PageService never change
     * it.
     */
    public boolean contextChanged(Service service) throws RTXException {
        if (stack.isEmpty()) {
            return true;
        }
        if (service instanceof PageService) {
            DecoratorService decoratorService = service
                    .getAdapter(DecoratorService.class);
            return contextChanged(decoratorService.getParentModuleId());
        } else {
            return false;
        }
    }

    /**
     * A null parent id always counts as a change, even when the top entry's moduleId is also null.
     */
    private boolean contextChanged(String moduleId) {
        if (moduleId != null && moduleId.equals(getParentModuleId())) {
            return false;
        } else {
            return true;
        }
    }

    public String getParentModuleId() {
        if (!stack.isEmpty()) {
            return stack.lastElement().moduleId;
        }
        return null;
    }

    @Override
    public String toString() {
        return getContextValue(".");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof ModuleContext) {
            return ObjectUtils.equals(getContextValue("."),
                    ((ModuleContext) obj).getContextValue("."));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(getContextValue("."));
    }

    /**
     * Any other value is turned into a string and parsed, so the result is null for null or blank
     * input.
     */
    public static ModuleContext safeCast(Object value, RTXManager rtx)
            throws RTXException {
        if (value instanceof ModuleContext) {
            return (ModuleContext) value;
        } else {
            return provideNew(BeanHelper.asString(value), rtx);
        }
    }

    /**
     * The copy has its own stack holding the same entries, so removeLast on the copy leaves this
     * context unchanged.
     */
    public ModuleContext createCopy() {
        ModuleContext mc = new ModuleContext();
        mc.stack.addAll(stack);
        return mc;
    }

}
