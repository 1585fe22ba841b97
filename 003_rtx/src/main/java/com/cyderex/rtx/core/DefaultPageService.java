/*
 * Builds a page's computation plan from its XML descriptor once, at construction, then runs that
 * plan on each request against a page context map and a session context map. computePage drives a
 * fixed chain of phases: post-propagation, pruning of preserved parameters, context-init units,
 * form refresh info, parameter propagation, access checks, unit execution, variables and
 * conditions, and link infos. Most phases first run this page's part and then call the same
 * private phase on the master page service, so both pages write into one shared page context. The
 * matching descriptor navigation is resolved lazily from the link history, cached in the page
 * context, and decides which units, variables, conditions and layouts apply.
 */
package com.cyderex.rtx.core;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.transform.groovy.GroovyRunInfo;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXAccessAware;
import com.cyderex.rtx.RTXAccessService;
import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXCredentialsService;
import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.validation.RTXContentAwareValidationRuleService;
import com.cyderex.rtx.validation.RTXValidationRuleService;
import com.cyderex.rtx.validation.ValidationSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Also serves as the link info provider for its own auto link. Fields are filled in the
 * constructor and not reassigned by the request methods, so per-request results live in the two
 * context maps passed to each call.
 */
public class DefaultPageService extends AbstractService implements
		RTXPageService, RTXLinkInfoProvider {

	private RTXAccessService accessService;

	private RTXLocalizationService i18nService;

	private String parentContainerId;

	private boolean secure;

	private boolean localized;

	/**
	 * Page-level protection flag; checkPermission(ModuleContext) also treats the page as protected
	 * when the module context carries a protected module id.
	 */
	private boolean checkPermission;

	/**
	 * Optional; when null, checkAccessRights and computeLinkInfo fall back to the module context's
	 * protected module id.
	 */
	private String protectedModuleId;

	/**
	 * A master page cannot be computed directly and has no master of its own; getMasterPageService
	 * returns null for it.
	 */
	private boolean isMasterPage;
	/**
	 * When set, getMasterPageService returns null even if the module context names a visible
	 * master page.
	 */
	private boolean ignoreMasterPage;

	/**
	 * Fixed master from the descriptor; it takes precedence over the module context's visible
	 * master page id.
	 */
	private DefaultPageService masterPageService;

	/**
	 * Page-context keys whose values name the currently selected subpage; checkAccessRights looks
	 * those values up in protectedSubpages.
	 */
	private Set alternatives;

	private Set protectedSubpages;
	
	private Navigations navigations;

	/**
	 * Content unit ids run by executePageCtxInitServices; their execute results are not stored in
	 * the page context.
	 */
	private List contextInitServices;

	/**
	 * Default page-context values applied in postPropagate and computeParameterValues.
	 */
	private List contextInits;

	/**
	 * Descriptor rules naming preserved parameters to drop for certain navigations; applied in
	 * removeUselessPreserves.
	 */
	private List uselessPreserves;

	/**
	 * Link sequences by name; getDefaultLinkSequence falls back to the entry under a null key.
	 */
	private Map linkSequences;

	/**
	 * Keyed by the navigated link id, or by the special keys "#default#" and "#nc-links#" used by
	 * getLinkSequence and getDefaultLinkSequence.
	 */
	private Map customLinkPropagations;

	/**
	 * Insertion-ordered, so units execute in descriptor order in computeDataStructures.
	 */
	private Set units;

	private Set formBasedUnits;

	/**
	 * Per-unit navigation conditions and refresh-form settings; a unit without an entry passes
	 * checkUnitConditions unconditionally.
	 */
	private Map unitComputations;

	private Set manualLinks;

	/**
	 * Without a PropagationModes element the constructor sets client off and server on.
	 */
	private boolean clientPropagationUsed;

	private boolean serverPropagationUsed;

	/**
	 * Linked map, so conditions are evaluated in descriptor order.
	 */
	private Map conditions;

	private Map variablesById;

	/**
	 * Holds each named variable twice, under its name and under ClassHelper.toValidFieldName of
	 * that name, so lookups by either spelling succeed.
	 */
	private Map variablesByName;

	/**
	 * Flat map of all layouts, nested ones included, keyed by layout id.
	 */
	private Map layouts;

	private RTXLinkInfo autoLinkInfo;

	/**
	 * The init calls depend on order: initLayouts needs unitComputations to exist because
	 * doInitLayout validates unit-based layouts against it.
	 */
	public DefaultPageService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);

		accessService = rtx.getAccessService();
		i18nService = rtx.getLocalizationService();

		parentContainerId = DescriptorHelper.getChildValue(descr,
				"ParentContainer", true, this);
		// These flags are true only for the exact text "true"; any other text or a missing value
		// leaves them false.
		secure = "true".equals(DescriptorHelper.getChildValue(descr, "Secure",
				true, this));
		localized = "true".equals(DescriptorHelper.getChildValue(descr,
				"Localized", true, this));
		checkPermission = "true".equals(DescriptorHelper.getChildValue(descr,
				"CheckPermission", true, this));

		protectedModuleId = DescriptorHelper.getChildValue(descr,
				"PermissionElement", false, this);

		Element masterPage = DescriptorHelper.getChild(descr, "MasterPage",
				false, this);
		if (masterPage != null) {
			// With ignore="true" the element's text is not resolved, so no master page service is
			// looked up here.
			ignoreMasterPage = "true".equals(masterPage.attributeValue("ignore"));
			if (!ignoreMasterPage) {
				// The cast requires the master to be a DefaultPageService, because the phase
				// methods call its private methods and read its private fields directly.
				masterPageService = (DefaultPageService) rtx
						.getPageService(masterPage.getText());
			}
		}

		isMasterPage = "true".equals(DescriptorHelper.getChildValue(descr,
				"IsMasterPage", false, this));

		// StringUtils.split treats adjacent separators as one, so "menu||tab" yields two ids and
		// an empty value yields an empty set.
		alternatives = new HashSet(Arrays.asList(StringUtils.split(DescriptorHelper
				.getChildValue(descr, "Alternatives", true, this), '|')));
		alternatives = Collections.unmodifiableSet(alternatives);

		protectedSubpages = new HashSet(Arrays.asList(StringUtils
				.split(DescriptorHelper.getChildValue(descr,
						"ProtectedSubPages", true, this), '|')));

		initNavigations();
		
		// Arrays.asList keeps descriptor order, which is the order executePageCtxInitServices runs
		// the units in.
		contextInitServices = Arrays.asList(StringUtils
				.split(DescriptorHelper.getChildValue(descr,
						"ContextInitServices", true, this), '|'));
		contextInitServices = Collections.unmodifiableList(contextInitServices);

		contextInits = new ArrayList();
		for (Iterator iter = descr.selectNodes("ContextInits/ContextInit")
				.iterator(); iter.hasNext();) {
			contextInits.add(new ContextInit((Element) iter.next()));
		}
		contextInits = Collections.unmodifiableList(contextInits);

		initPropagations();
		initUnitComputations();

		// LinkedHashSet keeps the descriptor order of manual links and drops repeated ids.
		manualLinks = new LinkedHashSet(DescriptorHelper.getChildValues(
				(Element) descr.selectSingleNode("ManualLinks"), "ManualLink",
				false, this));
		manualLinks = Collections.unmodifiableSet(manualLinks);

		Element propagationModes = DescriptorHelper.getChild(descr,
				"PropagationModes", false, this);
		// Each mode is on only for the attribute value "true"; a present element with no
		// attributes turns both modes off.
		if (propagationModes != null) {
			clientPropagationUsed = "true".equals(propagationModes
					.attributeValue("client"));
			serverPropagationUsed = "true".equals(propagationModes
					.attributeValue("server"));
		} else {
			clientPropagationUsed = false;
			serverPropagationUsed = true;
		}

		initConditionsAndVariables();
		initLayouts();

		Element autoLinkDescr = DescriptorHelper.getChild(descr,
				"AutoLinkInfo", true, this);
		// Built with this page as its provider, so getLinkInfo and the master-aware wrappers hand
		// out this instance.
		autoLinkInfo = new AutoLinkInfo(autoLinkDescr, this);
	}

	/**
	 * Navigations parses the Navigations element; its lookup, getMaxLength and knownEffects drive
	 * navigation resolution in locateNavigation and getObservedSideEffects.
	 */
	private void initNavigations() throws RTXException {
		navigations = new Navigations((Element) getDescriptor().selectSingleNode("Navigations"));
	}

	private void initPropagations() throws RTXException {
		linkSequences = new HashMap();
		for (Iterator linkSeqIter = getDescriptor().elementIterator(
				"LinkSequence"); linkSeqIter.hasNext();) {
			// A later sequence with the same name replaces an earlier one in the map.
			LinkSequence seq = new LinkSequence((Element) linkSeqIter.next());
			linkSequences.put(seq.name, seq);
		}
		linkSequences = Collections.unmodifiableMap(linkSequences);

		customLinkPropagations = new HashMap();
		for (Iterator propsIter = getDescriptor().elementIterator(
				"CustomLinkPropagations"); propsIter.hasNext();) {
			CustomLinkPropagations props = new CustomLinkPropagations(
					(Element) propsIter.next());
			// A later entry for the same navigated link replaces an earlier one.
			customLinkPropagations.put(props.navigatedLink, props);
		}
		customLinkPropagations = Collections
				.unmodifiableMap(customLinkPropagations);

		uselessPreserves = new ArrayList();
		for (Iterator uselessIter = getDescriptor().selectNodes(
				"UselessPreserves/UselessPreserve").iterator(); uselessIter
				.hasNext();) {
			UselessPreserve uselessPreserve = new UselessPreserve(
					(Element) uselessIter.next());
			uselessPreserves.add(uselessPreserve);
		}
		uselessPreserves = Collections.unmodifiableList(uselessPreserves);
	}

	/**
	 * The descriptor must contain a UnitComputations element, since elementIterator is called on
	 * it without a null check.
	 */
	private void initUnitComputations() {
		Element unitComputationsElem = (Element) getDescriptor().selectSingleNode(
				"UnitComputations");

		units = new LinkedHashSet();
		formBasedUnits = new HashSet();
		unitComputations = new HashMap();

		for (Iterator iter = unitComputationsElem
				.elementIterator("UnitComputation"); iter.hasNext();) {
			UnitComputation unitComp = new UnitComputation((Element) iter.next());
			String unitId = unitComp.unit;
			// For a repeated unit id the set keeps its first position but the map keeps the last
			// UnitComputation read.
			units.add(unitId);
			unitComputations.put(unitId, unitComp);

			// Form-based units are also run in refresh-form-bean mode and contribute validation
			// content and refresh-form info.
			if (unitComp.formBased) {
				formBasedUnits.add(unitId);
			}
		}

		units = Collections.unmodifiableSet(units);
		formBasedUnits = Collections.unmodifiableSet(formBasedUnits);
		unitComputations = Collections.unmodifiableMap(unitComputations);

	}

	private void initConditionsAndVariables() throws RTXException {
		conditions = new LinkedHashMap();
		for (Iterator conditionIter = getDescriptor().selectNodes(
				"Conditions/Condition").iterator(); conditionIter.hasNext();) {
			// Each Condition is built with the manager; its id becomes the key used in the
			// conditions map of the page context.
			Condition condition = new Condition((Element) conditionIter.next(),
					getManager());
			conditions.put(condition.id, condition);
		}
		conditions = Collections.unmodifiableMap(conditions);

		variablesById = new LinkedHashMap();
		variablesByName = new LinkedHashMap();
		for (Iterator variableIter = getDescriptor().selectNodes(
				"Variables/Variable").iterator(); variableIter.hasNext();) {
			Variable var = new Variable((Element) variableIter.next(),
					getManager());
			variablesById.put(var.id, var);
			// Blank-named variables are reachable only by id; named ones get both the name and its
			// field-name form as keys.
			if (!StringUtils.isBlank(var.name)) {
				variablesByName.put(var.name, var);
				variablesByName.put(ClassHelper.toValidFieldName(var.name), var);
			}
		}
		variablesById = Collections.unmodifiableMap(variablesById);
		variablesByName = Collections.unmodifiableMap(variablesByName);
	}

	/**
	 * Top-level Layout elements start the recursion with no parent.
	 */
	private void initLayouts() throws RTXException {
		layouts = new LinkedHashMap();
		for (Iterator iter = getDescriptor().selectNodes("Layouts/Layout")
				.iterator(); iter.hasNext();) {
			doInitLayout((Element) iter.next(), null);
		}
		layouts = Collections.unmodifiableMap(layouts);
	}

	/**
	 * Depth-first: each layout is registered before its nested Layout children, which receive it
	 * as their parent.
	 */
	private void doInitLayout(Element elem, Layout parent) throws RTXException {
		Layout layout = new Layout(elem, parent);
		layouts.put(layout.id, layout);
		// A unit-based layout must name a unit that has a UnitComputation, because
		// checkLayoutConditions reads that unit's navigation conditions without a null check.
		if (!StringUtils.isBlank(layout.unitId)
				&& unitComputations.get(layout.unitId) == null) {
			throw new RTXException("Component computation not found for "
					+ "unit-based layout '" + layout.id + "'");
		}
		for (Iterator iter = elem.elements("Layout").iterator(); iter.hasNext();) {
			doInitLayout((Element) iter.next(), layout);
		}
	}

	public String getParentContainerId() {
		return parentContainerId;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isLocalized() {
		return localized;
	}

	public boolean isProtected() {
		return checkPermission;
	}

	public String getProtectedModuleId() {
		return protectedModuleId;
	}

	public Set getAlternativeIds() {
		return alternatives;
	}

	public Set getUnitIds() {
		return units;
	}

	/**
	 * Resolves each form-based unit id to its service at call time. Dynamic form units are
	 * included only while isFormBased returns true; plain form unit services are always included;
	 * services of other types are dropped. The order follows the HashSet, so it is not the
	 * descriptor order.
	 */
	public List getFormBasedUnits() throws RTXException {
		List formUnits = new ArrayList();
		for (Iterator iter = formBasedUnits.iterator(); iter.hasNext();) {
			RTXContentUnitService service = getManager()
					.getContentUnitService((String) iter.next());
			if (service instanceof RTXDynamicFormUnitService) {
				if (((RTXDynamicFormUnitService) service).isFormBased()) {
					formUnits.add(service);
				}
			} else if (service instanceof RTXFormUnitService) {
				formUnits.add(service);
			}
		}
		return formUnits;
	}

	/**
	 * The phases run in this order because later ones read what earlier ones put into the page
	 * context: checkAccessRights reads subpage values after parameter propagation,
	 * computeConditions reads unit beans stored by computeDataStructures, and computeLinkInfos
	 * comes last so link infos see the final values.
	 */
	public void computePage(Map pageContext, Map sessionContext)
			throws RTXPermissionException, RTXException {
		if (isMasterPage) {
			throw new RTXException("The master page '" + getId() + "' cannot be"
					+ " directly computed");
		}

		logDebug("Computing page: " + getId());
		// The navigation resolvers read this key to know which page was actually requested, even
		// while the master page's copy of a phase is running.
		pageContext.put("com.cyderex.rtx.PAGE", getId());

		String uid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
		if (uid == null) {
			// An absent user is recorded as "0" with group "0"; checkAccessRights treats "0" like
			// no user and asks the credentials service.
			sessionContext.put("UserCtxParam", "0");
			sessionContext.put("GroupCtxParam", "0");
		}

		postPropagate(pageContext, sessionContext);
		handleMasterPage(pageContext, sessionContext);
		executePageCtxInitServices(pageContext, sessionContext);
		initFormInfo(pageContext, sessionContext);
		computeParameterValues(pageContext, sessionContext);
		checkAccessRights(pageContext, sessionContext);
		computeDataStructures(pageContext, sessionContext);
		computeConditions(pageContext, sessionContext);
		computeLinkInfos(pageContext, sessionContext);
	}

	/**
	 * Skipped entirely in refresh-form-bean mode. Uses containsKey, so a key present with a null
	 * value is kept; computeParameterValues later replaces such null values. The master runs its
	 * own post-propagation after this page's.
	 */
	private void postPropagate(Map pageContext, Map sessionContext)
			throws RTXException {
		if (isRefreshFormBeanMode(pageContext)) {
			return;
		}

		for (Iterator iter = contextInits.iterator(); iter.hasNext();) {
			ContextInit init = (ContextInit) iter.next();
			if (!pageContext.containsKey(init.targetParam)) {
				pageContext.put(init.targetParam, init.value);
			}
		}

		// Resolving the navigation here also caches its id in the page context for all later
		// phases.
		Navigations.Navigation nav = getNavigation(pageContext, sessionContext);
		if (nav.postPropagatedLink != null) {
			RTXLinkService linkService = getManager().getLinkService(
					nav.postPropagatedLink);
			RTXLinkInfo linkInfo = linkService.getLinkInfo(pageContext);
			// Lets the navigation's post-propagated link copy parameters into the contexts before
			// anything else is computed.
			linkInfo.postPropagateParameters(pageContext, sessionContext);
		}

		if (!isMasterPage) {
			DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(pageContext);
			if (masterPageService != null) {
				masterPageService.postPropagate(pageContext, sessionContext);
			}
		}
	}

	/**
	 * For a non-master page reached by a contextual primary navigation from a known start page
	 * ("sp"), asks each link of the first chain link which preserved parameters are useless for
	 * the primary page and removes them from the page context.
	 */
	private void handleMasterPage(Map pageContext, Map sessionContext)
			throws RTXException {
		String lastLinkId = (String) pageContext.get("link");
		// Redirect links leave preserved parameters untouched.
		if (lastLinkId != null && lastLinkId.endsWith(".redirect")) {
			return;
		}

		RTXManager rtx = getManager();

		if (!isMasterPage) {
			Navigations.Navigation primaryNav = getPrimaryNavigation(pageContext, sessionContext);
			String primaryPage = getPrimaryPage(pageContext, sessionContext);

			if (!primaryNav.nonContextual) {
				String startPageId = (String) pageContext.get("sp");
				if (startPageId == null) {
					return;
				}
				RTXPageService startPageService = rtx
						.getPageService(startPageId);

				// The "smc" entry may already be a ModuleContext or a string from which one is
				// provided.
				Object contextValue = pageContext.get("smc");
				ModuleContext startModuleContext;
				if (contextValue instanceof ModuleContext) {
					startModuleContext = (ModuleContext) contextValue;
				} else {
					startModuleContext = ModuleContext.provideNew(
							(String) contextValue, rtx);
				}

				String firstLinkId = null;
				Set linkHistory = (Set) pageContext.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
				if (linkHistory != null) {
					// The first entry of the operation-chain history is the link that started the
					// chain.
					firstLinkId = (String) linkHistory.iterator().next();
				}
				// Without history, or when the chain began with "impl", the primary navigation's
				// first link is used instead.
				if (firstLinkId == null || "impl".equals(firstLinkId)) {
					firstLinkId = (String) primaryNav.links.get(0);
				}
				
				// Composite ids are split on '+': "a.link+b.enter" consults only a.link, since
				// ".enter" parts are skipped.
				String[] firstLinkIdParts = StringUtils.split(firstLinkId, '+');
				for (int i = 0; i < firstLinkIdParts.length; i++) {
					if (firstLinkIdParts[i].endsWith(".enter")) {
						continue;
					}
					RTXLinkService firstLinkService = rtx
							.getLinkService(firstLinkIdParts[i]);
					RTXLinkInfo firstLinkInfo = firstLinkService
							.getLinkInfo(startPageService, startModuleContext);
					Set uselessParamNames = firstLinkInfo
							.getUselessPreservedParameterNames(primaryPage,
									primaryNav.selectiveRefresh, pageContext);
					if (uselessParamNames != null) {
						for (Iterator iter = uselessParamNames.iterator(); iter
								.hasNext();) {
							pageContext.remove(iter.next());
						}
					}
				}
			}
		}
	}

	/**
	 * Skipped in refresh-form-bean mode. A listed unit runs only when its navigation conditions
	 * pass; unknown unit ids have no UnitComputation and therefore pass.
	 */
	private void executePageCtxInitServices(Map pageContext, Map sessionContext)
			throws RTXException {
		if (isRefreshFormBeanMode(pageContext)) {
			return;
		}

		for (Iterator iter = contextInitServices.iterator(); iter.hasNext();) {
			RTXContentUnitService service = getManager()
					.getContentUnitService((String) iter.next());
			if (checkUnitConditions(service.getId(), pageContext, sessionContext)) {
				service.execute(pageContext, sessionContext);
			}
		}

		if (!isMasterPage) {
			DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(pageContext);
			if (masterPageService != null) {
				masterPageService.executePageCtxInitServices(pageContext, sessionContext);
			}
		}
	}

	/**
	 * Runs in refresh-form-bean mode too. For each form-based unit, the first refresh-form entry
	 * whose selective-refresh flag matches the navigation and whose condition matches it decides
	 * the key: unit "u1" with the all flag gets "u1.refresh-form-all", otherwise
	 * "u1.refresh-form", holding that entry's inputs.
	 */
	private void initFormInfo(Map pageContext, Map sessionContext)
			throws RTXException {
		Navigations.Navigation nav = getNavigation(pageContext, sessionContext);
		Navigations.SideEffects observedEffects = getObservedSideEffects(pageContext, sessionContext);
		for (Iterator iter = getFormBasedUnits().iterator(); iter.hasNext();) {
			RTXService unitService = (RTXService) iter.next();
			String unitId = unitService.getId();

			UnitComputation unitComputation = (UnitComputation) unitComputations
					.get(unitId);
			// Reachable only when the unit id has no computation entry, which the form-based set
			// does not produce itself; the check keeps the loop from dereferencing null.
			if (unitComputation == null) {
				continue;
			}

			for (Iterator rfInfoIter = unitComputation.refreshFormInfos.iterator(); rfInfoIter
					.hasNext();) {
				UnitComputation.RefreshFormInfo rfInfo = (UnitComputation.RefreshFormInfo) rfInfoIter
						.next();
				if (rfInfo.selectiveRefresh != nav.selectiveRefresh
						|| !rfInfo.condition.matchesNavigation(nav,
								observedEffects)) {
					continue;
				}

				if (rfInfo.all) {
					pageContext
							.put(unitId + ".refresh-form-all", rfInfo.inputs);
				} else {
					pageContext.put(unitId + ".refresh-form", rfInfo.inputs);
				}
				// Later matching entries for the same unit are ignored.
				break;
			}
		}

		if (!isMasterPage) {
			DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(pageContext);
			if (masterPageService != null) {
				masterPageService.initFormInfo(pageContext, sessionContext);
			}
		}
	}

	/**
	 * Skipped in refresh-form-bean mode. Preserved parameters are pruned before defaults are
	 * filled and before link propagation, so propagated values are written after pruning and are
	 * not removed by it.
	 */
	private void computeParameterValues(Map pageContext, Map sessionContext)
			throws RTXException {
		if (isRefreshFormBeanMode(pageContext)) {
			return;
		}

		removeUselessPreserves(pageContext, sessionContext);

		for (Iterator iter = contextInits.iterator(); iter.hasNext();) {
			ContextInit init = (ContextInit) iter.next();
			// Unlike postPropagate, this also replaces keys that are present with a null value.
			if (pageContext.get(init.targetParam) == null) {
				pageContext.put(init.targetParam, init.value);
			}
		}

		// Running profiles and locale setup are done by the requested page; the master's copy of
		// this phase skips them.
		if (!isMasterPage) {
			pageContext.put("RunningProfileCtxParam", getManager()
					.getModelService().getRunningProfiles());

			// init language
			if (sessionContext.get("CountryISOCtxParam") == null
					|| sessionContext.get("LanguageISOCtxParam") == null) {
				List userPreferredLocales = (List) pageContext
						.get("USER_PREFERRED_LOCALES");
				// The locale is resolved only when country or language is missing from the session
				// and the module is localized; i18nService is expected to store the result in the
				// contexts it receives.
				if (LocalizationHelper.isModuleLocalized(getId(), pageContext, getManager())){
					i18nService.getLocale(userPreferredLocales, pageContext,
						sessionContext);
				}
			}
		}

		// A custom sequence tied to the last navigated link wins; otherwise the "#default#"
		// sequence, then the unnamed one.
		LinkSequence linkSequence = getLinkSequence(pageContext, sessionContext);
		if (linkSequence == null) {
			linkSequence = getDefaultLinkSequence();
		}

		if (linkSequence != null) {
			for (Iterator linkIter = linkSequence.links.iterator(); linkIter
					.hasNext();) {
				RTXLinkService linkService = getManager().getLinkService(
						(String) linkIter.next());
				RTXLinkInfo linkInfo = linkService.getLinkInfo(pageContext);

				String sourceUnit = linkInfo.getSourceId();
				// A link propagates only when its source unit's navigation conditions pass for the
				// current navigation.
				if (checkUnitConditions(sourceUnit, pageContext, sessionContext)) {
					long t1 = System.currentTimeMillis();
					linkInfo.propagatePageParameters(pageContext, sessionContext);
					if (getLog().isDebugEnabled()) {
						logDebug("(" + (System.currentTimeMillis() - t1)
								+ " ms)" + " Propagating");
					}
				}
			}
		}
		if (!isMasterPage) {
			DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(pageContext);
			if (masterPageService != null) {
				masterPageService.computeParameterValues(pageContext, sessionContext);
			}
		}
	}

	/**
	 * Among the rules whose condition matches the navigation, futile parameters are intersected
	 * and renewed parameters are united. Example: matching rules with futile {x,y} and {y,z}
	 * remove only y, while renewed {p} and {q} remove both p and q. A rule with an empty futile
	 * set does not narrow the intersection.
	 */
	private void removeUselessPreserves(Map pageContext, Map sessionContext)
			throws RTXException {
		Navigations.Navigation nav = getNavigation(pageContext, sessionContext);
		Navigations.SideEffects observedEffects = getObservedSideEffects(pageContext,
				sessionContext);
		Set futilePreserves = null;
		Set renewedPreserves = null;
		for (Iterator iter = uselessPreserves.iterator(); iter.hasNext();) {
			UselessPreserve uselessPreserve = (UselessPreserve) iter.next();
			if (uselessPreserve.condition.matchesNavigation(nav,
					observedEffects)) {
				if (!uselessPreserve.futileParams.isEmpty()) {
					if (futilePreserves == null) {
						futilePreserves = new HashSet(
								uselessPreserve.futileParams);
					} else {
						futilePreserves.retainAll(uselessPreserve.futileParams);
					}
				}

				if (!uselessPreserve.renewedParams.isEmpty()) {
					if (renewedPreserves == null) {
						renewedPreserves = new HashSet(
								uselessPreserve.renewedParams);
					} else {
						renewedPreserves.addAll(uselessPreserve.renewedParams);
					}
				}
			}
		}

		if (futilePreserves != null) {
			for (Iterator paramIter = futilePreserves.iterator(); paramIter
					.hasNext();) {
				pageContext.remove(paramIter.next());
			}
		}
		if (renewedPreserves != null) {
			for (Iterator paramIter = renewedPreserves.iterator(); paramIter
					.hasNext();) {
				pageContext.remove(paramIter.next());
			}
		}
	}

	/**
	 * Skipped for master pages and in refresh-form-bean mode. Collects the protected subpages
	 * currently selected through this page's and the master's alternative keys, obtains
	 * credentials for an anonymous user, then checks the module permission and each selected
	 * subpage, throwing RTXPermissionException on the first denial.
	 */
	private void checkAccessRights(Map pageContext, Map sessionContext)
			throws RTXPermissionException, RTXException {
		if (isMasterPage || isRefreshFormBeanMode(pageContext)) {
			return;
		}

		ModuleContext moduleContext = (ModuleContext) pageContext.get("mc");

		Set visibleSubPages = new HashSet();
		if (!protectedSubpages.isEmpty()) {
			for (Iterator iter = alternatives.iterator(); iter.hasNext();) {
				Object subpage = pageContext.get(iter.next());
				if (protectedSubpages.contains(subpage)) {
					visibleSubPages.add(subpage);
				}
			}
		}
		// The master is resolved from the "mc" module context, the same source
		// getMasterPageService(Map) uses.
		DefaultPageService masterPageService =  (DefaultPageService) getMasterPageService(moduleContext);
		if (masterPageService != null && !masterPageService.protectedSubpages.isEmpty()) {
			for (Iterator iter = masterPageService.alternatives.iterator(); iter
					.hasNext();) {
				Object subpage = pageContext.get(iter.next());
				if (masterPageService.protectedSubpages.contains(subpage)) {
					visibleSubPages.add(subpage);
				}
			}
		}

		if (checkPermission(moduleContext) || !visibleSubPages.isEmpty()) {
			String uid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
			String gid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));

			// Credentials are requested only when no real user is set; if the service returns
			// null, the previous session values are re-read unchanged.
			if (uid == null || uid.equals("0")) {
				RTXCredentialsService credentialsService = getManager()
						.getCredentialService();
				if (credentialsService != null) {
					Pair pair = credentialsService.getCredentials(pageContext,
							sessionContext, getManager());
					if (pair != null) {
						sessionContext.put("UserCtxParam", pair.first);
						sessionContext.put("GroupCtxParam", pair.second);
					}
					uid = BeanHelper.asString(sessionContext
							.get("UserCtxParam"));
					gid = BeanHelper.asString(sessionContext
							.get("GroupCtxParam"));
				}

			}

			if (checkPermission(moduleContext)) {
				String protectedModuleId = getProtectedModuleId();
				if (protectedModuleId == null && moduleContext != null) {
					protectedModuleId = moduleContext.getProtectedModuleId();
				}

				logDebug("Checking access grant for groupOid " + gid + " to "
						+ "module " + protectedModuleId);

				// When the current group lacks access, the user may be moved to another group with
				// access; the new group is written to the session so later requests use it.
				if (!accessService.isAccessGranted(gid, protectedModuleId,
						pageContext, sessionContext)) {
					logDebug("Trying changing group of useroid " + uid);
					
					String gid2 = accessService.getValidGroupOid(uid,
							protectedModuleId, pageContext, sessionContext);
	
					if (gid2 == null) {
						throw new RTXPermissionException("Access denied",
								getId(), protectedModuleId);
					}
					
					logDebug("Found groupOid " + gid2 + " and reclassifying user");
	
					sessionContext.put("GroupCtxParam", gid2);
				}
			}

			// Subpage checks only require some valid group for the user; the group found is logged
			// and not stored.
			if (!visibleSubPages.isEmpty()) {
				for (Iterator iter = visibleSubPages.iterator(); iter.hasNext();) {
					String subpage = (String) iter.next();

					logDebug("Checking access grant for useroid " + uid
							+ " to subpage " + subpage);

					String gid2 = accessService.getValidGroupOid(uid,
							subpage, pageContext, sessionContext);

					if (gid2 == null) {
						throw new RTXPermissionException("Access denied",
								getId(), subpage);
					}

					logDebug("Found groupOid " + gid2);
				}

			}
		}
	}

	/**
	 * Protected when the page flag is set or the module context names a protected module.
	 */
	private boolean checkPermission(ModuleContext moduleContext) {
		if (checkPermission) {
			return true;
		} else if (moduleContext != null
				&& moduleContext.getProtectedModuleId() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In normal mode a unit runs when its navigation conditions pass; in refresh-form-bean mode
	 * form-based units run regardless of conditions and all other units are skipped. Example: a
	 * non-form unit whose conditions pass runs in normal mode but not in refresh mode.
	 */
	private void computeDataStructures(Map pageContext, Map sessionContext)
			throws RTXException {
		boolean refreshFormBeanMode = isRefreshFormBeanMode(pageContext);
				
		for (Iterator iter = units.iterator(); iter.hasNext();) {
			String unitId = (String) iter.next();

			if ((checkUnitConditions(unitId, pageContext, sessionContext) || refreshFormBeanMode)
					&& (!refreshFormBeanMode || (refreshFormBeanMode && formBasedUnits
							.contains(unitId)))) {

				RTXContentUnitService service = getManager()
						.getContentUnitService(unitId);
				try {
					// The pop in finally keeps the thread-local service stack balanced even when
					// execute throws.
					ThreadLocalContext.pushService(unitId);
					long t1 = System.currentTimeMillis();
					Object bean = service.execute(pageContext, sessionContext);
					if (service.getLog().isInfoEnabled()) {
						long deltaTime = System.currentTimeMillis() - t1;
						if (deltaTime >= LogHelper
								.getLogExecutionTimeThreshold()) {
							service.logInfo("Execution done in " + deltaTime
									+ " ms");
						}
					}
					// A null result leaves any earlier value under the unit id in place.
					if (bean != null) {
						pageContext.put(unitId, bean);
					}
				} catch (RTXException e) {
					// Attaches the failing unit service to the exception before rethrowing it.
					e.setService(service);
					throw e;
				} finally {
					ThreadLocalContext.popService();
				}
			}
		}
		// The master's units run after this page's own units, so they can read this page's beans
		// from the shared context.
		if (!isMasterPage) {
			DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(pageContext);
			if (masterPageService != null) {
				masterPageService.computeDataStructures(pageContext, sessionContext);
			}
		}
		// Content-aware validation rules compute their content after all units ran; the cast
		// assumes each form-based unit id resolves to an RTXFormUnitService.
		if(!refreshFormBeanMode){
			for (Iterator formUnitIter = formBasedUnits.iterator(); formUnitIter.hasNext();) {
				RTXFormUnitService formUnitService = 
					(RTXFormUnitService)getManager().getContentUnitService(
							(String)formUnitIter.next());
				ValidationSupport vs = formUnitService.getValidationSupport();
				if(vs != null){
					for (Iterator vruleIter = vs.getAllValidationRules().iterator();
							vruleIter.hasNext();) {
						RTXValidationRuleService vrule = (RTXValidationRuleService)vruleIter.next();
						if(vrule instanceof RTXContentAwareValidationRuleService){
							((RTXContentAwareValidationRuleService)vrule).computeContent(
									pageContext, sessionContext);
						}
					}
				}
			}
		}

		// For each parameter group preserved by forms, if every name in it already has a non-null
		// value, all of them are set to IGNORE_PARAM_VALUE. Example: group {a,b} with a=1 and
		// b=null stays untouched; with both set, both become the ignore marker.
		if(refreshFormBeanMode){
			RTXParameterService pageParamService = getManager().getParameterService(getId());
			for (Iterator paramGroupIter = 
				pageParamService.getPreservedByFormsParameterGroups().iterator();
					paramGroupIter.hasNext();) {
				
				Set names = (Set)paramGroupIter.next();
				boolean allComputed = true;
				for (Iterator namesIter = names.iterator();
						namesIter.hasNext();) {
					Object name = namesIter.next();
					if(pageContext.get(name) == null){
						allComputed = false;
						break;
					}
				}
				if(allComputed){
					for (Iterator namesIter = names.iterator();
						namesIter.hasNext();) {
						pageContext.put(namesIter.next(), 
								RTXConstants.IGNORE_PARAM_VALUE);
					}
				}
			}
		}
	}

	/**
	 * Skipped in refresh-form-bean mode. The requested page clears the shared variable and
	 * condition maps, then the master fills them first; because already present ids are skipped
	 * below, a master variable wins over a page variable with the same id.
	 */
	private void computeConditions(Map pageContext, Map sessionContext)
			throws RTXException {
		if (isRefreshFormBeanMode(pageContext)) {
			return;
		}

		if (!isMasterPage) {
			pageContext.remove("com.cyderex.rtx.VARIABLES");
			pageContext.remove("com.cyderex.rtx.CONDITIONS");
		}
		
		if (!isMasterPage) {
			DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(pageContext);
			if (masterPageService != null) {
				masterPageService.computeConditions(pageContext, sessionContext);
			}
		}
		
		// Both maps are created on demand and stored in the page context, so the master and the
		// page write into the same instances.
		Map wrVariables = (Map) pageContext.get("com.cyderex.rtx.VARIABLES");
		if (wrVariables == null) {
			pageContext.put("com.cyderex.rtx.VARIABLES",
					wrVariables = new HashMap());
		}
		Map wrConditions = (Map) pageContext.get("com.cyderex.rtx.CONDITIONS");
		if (wrConditions == null) {
			pageContext.put("com.cyderex.rtx.CONDITIONS",
					wrConditions = new HashMap());
		}

		for (Iterator iter = variablesById.values().iterator(); iter.hasNext();) {
			Variable var = (Variable) iter.next();
			
			if(wrVariables.containsKey(var.id)){
				continue;
			}
			
			Object value;
			try {
				// Any failure, including runtime errors, becomes an RTXException naming the
				// variable.
				value = evaluateVariable(var, null, pageContext, sessionContext);
			} catch (Throwable t) {
				throw new RTXException("Unable to evaluate variable: " + var, t);
			}
			wrVariables.put(var.id, value);
			if (!StringUtils.isBlank(var.name)) {
				wrVariables.put(var.name, value);
				wrVariables.put(ClassHelper.toValidFieldName(var.name), value);
			}
			// Null results are recorded in the variables map but are not copied into the page
			// context.
			if (value != null) {
				pageContext.put(var.id, value);
				if (getLog().isDebugEnabled()) {
					logDebug("Variable eval: " + var + " = '" + value + "'");
				}
			}
		}

		// Session parameters are added after page variables, so a session parameter whose name
		// equals a variable name replaces that variable's entry.
		computeSessionParameterVariables(wrVariables, sessionContext);

		for (Iterator conditionIter = conditions.values().iterator(); conditionIter
				.hasNext();) {
			Condition cond = (Condition) conditionIter.next();
			// A null ConditionInfo means a referenced variable's conditions failed; such
			// conditions are not recorded, and evaluateCondition(ConditionInfo...) then yields
			// false.
			ConditionInfo condInfo = evaluateConditionInfo(cond, wrVariables, pageContext, sessionContext);
			if (condInfo != null) {
				wrConditions.put(cond.id, condInfo);
				if (getLog().isDebugEnabled()) {
					getLog().debug("Condition eval: " + cond + " = " + condInfo);
				}
			}
		}
	}

	/**
	 * Sources are tried in order: a failing variable navigation condition gives null; a unit-based
	 * variable reads a session parameter, a computed unit output, or an indexed bean property;
	 * then an existing page-context value under the variable id; then the literal value. Errors
	 * from the unit path are logged and fall through to the later sources.
	 */
	private Object evaluateVariable(Variable variable, String[] indexes,
			Map pageContext, Map sessionContext) throws RTXException {
		
		if(!checkVariableConditions(variable.id, pageContext, sessionContext)){
			return null;
		}
		if (!StringUtils.isBlank(variable.unitId)
				&& !StringUtils.isBlank(variable.parameter)) {

			try {
				ThreadLocalContext.pushService(variable.unitId);
				RTXContentUnitService service = getManager()
						.getContentUnitService(variable.unitId);

				Object eval = null;
				if(!StringUtils.isEmpty(variable.sessionParameter)) {
					eval = LinkPropagation.getSessionParamValue(variable.sessionParameter,
							sessionContext, getManager());
				} else if (indexes == null) {
					eval = service.computeParameterValue(variable.parameter,
							pageContext, sessionContext);
				} else if (variable.indexCount == 0
						|| indexes.length >= variable.indexCount) {
					eval = LinkPropagation.getBeanProperty(
							variable.transformedParameter, indexes, 
							service.execute(pageContext, sessionContext));
				}

				// An indexed variable returns here even when eval is null, so it does not fall
				// back to the page context or literal value.
				if (eval != null || variable.indexCount > 0) {
					return convertValue(eval, variable.type);
				}
			} catch (Exception e) {
				logError("Unable to evaluate variable '" + variable.name + "["
						+ variable.id + "]'" + " based on the unit output parameter '"
						+ variable.unitId + "." + variable.parameter + "'", e);
			} finally {
				ThreadLocalContext.popService();
			}
		}
		// containsKey means a key present with a null value yields null rather than the literal.
		if (pageContext.containsKey(variable.id)) {
			return convertValue(pageContext.get(variable.id), variable.type);
		}
		
		if (!StringUtils.isBlank(variable.value)) {
			// A quoted literal is returned without its quotes and without type conversion: "'abc'"
			// gives the string abc.
			if(variable.value != null && 
					((variable.value.startsWith("'") && variable.value.endsWith("'")) ||
					(variable.value.startsWith("\"") && variable.value.endsWith("\"")))){
				return variable.value.substring(1, variable.value.length() - 1);
			}
			
			return convertValue(variable.value, variable.type);
		}

		
		return null;
	}
	
	
	/**
	 * Groups the entity-based session parameters by the initial part of their id
	 * and creates a corresponding entity bean filled with the session values.
	 * @param wrVariables
	 * @param sessionContext
     */
	private void computeSessionParameterVariables(Map wrVariables, Map sessionContext) throws RTXException {
        // Example: session parameters "user.name" and "user.email" with an entity are grouped
        // under "user" and set on one new entity bean, while parameters without an entity are
        // converted and exposed directly by name.
        ModelService ms = getManager().getModelService();
        MultiValueMap entityParams = new MultiValueMap();
        Map entityByCtxParamId = new HashMap();
        Object value;
        for (Iterator iter = ms.getSessionParameters().iterator(); iter.hasNext();) {
            ModelService.SessionParameter param = (ModelService.SessionParameter) iter.next();
            if (StringUtils.isBlank(param.entity)) {
                // A missing session value gives null, which convertValue passes through.
                value = sessionContext.get(param.id);
                try {
                    value = convertValue(value, param.type);
                } catch (Throwable t) {
                    throw new RTXException("Unable to evaluate context parameter: " + param.name + "[" + param.id + "]", t);
                }
                wrVariables.put(param.name, value);
                wrVariables.put(ClassHelper.toValidFieldName(param.name), value);
                if (getLog().isDebugEnabled()) {
                    logDebug("Variable eval: " + param.name + " = '" + value + "'");
                }
            } else {
                // The prefix before the first '.' groups parameters; the entity recorded for a
                // prefix is the one of the last parameter read with that prefix.
                String ctxParamId = StringUtils.substringBefore(param.id, ".");
                entityParams.put(ctxParamId, param);
                entityByCtxParamId.put(ctxParamId, param.entity);
            }
        }
        Collection params;
        Class entityClass;
        Object entityBean;
        for (Iterator iter = entityParams.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String ctxParamId = (String) entry.getKey();
            params = (Collection) entry.getValue();
            String entity = (String) entityByCtxParamId.get(ctxParamId);
            entityClass = ms.getEntityClass(entity);
            entityBean = BeanHelper.newInstance(entityClass, this);
            String varName = null;
            for (Iterator pIter = params.iterator(); pIter.hasNext();) {
                ModelService.SessionParameter param = (ModelService.SessionParameter) pIter.next();
                // Only attributes present in the session are set; the field name and Java type
                // come from the model's attribute metadata for the id after the last '.'.
                if(sessionContext.containsKey(param.id)) {
                    String stringValue = BeanHelper.asString(sessionContext.get(param.id));
                    String attrId = StringUtils.substringAfterLast(param.id, ".");
                    String fieldName = ms.getAttributeFieldName(attrId);
                    Class javaClass = BeanHelper.getJavaClass(ms.getAttributeProperty(attrId, "type"));
                    try {
                        Object typedValue = ConvertUtils.convert(stringValue, javaClass);
                        BeanHelper.setBeanProperty(entityBean, fieldName, typedValue, this);
                    } catch (Throwable t) {
                        throw new RTXException("Unable to set value '" + stringValue + "' to the property '"
                                + entityClass.getName() + "." + fieldName + "' of type " + javaClass, t);
                    }
                }
                // The bean is exposed under the last parameter's name in the group, even when no
                // attribute had a session value.
                varName = param.name;
            }
            if(varName != null){
                wrVariables.put(varName, entityBean);
                wrVariables.put(ClassHelper.toValidFieldName(varName), entityBean);
                if (getLog().isDebugEnabled()) {
                    logDebug("Variable eval: " + varName + " = '" + entityBean + "'");
                }
            }
        }
    }

	/**
	 * Runs the condition script once with run-info tracking to learn which variables it read. If
	 * it read any indexed variable but not positionValues, the stored result is forced to TRUE and
	 * the real check is deferred to evaluateCondition with indexes. Returns null when a referenced
	 * variable's navigation conditions fail.
	 */
	private ConditionInfo evaluateConditionInfo(Condition cond, Map varValues,
			Map pageContext, Map sessionContext) throws RTXException {

		final String condId = cond.id;
		
		try {
			for (Iterator iter = cond.variables.iterator(); iter.hasNext();) {
				if(!checkVariableConditions((String)iter.next(), pageContext, sessionContext)){
					return null;
				}
			}
			
			GroovyScriptInstance scriptInstance = cond.script.newInstance();
			scriptInstance.enableRunInfo();
			Boolean result = evaluateConditionScript(scriptInstance, null,
					varValues, pageContext, sessionContext);
			GroovyRunInfo runInfo = scriptInstance.getRunInfo();

			// Reading positionValues marks the script as handling positions itself, so its own
			// result is kept.
			boolean positionAware = runInfo.getGotVariables().contains(
					"positionValues");

			boolean indexed = false;
			for (Iterator gotVarIter = runInfo.getGotVariables().iterator(); gotVarIter
					.hasNext();) {
				String gotVar = (String) gotVarIter.next();
				// Names the script read that are not variables, such as the bound context objects,
				// are ignored.
				if (!varValues.containsKey(gotVar)) {
					continue;
				}
				Variable var = (Variable) variablesByName.get(gotVar);
				if (var == null) {
					var = (Variable) variablesById.get(gotVar);
				}
				if (var != null && var.indexCount > 0) {
					indexed = true;
					break;
				}
			}

			if (indexed && !positionAware) {
				result = Boolean.TRUE;
			}

			return new ConditionInfo(condId, result, indexed, positionAware);

		} catch (Throwable e) {
			throw new RTXException("Unable to evaluate condition: " + condId, e);
		}
	}

	/**
	 * Non-indexed conditions, or calls without indexes, return the result cached by
	 * computeConditions. Indexed calls rebuild the variable bindings with the given positions and
	 * rerun the script; a condition defined by the master is run on the master with the master's
	 * variables bound.
	 */
	private boolean evaluateCondition(ConditionInfo condInfo, String[] indexes, Map pageContext,
			Map sessionContext) throws RTXException {

		if(condInfo == null){
			return false;
		}
		
		if (condInfo.indexed && indexes != null && indexes.length > 0) {
			// Convert indexes to integer array
			int[] intIndexes = new int[indexes.length];
			for (int i = 0; i < indexes.length; i++) {
				// Indexes must be numeric; ["2","0"] becomes {2,0}, and a non-numeric entry throws
				// NumberFormatException.
				intIndexes[i] = Integer.parseInt(indexes[i]);
			}

			Map vars = new HashMap();

			Map contextVars = (Map) pageContext
					.get("com.cyderex.rtx.VARIABLES");
			if (contextVars != null) {
				vars.putAll(contextVars);
			}

			DefaultPageService mpService = (DefaultPageService) getMasterPageService(pageContext);
			if (mpService != null) {

				for (Iterator iterator = mpService.variablesById.values()
						.iterator(); iterator.hasNext();) {
					Variable variable = (Variable) iterator.next();
					// Only indexed variables are re-evaluated for these positions; the others are
					// taken from the page context.
					Object eval = variable.indexCount > 0 ? mpService
							.evaluateVariable(variable, indexes, pageContext,
									sessionContext) : pageContext.get(
							variable.id);
					vars.put(variable.id, eval);
					vars.put(variable.name, eval);
				}
				if (mpService.conditions.containsKey(condInfo.id)) {
					return Boolean.TRUE.equals(mpService.evaluateCondition(condInfo.id,
									intIndexes, vars, pageContext,
									sessionContext));
				}

			}
			// This page's variables overwrite same-id entries copied from the shared variables
			// map.
			for (Iterator iterator = variablesById.values().iterator(); iterator
					.hasNext();) {
				Variable variable = (Variable) iterator.next();
				Object eval = variable.indexCount > 0 ? evaluateVariable(
						variable, indexes, pageContext, sessionContext)
						: pageContext.get(variable.id);
				vars.put(variable.id, eval);
				vars.put(variable.name, eval);
			}
			return Boolean.TRUE.equals(evaluateCondition(condInfo.id, intIndexes,
					vars, pageContext, sessionContext));
			
		} else {
			return Boolean.TRUE.equals(condInfo.initialResult);
		}
	}


	/**
	 * An unknown condition id or a failing variable navigation condition gives FALSE rather than
	 * an error.
	 */
	private Boolean evaluateCondition(String condId, int[] positionValues,
			Map varValues, Map pageContext, Map sessionContext)
			throws RTXException {
		try {

			Condition cond = (Condition) conditions.get(condId);
			if(cond == null){
				return Boolean.FALSE;
			}

			for (Iterator iter = cond.variables.iterator(); iter.hasNext();) {
				if(!checkVariableConditions((String)iter.next(), pageContext, sessionContext)){
					return Boolean.FALSE;
				}
			}

			GroovyScriptInstance scriptInstance = cond.script.newInstance();
			return evaluateConditionScript(scriptInstance, positionValues, varValues, 
					pageContext, sessionContext);
		} catch (Throwable e) {
			throw new RTXException("Unable to evaluate condition: " + condId, e);
		}
	}

	/**
	 * Fixed bindings are set before the variables, so a variable named like localContext or log
	 * replaces that binding; positionValues is set last and is null on the first evaluation. Only
	 * a Boolean TRUE result counts as true.
	 */
	private Boolean evaluateConditionScript(GroovyScriptInstance scriptInstance,
			int[] positionValues, Map varValues, Map pageContext,
			Map sessionContext) throws Throwable {
		
		scriptInstance.setProperty("localContext", pageContext);
		scriptInstance.setProperty("sessionContext", sessionContext);
		scriptInstance.setProperty("rtx", getManager());
		scriptInstance.setProperty("log", getLog());
		scriptInstance.setProperty("service", this);
		
		for (Iterator iter = varValues.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			scriptInstance
					.setProperty(BeanHelper.asString(entry.getKey()), entry
							.getValue());
		}
		
		scriptInstance.setProperty("positionValues", positionValues);
		
		ScriptDBAccess dbAccess = new ScriptDBAccess(
				scriptInstance, false, this, pageContext);
		
		// Database sessions the script opened are committed on success and rolled back on any
		// failure before the error is rethrown.
		try{
			boolean result = Boolean.TRUE.equals(scriptInstance.run());
			dbAccess.commitAndClosePendingSessions();
			return result;
		}catch(Throwable e){
			dbAccess.rollbackAndClosePendingSessions();
			throw e;
		}
		
	}

	/**
	 * Null stays null and a blank type leaves the value unchanged. Object arrays are converted
	 * element by element, and an empty array gives null. An empty string with type boolean gives
	 * FALSE; other empty strings whose conversion fails or yields null come back as null, while
	 * any other failed conversion throws.
	 */
	private Object convertValue(Object value, String webmlType)
			throws RTXException {
		if (value == null) {
			return null;
		}
		if (StringUtils.isBlank(webmlType)) {
			return value;
		}
		if (value.getClass().isArray()) {
			Object[] values = (Object[]) value;
			if (ArrayUtils.isEmpty(values)) {
				return null;
			}
			Object[] typedValues = new Object[values.length];
			for (int i = 0; i < typedValues.length; i++) {
				typedValues[i] = convertValue(values[i], webmlType);
			}
			return typedValues;
		}

		Class javaClass = null;
		Object typedValue = null;
		try {
			if (webmlType.equals("blob")) {
				// The BLOB class is loaded once and cached in the static field for later calls.
				javaClass = rtxBlobDataClass != null ? rtxBlobDataClass :
					(rtxBlobDataClass = getClass("com.cyderex.rtx.RTXBLOBData"));
				typedValue = BLOBHelper.getRTXBLOBData(value, getManager());
			} else if ("boolean".equals(webmlType) && "".equals(value)) {
				return Boolean.FALSE;
			} else {
				javaClass = BeanHelper.getJavaClass(webmlType);
				// Conversion goes through the value's string form using the Java class mapped from
				// the type name.
				typedValue = ConvertUtils.convert(value.toString(), javaClass);
			}
		} catch (Throwable t) {
			if (!"".equals(value)) {
				throw new RTXException("The value '" + value + "' is not compatible"
						+ " with java type '" + javaClass + "'", t);
			}
		}

		if (typedValue == null && !"".equals(value)) {
			throw new RTXException("The value '" + value + "' is not compatible"
					+ " with java type '" + javaClass + "'");
		}

		return typedValue;
	}

	/**
	 * Skipped in refresh-form-bean mode. The requested page stores its auto link info under the
	 * link's id; each manual link is then computed with access checks, and the master's manual
	 * links are added afterwards.
	 */
	private void computeLinkInfos(Map pageContext, Map sessionContext)
			throws RTXException {
		if (isRefreshFormBeanMode(pageContext)) {
			return;
		}

		if (!isMasterPage) {
			RTXLinkInfo autoLinkInfo = getLinkInfo(pageContext);
			pageContext.put(autoLinkInfo.getId(), autoLinkInfo);
		}

		for (Iterator iter = getManualLinkIds().iterator(); iter.hasNext();) {
			String linkId = (String) iter.next();
			RTXLinkInfo linkInfo = computeLinkInfo(linkId, pageContext,
					sessionContext);
			if (linkInfo != null) {
				pageContext.put(linkId, linkInfo);
				// Dotted ids are also stored in underscore form, so "page1.link" is reachable as
				// "page1_link".
				if (linkId.indexOf(".") != -1) {
					pageContext.put(linkId.replace('.', '_'), linkInfo);
				}
			}
		}

		if (!isMasterPage) {
			DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(pageContext);
			if (masterPageService != null) {
				masterPageService.computeLinkInfos(pageContext, sessionContext);
			}
		}
	}
	
	/**
	 * A module context can be attached to the link id after the first underscore at a position
	 * above zero: "L1_ctx" resolves link L1 with a module context provided from "ctx". The target
	 * must be a page or operation unit service. An inaccessible target still yields a link info,
	 * wrapped in InaccessibleTargetLinkInfo.
	 */
	public RTXLinkInfo computeLinkInfo(String linkId, Map pageContext, Map sessionContext) throws RTXException {
		RTXManager rtx = getManager();
		
		ModuleContext moduleContext = null;
		if(linkId.indexOf("_") > 0){
			moduleContext = ModuleContext.provideNew(
					StringUtils.substringAfter(linkId, "_"), rtx);
			linkId = StringUtils.substringBefore(linkId, "_");
		}

		RTXLinkService service = rtx.getLinkService(linkId);
		RTXLinkInfo linkInfo = service.getLinkInfo(pageContext);

		String targetId = linkInfo.getTargetId();

		RTXService targetService = rtx.getService(targetId);

		String userOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
		
		boolean isTargetProtected, isTargetAccessible;
		String targetProtectedModuleId;
		// Module context protection counts for page and operation targets alike.
		boolean checkPermission = moduleContext != null && moduleContext.isProtected();
		// Page and operation targets report their own protection and protected module id through
		// their respective services.
		if (targetService instanceof RTXPageService) {
			isTargetProtected = checkPermission || rtx.getPageService(targetId)
					.isProtected();
			targetProtectedModuleId = rtx.getPageService(targetId)
					.getProtectedModuleId();
		} else if (targetService instanceof RTXOperationUnitService) {
			isTargetProtected = checkPermission || rtx.getOperationContextService(targetId)
					.isProtected();
			targetProtectedModuleId = rtx.getOperationContextService(targetId)
					.getProtectedModuleId();
		} else {
			throw new RTXException("Unknown target service type '" + targetId
					+ "' for link '" + linkId + "', must implement "
					+ rtxPageServiceClass.getName() + " or "
					+ rtxOperationUnitServiceClass.getName());
		}

		isTargetAccessible = true;
		if (isTargetProtected) {
			// A protected target without its own module id is checked against the module context's
			// protected module id.
			if (targetProtectedModuleId == null && moduleContext != null) {
				targetProtectedModuleId = moduleContext
						.getProtectedModuleId();
			}
			if (accessService.getValidGroupOid(userOid,
					targetProtectedModuleId, pageContext, sessionContext) == null) {
				isTargetAccessible = false;
			}
		}

		if (isTargetAccessible) {
			// Every protected alternative page reachable through the link must also have a valid
			// group for the user, or the target counts as inaccessible.
			for (Iterator protectedPageIter = linkInfo
					.getReachableProtectedAlternativePages().iterator(); protectedPageIter
					.hasNext();) {
				String protectedSubpage = (String) protectedPageIter.next();
				if (accessService.getValidGroupOid(userOid, protectedSubpage,
						pageContext, sessionContext) == null) {
					isTargetAccessible = false;
					break;
				}
			}
		}

		// Targets that implement RTXAccessAware get the final say after the group checks pass.
		if (isTargetAccessible && targetService instanceof RTXAccessAware) {
			isTargetAccessible = ((RTXAccessAware) targetService).isAccessible(
					pageContext, sessionContext);
		}

		if (!isTargetAccessible) {
			linkInfo = new InaccessibleTargetLinkInfo(linkInfo);
		}
		return linkInfo;
	}

	/**
	 * Only a Boolean TRUE enables the mode; the string "true" does not.
	 */
	private boolean isRefreshFormBeanMode(Map pageContext) {
		return Boolean.TRUE.equals(pageContext
				.get("REFRESH_FORM_BEAN_MODE"));
	}

	/**
	 * Looks up custom propagations by the navigation's last link; non-contextual navigations fall
	 * back to the "#nc-links#" entry. Returns null when neither exists or the named sequence is
	 * unknown.
	 */
	private LinkSequence getLinkSequence(Map pageContext, Map sessionContext) throws RTXException {
		Navigations.Navigation nav = getNavigation(pageContext, sessionContext);
		String lastLink = (String) nav.links.get(nav.links.size() - 1);
		CustomLinkPropagations linkPropagations = (CustomLinkPropagations) customLinkPropagations
				.get(lastLink);
		if (linkPropagations == null && nav.nonContextual) {
			linkPropagations = (CustomLinkPropagations) customLinkPropagations
					.get("#nc-links#");
		}
		if (linkPropagations != null) {
			return (LinkSequence) linkSequences
					.get(linkPropagations.linkSequence);
		} else {
			return null;
		}
	}

	/**
	 * Prefers the sequence named by the "#default#" entry, then the sequence stored under a null
	 * name.
	 */
	private LinkSequence getDefaultLinkSequence() {
		LinkSequence sequence = null;
		CustomLinkPropagations linkPropagations = (CustomLinkPropagations) customLinkPropagations
				.get("#default#");
		if (linkPropagations != null) {
			sequence = (LinkSequence) linkSequences
					.get(linkPropagations.linkSequence);
		}
		if (sequence == null) {
			sequence = (LinkSequence) linkSequences.get(null);
		}
		return sequence;
	}

	/**
	 * Without a master relation there is one navigation. With one, the page owning the primary
	 * navigation uses it and the other page uses the secondary navigation.
	 */
	private Navigations.Navigation getNavigation (Map pageContext, Map sessionContext) throws RTXException{
		if(!hasSecondaryNavigation(pageContext)){
			return getPrimaryNavigation(pageContext, sessionContext);
		}

		if (getId().equals(getPrimaryPage(pageContext, sessionContext))) {
			return getPrimaryNavigation(pageContext, sessionContext);
		} else {
			return getSecondaryNavigation(pageContext, sessionContext);
		}

	}

	/**
	 * Side effects caused by the other page's navigation, reduced to those this page's navigations
	 * declare as known; EMPTY when there is no other navigation.
	 */
	private Navigations.SideEffects getObservedSideEffects(Map pageContext, Map sessionContext) throws RTXException {
		Navigations.Navigation otherNav = getOtherNavigation(pageContext, sessionContext);
		Navigations.SideEffects effects = otherNav != null ? otherNav.causedEffects : Navigations.SideEffects.EMPTY;
		return effects.filter(navigations.knownEffects);
	}

	private Navigations.Navigation getOtherNavigation(Map pageContext, Map sessionContext) throws RTXException {
		if(!hasSecondaryNavigation(pageContext)){
			return null;
		}

		if (getId().equals(getPrimaryPage(pageContext, sessionContext))) {
			return getSecondaryNavigation(pageContext, sessionContext);
		} else {
			return getPrimaryNavigation(pageContext, sessionContext);
		}
	}

	private String getPrimaryPage (Map pageContext, Map sessionContext) throws RTXException{
		Pair qId = getPrimaryNavigationQualifiedId(pageContext, sessionContext);
		return (String) qId.first;
	}

	/**
	 * The qualified id can name another page, so the navigation is taken from that page's own
	 * navigations.
	 */
	private Navigations.Navigation getPrimaryNavigation(Map pageContext, Map sessionContext) throws RTXException{
		Pair qId = getPrimaryNavigationQualifiedId(pageContext, sessionContext);
		return getNavigationById((DefaultPageService) getManager()
				.getPageService((String) qId.first), (String) qId.second);
	}

	private Navigations.Navigation getSecondaryNavigation(Map pageContext, Map sessionContext) throws RTXException{
		Pair qId = getSecondaryNavigationQualifiedId(pageContext, sessionContext);
		if (qId == null) {
			return null;
		} else {
			return getNavigationById((DefaultPageService) getManager()
						.getPageService((String) qId.first), (String) qId.second);
		}
	}

	/**
	 * Static because the navigation can belong to another page service. An id read from the page
	 * context that the page does not define raises an exception with user-facing hints.
	 */
	private static Navigations.Navigation getNavigationById(
			DefaultPageService pageService, String navId) throws RTXException {
		Navigations.Navigation nav = (Navigations.Navigation) pageService.navigations.navigations
				.get(navId);
		if (nav == null) {
			RTXException e = new RTXException("Unknown navigation " + navId
					+ " for page " + pageService.getId());
			e.addHint("Avoid bookmarking pages obtained after posting input to"
					+ " the application");
			e.addHint("Restart navigating from the submit link that originally"
					+ " led to " + pageService.getId());
			throw e;
		}
		return nav;
	}

	/**
	 * Computed once per request and cached in the page context as "page.navName", or "" when there
	 * is no master relation. If the requested page owns the primary navigation, the secondary side
	 * is the master; otherwise it is the requested page.
	 */
	private Pair getSecondaryNavigationQualifiedId(Map pageContext, Map sessionContext)
			throws RTXException {

		String navId = (String) pageContext
				.get("com.cyderex.rtx.SECONDARY_NAVIGATION_ID_KEY");
		if (navId == null) {
			boolean hasSecondary = hasSecondaryNavigation(pageContext);

			if (!hasSecondary) {
				navId = "";
			} else {
				String primaryPage = getPrimaryPage(pageContext, sessionContext);
				Navigations.Navigation primaryNav = getPrimaryNavigation(pageContext, sessionContext);

				RTXPageService pageService = getManager().getPageService(
						(String) pageContext.get("com.cyderex.rtx.PAGE"));
				RTXPageService masterPageService, secondaryPageService;
				if (pageService.getId().equals(primaryPage)) {
					// Page service is primary service
					masterPageService = isMasterPage ? this
							: getMasterPageService(pageContext);
					secondaryPageService = masterPageService;
				} else {
					// Page service is secondary
					secondaryPageService = pageService;
				}

				// The navigation is inter-page when the primary navigation says so always, or
				// dynamically when this page is not the start page "sp".
				boolean interPage = primaryNav.interPageAlways
						|| (primaryNav.interPageDynamic && !(getId()
								.equals(pageContext.get("sp"))));

				List links;
				// Inter-page navigations are matched by the secondary page id; otherwise by that
				// page's auto link id.
				if (interPage) {
					links = Collections.singletonList(secondaryPageService
							.getId());
				} else {
					links = Collections.singletonList(((DefaultPageService) secondaryPageService)
							.getLinkInfo().getId());
				}
				// Selective refresh applies only to intra-page navigations requested with
				// ajaxRefresh "true".
				boolean selectiveRefresh = !interPage
						&& "true".equals(BeanHelper.asString(pageContext
								.get("ajaxRefresh")));
				Navigations.Navigation secondaryNav = ((DefaultPageService) secondaryPageService)
						.locateNavigation(links, selectiveRefresh, true,
								pageContext, sessionContext);

				if (secondaryNav == null) {
					throw new RTXException("Found no navigations matching"
							+ " links " + links + " ("
							+ (selectiveRefresh ? "selective" : "full")
							+ " refresh) on "
							+ secondaryPageService.getId());
				}

				navId = secondaryPageService.getId() + "." + secondaryNav.name;
			}

			pageContext.put("com.cyderex.rtx.SECONDARY_NAVIGATION_ID_KEY", navId);
		}

		if ("".equals(navId)) {
			return null;
		}

		String secondaryPage = StringUtils.substringBefore(navId, ".");
		String secondaryNavId = StringUtils.substringAfter(navId, ".");

		return new Pair(secondaryPage, secondaryNavId);
	}

	/**
	 * Cached in the page context under "nav". The link list is built from the operation-chain
	 * history with ".redirect" suffixes cut, a trailing "<id>.link" or "<id>.enter" dropped,
	 * leading "impl" entries removed, and the current link (or the page id) appended unless
	 * already last. Example: history ["impl","a.op"] with link "page1" gives ["a.op","page1"].
	 */
	private Pair getPrimaryNavigationQualifiedId(Map pageContext, Map sessionContext) throws RTXException {
		String navId = (String) pageContext.get("nav");
		if (navId == null) {

			List links = new ArrayList();
			Set linkHistory = (Set) pageContext
					.get("com.cyderex.rtx.OPERATION_CHAIN_LINK_HISTORY");
			if (linkHistory != null) {
				for (Iterator iter = linkHistory.iterator(); iter.hasNext();) {
					String linkId = (String) iter.next();
					if (linkId.indexOf(".redirect") >= 0) {
						linkId = StringUtils.substringBefore(linkId,
								".redirect");
					}
					links.add(linkId);
				}
			}
			
			String lastHistoryLink = links.size() > 1 ? (String) links
					.get(links.size() - 1) : null;
			// The trailing self link is dropped only when the history holds more than one link.
			if ((getId() + ".link").equals(lastHistoryLink)
					|| (getId() + ".enter").equals(lastHistoryLink)) {
				links.remove(links.size() - 1);
			}

			String lastLinkId = (String) pageContext.get("link");
			if (lastLinkId == null) {
				lastLinkId = getId();
			}

			if (lastLinkId.indexOf(".redirect") >= 0) {
				lastLinkId = StringUtils.substringBefore(lastLinkId,
						".redirect");
			}

			while (!links.isEmpty() && "impl".equals(links.get(0))) {
				links.remove(0);
			}

			if (links.isEmpty() || !links.get(links.size() - 1).equals(lastLinkId)) {
				// A failed validation is matched together with the link that was validated, placed
				// before "validation-failed".
				if ("validation-failed".equals(lastLinkId)) {
					links.add(pageContext
							.get("com.cyderex.rtx.VALIDATED_LINK_ID_KEY"));
				}
				links.add(lastLinkId);
			}
			boolean selectiveRefresh = "true".equals(BeanHelper
					.asString(pageContext.get("ajaxRefresh")));

			Navigations.Navigation primaryNav;
			String primaryPage;

			boolean hasSecondary = hasSecondaryNavigation(pageContext);
			if (!hasSecondary) {
				primaryPage = getId();
				primaryNav = locateNavigation(links, selectiveRefresh, true,
						pageContext, sessionContext);
				if (primaryNav == null) {
					throw new RTXException("Found no navigations matching"
							+ " links " + links + " ("
							+ (selectiveRefresh ? "selective" : "full")
							+ " refresh)");
				}
			} else {

				RTXPageService masterPageService = isMasterPage ? this
						: getMasterPageService(pageContext);
				RTXPageService pageService = getManager().getPageService(
						(String) pageContext.get("com.cyderex.rtx.PAGE"));

				// Both pages are searched without the default fallback first, so an explicit match
				// on either side wins over a default.
				Navigations.Navigation pageNav = ((DefaultPageService) pageService)
						.locateNavigation(links, selectiveRefresh, false,
								pageContext, sessionContext);
				Navigations.Navigation masterPageNav = ((DefaultPageService) masterPageService)
						.locateNavigation(links, selectiveRefresh, false,
								pageContext, sessionContext);

				// When neither side matches, the requested page retries with its default
				// navigation.
				if (pageNav == null && masterPageNav == null) {
					pageNav = ((DefaultPageService) pageService)
							.locateNavigation(links, selectiveRefresh, true,
									pageContext, sessionContext);
				}

				// A match on both sides is accepted only for a lone "validation-failed" link,
				// which goes to the requested page.
				if (pageNav != null && masterPageNav != null) {
					if (links.size() == 1
							&& "validation-failed".equals(links.get(0))) {
						primaryPage = pageService.getId();
						primaryNav = pageNav;
					} else {
						throw new RTXException("Ambiguous page/master-page"
								+ " navigation for links " + links
								+ " ("
								+ (selectiveRefresh ? "selective" : "full")
								+ " refresh)");
					}
				} else if (pageNav == null && masterPageNav == null) {
					throw new RTXException("Found no page/maser-page"
							+ " navigations matching links " + links
							+ " ("
							+ (selectiveRefresh ? "selective" : "full")
							+ " refresh)");
				} else if (pageNav != null) {
					primaryPage = pageService.getId();
					primaryNav = pageNav;
				} else {
					primaryPage = masterPageService.getId();
					primaryNav = masterPageNav;
				}
	
			}

			// The page prefix is added only when a secondary navigation exists, so the parser
			// below can tell which page owns the id.
			navId = (hasSecondary ? primaryPage + "." : "") + primaryNav.name;
			pageContext.put("nav", navId);
		}
		


		// Ids without a dot, or starting with one, belong to this page.
		if (navId.indexOf('.') > 0) {
			String primaryPage = StringUtils.substringBefore(navId, ".");
			String primaryNavId = StringUtils.substringAfter(navId, ".");
			return new Pair(primaryPage, primaryNavId);
		} else {
			return new Pair(getId(), navId);
		}
	}

	/**
	 * True when this is a master page or a master page service resolves from the descriptor or the
	 * module context.
	 */
	private boolean hasSecondaryNavigation(Map pageContext) throws RTXException {
		return !(!isMasterPage && getMasterPageService(pageContext) == null);
	}

	/**
	 * Finds the single viable navigation for the links, optionally falling back to the navigation
	 * keyed by the page id alone. If two candidates pass their parameter conditions, it retries
	 * with the last maxLength-1 links: with 4 links and maxLength 3 it uses subList(2,4). A result
	 * from the retry replaces the first candidate; no result is an ambiguity error. Returns null
	 * when nothing matches and no default was requested.
	 */
	private Navigations.Navigation locateNavigation(
			List links, boolean selectiveRefresh, boolean useDefault,
			Map pageContext, Map sessionContext) throws RTXException {

		List navs = navigations.lookup(links, selectiveRefresh, 1);
		if (useDefault && navs.isEmpty()) {
			navs = navigations.lookup(Collections.singletonList(getId()), selectiveRefresh, 1);
			if (navs.isEmpty()) {
				throw new RTXException("Found no default navigation for links "
						+ links + " (" + (selectiveRefresh ? "selective" : "full")
						+ " refresh)");
			}
		}

		Navigations.Navigation foundNav = null;
		for (Iterator iter = navs.iterator(); iter.hasNext();) {
			Navigations.Navigation nav = (Navigations.Navigation) iter.next();
			if (checkNavigationConditionsForNavigationViability(nav,
					pageContext, sessionContext)) {
				if (foundNav == null) {
					foundNav = nav;
				} else {
					Navigations.Navigation foundShorterNav = null;
					int maxLength = navigations.getMaxLength(links);
					if (maxLength > 0) {
						foundShorterNav = locateNavigation(
								links.subList(links.size() - maxLength + 1, links
										.size()), selectiveRefresh, useDefault,
								pageContext, sessionContext);
					}
					if (foundShorterNav != null) {
						foundNav = foundShorterNav;
					} else {
						throw new RTXException("Found multiple navigations "
								+ "matching links " + links + " ("
								+ (selectiveRefresh ? "selective" : "full")
								+ " refresh)");
					}
					break;
				}
			}
		}

		return foundNav;
	}

	/**
	 * Viable when every parameter condition matches the contexts; a navigation without parameter
	 * conditions is always viable.
	 */
	private boolean checkNavigationConditionsForNavigationViability(
			Navigations.Navigation nav, Map pageContext, Map sessionContext) {
		if (!nav.paramConditions.isEmpty()) {
			for (Iterator iter = nav.paramConditions.iterator(); iter.hasNext();) {
				Navigations.Navigation.ParameterCondition paramCondition = (Navigations.Navigation.ParameterCondition) iter
						.next();
				if(!paramCondition.matchesContext(pageContext, sessionContext)){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Units without a computation entry pass unconditionally.
	 */
	private boolean checkUnitConditions(String unit, Map pageContext, Map sessionContext) throws RTXException {
		UnitComputation unitComputation = (UnitComputation) unitComputations.get(unit);
		if (unitComputation == null) {
			return true;
		} else {
			return checkConditions(unitComputation.navConditions, pageContext, sessionContext);
		}
	}

	/**
	 * Looks in this page first, then the master; a variable found in neither passes.
	 */
	private boolean checkVariableConditions(String variable, Map pageContext, Map sessionContext) throws RTXException {
		Variable variableComputation = (Variable) variablesById
				.get(variable);
		if (variableComputation == null) {
			DefaultPageService mpService = (DefaultPageService) getMasterPageService(pageContext);
			if (mpService != null) {
				variableComputation = (Variable) mpService.variablesById
						.get(variable);
			}
		}
		if (variableComputation == null) {
			return true;
		} else {
			return checkConditions(variableComputation.navConditions, pageContext,
					sessionContext);
		}
	}

	/**
	 * Returns null for a layout this page does not define, letting isLayoutRefreshed ask the
	 * master. Unit-based layouts use their unit's navigation conditions.
	 */
	private Boolean checkLayoutConditions(String layout, Map pageContext, Map sessionContext) throws RTXException {
		Layout layoutComputation = (Layout) layouts.get(layout);
		if (layoutComputation == null) {
			return null;
		}

		List navConditions;
		if (!StringUtils.isBlank(layoutComputation.unitId)) {
			UnitComputation unitComputation = (UnitComputation) unitComputations
					.get(layoutComputation.unitId);
			navConditions = unitComputation.navConditions;
		} else {
			navConditions = layoutComputation.navConditions;
		}

		return checkConditions(navConditions, pageContext, sessionContext);
	}

	/**
	 * Conditions with the other selective-refresh flag are ignored. Any tested match gives true;
	 * tests with no match give false. With nothing tested, a full refresh gives true and a
	 * selective refresh gives false. Example: an empty list gives true on a full page load and
	 * false on an ajax refresh.
	 */
	private boolean checkConditions(List navConditions, Map pageContext, Map sessionContext) throws RTXException {
		Navigations.Navigation nav = getNavigation(pageContext, sessionContext);

		boolean testedOnce = false;

		if (!navConditions.isEmpty()) {
			Navigations.SideEffects observedEffects = getObservedSideEffects(pageContext, sessionContext);
			for (Iterator iter = navConditions.iterator(); iter.hasNext();) {
				NavigationCondition navCondition = (NavigationCondition) iter
						.next();
				if (navCondition.selectiveRefresh != nav.selectiveRefresh) {
					continue;
				}

				testedOnce = true;
				if (navCondition.condition.matchesNavigation(nav,
						observedEffects)) {
					return true;
				}
			}
		}

		if (testedOnce || nav.selectiveRefresh) {
			return false;
		}

		return true;
	}

	public boolean isMasterPageService() {
		return isMasterPage;
	}

	private RTXPageService getMasterPageService(Map pageContext) throws RTXException {
		return getMasterPageService((ModuleContext) pageContext.get("mc"));
	}
	
	/**
	 * Returns null for master pages and when ignoreMasterPage is set. Otherwise the descriptor
	 * master wins, then the module context's visible master page id.
	 */
	public RTXPageService getMasterPageService(ModuleContext moduleContext) throws RTXException {
		if(ignoreMasterPage || isMasterPage) {
			return null;
		}
		
		if (masterPageService != null) {
			return masterPageService;
		} else if (moduleContext != null) {
			String masterPageServiceId = moduleContext.getVisibleMasterPageId();
			if (masterPageServiceId != null) {
				return getManager().getPageService(masterPageServiceId);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public Set getManualLinkIds() {
		return manualLinks;
	}

	public RTXLinkInfo getLinkInfo() throws RTXException {
		return autoLinkInfo;
	}

	/**
	 * Without a page service under the page-service key the plain auto link info is returned; with
	 * one, the result depends on that page's master page.
	 */
	public RTXLinkInfo getLinkInfo(Map pageContext) throws RTXException {
		RTXPageService pageService = (RTXPageService) pageContext
				.get("com.cyderex.rtx.PAGE_SERVICE");
		if (pageService == null) {
			return autoLinkInfo;
		}
		return getLinkInfo(pageService, (ModuleContext) pageContext
				.get("mc"));
	}

	/**
	 * Uses the master of the given page service, not of this page, and wraps this page's auto link
	 * info when such a master exists.
	 */
	public RTXLinkInfo getLinkInfo(RTXPageService pageService,
			ModuleContext moduleContext) throws RTXException {
		RTXPageService masterPageService = pageService
				.getMasterPageService(moduleContext);

		if (masterPageService != null) {
			return new MasterPageAwareLinkInfo(pageService, masterPageService,
					autoLinkInfo);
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
	 * Searches only this page's variables; master variables are not looked up here.
	 */
	public Object evaluateVariable(String varId, String[] indexes, Map pageContext,
			Map sessionContext) throws RTXException {
		Variable variable = (Variable) variablesById.get(varId);
		return evaluateVariable(variable, indexes, pageContext, sessionContext);
	}

	/**
	 * Reads the condition infos stored by computeConditions, so that phase must already have run
	 * for this page context.
	 */
	public boolean evaluateCondition(String condId, String[] indexes, Map pageContext,
			Map sessionContext) throws RTXException {
		Map condMap = (Map) pageContext.get("com.cyderex.rtx.CONDITIONS");
		ConditionInfo condInfo = (ConditionInfo) condMap.get(condId);
		return evaluateCondition(condInfo, indexes, pageContext, sessionContext);
	}

	/**
	 * This page's layouts are checked first; the master is asked only when this page does not
	 * define the layout. Null means neither knows the layout.
	 */
	public Boolean isLayoutRefreshed(String layoutId, Map pageContext, Map sessionContext)
			throws RTXException {
		Boolean result = checkLayoutConditions(layoutId, pageContext, sessionContext);
		if (result == null && !isMasterPage) {
			DefaultPageService masterPageService = (DefaultPageService) getMasterPageService(pageContext);
			if (masterPageService != null) {
				result = masterPageService.checkLayoutConditions(layoutId, pageContext, sessionContext);
			}
		}
		return result;
	}
	
	
	
	/**
	 * Turns a missing class into NoClassDefFoundError; used from static initializers, so a missing
	 * class fails loading of this class.
	 */
	private static Class getClass(String className) {
		try {
			return Class.forName(className);
        } catch (ClassNotFoundException e) {
        	throw new NoClassDefFoundError(e.getMessage());
        }
	}
	
	static Class rtxBlobDataClass;
	/**
	 * Used for the class names in computeLinkInfo's error message for unsupported target types.
	 */
	static Class rtxPageServiceClass = getClass("com.cyderex.rtx.RTXPageService");
	static Class rtxOperationUnitServiceClass = getClass("com.cyderex.rtx.RTXOperationUnitService");

	public void dispose() {}

	/**
	 * Gives, for example, "DefaultPageService[page1]"; a subclass shows its own short name.
	 */
	public String toString() {
		return ClassUtils.getShortClassName(getClass()) + '[' + getId() + ']';
	}

}
