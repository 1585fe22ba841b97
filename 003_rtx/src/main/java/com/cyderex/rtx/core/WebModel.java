package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Provides grants fast run time access to the web model structure related
 * informations.
 * 
 */
public final class WebModel {

	private static final String WEBMODEL_TAG_NAME = "WebModel";

	private static final String SITEVIEW_TAG_NAME = "SiteView";

	private static final String AREA_TAG_NAME = "Area";

	private static final String OPERATION_GROUP_TAG_NAME = "OperationGroup";

	private RTXManager rtx;

	/** a map containing the all the model elements by their IDs */
	protected Map elementsById;
	
	/** a map of the custom properties defined for the module objects */
	private Map customProps;

	private BidiMap urlNameMapping;

	/**
	 * the ordered list of site view IDs (useful to order the SiteViews)
	 */
	private List siteViewIdList;

	/**
	 * unmodifiable map of the container (site view area) IDs to the IDs of
	 * their ancestor site views
	 */
	private Map siteViewByContainerId;

	/** unmodifiable map of the protected module IDs to their names */
	protected Map protectedModules;

	/**
	 * unmodifiable map containing the login pages (values) by module ID (keys),
	 * pages are relative (without extension)
	 */
	private Map loginPagesByModuleId;

	private final String defaultLoginPage;

	/**
	 * unmodifiable map containing the expire pages (values) by module ID (keys),
	 * pages are relative (without extension)
	 */
	private Map expirePagesByModuleId;

	private final String defaultExpirePage;

	/**
	 * unmodifiable map containing the error pages (values) by module ID (keys),
	 * pages are relative (without extension)
	 */
	private Map errorPagesByModuleId;

	private final String defaultErrorPage;
	
	private final String homePage;

	/**
	 * Indexes the model in one walk over the descriptor. The three default special pages come only
	 * from the root attributes and may be null.
	 */
	public WebModel(Element webModel, ModelService modelService) {
		this.rtx = modelService.getManager();
		elementsById = new HashMap();
		customProps = new HashMap();
		siteViewIdList = new ArrayList();
		siteViewByContainerId = new HashMap();
		urlNameMapping = new DualHashBidiMap();
		protectedModules = new HashMap();
		loginPagesByModuleId = new HashMap();
		expirePagesByModuleId = new HashMap();
		errorPagesByModuleId = new HashMap();
		defaultLoginPage = webModel.attributeValue("defaultLoginPage");
		defaultExpirePage = webModel.attributeValue("defaultExpirePage");
		defaultErrorPage = webModel.attributeValue("defaultErrorPage");
		String _homePage = null;
		// Top-level children start with no enclosing site view. If several site views carry
		// home="true", the last one declared supplies homePage.
		for(Iterator iterator = webModel.elementIterator(); iterator.hasNext();)
		{
			Element module = (Element)iterator.next();
			if(SITEVIEW_TAG_NAME.equals(module.getName()) && "true".equals(module.attributeValue("home")))
				_homePage = module.attributeValue("homePage");
			
			initModuleInfo(module, null);
		}
		this.homePage = _homePage;
		
		// Wrapped only after the walk, because initModuleInfo writes into the raw maps. The
		// getters hand out these views directly. urlNameMapping and the outer customProps map stay
		// modifiable.
		elementsById = MapUtils.unmodifiableMap(elementsById);
		siteViewIdList = ListUtils.unmodifiableList(siteViewIdList);
		siteViewByContainerId = MapUtils.unmodifiableMap(siteViewByContainerId);
		protectedModules = MapUtils.unmodifiableMap(protectedModules);
		loginPagesByModuleId = MapUtils.unmodifiableMap(loginPagesByModuleId);
		expirePagesByModuleId = MapUtils.unmodifiableMap(expirePagesByModuleId);
		errorPagesByModuleId = MapUtils.unmodifiableMap(errorPagesByModuleId);
	}

	/**
	 * Records one element and then, recursively, its descendants. siteViewId is the nearest
	 * enclosing site view, or null above the first one.
	 */
	private void initModuleInfo(Element module, String siteViewId) {
		String id = module.attributeValue("id");
		elementsById.put(id, module);
		if (SITEVIEW_TAG_NAME.equals(module.getName())) {
			siteViewIdList.add(id);
			// Reassigned before the put, so a site view maps to itself and its descendants map to
			// it.
			siteViewId = id;
			siteViewByContainerId.put(id, siteViewId);
		} else if (AREA_TAG_NAME.equals(module.getName())) {
			siteViewByContainerId.put(id, siteViewId);
		} else if (OPERATION_GROUP_TAG_NAME.equals(module.getName())) {
			siteViewByContainerId.put(id, siteViewId);
		} else if ("Property".equals(module.getName())) {
			// we dont't want custom props to be handled as container
			return;
		}

		String customURLName = module.attributeValue("customURLName");
		// The BidiMap keeps names unique: a later module with the same customURLName takes the
		// name over, and the earlier id loses its mapping.
		if (!StringUtils.isBlank(customURLName)) {
			urlNameMapping.put(id, customURLName);
		}

		if ("true".equals(module.attributeValue("protected"))) {
			protectedModules.put(id, module.attributeValue("name"));
		}
		String longinPage = module.attributeValue("loginPage");
		if (!StringUtils.isBlank(longinPage)) {
			loginPagesByModuleId.put(id, longinPage);
		}

		String expirePage = module.attributeValue("expirePage");
		if (!StringUtils.isBlank(expirePage)) {
			expirePagesByModuleId.put(id, expirePage);
		}

		String errorPage = module.attributeValue("errorPage");
		if (!StringUtils.isBlank(errorPage)) {
			errorPagesByModuleId.put(id, errorPage);
		}

		// custom props
		Map moduleCustomProps = new HashMap();  // <String, String/String[]> : String[] holds multiple properties with same name
		// Every child is recursed into, Property children included. Those only land in
		// elementsById and stop at the early return.
		for (Iterator iterator = module.elementIterator(); iterator.hasNext();) {
			Element elem = (Element) iterator.next();
			initModuleInfo(elem, siteViewId);
			if ("Property".equals(elem.getName())) {
				// A missing name or value reads as "". Repeated names keep their declaration
				// order.
				String name = elem.attributeValue("name", "");
				String value = elem.attributeValue("value", "");
				List values = (List) moduleCustomProps.get(name);
				if (values == null) {
					values = new ArrayList();
					moduleCustomProps.put(name, values);
				}
				
				values.add(value);
			}
		}
		if (!moduleCustomProps.isEmpty()) {
            for(Iterator i = moduleCustomProps.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                List values = (List) entry.getValue();
                // One value collapses to a String and several become a String[]; e.g. x=1 and x=2
                // give {x: ["1","2"]}. setValue does not change the map's structure, so it is
                // allowed while iterating.
                if(values.size() == 1) {
                    entry.setValue(values.get(0));
                } else {
                    entry.setValue(values.toArray(new String[0]));
                }
            }
            
            customProps.put(id, Collections.unmodifiableMap(moduleCustomProps));
		}
	}

    /**
     * Never returns null: modules without Property children get the shared empty map.
     */
    public Map getModuleCustomProperties(String moduleId) {
        Map map = (Map) customProps.get(moduleId);
        if(map != null) {
            return map;
        } else {
            return Collections.EMPTY_MAP;
        }
    }
	
	/**
	 * 
	 * @return the list of site view IDs in the same order they are declared in
	 *         the web model descriptor
	 */
	public List getSiteViewIds() {
		return siteViewIdList;
	}

	/** find the containing site view for the given area or site view */
	public String getAncestorSiteView(String containerId) {
		return (String) siteViewByContainerId.get(containerId);
	}

	
	public String getHomePageBySiteView(String siteViewId) {
		// Null when the id is no site view or its homePage attribute is missing or empty.
		return StringUtils.defaultIfEmpty(getSiteViewProperty(siteViewId, "homePage"), null);
	}
	
	public String getHomePage() {
		return this.homePage;
	}

	/** SELF - referring to a SiteView */
	public String getSiteViewProperty(String siteViewId, String property) {
		// SELF lookups read only the element's own attribute. They give "" when it is absent and
		// null when the id is not of the expected kind. The two methods below follow the same
		// rule.
		Element sv = (Element) elementsById.get(siteViewId);
		if (sv != null && SITEVIEW_TAG_NAME.equals(sv.getName()))
			return sv.attributeValue(property, "");
		else
			return null;
	}

	/** SELF - referring to an Area */
	public String getAreaProperty(String areaId, String property) {
		Element area = (Element) elementsById.get(areaId);
		if (area != null && AREA_TAG_NAME.equals(area.getName()))
			return area.attributeValue(property, "");
		else
			return null;
	}
	
	/** SELF - referring to an operation group */
    public String getOperationGroupProperty(String operationGroupId, String property) {
        Element operationGroup = (Element) elementsById.get(operationGroupId);
        if (operationGroup != null && OPERATION_GROUP_TAG_NAME.equals(operationGroup.getName()))
            return operationGroup.attributeValue(property, "");
        else
            return null;
    }

	/** INHERIT - returns the default page of the area or its default area */
	public String getDefaultPageByArea(String areaId) {
		// Prefers the area's own defaultPage, else follows defaultArea to another area. Each hop
		// recurses, so defaultArea links must not form a cycle. Unknown ids give null.
		String defaultPage = StringUtils.defaultIfEmpty(getAreaProperty(areaId, "defaultPage"), null);

		if (defaultPage == null) {
			String defaultArea = StringUtils.defaultIfEmpty(getAreaProperty(areaId, "defaultArea"), null);
			if (defaultArea != null) {
				return getDefaultPageByArea(defaultArea);
			}
		}
		return defaultPage;
	}

	public boolean isSiteView(String id) {
		Element sv = (Element) elementsById.get(id);
		if (sv != null && SITEVIEW_TAG_NAME.equals(sv.getName()))
			return true;
		else
			return false;
	}

	public boolean isArea(String id) {
		Element area = (Element) elementsById.get(id);
		if (area != null && AREA_TAG_NAME.equals(area.getName()))
			return true;
		else
			return false;
	}

	public boolean isOperationGroup(String id) {
		Element operationGroup = (Element) elementsById.get(id);
		if (operationGroup != null && OPERATION_GROUP_TAG_NAME.equals(operationGroup.getName()))
			return true;
		else
			return false;
	}

	public Map getProtectedModules() {
		return protectedModules;
	}

	/**
	 * Returns the login page given by the first of its parent chain that the
	 * module acts in the given context.
	 * 
	 * @param moduleId
	 *            the module id (may be null)
	 * @param moduleContext
	 *            the context of the module, if any
	 * @return the first login page encountered according to the module parents
	 *         chain.
	 */
	public String getLoginPage(String moduleId, ModuleContext moduleContext) {
		return getSpecialPage(moduleId, moduleContext, "loginPage", loginPagesByModuleId, defaultLoginPage);
	}

	/**
	 * Returns the expire page given by the first of its parent chain that the
	 * module acts in the given context.
	 * 
	 * @param moduleId
	 *            the module id (may be null)
	 * @param moduleContext
	 *            the context of the module, if any
	 * @return the first expire page encountered according to the module parents
	 *         chain.
	 */
	public String getExpirePage(String moduleId, ModuleContext moduleContext) {
		return getSpecialPage(moduleId, moduleContext, "expirePage", expirePagesByModuleId, defaultExpirePage);
	}

	/**
	 * Returns the error page given by the first of its parent chain that the
	 * module acts in the given context.
	 * 
	 * @param moduleId
	 *            the module id (may be null)
	 * @param moduleContext
	 *            the context of the module, if any
	 * @return the first error page encountered according to the module parents
	 *         chain.
	 */
	public String getErrorPage(String moduleId, ModuleContext moduleContext) {
		return getSpecialPage(moduleId, moduleContext, "errorPage", errorPagesByModuleId, defaultErrorPage);
	}
	
	
	/**
	 * Resolves a login, expire or error page. For steps [u1, u2, m], m is tried first, then u2,
	 * then u1. At each step an explicit non-blank page from the map wins, else the attribute
	 * inherited up that step's container chain.
	 */
	private String getSpecialPage(String moduleId, ModuleContext moduleContext, String property, Map pagesByModuleId, String defaultPage) {
		String page = null;
		String[] contextSteps = getContextSteps(moduleId, moduleContext);
		for (int i = contextSteps.length - 1; i >= 0; i--) {
			page = (String) pagesByModuleId.get(contextSteps[i]);
			if (page != null)
				break;
			// A step whose container cannot be resolved is skipped rather than failing the lookup.
			try {
				page = getProperty(getContainerElement(contextSteps[i]), property);
				if (page != null)
					break;
			} catch (Exception e) {}
		}
		// An attribute that is present but empty stops the search and still falls back to the web
		// model default.
		return StringUtils.defaultIfEmpty(page, defaultPage);
	}

	/** Returns the public url name of a module given by its id */
	public String getURLName(String moduleId) {
		return (String) urlNameMapping.get(moduleId);
	}

	/** Returns the module id of a module given by its public url name */
	public String getModuleId(String urlName) {
		return (String) urlNameMapping.getKey(urlName);
	}

	/**
	 * Module instance units come first and moduleId is appended last: units [a, b] and id c give
	 * [a, b, c]. No context and a null id give an empty array.
	 */
	private String[] getContextSteps(String moduleId, ModuleContext moduleContext) {
		if (moduleContext != null) {
			if (moduleId == null) {
				return moduleContext.getModuleInstanceUnitIds();
			} else {
				return(String[]) ArrayUtils.add(moduleContext.getModuleInstanceUnitIds(), moduleId);
			}
		} else {
			if (moduleId == null) {
				return ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				return (String[]) ArrayUtils.add(ArrayUtils.EMPTY_STRING_ARRAY, moduleId);
			}
		}
	}

	private String getProperty(String id, String property) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}

		// Ids that are not model elements, such as page or operation ids, resolve to their parent
		// container.
		Element element = (Element) elementsById.get(id);
		if (element == null) {
			element = getContainerElement(id);
		}
		return getProperty(element, property);
	}

	/**
	 * Inheritance logic:
	 * <ul>
	 * <li> SELF - referring to self element
	 * <li> INHERIT - referring to ancestor elements
	 * <li> NA - not applicable/not visible
	 * </ul>
	 * <table style="border-collapse: collapse" border="1" cellpadding="0"
	 * cellspacing="0">
	 * <tr>
	 * <th>models
	 * <th>webmodel
	 * <th>siteview
	 * <th>area
	 * <th>page
	 * <th>operation and stuff.. </tr>
	 * <tr>
	 * <th>defaultLoginPage
	 * <td class="c">SELF
	 * <td class="na">
	 * <td class="na">
	 * <td class="na">
	 * <td class="na">
	 * </tr>
	 * <tr>
	 * <th>defaultErrorPage
	 * <td class="c">SELF
	 * <td class="na">
	 * <td class="na">
	 * <td class="na">
	 * <td class="na">
	 * </tr>
	 * <tr>
	 * <th>defaultExpirePage
	 * <td class="c">SELF
	 * <td class="na">
	 * <td class="na">
	 * <td class="na">
	 * <td class="na">
	 * </tr>
	 * <tr>
	 * <th>loginPage
	 * <td class="c">NA
	 * <td class="c">SELF
	 * <td class="c">SELF
	 * <td class="c">SELF
	 * <td class="c">INHERIT
	 * </tr>
	 * <tr>
	 * <th>protected
	 * <td class="na">
	 * <td class="c">SELF
	 * <td class="na">
	 * <td class="c">SELF
	 * <td class="na">
	 * </tr>
	 * <tr>
	 * <th>defaultArea
	 * <td class="na">
	 * <td class="na">
	 * <td class="c">SELF
	 * <td class="na">
	 * <td class="na">
	 * </tr>
	 * <tr>
	 * <th>defaultPage
	 * <td class="na">
	 * <td class="na">
	 * <td class="c">SELF
	 * <td class="na">
	 * <td class="na">
	 * </tr>
	 * </table>
	 * Not in inheritance properties: url name/name/id/container id
	 */
	private String getProperty(Element element, String property) {
		// Walks up the parents until the attribute is found. The WebModel root is never consulted,
		// so an attribute of the same name there never counts. An empty attribute counts as found.
		if (element == null)
			return null;
		if (WEBMODEL_TAG_NAME.equals(element.getName()))
			return null;
		String value = element.attributeValue(property);
		if (value == null) {
			if (element.getParent() == null)
				return null;
			else
				return getProperty(element.getParent(), property);
		} else {
			return value;
		}
	}

	private Element getContainerElement(String id) {
		// Model elements are their own container. Other ids are looked up as RTX services: a page
		// yields its parent container, and an operation unit yields that of its operation context.
		// Any failure yields null.
		Element container = (Element) elementsById.get(id);
		if (container != null)
			return container;
		try {
			if (rtx.serviceExists(id)) {
				RTXService service = rtx.getService(id);
				if (service instanceof RTXPageService) {
					container = (Element) elementsById.get(((RTXPageService)service).getParentContainerId());
				} else if (service instanceof RTXOperationUnitService) {
					container = (Element) elementsById.get(rtx.getOperationContextService(id).getParentContainerId());
				}
			}
		} catch (Exception e) {
		}
		return container;
	}

    /**
     * The inherited protectUrl of id decides first. Only if none is found are the module instance
     * units tried, in array order, the reverse of getSpecialPage. Only the literal "false"
     * disables protection; a missing or other value keeps it.
     */
    public boolean ignoreUrlProtection(String id, ModuleContext moduleContext) {
        String urlProtectionPropertyValue = getProperty(id, "protectUrl");

        if (urlProtectionPropertyValue == null && moduleContext != null) {
            String[] moduleInstanceUnitIds = moduleContext.getModuleInstanceUnitIds();
            for (int i = 0; i < moduleContext.getModuleInstanceUnitIds().length; i++) {
                urlProtectionPropertyValue = getProperty(moduleInstanceUnitIds[i], "protectUrl");

                if (urlProtectionPropertyValue != null) {
                    break;
                }
            }
        }
        return "false".equals(urlProtectionPropertyValue);
    }

}
