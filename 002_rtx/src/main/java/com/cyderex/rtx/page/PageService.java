/*
 * Declares what a page service provides to the runtime. It reports security and localization flags
 * and the ids of its container, components and links. It computes the page for a NavigationContext
 * and evaluates variables, conditions and layout refresh by id within a context.
 */
package com.cyderex.rtx.page;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.security.PermissionException;

import java.util.List;
import java.util.Set;

public interface PageService extends Service {
   boolean isSecure();

   boolean isLocalized();

   boolean isProtected();

   String getParentContainerId();

   String getProtectedModuleId();

   /**
    * Declared to throw PermissionException separately from RTXException, so callers can handle
    * refused access apart from other failures.
    */
   void computePage(NavigationContext context) throws PermissionException, RTXException;

   List<FormAwareService> getFormBasedViewComponents() throws RTXException;

   Set<String> getComponentIds();

   Set<String> getAlternativeIds();

   boolean isMasterPageService();

   /**
    * Takes a ModuleContext, so the master page is resolved per module rather than stored on the
    * service.
    */
   PageService getMasterPageService(ModuleContext moduleContext) throws RTXException;

   Set<String> getManualLinkIds();

   LinkInfo computeLinkInfo(String linkId, NavigationContext context) throws RTXException;

   boolean usesClientPropagation();

   boolean usesServerPropagation();

   /**
    * Arguments come as a string array alongside the id and the current navigation context.
    */
   Object evaluateVariable(String variableId, String[] args, NavigationContext context) throws RTXException;

   boolean evaluateCondition(String conditionId, String[] args, NavigationContext context) throws RTXException;

   /**
    * The boxed Boolean return type allows null as a third answer besides true and false.
    */
   Boolean isLayoutRefreshed(String id, NavigationContext context) throws RTXException;
}
