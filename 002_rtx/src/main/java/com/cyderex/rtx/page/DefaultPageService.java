/*
 * Computes one page for a navigation request against a NavigationContext. The constructor parses
 * the page descriptor once into immutable tables: navigations, context inits, link sequences,
 * component computations, conditions, variables and layouts. computePage then runs a fixed
 * pipeline: post-propagation, removal of preserved parameters, init services, form refresh info,
 * link parameter propagation, access checks, component execution, variable and Groovy condition
 * evaluation, and link infos. Most steps then repeat the same work on the master page service,
 * which shares the request and session scopes; for conditions the master runs first. The chosen
 * primary and secondary navigation ids are cached in the request, so every later step sees the
 * same navigation.
 */
package com.cyderex.rtx.page;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.transform.groovy.GroovyRunInfo;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.DynamicFormAwareService;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.MapAdapter;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.datasource.ScriptDataSourceAccess;
import com.cyderex.rtx.links.AutoLinkInfo;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.links.LinkInfoProvider;
import com.cyderex.rtx.links.LinkPropagation;
import com.cyderex.rtx.links.LinkService;
import com.cyderex.rtx.links.MasterPageAwareLinkInfo;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.LocalizationService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.SessionParameter;
import com.cyderex.rtx.security.AccessAware;
import com.cyderex.rtx.security.AccessService;
import com.cyderex.rtx.security.CredentialsService;
import com.cyderex.rtx.security.PermissionException;
import com.cyderex.rtx.validation.ContentAwareValidationRuleService;
import com.cyderex.rtx.validation.FormValidationSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Acts both as the page service and as the provider of the page's own automatic link info, which
 * the link-info methods may wrap in a master-page-aware variant.
 */
public class DefaultPageService extends AbstractService 
	implements PageService, LinkInfoProvider {

	/**
	 * Used for both group and module access decisions during checkAccessRights and
	 * computeLinkInfo.
	 */
	private AccessService accessService;
	private LocalizationService i18nService;
	/**
	 * Raw value of the ParentContainer descriptor child, returned as-is by getParentContainerId.
	 */
	private String parentContainerId;
	/**
	 * These three flags are true only when their descriptor child holds exactly "true"; any other
	 * text, including an absent value, yields false.
	 */
	private boolean secure;
	private boolean localized;
	private boolean checkPermission;
	/**
	 * Module id from PermissionElement; when null, permission checks fall back to the protected
	 * module id of the current module context.
	 */
	private String protectedModuleId;
	/**
	 * A master page cannot be computed directly, and every recursion into a master page stops at
	 * it because getMasterPageService returns null for masters.
	 */
	private boolean isMasterPage;
	/**
	 * Set from the ignore attribute of MasterPage; when true, getMasterPageService returns null
	 * even if the module context names a visible master.
	 */
	private boolean ignoreMasterPage;
	/**
	 * Statically configured master resolved at construction time; it takes precedence over the
	 * module context's visible master.
	 */
	private DefaultPageService masterPageService;
	/**
	 * Request parameter names whose values name the currently displayed subpage; checkAccessRights
	 * matches those values against protectedSubpages.
	 */
	private Set<String> alternatives;
	private Set<String> protectedSubpages;
	private Navigations navigations;
	/**
	 * Ids of view components executed, in descriptor order, before form info and parameter
	 * propagation, each only if its navigation conditions pass.
	 */
	private List<String> contextInitServices;
	private List<ContextInit> contextInits;
	/**
	 * Rules whose parameters are removed from the context when their navigation condition matches
	 * the current navigation.
	 */
	private List<UselessPreserve> uselessPreserves;
	/**
	 * Sequences keyed by name; customLinkPropagations maps a navigated link id, or the keys
	 * "#nc-links#" and "#default#", to the name of one of these sequences.
	 */
	private Map<String, LinkSequence> linkSequences;
	private Map<String, CustomLinkPropagations> customLinkPropagations;
	/**
	 * Insertion-ordered component ids; this order is the execution order used in
	 * computeDataStructures.
	 */
	private Set<String> components;
	private Set<String> formBasedComponents;
	private Map<String, ComponentComputation> componentComputations;
	/**
	 * Ordered link ids whose LinkInfo is computed for every request and published in the request
	 * scope.
	 */
	private Set<String> manualLinks;
	private boolean clientPropagationUsed;
	private boolean serverPropagationUsed;
	/**
	 * Ordered by descriptor position, which is also their evaluation order in computeConditions.
	 */
	private Map<String, Condition> conditions;
	private Map<String, Variable> variablesById;
	/**
	 * Holds each named variable twice, under its raw name and under its ClassHelper field-name
	 * form, so Groovy scripts can look it up by either.
	 */
	private Map<String, Variable> variablesByName;
	/**
	 * Flattened map of all layouts, nested ones included, keyed by layout id.
	 */
	private Map<String, Layout> layouts;
	private LinkInfo autoLinkInfo;

	/**
	 * Initialisation order matters: initLayouts validates component-based layouts against
	 * componentComputations, so initComputations must have run first, and the auto link info is
	 * created last, after every table exists.
	 */
	public DefaultPageService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);

		this.accessService = rtx.getAccessService();
		this.i18nService = rtx.getLocalizationService();
		this.parentContainerId = DescriptorHelper.getChildValue(descr, "ParentContainer", true,
				this);
		this.secure = "true".equals(DescriptorHelper.getChildValue(descr, "Secure", true, this));
		this.localized = "true".equals(DescriptorHelper.getChildValue(descr, "Localized", true,
				this));
		this.checkPermission = "true".equals(DescriptorHelper.getChildValue(descr,
				"CheckPermission", true, this));
		this.protectedModuleId = DescriptorHelper.getChildValue(descr,
				"PermissionElement", false, this);
		
		// A MasterPage element with ignore="true" disables master handling entirely; otherwise its
		// text is the master page id, looked up and cast to this class immediately.
		Element masterPage = DescriptorHelper.getChild(descr, "MasterPage", false, this);
		if (masterPage != null) {
			this.ignoreMasterPage = "true".equals( masterPage.attributeValue("ignore") );
			if (!ignoreMasterPage) {
				this.masterPageService = (DefaultPageService) rtx
						.getPageService( masterPage.getText() );
			}			
		}
		
		this.isMasterPage = "true".equals(DescriptorHelper.getChildValue(descr, "IsMasterPage",
				false, this));
		// Pipe-separated ids; for example "alt1|alt2" gives the set {alt1, alt2}.
		this.alternatives = new HashSet(Arrays.asList(StringUtils.split(
				DescriptorHelper.getChildValue(descr, "Alternatives", true, this), '|')));
		this.alternatives = Collections.unmodifiableSet(this.alternatives);
		this.protectedSubpages = new HashSet(Arrays.asList(StringUtils.split(
				DescriptorHelper.getChildValue(descr, "ProtectedSubPages", true, this), '|')));
		initNavigations();
		// Kept as a list, so services run in the order written, and duplicate ids would run twice.
		this.contextInitServices = Arrays.asList(StringUtils.split(
				DescriptorHelper.getChildValue(descr, "ContextInitServices", true, this), '|'));
		this.contextInitServices = Collections
				.unmodifiableList(contextInitServices);
		this.contextInits = new ArrayList<ContextInit>();
		for (Iterator<?> iter = descr.selectNodes("ContextInits/ContextInit")
				.iterator(); iter.hasNext();) {
			contextInits.add(new ContextInit((Element) iter.next()));
		}
		this.contextInits = Collections.unmodifiableList(contextInits);
		initPropagations();
		initComputations();

		// A LinkedHashSet keeps descriptor order and drops duplicate ManualLink entries.
		this.manualLinks = new LinkedHashSet<String>(DescriptorHelper.getChildValues(
				(Element) descr.selectSingleNode("ManualLinks"), "ManualLink",
				false, this));
		this.manualLinks = Collections.unmodifiableSet(manualLinks);

		// Without a PropagationModes element the page uses server propagation only; with it, each
		// mode is enabled only by an attribute value of exactly "true".
		Element propagationModes = DescriptorHelper.getChild(descr, "PropagationModes", false, this);
		if (propagationModes != null) {
			clientPropagationUsed = "true".equals( propagationModes.attributeValue("client") );
			serverPropagationUsed = "true".equals( propagationModes.attributeValue("server") );
		}
		else {
			clientPropagationUsed = false;
			serverPropagationUsed = true;
		}
		
		initConditionsAndVariables();
		initLayouts();
		
		Element autoLinkDescr = DescriptorHelper.getChild(descr, "AutoLinkInfo", true, this);
		autoLinkInfo = new AutoLinkInfo(autoLinkDescr, this);
	}

	private void initNavigations() throws RTXException {
		// Parses the Navigations child; every navigation lookup, default or explicit, goes through
		// the resulting object.
		navigations = new Navigations( (Element)getDescriptor().selectSingleNode("Navigations") );
	}
	
	@SuppressWarnings("unchecked")
	private void initPropagations() throws RTXException {
		// Sequences with the same name replace earlier ones, so the last one in the descriptor
		// wins.
		this.linkSequences = new HashMap<String, LinkSequence>();
		for (Iterator<?> iter = getDescriptor().elementIterator(
				"LinkSequence"); iter.hasNext();) {
			LinkSequence seq = new LinkSequence((Element) iter.next());
			linkSequences.put(seq.name, seq);
		}
		linkSequences = Collections.unmodifiableMap(linkSequences);
		
		customLinkPropagations = new HashMap<String, CustomLinkPropagations> ();
		// Keyed by the navigated link id; a later element for the same link replaces an earlier
		// one.
		for (Iterator<?> iter = getDescriptor().elementIterator("CustomLinkPropagations");
				iter.hasNext(); ) {
			CustomLinkPropagations props = new CustomLinkPropagations((Element)iter.next());
			customLinkPropagations.put(props.navigatedLink, props);
		}
		customLinkPropagations = Collections.unmodifiableMap(customLinkPropagations);
		
		// Order is kept, but removeUselessPreserves combines the matching rules with set
		// operations, so order does not change the outcome.
		uselessPreserves = new ArrayList<UselessPreserve>();
        for (Iterator iter = getDescriptor()
                .selectNodes("UselessPreserves/UselessPreserve").iterator(); iter
                .hasNext();) {
            UselessPreserve uselessPreserve = new UselessPreserve((Element)iter.next());
            uselessPreserves.add(uselessPreserve);
        }
		uselessPreserves = Collections.unmodifiableList(uselessPreserves);
	}

	@SuppressWarnings("unchecked")
	private void initComputations() {
		// The result is dereferenced without a null check, so the ComponentComputations element
		// must be present in every page descriptor.
		Element componentComputationsElem = (Element) getDescriptor()
				.selectSingleNode("ComponentComputations");
		this.components = new LinkedHashSet<String>();
		this.formBasedComponents = new HashSet<String>();
		this.componentComputations = new HashMap<String, ComponentComputation>();
		for (Iterator<?> iter = componentComputationsElem.elementIterator("ComponentComputation"); 
				iter.hasNext(); ) {
			ComponentComputation componentComp = new ComponentComputation((Element)iter.next());
			String componentId = componentComp.componentId;
			this.components.add(componentId);
			this.componentComputations.put(componentId, componentComp);
			// Form-based components form a subset of components; refresh-form-bean mode executes
			// only this subset.
			if (componentComp.formBased) {
				this.formBasedComponents.add(componentId);
			}
		}
		this.components = Collections.unmodifiableSet(components);
		this.formBasedComponents = Collections.unmodifiableSet(formBasedComponents);
		this.componentComputations = Collections.unmodifiableMap(componentComputations);
	}
	
	private void initConditionsAndVariables() throws RTXException {
		// Each Condition is built with the manager; conditions with the same id replace earlier
		// ones, while insertion order follows their first appearance.
		this.conditions = new LinkedHashMap<String, Condition>();
		for (Iterator<?> iter = getDescriptor().selectNodes("Conditions/Condition").iterator(); iter.hasNext(); ) {
		    Element conditionElem = (Element)iter.next();
		    Condition condition = new Condition(conditionElem, getManager());
		    conditions.put(condition.id, condition);
		}
		conditions = Collections.unmodifiableMap(conditions);
		this.variablesById = new LinkedHashMap<String, Variable>();
		this.variablesByName = new LinkedHashMap<String, Variable>();
		for (Iterator<?> iter = getDescriptor().selectNodes("Variables/Variable").iterator(); iter.hasNext(); ) {
			Element variableElem = (Element)iter.next();
			Variable var = new Variable(variableElem, getManager());
			variablesById.put(var.id, var);
			// Variables without a name are reachable only by id, both here and in the variables
			// map built for scripts.
			if (!StringUtils.isBlank(var.name)) {
				variablesByName.put(var.name, var);
				variablesByName.put(ClassHelper.toValidFieldName(var.name), var);
			}
		}
		variablesById = Collections.unmodifiableMap(variablesById);
		variablesByName = Collections.unmodifiableMap(variablesByName);
	}

	private void initLayouts() throws RTXException {
		this.layouts = new LinkedHashMap<String, Layout>();
		for (Iterator<?> iter = getDescriptor().selectNodes("Layouts/Layout").iterator(); iter.hasNext(); ) {
			Element layoutElem = (Element)iter.next();
			doInitLayout( layoutElem, null );
		}
		layouts = Collections.unmodifiableMap(layouts);
	}

	@SuppressWarnings("unchecked")
	private void doInitLayout(Element elem, Layout parent) throws RTXException {
		Layout layout = new Layout(elem, parent);
		layouts.put(layout.id, layout);
		// A layout bound to a component must have that component's computation on this page,
		// because checkLayoutConditions reads its navigation conditions without a null check.
		if (!StringUtils.isBlank(layout.componentId) 
				&& componentComputations.get(layout.componentId) == null) {
			throw new RTXException("Component computation not found for component-based layout '" + layout.id + "'" );
		}
		for (Iterator iter = elem.elements("Layout").iterator(); iter.hasNext(); ) {
			doInitLayout( (Element)iter.next(), layout );
		}
	}
	
	public String getParentContainerId() {
		return parentContainerId;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isLocalized() {
		return this.localized;
	}

	public boolean isProtected() {
		return checkPermission;
	}

	public String getProtectedModuleId() {
		return protectedModuleId;
	}

	public Set<String> getAlternativeIds() {
		return alternatives;
	}

	public Set<String> getComponentIds() {
		return components;
	}
	
	/**
	 * Resolves each form-based component through the manager; a DynamicFormAwareService is
	 * included only while isFormBased() is true, a plain FormAwareService always, and any other
	 * service type is left out.
	 */
	public List<FormAwareService> getFormBasedViewComponents() throws RTXException {
		List<FormAwareService> formComponents = new ArrayList<FormAwareService>();
		for (String componentId : formBasedComponents) {
			ViewComponentService service = getManager().getViewComponentService(componentId);
			if (service instanceof DynamicFormAwareService) {
				if ( ((DynamicFormAwareService)service).isFormBased() ) {
					formComponents.add( (FormAwareService) service );
				}
			}
			else if (service instanceof FormAwareService) {
				formComponents.add( ((FormAwareService)service) );
			}
		}
		return Collections.unmodifiableList(formComponents);
	}

	/**
	 * Order of the steps: parameters are propagated before access checks, access checks may store
	 * user and role in the session before computeLinkInfo reads them, and variables and conditions
	 * run after components so they can read values those components placed in the request.
	 */
	public void computePage(NavigationContext context) throws PermissionException, RTXException {
		if (isMasterPage) {
			throw new RTXException("The master container '" + getId() + "' cannot be directly computed");
		}
		logDebug("Computing page: " + getId());
		// Records the requested page id; navigation resolution reads it back to know the requested
		// page even while the master page's methods are running.
		context.set("com.cyderex.rtx.PAGE", getId(), Scope.REQUEST);

		ScopedContext sessionContext = context.getSessionContext();
        String uid = sessionContext.getString("UserCtxParam");
        // "0" is the anonymous user and role; checkAccessRights treats a uid of "0" as a prompt to
        // ask the credentials service.
        if (uid == null) {
        	sessionContext.set("UserCtxParam", "0");
        	sessionContext.set("RoleCtxParam", "0");
        }

        postPropagate(context);
		handleMasterPage(context);
        executePageCtxInitServices(context);
		initFormInfo(context);
		computeParameterValues(context);
        checkAccessRights(context);
		computeDataStructures(context);
		computeConditions(context);
		computeLinkInfos(context);
	}

	/**
	 * Skipped in refresh-form-bean mode; sets each context-init value only when its key is
	 * completely absent from the request, then lets the navigation's post-propagated link push its
	 * parameters, then repeats on the master.
	 */
	private void postPropagate(NavigationContext context) throws RTXException {
		if ( isRefreshFormBeanMode(context) ) {
			return;
		}
		
		ScopedContext requestContext = context.getRequestContext();
        for (ContextInit init : contextInits) {
        	if ( !requestContext.containsKey(init.targetParam) ) {
                requestContext.set(init.targetParam, init.value);
        	}
        }
        
        // Resolving the navigation here also caches the navigation id under "nav" for all later
        // steps.
        Navigations.Navigation nav = getNavigation(context);
        if (nav.postPropagatedLink != null) {
			LinkService linkService = getManager().getLinkService(nav.postPropagatedLink);
            LinkInfo linkInfo = linkService.getLinkInfo(context);
            linkInfo.postPropagateParameters(context);
        }

        if (!isMasterPage) {
        	DefaultPageService masterPageService = (DefaultPageService)getMasterPageService(context);
			if (masterPageService != null) {
				masterPageService.postPropagate(context);
			}
        }
	}
	
    /**
     * Removes parameters that the first link of an operation chain preserved for nothing, but only
     * for a non-master page on a contextual primary navigation that has a start page; redirect
     * links leave the context untouched.
     */
    private void handleMasterPage(NavigationContext context) throws RTXException {
    	String lastLinkId = context.getStatus().getLinkId();
    	if (lastLinkId != null && lastLinkId.endsWith(".redirect")) {
    		// do nothing in case of a redirect link
    		return;
    	}
    	RTXManager rtx = getManager();
    	// on contextual navigations, remove the parameters uselessly preserved by the first link
        if ( !this.isMasterPage ) {        	
            Navigations.Navigation primaryNav = getPrimaryNavigation(context);
            String primaryPage = getPrimaryPage(context);
            if ( !primaryNav.nonContextual ) {
				String startPageId = context.getStatus().getStartPageId();
				if (startPageId != null) {
					PageService startPageService = rtx.getPageService(startPageId);
					ModuleContext startModuleContext = context.getStatus().getStartModuleContext();
					String firstLinkId = null;
					Set<String> linkHistory = context.getStatus().getOperationChainLinkHistory();
					if (linkHistory != null && !linkHistory.isEmpty()) {
						firstLinkId = linkHistory.iterator().next();
					}
					// With no link history, or when the history starts with "impl", the first link
					// of the primary navigation stands in as the first link.
					if (firstLinkId == null || "impl".equals(firstLinkId)) {
						firstLinkId = primaryNav.links.get(0);
					}
					// A composite id is split on '+', and ".enter" parts are skipped; for example
					// "L1+P2.enter" processes only L1.
					String[] firstLinkIdParts = StringUtils.split(firstLinkId, '+');
					for (int i = 0; i < firstLinkIdParts.length; i++) {
				        if (!firstLinkIdParts[i].endsWith(".enter")) {
				            LinkService firstLinkService = rtx.getLinkService(firstLinkIdParts[i]);
				            // The link info is taken relative to the start page and start module
				            // context rather than to this page, because those were current when
				            // the first link was followed.
				            LinkInfo firstLinkInfo = firstLinkService.getLinkInfo(
				            		startPageService, 
				            		startModuleContext);
				    		Set<String> uselessParamNames = firstLinkInfo
				    			.getUselessPreservedParameterNames(primaryPage, primaryNav.selectiveRefresh, context);
				    		if (uselessParamNames != null) {
				    			for (String paramName : uselessParamNames) {
			                   		context.remove(paramName);
				    			}
				    		}
				        }
					}
				}
            }
        }
    }


    /**
     * Skipped in refresh-form-bean mode; the result of execute is discarded, so these services act
     * only through side effects on the context.
     */
    private void executePageCtxInitServices(NavigationContext context) throws RTXException {
    	if ( isRefreshFormBeanMode(context) ) {
    		return;
    	}

    	for (String contextInitServiceId : contextInitServices) {
			if ( checkConditions(contextInitServiceId, context) ) {
				ViewComponentService service = getManager().getViewComponentService(contextInitServiceId);
				service.execute(context);
			}
    	}

        if (!isMasterPage) {
        	DefaultPageService masterPageService = (DefaultPageService)getMasterPageService(context);
        	if (masterPageService != null) {
        		masterPageService.executePageCtxInitServices(context);
        	}
        }
    }

	/**
	 * For each form component of this page, the first RefreshFormInfo whose refresh mode and
	 * navigation condition match sets "<componentId>.refresh-form-all" or
	 * "<componentId>.refresh-form" to its inputs; this step also runs in refresh-form-bean mode.
	 */
	private void initFormInfo(NavigationContext context)
            throws RTXException {
		Navigations.Navigation nav = getNavigation(context);
		Navigations.SideEffects observedEffects = getObservedSideEffects(context);
        ScopedContext requestContext = context.getRequestContext();
        for (FormAwareService componentService : getFormBasedViewComponents()) {
        	String componentId = componentService.getId();
        	ComponentComputation componentComputation = componentComputations.get(componentId);
        	if (componentComputation == null) {
        		continue;
        	}
        	for (ComponentComputation.RefreshFormInfo rfInfo : componentComputation.refreshFormInfos) {
        		if (rfInfo.selectiveRefresh == nav.selectiveRefresh && 
        				rfInfo.condition.matchesNavigation(nav, observedEffects)) {
        			if (rfInfo.all) {
        				requestContext.set(componentId + ".refresh-form-all", rfInfo.inputs);
        			}
        			else {
        				requestContext.set(componentId + ".refresh-form", rfInfo.inputs);
        			}
        			// Stops after the first match, so descriptor order decides which refresh info
        			// wins.
        			break;
        		}
        	}
        }
        if (!isMasterPage) {
        	DefaultPageService masterPageService = (DefaultPageService)getMasterPageService(context);
        	if (masterPageService != null) {
        		masterPageService.initFormInfo(context);
        	}
        }
    }
	
    /**
     * Skipped in refresh-form-bean mode; removes preserved parameters first, then fills
     * context-init values, sets up profiles and locale for non-master pages, runs the chosen link
     * sequence's propagations and finally does the same on the master.
     */
    private void computeParameterValues(NavigationContext context) throws RTXException {
    	if ( isRefreshFormBeanMode(context) ) {
    		return;
    	}
    	
        ScopedContext requestContext = context.getRequestContext();
        ScopedContext sessionContext = context.getSessionContext();

        removeUselessPreserves(context);

        for (ContextInit init : contextInits) {
	        // Unlike postPropagate, this step also overwrites keys that exist with a null value.
	        if ( requestContext.get(init.targetParam) == null ) {
	            requestContext.set(init.targetParam, init.value);
	        }
	    }
        
        if (!isMasterPage) { // profiles and locale are set up by non-master pages only
            requestContext.set("RunningProfileCtxParam", getManager()
            		.getModelService().getRunningProfiles());
            // The locale is resolved only while the country or language ISO value is missing from
            // the session; the return value of getLocale is not used here.
            if (sessionContext.get("CountryISOCtxParam") == null
                    || sessionContext.get("LanguageISOCtxParam") == null) {
                List<Locale> userPreferredLocales = (List<Locale>) requestContext
                        .get("USER_PREFERRED_LOCALES");
                if ( LocalizationHelper.isServiceLocalized(getId(), context, getManager()) ) {
                	i18nService.getLocale(userPreferredLocales, context);
                }
            }
        }
        // The sequence tied to the last navigated link wins; otherwise the default sequence from
        // getDefaultLinkSequence is used, and with neither no parameters are propagated.
        LinkSequence linkSequence = getLinkSequence(context);
        if (linkSequence == null) {
        	linkSequence = getDefaultLinkSequence();
        }
        if (linkSequence != null) {
        	for (String linkId : linkSequence.links) {
        		LinkService linkService = getManager().getLinkService(linkId);
        		LinkInfo linkInfo = linkService.getLinkInfo(context);
        		String sourceComponent = linkInfo.getSourceId();
        		// A link propagates only if its source component's navigation conditions pass; a
        		// source without a computation on this page always passes.
        		if ( this.checkConditions(sourceComponent, context) ) {
					long t1 = System.currentTimeMillis();
	        		linkInfo.propagatePageParameters(context);
					if (getLog().isDebugEnabled()) {
				    	logDebug("(" + (System.currentTimeMillis()-t1) + " ms) Propagating");
					} 
        		}
        	}
        }
        if (!isMasterPage) {
        	DefaultPageService masterPageService = (DefaultPageService)getMasterPageService(context);
        	if (masterPageService != null) {
        		masterPageService.computeParameterValues(context);
        	}
        }
    }

    /**
     * Parameters to drop are the intersection of the futile sets of all matching rules plus the
     * union of their renewed sets; for example futile {a,b} and {b,c} leave {b}, while renewed {x}
     * and {y} give {x,y}.
     */
    private void removeUselessPreserves(NavigationContext context)
            throws RTXException {
        Navigations.Navigation nav = getNavigation(context);
        Navigations.SideEffects observedEffests = getObservedSideEffects(context);
        Set<String> futilePreserves = null;
        Set<String> renewedPreserves = null;
        for (UselessPreserve uselessPreserve : uselessPreserves) {
            if (uselessPreserve.condition.matchesNavigation(nav, observedEffests)) {
                if (!uselessPreserve.futileParams.isEmpty()) {
                    if (futilePreserves == null) {
                        futilePreserves = new HashSet(uselessPreserve.futileParams);
                    } else {
                        futilePreserves.retainAll(uselessPreserve.futileParams);
                    }
                }
                if (!uselessPreserve.renewedParams.isEmpty()) {
                    if (renewedPreserves == null) {
                        renewedPreserves = new HashSet(uselessPreserve.renewedParams);
                    } else {
                        renewedPreserves.addAll(uselessPreserve.renewedParams);
                    }
                }
            }
        }
        if (futilePreserves != null) {
            for (String param : futilePreserves) {
                context.remove(param);
            }
        }
        if (renewedPreserves != null) {
            for (String param : renewedPreserves) {
                context.remove(param);
            }
        }
    }
    
    private void checkAccessRights(NavigationContext context) throws PermissionException, RTXException {
        // Master pages and refresh-form-bean requests skip all access checks.
        if ( !this.isMasterPage && !isRefreshFormBeanMode(context) ) {
        	ScopedContext requestContext = context.getRequestContext();
        	ScopedContext sessionContext = context.getSessionContext();
        	ModuleContext moduleContext = context.getStatus().getModuleContext();
            // check container's access rights
            Set<String> visibleSubPages = new HashSet<String>();
            // Each alternative parameter holds the chosen subpage id; for example with
            // alternatives {alt1}, alt1="p2" in the request and protectedSubpages {p2}, p2 must be
            // checked.
            if (!this.protectedSubpages.isEmpty()) {
	            for (String altId : this.alternatives) {
	            	String subpage = requestContext.getString(altId);
	            	if (this.protectedSubpages.contains( subpage )) {
	            		visibleSubPages.add(subpage);
	            	}
	            }
            }
            // check master container's access rights
            DefaultPageService masterPageService = (DefaultPageService)getMasterPageService(moduleContext);
            if (masterPageService != null && !masterPageService.protectedSubpages.isEmpty()) {
	            for (String altId : masterPageService.alternatives) {
	            	String subpage = requestContext.getString(altId);
	            	if (masterPageService.protectedSubpages.contains( subpage )) {
	            		visibleSubPages.add(subpage);
	            	}
	            }
            }
            // Nothing to check when neither this page nor the module context is protected and no
            // protected subpage is displayed.
            if (!checkPermission(moduleContext) && visibleSubPages.isEmpty()) {
            	return;
            }
            // compute current access grants
            String uid = BeanHelper.asString( sessionContext.get("UserCtxParam") );
            String gid = BeanHelper.asString( sessionContext.get("RoleCtxParam") );
            // An unknown or anonymous user triggers a credentials lookup; a returned pair is
            // stored as user and role in the session, and the local ids are then reread from the
            // session.
            if (uid == null || uid.equals("0")) {
                CredentialsService credentialsService = getManager().getCredentialService();
                if (credentialsService != null) {
                    ImmutablePair<String, String> pair = credentialsService.getCredentials(context, getManager());
                    if (pair != null) {
                    	sessionContext.set("UserCtxParam", pair.first);
                    	sessionContext.set("RoleCtxParam", pair.second);
                    }
                    uid = BeanHelper.asString( sessionContext.get("UserCtxParam") );
                    gid = BeanHelper.asString( sessionContext.get("RoleCtxParam") );
                }
            }
            // check permissions
            if (checkPermission(moduleContext)) {
            	String protectedModuleId = this.getProtectedModuleId();
            	if (protectedModuleId == null && moduleContext != null) {
            		protectedModuleId = moduleContext.getProtectedModuleId();
            	}
				logDebug("Checking access grant" + " for groupOid " + gid
						+ " to module " + protectedModuleId);
            	// When the current role lacks access, any valid group of the user for the module
            	// is accepted and becomes the session role; no valid group raises a
            	// PermissionException.
            	if ( !accessService.isAccessGranted(gid, protectedModuleId, context) ) {
					// retry with a different group oid
					logDebug("Trying changing group of useroid " + uid);
                	String validGroupOid = accessService.getValidGroupOid(uid, protectedModuleId, context);
                	if (validGroupOid == null) {
                		throw new PermissionException("Access denied", getId(), protectedModuleId);
                	}
					logDebug("Found groupOid " + validGroupOid
							+ " and reclassifying user");
                	sessionContext.set("RoleCtxParam", validGroupOid);
            	}
            }

            // check access grants for the visible subpages
            if (!visibleSubPages.isEmpty()) {
            	// Every displayed protected subpage needs some valid group of the user; the group
            	// found is only logged and does not change the session role.
            	for (String subpage : visibleSubPages) {
					logDebug("Checking access grant" + " for useroid " + uid
							+ " to subpage " + subpage);

                	String validGroupOid = accessService.getValidGroupOid(uid, subpage, context);
                	if (validGroupOid == null) {
                		throw new PermissionException("Access denied", getId(), subpage);
                	}
					logDebug("Found groupOid " + validGroupOid);
            	}
            }
        }
    }

    /**
     * Protection comes either from the page's own CheckPermission flag or from a module context
     * that names a protected module.
     */
    private boolean checkPermission(ModuleContext moduleContext) {
		if (checkPermission) {
			return true;
		}
		if (moduleContext != null && moduleContext.getProtectedModuleId() != null){
			return true;
		}
		return false;
	}
    
    /**
     * In normal mode a component runs only when its navigation conditions pass; in
     * refresh-form-bean mode conditions are ignored but only form-based components run.
     */
    private void computeDataStructures(NavigationContext context) throws RTXException {
        ScopedContext requestContext = context.getRequestContext();

        boolean refreshFormBeanMode = isRefreshFormBeanMode(context);
        for (String componentId : components) {
        	if ( !checkConditions(componentId, context) && !refreshFormBeanMode ) {
        		continue;
        	}
        	if ( refreshFormBeanMode && !formBasedComponents.contains(componentId) ) {
        		continue;
        	}
        	ViewComponentService service = getManager()
	                .getViewComponentService(componentId);
	        try {
				// The service id is pushed for the duration of execute and popped in finally, so
				// the thread-local stack stays balanced even when execute throws.
				ThreadLocalContext.pushService(componentId);
	            long t1 = System.currentTimeMillis();
	            Object bean = service.execute(context);
	            // A null result leaves any existing request value under the component id
	            // unchanged.
	            if (bean != null) {
	            	requestContext.set(componentId, bean);
	            }
	            if (service.getLog().isInfoEnabled()) {
	            	long deltaTime = System.currentTimeMillis() - t1; 
	            	// Timing is logged only at info level and only when it reaches the configured
	            	// threshold; for example with a threshold of 500, 499 ms is not logged.
	            	if (deltaTime>=getManager().getConfiguration().getLogExecutionTimeThreshold()) {
	            		service.logInfo("Execution done in "
	            				+ (System.currentTimeMillis()-t1) + " ms");
	            	}
	            }
	        } 
	        catch (RTXException e) {
	        	// Attaches the failing component before rethrowing, so the error can be related to
	        	// that component.
	        	e.setService(service);
	        	throw e;
	    	}
	        finally {
				ThreadLocalContext.popService();
	        }
        }

        // The master page's components run after this page's own components.
        if (!isMasterPage) {
        	DefaultPageService masterPageService = (DefaultPageService)getMasterPageService(context);
        	if (masterPageService != null) {
        		masterPageService.computeDataStructures(context);
        	}
        }
        
        // Only outside refresh-form-bean mode; content-aware validation rules of each form
        // component get their content computed after all components have run.
        if ( !refreshFormBeanMode )	{
            // compute auto-validation rules only when needed
        	for (String formServiceId : formBasedComponents) {
                FormAwareService formService = (FormAwareService)getManager().getViewComponentService(formServiceId);
                FormValidationSupport validationSupport = 
                	(FormValidationSupport)formService.getAdapter(FormValidationSupport.class);
                if (validationSupport != null) {
                	for (ContentAwareValidationRuleService vrule : validationSupport.getContentAwareValidationRules()) {
                		vrule.computeContent(context);
                	}
                }
        	}
        }
        
        if ( refreshFormBeanMode ) {
        	// parameter groups whose values are all computed get ignored
            DecoratorService decoratorService = (DecoratorService)getAdapter(DecoratorService.class);
            // A group is ignored only when every one of its names has a non-null request value;
            // for example {a,b} with both set becomes IGNORE_PARAM_VALUE for both, while {a,c}
            // with c missing stays as is.
            for (Set<String> names : decoratorService.getPreservedByFormsParameterGroups()) {
            	boolean allComputed = true;
            	for (String name : names) {
            		if (requestContext.get(name) == null) {
            			allComputed = false;
            			break;
            		}
            	}
            	if (allComputed) {
            		for (String name : names) {
            			requestContext.set(name, RTXConstants.IGNORE_PARAM_VALUE);
            		}
            	}
            }
        }
    }

    /**
     * Skipped in refresh-form-bean mode; a non-master page clears the shared variable and
     * condition maps, lets the master fill them first and then adds its own entries to the same
     * maps.
     */
    private void computeConditions(NavigationContext context) throws RTXException {
    	if ( isRefreshFormBeanMode(context) ) {
    		return;
    	}
        ScopedContext requestContext = context.getRequestContext();
        
        if (!isMasterPage) { // a non-master page starts from fresh variables and conditions 
        	context.remove("com.cyderex.rtx.VARIABLES");
        	context.remove("com.cyderex.rtx.CONDITIONS");
        }
        
        // the master page is computed first
        if (!isMasterPage) {
        	DefaultPageService masterPageService = (DefaultPageService)getMasterPageService(context);
        	if (masterPageService != null) {
        		masterPageService.computeConditions(context);
        	}
        }

        // Put WR specific variables in a map and evaluate them if needed
        @SuppressWarnings("unchecked")
        Map<String, Object> wrVariables = (Map)requestContext.get("com.cyderex.rtx.VARIABLES");
        if (wrVariables == null) {
        	requestContext.set( "com.cyderex.rtx.VARIABLES", wrVariables = new HashMap<String, Object>() );
        }
        @SuppressWarnings("unchecked")
        Map<String, ConditionInfo> wrConditions = (Map)requestContext.get("com.cyderex.rtx.CONDITIONS");
        if (wrConditions == null) {
        	requestContext.set( "com.cyderex.rtx.CONDITIONS", wrConditions = new HashMap<String, ConditionInfo>() );
        }
        for (Variable var : variablesById.values()) {
           	// A variable whose id is already present, for instance from the master page, is not
           	// evaluated again, so the first value stays in place.
           	if ( !wrVariables.containsKey(var.id) ) {
    			Object value;
				try {
					value = evaluateVariable(var, null, context);
				} 
				catch (Throwable t) {
					// Any failure in evaluation, including runtime errors, becomes an RTXException
					// that names the variable.
					throw new RTXException("Unable to evaluate variable: "+var, t);
				}
           		wrVariables.put(var.id, value);
    			// Stored under the id, the name and the field-name form so scripts can use any of
    			// them.
    			if (!StringUtils.isBlank(var.name)) {
    				wrVariables.put(var.name, value);
    				wrVariables.put(ClassHelper.toValidFieldName(var.name), value);
    			}
    			// Non-null values are also copied into the request under the variable id, which is
    			// where evaluateVariable and the indexed condition path read them back.
    			if (value != null) {
            		requestContext.set( var.id, value );
    				if (getLog().isDebugEnabled()) {
	    				logDebug("Variable eval: "+var+" = '"+value+"'");
    				}
    			}
	        }	    	
        }
        // And now the session parameters
        computeSessionParameterVariables(wrVariables, context);
        
        // Evaluate conditions (always after variables!!)
        for (Condition cond : conditions.values()) {
        	ConditionInfo condInfo = evaluateConditionInfo(cond, wrVariables, context);
        	if (condInfo != null) {
            	wrConditions.put( cond.id, condInfo );
        		if (getLog().isDebugEnabled()) {
        			getLog().debug("Condition eval: "+cond+" = "+condInfo);
        		}
        	}
        }
    }

	/**
	 * Tries in order: the variable's own navigation conditions, then a component-based value, then
	 * a request value under the id, then the literal from the descriptor; null when all of them
	 * yield nothing.
	 */
	private Object evaluateVariable(Variable variable, String[] indexes,
			NavigationContext context) throws RTXException {
		ScopedContext requestContext = context.getRequestContext(); 
		// check variable conditions
		if ( !checkVariableConditions(variable.id, context) ) {
			return null;
		}
		// recompute using component params
		if ( !StringUtils.isBlank(variable.componentId) 
				&& !StringUtils.isBlank(variable.parameter )) {
			try {
				ThreadLocalContext.pushService(variable.componentId);
				ViewComponentService service = getManager().getViewComponentService( variable.componentId );
				Object eval = null;
				// With a session parameter the value comes from the session; with no indexes the
				// component computes the parameter; with indexes the property is read from the
				// component's executed bean at those positions.
				if ( ! StringUtils.isEmpty(variable.sessionParameter) ) {
					// get value from the session parameter
					eval = LinkPropagation.getSessionParamValue( variable.sessionParameter, context, getManager() ); 
				}
				else if (indexes == null) { 
					eval = service.computeParameterValue(variable.parameter, context);
				}
				else {
					// Indexed access needs at least indexCount indexes; for example indexCount 2
					// with indexes ["0"] leaves eval null.
					if (variable.indexCount == 0 || indexes.length >= variable.indexCount ) {
						eval = LinkPropagation.getBeanProperty(variable.transformedParameter, 
								indexes, 
								service.execute(context));
					}
				}
				// An indexed variable returns here even when eval is null, so it never falls back
				// to the request or the literal.
				if (eval != null || variable.indexCount > 0) {
					return convertValue(eval, variable.type);
				}
			}
			catch (Exception e) {			
	            logError("Unable to evaluate variable '" 
	            		+ variable.name + "[" + variable.id + "]'" +
	            		" based on the component output parameter '"
	            		+ variable.componentId + "." + variable.parameter + "'", e);
	        }
			finally {
				ThreadLocalContext.popService();
			}
		}
		if ( requestContext.containsKey( variable.id ) ) {
    		return convertValue(requestContext.get(variable.id), variable.type);
		}
		if ( !StringUtils.isBlank( variable.value ) ) {
			// Quoted literals are returned unquoted and unconverted; for example 'abc' gives the
			// string abc, while an unquoted 42 is converted to the variable's type.
			if (variable.value != null && 
					(variable.value.startsWith("'") && variable.value.endsWith("'") ||
					 variable.value.startsWith("\"") && variable.value.endsWith("\""))) {
				return variable.value.substring(1, variable.value.length() - 1);
			}
			return convertValue(variable.value, variable.type);
		}
		return null;
	}

	/**
	 * Adds session parameters to the script variables: a named parameter is converted and stored
	 * directly, while attribute parameters are grouped by their context parameter, and each group
	 * builds one domain bean.
	 */
	@SuppressWarnings("unchecked")
	private void computeSessionParameterVariables(
			Map<String, Object> variables, NavigationContext context) throws RTXException {   
	    ModelService modelService = getManager().getModelService();
	    ScopedContext sessionContext = context.getSessionContext();

		// session parameters contribute like variables
	    Map<String, List<SessionParameter>> classParams = new HashMap<String, List<SessionParameter>>(); //ctxParamId -> List<Attribute>
	    Map<String, String> classByCtxParamId = new HashMap<String, String>(); // ctxParamId -> classModelId
	    for (SessionParameter param : modelService.getSessionParameters()) {
	    	// A parameter without a class model is read from the session scope and stored under
	    	// its name and field-name form, even when its value is null.
	    	if ( StringUtils.isBlank(param.classModelId) ) { // named parameter
	    		Object value = context.get( param.id , Scope.SESSION );
			try {
				value = convertValue(value, param.type);
				}
			catch (Throwable t) {
				throw new RTXException("Unable to evaluate context parameter: "+param.name+"["+param.id+"]", t);
			}
			variables.put(param.name, value);
				variables.put(ClassHelper.toValidFieldName(param.name), value);
	            if (getLog().isDebugEnabled()) {
					logDebug("Variable eval: "+param.name+" = '"+value+"'");
				}
        }
	        else { // attribute parameter
	        	// For an attribute parameter id such as "p7.a3", the group key is "p7" and later
	        	// the attribute id is "a3".
	        	String ctxParamId = StringUtils.substringBefore(param.id, ".");
	        	List<SessionParameter> params = classParams.get(ctxParamId);
	        	if (params == null) {
	        		params = new ArrayList<SessionParameter>();
	        		classParams.put(ctxParamId, params);
	        	}
	        	params.add(param);
	    	    classByCtxParamId.put(ctxParamId, param.classModelId);
	    }
	    }
	    DomainModel domainModel = modelService.getDomainModel();
	    for (Map.Entry<String, List<SessionParameter>> entry : classParams.entrySet()) {
	    	String ctxParamId = entry.getKey();
	    	List<SessionParameter> params = entry.getValue();
	    	String classId = classByCtxParamId.get(ctxParamId);
	    	// One bean of the group's class is created per group, and only attributes present in
	    	// the session are set on it, with each string converted to the attribute's Java type.
	    	Class<?> beanClass = domainModel.getClassModel(classId).getBeanClass();
	    	Object classBean = BeanHelper.newInstance(beanClass, this); 
			String varName = null;
	    	for (SessionParameter param : params) {
	        	if ( sessionContext.containsKey(param.id) ) {
	        		String stringValue = sessionContext.getString(param.id);
		    		String attrId = StringUtils.substringAfterLast(param.id, ".");
		    		String fieldName = domainModel.getAttributeModel(attrId).getPropertyName();
		    		Class<?> javaClass = domainModel.getAttributeModel(attrId).getJavaType();
					try {
		    			Object typedValue = ConvertUtils.convert( stringValue, javaClass);
						BeanHelper.setBeanProperty(classBean, fieldName, typedValue, this);
					} 
					catch (Throwable t) {
						throw new RTXException("Unable to set value '"+stringValue+"'"+
								" to the property '" + beanClass.getName() + "." + fieldName + "'"+
								" of type " + javaClass, 
								t);
					}
    	        }	    	
	    		// varName is set for every parameter in the group, so each group's bean is
	    		// published under the name of its last parameter, even when the session held none
	    		// of its attributes.
	    		varName = param.name;
	        }
			if (varName != null) {
				variables.put(varName, classBean);
				variables.put(ClassHelper.toValidFieldName(varName), classBean);
	            if (getLog().isDebugEnabled()) {
					logDebug("Variable eval: "+varName+" = '"+classBean+"'");
				}
			}
		}
	}

    /**
     * Returns null when a referenced variable fails its navigation conditions; otherwise runs the
     * script once and records whether it read "positionValues" and whether it read any indexed
     * variable.
     */
    private ConditionInfo evaluateConditionInfo(Condition cond, Map<String, Object> varValues, 
    		NavigationContext context) throws RTXException {
    	String condId = cond.id;
    	try {
	    	for (String varId : cond.variables) {
				if ( !checkVariableConditions(varId, context) ) {
					return null;
				}
	    	}
			GroovyScriptInstance scriptInstance = cond.script.newInstance();
			scriptInstance.enableRunInfo();
			Boolean result = evaluateConditionScript(scriptInstance, null, varValues, context);
			GroovyRunInfo runInfo = scriptInstance.getRunInfo();
			boolean positionAware = runInfo.getGotVariables().contains("positionValues");
			boolean indexed = false;
			// Only read names present in varValues count; each is resolved first by variable name
			// and then by id.
			for (Iterator iter = runInfo.getGotVariables().iterator(); iter.hasNext(); ) {
				String gotVar = (String)iter.next();
				if ( !varValues.containsKey(gotVar) ) {
					continue;
				}
				Variable var = variablesByName.get(gotVar);
				if (var == null) {
					var = variablesById.get(gotVar);
				}
				if ( var != null && var.indexCount > 0 ) {
					indexed = true;
					break;
				}
			}
			// An indexed condition that ignores positions is reported true at page level, so
			// row-level calls with indexes decide the real outcome.
			if (indexed && !positionAware) {
				result = Boolean.TRUE;
			}
			return new ConditionInfo( condId, result, indexed, positionAware );
		} 
		catch (Throwable t) {
			throw new RTXException("Unable to evaluate condition: "+condId, t);
		}
    }
    
    /**
     * Null info gives false. For an indexed condition called with indexes, it rebuilds the
     * variable map with indexed values at those positions and reruns the script; otherwise it
     * returns the stored page-level result.
     */
    private boolean evaluateCondition(ConditionInfo condInfo, String[] indexes, 
	   		NavigationContext context) throws RTXException {
    	if (condInfo == null) {
    		return false;
    	}
    	if (condInfo.indexed && indexes != null && indexes.length>0) { 
			int[] intIndexes = new int[indexes.length];
			for (int i=0; i<indexes.length; i++) {
				// Indexes must be decimal integers; Integer.parseInt throws on anything else.
				intIndexes[i] = Integer.parseInt(indexes[i]);
			}
			Map<String, Object> vars = new HashMap<String, Object>();
			@SuppressWarnings("unchecked")
			Map<String, Object> contextVars = (Map<String, Object>)context.get("com.cyderex.rtx.VARIABLES", Scope.REQUEST);
            if (contextVars != null) {
            	vars.putAll(contextVars);
            }
            ScopedContext requestContext = context.getRequestContext();
			// add local vars belonging to master container columns
			DefaultPageService mpService = (DefaultPageService)getMasterPageService(context);
			if (mpService != null) { 
				// Indexed master variables are evaluated at the given positions, and others are
				// read from the request; entries go in under both id and name.
				for (Variable variable : mpService.variablesById.values()) {
					Object eval;
					if (variable.indexCount>0) {
						eval = mpService.evaluateVariable(variable, indexes, context);
					}
					else {
						eval = requestContext.get(variable.id);
					}
					vars.put(variable.id, eval);
					vars.put(variable.name, eval);
				}
				// A condition defined on the master page is evaluated by the master with the
				// variables collected so far.
				if (mpService.conditions.containsKey(condInfo.id)) { 
					// bridge from the master-condition to the master page
					return Boolean.TRUE.equals( mpService.evaluateCondition(condInfo.id, intIndexes, vars, context) );
				}
			}
			// add local vars belonging to current container columns
			for (Variable variable : variablesById.values()) {
				Object eval;
				if (variable.indexCount>0) {
					eval = evaluateVariable(variable, indexes, context);
				}
				else {
					eval = context.get(variable.id, Scope.REQUEST);
				}
				vars.put(variable.id, eval);
				vars.put(variable.name, eval);
			}
    		// Current-page variables are added after the master's, so on a clash of id or name the
    		// current page's value wins.
    		return Boolean.TRUE.equals( evaluateCondition(condInfo.id, intIndexes, vars, context) );
    	}
    	else {
    		return Boolean.TRUE.equals( condInfo.initialResult );
    	}
	}
    
    /**
     * Unknown condition ids and failing variable conditions give FALSE; a fresh script instance is
     * created on each call, so bindings from earlier runs are not reused.
     */
    private Boolean evaluateCondition(String condId, int[] positionValues, 
    		Map<String, Object> varValues, NavigationContext context) throws RTXException {
    	try {
	    	Condition cond = conditions.get(condId);
	    	if (cond == null) {
	    		return Boolean.FALSE;
	    	}
	    	for (String varId : cond.variables) {
				if ( !checkVariableConditions(varId, context) ) {
					return Boolean.FALSE;
				}
	    	}
			GroovyScriptInstance scriptInstance = cond.script.newInstance();
			return evaluateConditionScript(scriptInstance, positionValues, varValues, context);
		} 
		catch (Throwable t) {
			throw new RTXException("Unable to evaluate condition: "+condId, t);
		}
    }
    
    /**
     * Fixed bindings are set first, then the variables, then positionValues, so a variable named
     * like a fixed binding replaces it, while positionValues always holds the given positions.
     */
    private Boolean evaluateConditionScript(GroovyScriptInstance scriptInstance, 
    		int[] positionValues,
    		Map<String, Object> varValues, NavigationContext context) throws Throwable {
    	scriptInstance.setProperty("localContext", new MapAdapter(context.getRequestContext()));
    	scriptInstance.setProperty("sessionContext", new MapAdapter(context.getSessionContext()));
    	scriptInstance.setProperty("navigationContext", context);
    	scriptInstance.setProperty("rtx", getManager());
    	scriptInstance.setProperty("log", getLog());
    	scriptInstance.setProperty("service", this);
    	for (Map.Entry<String, Object> entry : varValues.entrySet()) {
    		scriptInstance.setProperty(BeanHelper.asString(entry.getKey()), entry.getValue());
    	}
		scriptInstance.setProperty("positionValues", positionValues);
		ScriptDataSourceAccess dbAccess =  new ScriptDataSourceAccess(scriptInstance, false, this, context);
		try {
			// Any script result other than Boolean.TRUE counts as false; pending data-source
			// sessions are committed on success, rolled back on failure and closed in every case.
			boolean result = Boolean.TRUE.equals( scriptInstance.run() ); 
			dbAccess.commitPendingSessions();
			return result;
		}
		catch (Throwable t) {
			dbAccess.rollbackPendingSessions();
			throw t;
		}
		finally {
			dbAccess.closePendingSessions();
		}
    }
    
	/**
	 * Null stays null and a blank type returns the value unchanged; object arrays are converted
	 * element by element, and an empty array becomes null.
	 */
	private Object convertValue(Object value, String webmlType) throws RTXException {
		if (value == null) {
			return null;
		}
		if (StringUtils.isBlank(webmlType)) {
			return value;
		}
		if (value.getClass().isArray()) {
			Object[] values = (Object[])value;
			if (ArrayUtils.isEmpty(values)) {
				return null;
			}
			Object[] typedValues = new Object[values.length];
			for (int i=0; i<typedValues.length; i++) {
				typedValues[i] = convertValue(values[i], webmlType);
			}
			return typedValues;
		}
		else {
			Class<?> javaClass = null;
			Object typedValue = null;
			try {
				if (webmlType.equals("blob")) {
					javaClass = Blob.class;
					typedValue = Blobs.of(value, getManager());
				}
				else if ("boolean".equals(webmlType) && "".equals(value)) {
					return Boolean.FALSE;
				}
				else {
					// The Java class comes from the type's javaType, and conversion works on
					// toString() of the value.
					javaClass = Type.get(webmlType).javaType;
	    			typedValue = ConvertUtils.convert(value.toString(), javaClass);
				}
			}
			catch (Throwable t) {
				// A failed conversion of an empty string is tolerated and yields null; any other
				// failing value raises an RTXException naming the target class.
				if (!"".equals( value )) {
					throw new RTXException("The value '"+value+"' is not compatible with java type '"+
										javaClass+"'", t);
				}
			}
			if (typedValue == null 
					&& !"".equals( value )) {
				throw new RTXException("The value '"+value+"' is not compatible with java type '"+
										javaClass+"'");
			}
			return typedValue;
		}
	}

	/**
	 * Skipped in refresh-form-bean mode; a non-master page publishes its automatic link info under
	 * its id, then each manual link is computed and published, and finally the master does the
	 * same.
	 */
	private void computeLinkInfos(NavigationContext context) throws RTXException {
		if ( isRefreshFormBeanMode(context) ) {
    		return;
    	}
        if (!isMasterPage) {
			LinkInfo autoLinkInfo = getLinkInfo(context);
			context.set(autoLinkInfo.getId(), autoLinkInfo, Scope.REQUEST);
        }
		ScopedContext requestContext = context.getRequestContext();
		for (String linkId : getManualLinkIds()) {
			LinkInfo linkInfo = computeLinkInfo(linkId, context);
			if (linkInfo != null) {
				requestContext.set(linkId, linkInfo);
				// Dotted ids are also stored with underscores, for example "a.b" also as "a_b", so
				// scripts and templates can reach them by a plain identifier.
				if (linkId.indexOf(".") != -1) {
					requestContext.set(linkId.replace('.', '_'), linkInfo);
				}
			}
		}
        if (!isMasterPage) {
            DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(context);
            if (masterPageService != null) {
                masterPageService.computeLinkInfos(context);
            }
        }
	}

	/**
	 * Returns the link's info, wrapped as InaccessibleTargetLinkInfo when the current user may not
	 * reach the target page or operation.
	 */
	public LinkInfo computeLinkInfo(String linkId,
			NavigationContext context) throws RTXException {
		RTXManager rtx = getManager();
		ModuleContext moduleContext = null;
		// A suffix after the first underscore names a module; for example "L3_m2" gives module
		// "m2" and link "L3", while a leading underscore is not treated as a separator.
		if (linkId.indexOf("_") > 0) {
			String moduleId = StringUtils.substringAfter(linkId, "_");
			moduleContext = ModuleContext.provideNew( moduleId, rtx);
			linkId = StringUtils.substringBefore(linkId, "_");
		}
		LinkService service = rtx.getLinkService(linkId);
		LinkInfo linkInfo = service.getLinkInfo(context);
		// Check target service accessibility. The target service is accessible if it is not protected
		// or the current user has permissions and group classifications are granted to it. 
		String targetId = linkInfo.getTargetId();
		Service targetService = rtx.getService(targetId);
		String userOid = context.getString("UserCtxParam", Scope.SESSION);
		boolean isTargetProtected;
		String targetProtectedModuleId;
		// A protected module context makes any target protected, whatever the target's own flag
		// says.
		boolean checkPermission = moduleContext != null && moduleContext.isProtected();
		if (targetService instanceof PageService) {
			isTargetProtected = checkPermission || rtx.getPageService(targetId).isProtected();
			targetProtectedModuleId = rtx.getPageService(targetId).getProtectedModuleId();
		} 
		else if (targetService instanceof OperationService) {
			OperationDecoratorService decoratorService = 
				(OperationDecoratorService)targetService.getAdapter(OperationDecoratorService.class);
			isTargetProtected = checkPermission || decoratorService.isProtected();
			targetProtectedModuleId = decoratorService.getProtectedModuleId();
		} 
		else {
			throw new RTXException("Unknown target service type '"+targetId+"' for link '"+linkId+  "'"
					+ ", must implement "+PageService.class.getName()
					+ " or " + OperationService.class.getName());
		}
		boolean isTargetAccessible = true;
		if (isTargetProtected) {
			// As in checkAccessRights, a target without its own protected module id falls back to
			// the module context's id.
			if (targetProtectedModuleId == null && moduleContext != null) {
				targetProtectedModuleId = moduleContext.getProtectedModuleId();
			}
			if ( accessService.getValidGroupOid(userOid, targetProtectedModuleId, context) == null ) {
				isTargetAccessible = false;
			}
        }
		if (isTargetAccessible) { // also check the protected subpages of the target page
			// Every protected subpage reachable through the link also needs a valid group, and one
			// failure makes the whole target inaccessible.
			for (String protectedSubpage: linkInfo.getReachableProtectedAlternativePages()) { 
				if ( accessService.getValidGroupOid(userOid, protectedSubpage, context) == null ) {
					isTargetAccessible = false;
					break;
				}
			}
		}
		// An AccessAware target has the final say, but only when every permission check before it
		// passed.
		if (isTargetAccessible && targetService instanceof AccessAware) {
			isTargetAccessible = ((AccessAware)targetService).isAccessible(context);
		}
		if (!isTargetAccessible) {
			linkInfo = new InaccessibleTargetLinkInfo( linkInfo );
		}
		return linkInfo;
	}

	private boolean isRefreshFormBeanMode(NavigationContext context) {
        return context.getBoolean("REFRESH_FORM_BEAN_MODE", Scope.REQUEST);
	}
    
    /**
     * Looks up the custom propagation for the last link of the current navigation; non-contextual
     * navigations fall back to "#nc-links#"; null when no entry or no sequence with that name
     * exists.
     */
    private LinkSequence getLinkSequence(NavigationContext context) throws RTXException {
    	Navigations.Navigation nav = getNavigation(context);
		String lastLink = nav.links.get(nav.links.size()-1);
    	CustomLinkPropagations linkPropagations = customLinkPropagations.get(lastLink);
    	if (linkPropagations == null && nav.nonContextual) {
    		linkPropagations = customLinkPropagations.get("#nc-links#");
    	}
    	if (linkPropagations != null) {
    		return linkSequences.get(linkPropagations.linkSequence);
    	}
    	return null;
    }
    
    /**
     * Uses the "#default#" entry first; otherwise it falls back to the sequence stored with a null
     * name.
     */
    private LinkSequence getDefaultLinkSequence() {
    	LinkSequence sequence = null;
    	CustomLinkPropagations linkPropagations = customLinkPropagations.get("#default#");
    	if (linkPropagations != null) {
    		sequence = linkSequences.get(linkPropagations.linkSequence);
    	} 	    	
    	if (sequence == null) {
    		sequence = linkSequences.get((Object) null);
    	}
    	return sequence;
    }

    /**
     * Without a secondary navigation every page uses the primary one; with one, the primary page
     * uses the primary navigation and the other page uses the secondary one.
     */
    private Navigations.Navigation getNavigation(NavigationContext context) throws RTXException {
    	if ( !hasSecondaryNavigation(context) ) {
    		return getPrimaryNavigation(context);
    	}
    	return getId().equals(getPrimaryPage(context)) ? 
    			getPrimaryNavigation(context): 
    			getSecondaryNavigation(context);
    }

    /**
     * Side effects caused by the other page's navigation, filtered to the effects this page
     * declares as known; empty when there is no secondary navigation.
     */
    private Navigations.SideEffects getObservedSideEffects(NavigationContext context) throws RTXException {
        Navigations.Navigation otherNav = getOtherNavigation(context);
        Navigations.SideEffects effects = otherNav != null ? otherNav.causedEffects : Navigations.SideEffects.EMPTY;
        return effects.filter(navigations.knownEffects);
    }

    private Navigations.Navigation getOtherNavigation(NavigationContext context) throws RTXException {
        if ( !hasSecondaryNavigation(context) ) {
            return null;
        }
    	return getId().equals(getPrimaryPage(context)) ? 
            getSecondaryNavigation(context): 
            getPrimaryNavigation(context);
    }

    private Navigations.Navigation getPrimaryNavigation(NavigationContext context) throws RTXException {
    	ImmutablePair<String, String> qId = getPrimaryNavigationQualifiedId(context);
		return getNavigationById((DefaultPageService)getManager().getPageService( qId.first ), qId.second);
    }
 
	/**
	 * Looks the id up in the given page's navigations; an unknown id raises an exception whose
	 * hints point to bookmarked or replayed form posts.
	 */
	private static Navigations.Navigation getNavigationById(
			DefaultPageService pageService, String navId) throws RTXException {
		Navigations.Navigation nav = (Navigations.Navigation)pageService.navigations.navigations.get(navId);
		if (nav == null) {
			RTXException e = new RTXException("Unknown navigation " + navId + " for page " + pageService.getId());
			e.addHint("Avoid bookmarking pages obtained after posting input to the application");
			e.addHint("Restart navigating from the submit link that originally led to " + pageService.getId());
			throw e;
		}
		return nav;
	}

    private String getPrimaryPage(NavigationContext context) throws RTXException {
        return (String)getPrimaryNavigationQualifiedId(context).first;
    }
    
	private Navigations.Navigation getSecondaryNavigation(NavigationContext context) throws RTXException {
		ImmutablePair<String, String> qId = getSecondaryNavigationQualifiedId(context);
		if (qId == null) {
			return null;
		}
		return getNavigationById((DefaultPageService)getManager().getPageService( qId.first ), qId.second);
	}
    
    /**
     * Cached in the request; an empty string marks that there is no secondary navigation. A
     * computed value has the form "page.navName", for example "P2.n4" yields the pair (P2, n4).
     */
    private ImmutablePair<String, String> getSecondaryNavigationQualifiedId(
    		NavigationContext context) throws RTXException {

        ScopedContext requestContext = context.getRequestContext();
        String navId = requestContext.getString("com.cyderex.rtx.SECONDARY_NAVIGATION_ID_KEY");
        if (navId == null) {
	        boolean hasSecondary = hasSecondaryNavigation(context);
	        if ( !hasSecondary ) {
	        	navId = "";
	        }
	        else {
				String primaryPage = getPrimaryPage(context);
				Navigations.Navigation primaryNav = getPrimaryNavigation(context);
				PageService pageService = getManager().getPageService(requestContext.getString("com.cyderex.rtx.PAGE"));
				PageService secondaryPageService;
				// When the requested page owns the primary navigation, the secondary side is the
				// master page; otherwise it is the requested page itself.
				if (pageService.getId().equals( primaryPage )) {
					secondaryPageService = this.isMasterPage ? this : this.getMasterPageService(context);
				}
				else {
					secondaryPageService = pageService;
				}
				// Inter-page navigation is matched by the secondary page id, and otherwise by its
				// automatic link id; selective refresh applies only to the non-inter-page case.
				boolean interPage = primaryNav.interPageAlways
						|| (primaryNav.interPageDynamic && !getId().equals(context.getStatus().getStartPageId()));
				List<String> links;
				if (interPage) {
					links = Collections.singletonList( secondaryPageService.getId() );
				}
				else {
					links = Collections.singletonList( ((DefaultPageService) secondaryPageService).getLinkInfo().getId() );
				}
				boolean selectiveRefresh = !interPage && context.getStatus().isAjaxRefresh();
				Navigations.Navigation secondaryNav = ((DefaultPageService) secondaryPageService).locateNavigation(
						links, selectiveRefresh, true, context);
				if (secondaryNav == null) {
					throw new RTXException("Found no navigations matching links " + links + 
							" (" + (selectiveRefresh?"selective":"full") + " refresh)" +
							" on " + secondaryPageService.getId() );
				}
				navId = secondaryPageService.getId() + "." + secondaryNav.name;
	        }
	        requestContext.set("com.cyderex.rtx.SECONDARY_NAVIGATION_ID_KEY", navId);
        }
		if ("".equals(navId)) {
			return null;
		}
		String secondaryPage = StringUtils.substringBefore(navId, ".");
		String secondaryNavId = StringUtils.substringAfter(navId, ".");
		return ImmutablePair.of(secondaryPage, secondaryNavId);
	}

    /**
     * Cached in the request under "nav". It builds the list of followed links from the operation
     * history and the current link id, then finds the matching navigation on this page or, with a
     * master, on the page or the master.
     */
    private ImmutablePair<String, String> getPrimaryNavigationQualifiedId(
    		NavigationContext context) throws RTXException {
        ScopedContext requestContext = context.getRequestContext();
        String navId = requestContext.getString("nav");
        if (navId == null) {
            List<String> links = new ArrayList<String>();
            Set<String> linkHistory = context.getStatus().getOperationChainLinkHistory();
            if (linkHistory != null) {
	            for (String linkId: linkHistory) {
	            	if (linkId.indexOf(".redirect") >= 0) {
	            		linkId = StringUtils.substringBefore(linkId, ".redirect");
	            	}
	                links.add(linkId);
	            }
            }
            // A trailing "<pageId>.link" or "<pageId>.enter" is dropped only when the history
            // holds more than one link.
            String lastHistoryLink = links.size()>1 ? links.get(links.size()-1) : null;
			if ( (getId()+".link").equals(lastHistoryLink)
					|| (getId()+".enter").equals(lastHistoryLink) ) {
                links.remove(links.size()-1);
            }
            String lastLinkId = context.getStatus().getLinkId();
            if (lastLinkId == null) {
                lastLinkId = getId();
            }
        	if (lastLinkId.indexOf(".redirect") >= 0) {
        		lastLinkId = StringUtils.substringBefore(lastLinkId, ".redirect");
        	}
            // Leading "impl" entries are dropped; for example history [impl, L1, P.link] on page P
            // with current link L2 becomes [L1, L2].
            while (!links.isEmpty()
                    && "impl".equals(links.get(0))) {
                links.remove(0);
            }
            if (links.isEmpty() || !links.get(links.size()-1).equals(lastLinkId) ) {
                // After a failed validation, the link that was being validated is inserted just
                // before "validation-failed".
                if ("validation-failed".equals(lastLinkId)) {
                    links.add((String) requestContext
                            .getString("com.cyderex.rtx.VALIDATED_LINK_ID_KEY"));
                }
                links.add(lastLinkId);
            }
    		boolean selectiveRefresh = context.getStatus().isAjaxRefresh();
    		boolean hasSecondary = hasSecondaryNavigation(context);
    		String primaryPage;
    		Navigations.Navigation primaryNav;
    		if ( !hasSecondary ) {
    			primaryPage = getId();
    			primaryNav = locateNavigation(links, selectiveRefresh, true, context);
    			if (primaryNav == null) {
    				throw new RTXException("Found no navigations matching links " + links + 
    						" (" + (selectiveRefresh?"selective":"full") + " refresh)");
    			}
    		}
    		else {
    			PageService masterPageService = this.isMasterPage ? this : this.getMasterPageService(context);
    			PageService pageService = getManager().getPageService( 
    					requestContext.getString("com.cyderex.rtx.PAGE") );
    			// Both page and master are searched without default; only when neither matches
    			// does the page's default navigation apply.
    			Navigations.Navigation pageNav = ((DefaultPageService)pageService).
    					locateNavigation(links, selectiveRefresh, false, context);
    			Navigations.Navigation masterPageNav = ((DefaultPageService)masterPageService).
    					locateNavigation(links, selectiveRefresh, false, context);
    			if (pageNav == null && masterPageNav == null) {
    				pageNav = ((DefaultPageService)pageService).
        					locateNavigation(links, selectiveRefresh, true, context);
    			}
    			// A match on both sides is accepted only when the links are exactly
    			// ["validation-failed"], and then the page wins.
    			if (pageNav != null && masterPageNav != null) {
    				// ambiguous master-page/page navigations are allowed only after a failed validation
    				if ( links.size() != 1 || !"validation-failed".equals(links.get(0)) ) {
        				throw new RTXException("Ambiguous page/master-container navigation" + 
        						" for links " + links + 
        						" (" + (selectiveRefresh?"selective":"full") + " refresh)");
    				}
    				primaryPage = pageService.getId();
    				primaryNav = pageNav;
    			}
    			else if (pageNav == null && masterPageNav == null) {
    				throw new RTXException("Found no page/maser-page navigations" + 
    						" matching links " + links + 
    						" (" + (selectiveRefresh?"selective":"full") + " refresh)");
    			}
    			else {
    				if (pageNav != null) {
    					primaryPage = pageService.getId();
    					primaryNav = pageNav; 
    				}
    				else {
    					primaryPage = masterPageService.getId();
    					primaryNav = masterPageNav; 
    				}
    			}
    		}
    		// With a secondary navigation the id is qualified by page, for example "P1.n2";
    		// otherwise it is the bare navigation name, which later resolves to this page.
    		navId = (hasSecondary ? primaryPage+"." : "")+primaryNav.name;
            requestContext.set("nav", navId);
        }
        if (navId.indexOf('.')>0) {
        	String primaryPage = StringUtils.substringBefore(navId, ".");
        	String primaryNavId = StringUtils.substringAfter(navId, ".");
    		return ImmutablePair.of(primaryPage, primaryNavId);
        }
        return ImmutablePair.of(getId(), navId);
    }

    /**
     * True for a master page and for any page that currently has a master.
     */
    private boolean hasSecondaryNavigation(NavigationContext context) throws RTXException {
        if ( !isMasterPage && getMasterPageService(context) == null) {
            return false;
        }
        return true;
	}
    
	/**
	 * Returns the single viable navigation, or null if none passes its parameter conditions; with
	 * useDefault and no match, it uses the navigation registered under the page id, or throws when
	 * that is missing too.
	 */
	private Navigations.Navigation locateNavigation(List<String> links, boolean selectiveRefresh,
    		boolean useDefault, NavigationContext context) throws RTXException {
		List<Navigations.Navigation> navs = navigations.lookup(links, selectiveRefresh, 1);
        if (useDefault && navs.isEmpty()) {
            navs = navigations.lookup(Collections.singletonList(getId()), false, 1);
            if (navs.isEmpty()) {
				throw new RTXException("Found no default navigation for links " + links + 
						" (" + (selectiveRefresh?"selective":"full") + " refresh)");
            }
        }
        // check parameter conditions
        Navigations.Navigation foundNav = null;
        for (Navigations.Navigation nav : navs) {
        	if ( checkNavigationConditionsForNavigationViability(nav, context) ) {
	        	if ( foundNav == null ) {
	        		foundNav = nav;
	        		continue;
	        	}
	        	// A second viable match triggers a retry on the trailing links; for example 4
	        	// links with maxLength 3 retry with the last 2. When that also fails, an exception
	        	// reports the ambiguity.
	        	Navigations.Navigation foundShorterNav = null; 
	        	int maxLength = navigations.getMaxLength(links);
	        	if (maxLength > 0) {
		        	List<String> shorterLinks = links.subList(links.size()-maxLength+1, links.size());
		        	foundShorterNav = locateNavigation( shorterLinks, 
		        			selectiveRefresh, useDefault, context);
	        	}
	        	if ( foundShorterNav != null ) {
	        		return foundShorterNav;
	        	}
				throw new RTXException("Found multiple navigations matching links " + links + 
						" (" + (selectiveRefresh?"selective":"full") + " refresh)");
            }
        }
        return foundNav;
	}

	private boolean checkNavigationConditionsForNavigationViability(
				final Navigations.Navigation nav, NavigationContext context) {
		// A navigation is viable only when every parameter condition matches the current context;
		// no conditions means viable.
		if ( !nav.paramConditions.isEmpty() ) {
			for (Navigations.Navigation.ParameterCondition condition : nav.paramConditions) {
				if ( !condition.matchesContext(context) ) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean checkConditions(String component, NavigationContext context) 
    		throws RTXException {
    	// Components without a computation on this page, such as ones from other pages, always
    	// pass.
    	ComponentComputation componentComputation = componentComputations.get(component);
    	if (componentComputation == null) {
    		return true;
    	}
    	return checkConditions(componentComputation.navConditions, context);
    }

	private boolean checkVariableConditions(String variable, NavigationContext context) 
    		throws RTXException {
    	// Looks for the variable on this page first and then on the master; unknown variables
    	// always pass.
    	Variable variableComputation = variablesById.get(variable);
    	if (variableComputation == null) {
            DefaultPageService mpService = (DefaultPageService)getMasterPageService(context);
            if (mpService != null) {
            	variableComputation = mpService.variablesById.get(variable);
            }
    	}
    	if (variableComputation == null) {
    		return true;
    	}
    	return checkConditions(variableComputation.navConditions, context);
    }
    
	/**
	 * Returns null for an unknown layout so that isLayoutRefreshed can try the master; a
	 * component-based layout uses its component's conditions instead of its own.
	 */
	private Boolean checkLayoutConditions(String layout, NavigationContext context) 
			throws RTXException {
		Layout layoutComputation = layouts.get(layout);
    	if (layoutComputation == null) {
    		return null;
    	}
    	List<NavigationCondition> navConditions;
    	if ( !StringUtils.isBlank(layoutComputation.componentId) ) {
        	ComponentComputation componentComputation = componentComputations.get(layoutComputation.componentId);
        	navConditions = componentComputation.navConditions;
    	}
    	else {
    		navConditions = layoutComputation.navConditions;
    	}
    	return checkConditions(navConditions, context);
	}    

	/**
	 * Only conditions whose refresh mode matches the navigation are tested, and any match gives
	 * true. A full refresh with no applicable condition passes; a selective refresh with none
	 * fails.
	 */
	private boolean checkConditions(List<NavigationCondition> navConditions, NavigationContext context)
			throws RTXException {
    	Navigations.Navigation nav = getNavigation(context);
    	boolean testedOnce = false; 
    	if ( !navConditions.isEmpty() ) {
    		Navigations.SideEffects observedEffects = getObservedSideEffects(context);
	    	for (NavigationCondition navCondition : navConditions) {
	    		if (navCondition.selectiveRefresh == nav.selectiveRefresh) {
	    			testedOnce = true;
	    			if ( navCondition.condition.matchesNavigation(nav, observedEffects) ) {
	    				return true;
	    			}
	    		}
	    	}
    	}
		if (!testedOnce && !nav.selectiveRefresh) {
			// in case there was no navigation condition on a full refresh
			return true;
		}
    	return false;
    }
    
    public boolean isMasterPageService() {
    	return this.isMasterPage;
    }

    private PageService getMasterPageService(NavigationContext context) throws RTXException {
        return getMasterPageService( context.getStatus().getModuleContext() ); 
    }
    
    /**
     * Static configuration wins over the module context's visible master; masters and pages with
     * ignoreMasterPage never have a master.
     */
    public PageService getMasterPageService(ModuleContext moduleContext) throws RTXException {
        if ( ignoreMasterPage || isMasterPage ) {
            return null;
        }
        // return the configured service if defined 
        if (this.masterPageService != null) {
            return this.masterPageService;
        }
        if (moduleContext != null) {
        	String masterPageServiceId = moduleContext.getVisibleMasterPageId();
        	if (masterPageServiceId != null) {
        		return getManager().getPageService(masterPageServiceId);
        	}
        }
        return null;
    }
    
	public Set<String> getManualLinkIds() {
		return this.manualLinks;
	}

	public LinkInfo getLinkInfo() throws RTXException {
		return autoLinkInfo;
	}

	/**
	 * Uses the page service stored in the request under PAGE_SERVICE; when none is stored, the
	 * plain automatic link info is returned.
	 */
	public LinkInfo getLinkInfo(NavigationContext context) throws RTXException {
		PageService pageService = (PageService)context.get("com.cyderex.rtx.PAGE_SERVICE", Scope.REQUEST);
		if (pageService == null) {
			return autoLinkInfo;
		}
		return getLinkInfo( pageService, context.getStatus().getModuleContext() );
	}

	/**
	 * The master is determined for the given page service, not for this page; a result wraps this
	 * page's automatic link info together with both pages.
	 */
	public LinkInfo getLinkInfo(PageService pageService, ModuleContext moduleContext) throws RTXException {
		PageService masterPageService = pageService.getMasterPageService( moduleContext );
		if (masterPageService != null) {
			return new MasterPageAwareLinkInfo(pageService, masterPageService, autoLinkInfo);
		}
		return autoLinkInfo;
	}
	
	public boolean usesClientPropagation() {
		return clientPropagationUsed;
	}
	
	public boolean usesServerPropagation() {
		return serverPropagationUsed;
	}

	/**
	 * Public entry for indexed evaluation; the id must name a variable of this page, because the
	 * Variable itself is dereferenced.
	 */
	public Object evaluateVariable(String varId, String[] indexes, NavigationContext context) throws RTXException {
    	Variable variable = variablesById.get(varId);
		return evaluateVariable(variable, indexes, context);
	}

	/**
	 * Requires computeConditions to have run earlier in the same request, since it reads the
	 * ConditionInfo map stored there.
	 */
	@SuppressWarnings("unchecked")
	public boolean evaluateCondition(String condId, String[] indexes, NavigationContext context) throws RTXException {
		// reuses the ConditionInfo computed with the page
		Map<String, ConditionInfo> condMap = (Map<String, ConditionInfo>)context.get("com.cyderex.rtx.CONDITIONS", Scope.REQUEST);
		return evaluateCondition(condMap.get(condId), indexes, context);
	}

	/**
	 * Null means the layout is unknown on both this page and its master; otherwise the result
	 * comes from the layout's navigation conditions.
	 */
	public Boolean isLayoutRefreshed(String layoutId, NavigationContext context) throws RTXException {
		Boolean result = checkLayoutConditions(layoutId, context);
        if (result == null && !isMasterPage) {
        	DefaultPageService masterPageService = (DefaultPageService)getMasterPageService(context);
        	if (masterPageService != null) {
        		result = masterPageService.checkLayoutConditions(layoutId, context);
        	}
        }
        return result;
	}
	
	@Override
	public String toString() {
		return ClassUtils.getShortClassName(getClass()) + "[" + getId() + "]";
	}

}
