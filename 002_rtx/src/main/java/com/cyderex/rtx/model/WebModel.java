package com.cyderex.rtx.model;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.PageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Fornisce informazioni sul modello del sito
 */
public final class WebModel {

	/*
	 * XML Tags
	 */
	private static final String WEBMODEL_TAG_NAME= "WebModel";
	private static final String SITEVIEW_TAG_NAME= "SiteView";
	private static final String AREA_TAG_NAME= "Area";
	private static final String OPERATION_GROUP_TAG_NAME= "OperationGroup";
	
	private RTXManager rtx;

	protected Map<String, Element> elementsById;
	
	private Map<String, java.util.Map<String, Object>> customProps;
	
	private BidiMap urlNameMapping;
	
	private List<String> siteViewIdList;
	private Map<String, String> siteViewByContainerId;

	private Map<String, String> loginPagesByModuleId;
	private final String defaultLoginPage;
	private Map<String, String> expirePagesByModuleId;
	private final String defaultExpirePage;
	private Map<String, String> errorPagesByModuleId;
	private final String defaultErrorPage;
	
	protected Map<String, String> protectedModules;
	private final String homePage;

	/**
	 * Indexes the model once and keeps it read-only afterwards. Only the direct children of the
	 * WebModel element are walked here, and initModuleInfo recurses below them. If several
	 * SiteViews have home="true", the last one in document order sets the home page.
	 */
	WebModel(Element webModel, ModelService modelService) {
		rtx = modelService.getManager();

		elementsById = new HashMap<String, Element>();
		customProps = new HashMap<String, java.util.Map<String, Object>>();
		siteViewIdList = new ArrayList<String>();
		siteViewByContainerId = new HashMap<String, String>();
		urlNameMapping = new DualHashBidiMap();
		protectedModules = new HashMap<String, String>();
		loginPagesByModuleId = new HashMap<String, String>();
		expirePagesByModuleId = new HashMap<String, String>();
		errorPagesByModuleId = new HashMap<String, String>();
		defaultLoginPage = webModel.attributeValue("defaultLoginPage");
		defaultExpirePage = webModel.attributeValue("defaultExpirePage");
		defaultErrorPage = webModel.attributeValue("defaultErrorPage");

		String _homePage = null;
		for (Iterator<?> iterator = webModel.elementIterator(); iterator
				.hasNext();) {
			Element element = (Element) iterator.next();
			if ( SITEVIEW_TAG_NAME.equals(element.getName()) ) {
				if ( "true".equals(element.attributeValue("home")) ) {
					_homePage = element.attributeValue("homePage");
				}
			}
			initModuleInfo(element, null);
		}
		homePage = _homePage;

		// Wrapping must come after the walk, because initModuleInfo writes into these collections
		// and a put on a wrapped map would throw UnsupportedOperationException. customProps and
		// urlNameMapping are left unwrapped, but no public method writes to them.
		elementsById = Collections.unmodifiableMap(elementsById);
		siteViewIdList = Collections.unmodifiableList(siteViewIdList);
		siteViewByContainerId = Collections.unmodifiableMap(siteViewByContainerId);
		protectedModules = Collections.unmodifiableMap(protectedModules);
		loginPagesByModuleId = Collections.unmodifiableMap(loginPagesByModuleId);
		expirePagesByModuleId = Collections.unmodifiableMap(expirePagesByModuleId);
		errorPagesByModuleId = Collections.unmodifiableMap(errorPagesByModuleId);
	}
	
	/**
	 * Indexes one element and its whole subtree. siteViewId is the id of the nearest enclosing
	 * SiteView and is null above any SiteView. A SiteView maps to itself, and Areas and
	 * OperationGroups map to their SiteView. Property elements return right after being indexed;
	 * their content is read only by the parent's loop below.
	 */
	private void initModuleInfo(Element element, String siteViewId) {
		String id = element.attributeValue("id");
		
		// This put runs before the tag checks, so every element is indexed, including Property
		// elements. An id seen twice keeps the element visited last.
		elementsById.put(id, element);
		
		if ( SITEVIEW_TAG_NAME.equals(element.getName()) ) {
			siteViewIdList.add(id);
			// Reassigning the parameter passes this SiteView's id to every descendant through the
			// recursive call below.
			siteViewId = id;
			siteViewByContainerId.put(id, siteViewId);
		} else if ( AREA_TAG_NAME.equals(element.getName()) ) {
			siteViewByContainerId.put(id, siteViewId);
		} else if ( OPERATION_GROUP_TAG_NAME.equals(element.getName()) ) {
			siteViewByContainerId.put(id, siteViewId);
		} else if ( "Property".equals(element.getName()) ) {
			return;
		}
		
		String customURLName = element.attributeValue("customURLName");
		if ( !StringUtils.isBlank(customURLName) ) {
			// On a BidiMap, putting a URL name already used by another id removes that id's entry,
			// so each name resolves back to exactly one id.
			urlNameMapping.put(id, customURLName);
		}
		
		if ( "true".equals(element.attributeValue("protected")) ) {
			protectedModules.put(id, element.attributeValue("name"));
		}
		
		String longinPage = element.attributeValue("loginPage");
		if ( !StringUtils.isBlank(longinPage) ) {
			loginPagesByModuleId.put(id, longinPage);
		}
		
		String expirePage = element.attributeValue("expirePage");
		if ( !StringUtils.isBlank(expirePage) ) {
			expirePagesByModuleId.put(id, expirePage);
		}
		
		String errorPage = element.attributeValue("errorPage");
		if ( !StringUtils.isBlank(errorPage) ) {
			errorPagesByModuleId.put(id, errorPage);
		}
		
		//Custom props
		Map<String, Object> moduleCustomProps = new HashMap<String, Object>();
		// Each child is indexed recursively first and then, if it is a Property, collected under
		// its name. Repeated names accumulate in document order, and a missing name or value
		// becomes "".
		for ( Iterator<?> i = element.elementIterator(); i.hasNext(); ) {
			Element elem = (Element)i.next();
			initModuleInfo(elem, siteViewId);
			if ( "Property".equals(elem.getName()) ) {
				String name = elem.attributeValue("name", "");
				String value = elem.attributeValue("value", "");
				List<String> values = List.class.cast(moduleCustomProps.get(name));
				if (values == null) {
					values = new ArrayList<String>();
					moduleCustomProps.put(name, values);
				}
				values.add(value);
			}
		}
		// Values are stored as a String when there is one and as a String[] when there are
		// several. Example: two Property elements named "x" with values "a" and "b" give x ->
		// {"a","b"}, and a single one gives x -> "a". An entry is stored only for modules with at
		// least one Property.
		if ( !moduleCustomProps.isEmpty() ) {
			for (Iterator<Map.Entry<String, Object>> i = moduleCustomProps.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, Object> entry = i.next();
				List<String> values = List.class.cast(entry.getValue());
				if ( values.size() == 1 ) {
					entry.setValue(values.get(0));
				} else {
					entry.setValue(values.toArray(new String[0]));
				}
			}
			customProps.put(id, Collections.unmodifiableMap(moduleCustomProps));
		}
	}

	/**
	 * Get custom properties of given id
	 * @param moduleId
	 * @return a map with the custom properties
	 */
	public Map<?, ?> getModuleCustomProperties(String moduleId) {
		// Unknown ids and modules without Property children both get an empty map. Values are
		// either String or String[].
		Map<?, ?> map =  customProps.get(moduleId);
		if ( map != null ) {
			return map;
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Ottiene gli identificatori delle SiteView
	 * @return Lista (non modificabile) contenente Le stringhe identificanti le siteView presenti
	 */
	public List<String> getSiteViewIds() {
		return siteViewIdList;
	}

	/**
	 * Ottiene l'identificatore della SiteView che contiene l'unità o area indentificata da <code>id</code>
	 * @param containerId 
	 * @return l'identificatore della SiteView
	 */
	public String getAncestorSiteView(String containerId) {
		return siteViewByContainerId.get(containerId);
	}
	
	/**
	 * Ottiene la prima pagina della SiteView identificata da <code>siteViewId<code>
	 * @param siteViewId
	 * @return l'identificatore della pagina di default
	 */
	public String getHomePageBySiteView(String siteViewId) {
		// A blank homePage attribute and an id that is not a SiteView both give null.
		return StringUtils.defaultIfEmpty(getSiteViewProperty(siteViewId, "homePage"), null);
	}
	
	/**
	 * Ottiene la pagina di default
	 * @return l'identificatore della pagina di default
	 */
	public String getHomePage() {
		return homePage;
	}
	
	/**
	 * Ottiene una proprietà della SiteView identificata da <code>siteViewId</code> 
	 * @param siteViewId
	 * @param property
	 * @return il valore della propietà, una stringa vuota se la proprietà non è specificata o null se la siteView non esiste
	 */
	public String getSiteViewProperty(String siteViewId, String property) {
		// The tag check makes an id of another element kind return null rather than that element's
		// attribute. The same holds for the Area and OperationGroup lookups.
		Element sv = elementsById.get(siteViewId);
		if ( sv != null && SITEVIEW_TAG_NAME.equals(sv.getName()) ) {
			return sv.attributeValue(property, "");
		}
		return null;
	}
	
	/**
	 * Ottiene una proprietà dell'area identificata da <code>areaId</code>
	 * @param areaId 
	 * @param property
	 * @return il valore della proprietà, una stringa vuota se la proprietà non è specificata o null se l'area non esiste
	 */
	public String getAreaProperty(String areaId, String property) {
		Element area = elementsById.get(areaId);
		if ( area != null && AREA_TAG_NAME.equals(area.getName()) ) {
			return area.attributeValue(property, "");
		}
		return null;
	}
	
	/**
	 * Ottiene una proprietà dell'operation group identificato da <code>operationGroupId</code>
	 * @param operationGroupId
	 * @param property
	 * @return il valore della proprietà, una stringa vuota se la proprietà non è specificata o null se l'operation group non esiste
	 */
	public String getOperationGroupProperty(String operationGroupId, String property) {
		Element operationGroup = elementsById.get(operationGroupId);
		if ( operationGroup != null && OPERATION_GROUP_TAG_NAME.equals(operationGroup.getName()) ) {
			return operationGroup.attributeValue(property, "");
		}
		return null;
	}

	/**
	 * Ottiene la pagina di default dell'area identificata da <code>areaId<code>
	 * @param areaId 
	 * @return l'identificatore della pagina di default dell'area o null se l'area non ha una pagina di default
	 */
	public String getDefaultPageByArea(String areaId) {
		// An empty defaultPage falls back to the area named by defaultArea, and that area may in
		// turn delegate further along the chain.
		String defaultPage = StringUtils.defaultIfEmpty(getAreaProperty(areaId, "defaultPage"), null);
		if ( defaultPage == null ) {
			String defaultArea = StringUtils.defaultIfEmpty(getAreaProperty(areaId, "defaultArea"), null);
			if ( defaultArea != null ) {
				defaultPage = getDefaultPageByArea(defaultArea);
			}
		}
		return defaultPage;
	}

	/**
	 * Verifica se la siteView identificata da <code>id</code> esiste
	 * @param id
	 * @return true se esiste una siteView con lo stesso identificatore, false altrimenti
	 */
	public boolean isSiteView(String id) {
		Element sv = elementsById.get(id);
		if ( sv != null && SITEVIEW_TAG_NAME.equals(sv.getName()) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Verifica se l'area identificata da <code>id</code> esiste
	 * @param id
	 * @return true se esiste un'area con lo stesso identificatore, false altrimenti
	 */
	public boolean isArea(String id) {
		Element area = elementsById.get(id);
		if ( area != null && AREA_TAG_NAME.equals(area.getName()) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Verifica se l'operation group identificato da <code>id</code> esiste
	 * @param id
	 * @return true se esiste un'operation group con lo stesso identificatore, false altrimenti
	 */
	public boolean isOperationGroup(String id) {
		Element operationGroup = elementsById.get(id);
		if ( operationGroup != null && OPERATION_GROUP_TAG_NAME.equals(operationGroup.getName()) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Ottiene tutti i moduli protetti
	 * @return Mappa (non modificabile) dagli identificatori dei moduli protetti ai loro nomi
	 */
	public Map<String, String> getProtectedModules() {
		return protectedModules;
	}

	/**
	 * Ottiene la pagina di login di <code>moduleId</code> all'interno del modulo di contesto <code>moduleContext</code>
	 * @param moduleId
	 * @param moduleContext
	 * @return l'identificatore della pagina di login di <code>moduleId</code>
	 */
	public String getLoginPage(String moduleId, ModuleContext moduleContext) {
		return getSpecialPage(moduleId, moduleContext, "loginPage", loginPagesByModuleId, defaultLoginPage);
	}

	/**
	 * Ottiene la pagina di scadenza associata a <code>moduleId</code>
	 * @param moduleId
	 * @param moduleContext
	 * @return l'identificatore della pagina
	 */
	public String getExpirePage(String moduleId, ModuleContext moduleContext) {
		return getSpecialPage(moduleId, moduleContext, "expirePage", expirePagesByModuleId, defaultExpirePage);
	}

	/**
	 * Ottiene la pagina di errore associata a <code>moduleId</code>
	 * @param moduleId
	 * @param moduleContext
	 * @return l'identificatore della pagina di errore di <code>moduleId</code>
	 */
	public String getErrorPage(String moduleId, ModuleContext moduleContext) {
		return getSpecialPage(moduleId, moduleContext, "errorPage", errorPagesByModuleId, defaultErrorPage);
	}

	/**
	 * Walks the context from the innermost step, the module itself, out to the outermost. At each
	 * step an explicit entry for that id wins over an attribute inherited through its containers.
	 * Exceptions during a lookup are ignored, so the walk moves on to the next step. Example:
	 * context [sv1, area2] with module page3 checks page3, then area2, then sv1, and then falls
	 * back to defaultPage. An empty result also falls back.
	 */
	private String getSpecialPage(String moduleId, ModuleContext moduleContext, String property, Map<String, String> pagesByModuleId, String defaultPage) {
		String page = null;

		final String[] contextSteps= getContextSteps(moduleId, moduleContext);
		for ( int i= contextSteps.length - 1; i >= 0; i-- ) {
			page = pagesByModuleId.get(contextSteps[i]);
			if ( page != null ) {
				break;
			}
			try {
				// An id that is not in the index, such as a page or an operation, is resolved to
				// its parent container before climbing for the attribute.
				page = getProperty(getContainerElement(contextSteps[i]), property);
				if ( page != null ) {
					break;
				}
			} catch (Exception e) {/*Do nothing*/}
		}

		return StringUtils.defaultIfEmpty(page, defaultPage);
	}

	/**
	 * Ottiene la pagina di errore di default
	 * @return l'identificatore della pagina di errore di default
	 */
	public String getDefaultErrorPage() {
		return defaultErrorPage;
	}
	
	/**
	 * Ottiene il nome personalizzato dell'url del servizio identificato da <code>serviceId</code>
	 * @param serviceId
	 * @return il nome dell'url del servizio o null se non definito
	 */
	public String getURLName(String serviceId) {
		return (String)urlNameMapping.get(serviceId);
	}

	/**
	 * Ottiene l'identificatore del servizio url identificato/a <code>urlName</code>
	 * @param urlName
	 * @return l'identificatore del servizio o null se non esiste
	 */
	public String getServiceId(String urlName) {
		return (String)urlNameMapping.getKey(urlName);
	}
	
	/**
	 * Context ids come outermost first, with moduleId appended last. A null moduleId adds nothing.
	 * With neither a context nor a module, the array is empty and callers get the default.
	 */
	private String[] getContextSteps(String moduleId, ModuleContext moduleContext) {
		if ( moduleContext != null ) {
			if ( moduleId == null ) {
				return moduleContext.getModuleIds();
			}
			return (String[])ArrayUtils.add(moduleContext.getModuleIds(), moduleId);
		}
		if ( moduleId == null ) {
			return ArrayUtils.EMPTY_STRING_ARRAY;
		}
		return (String[])ArrayUtils.add(ArrayUtils.EMPTY_STRING_ARRAY, moduleId);
	}
	
	private String getProperty(String id, String property) {
		if ( StringUtils.isEmpty(id) ) {
			return null;
		}
		Element element = elementsById.get(id);
		if ( element == null ) {
			element = getContainerElement(id);
		}
		return getProperty(element, property);
	}
	
	/**
	 * Climbs parent by parent until the attribute is present, and an empty value counts as
	 * present. The climb stops at the WebModel root, so root attributes such as defaultLoginPage
	 * are never inherited this way.
	 */
	private String getProperty(Element element, String property) {
		if ( element == null ) {
			return null;
		}
		if ( WEBMODEL_TAG_NAME.equals(element.getName()) ) {
			return null;
		}
		String value = element.attributeValue(property);
		if ( value == null ) {
			if ( element.getParent() == null ) {
				return null;
			}
			return getProperty(element.getParent(), property);
		}
		return value;
	}
	
	/**
	 * Ids missing from the index are tried as runtime services: a PageService or OperationService
	 * gives its parent container. Any failure, or any other kind of service, yields null.
	 */
	private Element getContainerElement(String id) {
		Element container = elementsById.get(id);
		if (container == null) {
			try {
				if ( rtx.serviceExists(id) ) {
					Service service= rtx.getService(id);
					if ( service instanceof PageService ) {
						container = elementsById.get(((PageService) service).getParentContainerId());
					} else if ( service instanceof OperationService ) {
						container = elementsById.get(service.getAdapter(OperationDecoratorService.class).getParentContainerId());
					}
				}
			} catch (Exception e) {/*Do nothing*/}
		}
		return container;
	}

	/**
	 * Verifica se un servizio deve o meno essere soggetto al controllo di protezione dell'url
	 * @param id
	 * @param moduleContext
	 * @return true se il controllo sull'url è ignorato, false altrimenti
	 */
	public boolean ignoreUrlProtection(String id, ModuleContext moduleContext) {
		// The element's own or inherited protectUrl decides first. Otherwise the context modules
		// are tried outermost first, the reverse of getSpecialPage. Only the exact value "false"
		// switches protection off.
		String urlProtectionPropertyValue = getProperty(id, "protectUrl");
		if (urlProtectionPropertyValue == null && moduleContext != null) {
			String[] moduleIds = moduleContext.getModuleIds();
			for (int i = 0; i < moduleContext.getModuleIds().length; i++) {
				urlProtectionPropertyValue = getProperty(moduleIds[i], "protectUrl");
				if (urlProtectionPropertyValue != null) {
					break;
				}
			}
		}
		return "false".equals(urlProtectionPropertyValue);
	}
	
}
