/*
 * Builds an application model's runtime settings from its descriptor element in one constructor
 * pass, then serves them through read-only getters. Web-structure questions are forwarded to a
 * WebModel built from the "WebModel" child, and data-model questions to an RTXDataModel: either
 * the application's, or a LocalDataModel layered on it for a sub-model. When the descriptor's
 * subModel attribute is "true", several settings are merged with, or delegated to, the root model
 * service reached through the application's runtime manager. That root service is read during
 * construction, so it has to be available by then. Link-preserved parameters are the only
 * collection that can change after construction.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFileUploader;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.application.LocalDataModel;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.application.RTXDataModel;
import com.cyderex.rtx.db.HibernateService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Implements RTXDataModel by forwarding every data-model call to dataModel, so a sub-model with a
 * local data model answers from that layered model.
 */
public final class ModelService extends AbstractService implements RTXUncollectableService, RTXDataModel {

	public static final String RTX_KEY = "_model";
	
	protected String wrVersion;
	protected String wrBuildId;
	protected String transformerFactoryClassName;

	/**
	 * Session parameters sorted case-insensitively by name; unmodifiable once the constructor
	 * finishes.
	 */
	private List sessionParameters;
	/**
	 * Same parameters keyed by id; on a duplicate id the entry added last wins, while the list
	 * keeps both entries.
	 */
	private Map sessionParameterMap;
	/**
	 * Subset of sessionParameters whose appendToUrl is set, kept in the list's name order.
	 */
	private Set urlSessionParameters;
	private String crc;
	private Map statisticsMap;
	/**
	 * Provider id mapped to an unmodifiable map of that provider's attributes and Property values,
	 * always including a "type" key.
	 */
	private Map serviceDataProviders;
	private boolean useURLFragments;
	/**
	 * Pipe-separated fragment names from the URLFragment element; null when that element is
	 * absent.
	 */
	private String[] urlFragments;

	private boolean logSOAPFault = false;
	/**
	 * Mutable set, changed through addLinkPreservedParameter and removeLinkPreservedParameter.
	 */
	private Set linkPreservedParameters;
	private String defaultFileEncoding;
	private boolean bpmBased;
	/**
	 * For a sub-model, seeded from the root's properties and then overridden by this descriptor's
	 * own Property elements.
	 */
	private Map projectProps;
	/**
	 * Null, never an empty array, when no profiles are configured.
	 */
	private String[] runningProfiles;

	private RTXDataModel dataModel;
	private String moduleDomainName;
	private WebModel webModel;
	private String modelId;
	private boolean subModel;
	private SecurityConfig navigationSecurityConfig;
	private SecurityConfig blobSecurityConfig;

	/**
	 * Null when the descriptor has no WebContainer child; only read when this is not a sub-model.
	 */
	private final Element webContainerElement;
	private final Element adminAreaElement;
	private List autoLoadServiceIds;

	public ModelService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		
		wrVersion = descr.valueOf("CydeRexVersion");
		wrBuildId = descr.valueOf("CydeRexBuildId");
		logSOAPFault = "true".equals(DescriptorHelper.getChildValue(descr, "LogSOAPFault", false, this));
		transformerFactoryClassName = DescriptorHelper.getChildValue(descr, "TransformerFactoryClass", false, this);

		// StringUtils.split returns null for a null value and an empty array for an empty one;
		// both are normalized to null on the next line. For example, "dev|test" gives ["dev",
		// "test"].
		runningProfiles = StringUtils.split(DescriptorHelper.getChildValue(descr, "RunningProfiles", false, this), "|");
		runningProfiles = ArrayUtils.isEmpty(runningProfiles) ? null : runningProfiles;

		// A missing id attribute becomes "", which also feeds the local data-model resource name
		// below.
		modelId = StringUtils.defaultIfEmpty(descr.attributeValue("id"), "");
		subModel = "true".equals(descr.attributeValue("subModel"));
		moduleDomainName = StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(descr, "ModuleDomainName", false, this), null);
		RTXApplication application = getManager().getApplication();
		Element urlFragmentElement = DescriptorHelper.getChild(descr, "URLFragment", false, this);
		// The mere presence of URLFragment turns fragments on, even with empty text.
		if(urlFragmentElement != null) {
			useURLFragments = true;
			String urlFragment = StringUtils.defaultString(urlFragmentElement.getText());
			// Ensures targetURLName is in the list. Text "lang" becomes "lang|targetURLName",
			// which splits to ["lang", "targetURLName"], and empty text becomes just
			// "targetURLName". The check is a substring match, so any text containing
			// targetURLName skips the append.
			if(urlFragment.indexOf("targetURLName")==-1) { 
				if(!StringUtils.isBlank(urlFragment)) {
					urlFragment += "|";
				}
				urlFragment += "targetURLName";
			}
			urlFragments = StringUtils.split(urlFragment, "|");
		}
		webModel = new WebModel(DescriptorHelper.getChild(descr, "WebModel", true, this), this);

		sessionParameters = new ArrayList();
		sessionParameterMap = new HashMap();
		// Each SessionParameter element supplies one entry, taking its id from the element text.
		for (Iterator sessionIterator = descr.selectNodes("SessionParameters/SessionParameter").iterator(); sessionIterator.hasNext();) {
			SessionParameter sessionParameter = new SessionParameter((Element)sessionIterator.next());
			sessionParameters.add(sessionParameter);
			sessionParameterMap.put(sessionParameter.id, sessionParameter);
		}
		// A sub-model also exposes all of the root's session parameters. A root parameter with the
		// same id as a local one replaces it in the map.
		if(subModel) {
			for (Iterator iterator = application.getRuntimeManager().getModelService().getSessionParameters().iterator(); iterator.hasNext();) {
				SessionParameter sessionParameter = (SessionParameter)iterator.next();
				sessionParameters.add(sessionParameter);
				sessionParameterMap.put(sessionParameter.id, sessionParameter);
			}
		}
		// Sorting needs every parameter to have a name attribute; a null name makes
		// compareToIgnoreCase throw here.
		Collections.sort(sessionParameters, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((SessionParameter)o1).name.compareToIgnoreCase(((SessionParameter)o2).name);
			}
		});
		sessionParameters = Collections.unmodifiableList(sessionParameters);
		sessionParameterMap = Collections.unmodifiableMap(sessionParameterMap);

		// LinkedHashSet keeps the sorted order of the list being filtered.
		urlSessionParameters = new LinkedHashSet();
		for (Iterator iterator = sessionParameters.iterator(); iterator.hasNext();) {
			SessionParameter sessionParameter = (SessionParameter)iterator.next();
			if(sessionParameter.appendToUrl) {
				urlSessionParameters.add(sessionParameter);
			}
		}
		urlSessionParameters = Collections.unmodifiableSet(urlSessionParameters);

		crc = descr.attributeValue("crc", "");

		statisticsMap = new HashMap();
		// Each attribute of the Statistics element becomes one entry, for example runs="3" gives
		// runs -> "3".
		Element info = DescriptorHelper.getChild(descr, "Statistics", true, this);
		for (Iterator iter = info.attributeIterator(); iter.hasNext();) {
			Attribute attr = (Attribute)iter.next();
			statisticsMap.put(attr.getName(), attr.getValue());
		}
		statisticsMap = MapUtils.unmodifiableMap(statisticsMap);
		
		serviceDataProviders = new HashMap();
		Element providers = DescriptorHelper.getChild(descr, "ServiceDataProviders", true, this);
		// Every child element counts as a provider, whatever its tag. Attributes are copied first,
		// so a Property with the same name overrides an attribute. "type" defaults to the tag
		// name. For example, <Foo id="p1"><Property name="url" value="x"/></Foo> gives {id=p1,
		// url=x, type=Foo}. A missing id stores the provider under "", and a repeated id replaces
		// the earlier provider.
		for (Iterator providerIterator = providers.elementIterator(); providerIterator.hasNext();) {
			Element provider = (Element)providerIterator.next();
			Map providerInfo = new HashMap();
			for (Iterator iter = provider.attributeIterator(); iter.hasNext();) {
				Attribute attr = (Attribute)iter.next();
				providerInfo.put(attr.getName(), attr.getValue());
			}
			for (Iterator iter = provider.elementIterator("Property"); iter.hasNext();) {
				Element property = (Element)iter.next();
				providerInfo.put(property.attributeValue("name", ""), property.attributeValue("value", ""));
			}
			if(!providerInfo.containsKey("type")) {
				providerInfo.put("type", provider.getName());
			}
			providerInfo = MapUtils.unmodifiableMap(providerInfo);
			serviceDataProviders.put(provider.attributeValue("id", ""), providerInfo);
		}

		linkPreservedParameters = new HashSet();
		List linkPreservedParams = descr.selectNodes("LinkPreservedParameters/LinkPreservedParameter");
		for (Iterator preservedIterator = linkPreservedParams.iterator(); preservedIterator.hasNext();) {
			// Text of each parameter element; repeated names collapse in the set.
			linkPreservedParameters.add(((Element)preservedIterator.next()).getText());
		}

		defaultFileEncoding = DescriptorHelper.getChildValue(descr, "DefaultFileEncoding", false, this);
		// A blank encoding is stored as null, so callers only need a null check.
		defaultFileEncoding = !StringUtils.isBlank(defaultFileEncoding) ? defaultFileEncoding : null;

		bpmBased = "true".equals(DescriptorHelper.getChildValue(descr, "BPMBased", false, this));
		
		projectProps = new HashMap();
		if(subModel) {
			// Root values are copied first so that local Property elements with the same name take
			// precedence.
			projectProps.putAll(application.getRuntimeManager().getModelService().projectProps);
		}
		for (Iterator propertyIterator = descr.elementIterator("Property"); propertyIterator.hasNext();) {
			Element elem = (Element)propertyIterator.next();
			projectProps.put(elem.attributeValue("name", ""), elem.attributeValue("value", ""));
		}

		dataModel = application.getDataModel();
		if(subModel) {
			logDebug("Creating local datemodel ("+modelId+")");
			InputStream input = null;
			try {
				// A sub-model optionally has its own data model in datamodel_<modelId>.xml. If the
				// resource is absent, the application's data model stays in use.
				input = getManager().getResourceStream("WEB-INF/classes/datamodel_"+modelId+".xml");
				if(input!=null) {
					Element localDataModelRoot = (new SAXReader()).read(input).getRootElement();
					// The application's model is passed to LocalDataModel as the base it is
					// layered on.
					dataModel = new LocalDataModel(localDataModelRoot, dataModel, getManager().getConfiguration().getClassLoader());
				}
			} catch (Exception e) {
				// Any read or parse failure is rethrown as RTXException naming the model, which
				// aborts construction; the stream is closed in the finally block either way.
				throw new RTXException("Unable to read the local datamodel for model '"+modelId+"'", e);
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
		Element secDescr = DescriptorHelper.getChild(descr, "URLSecurity", false, this);
		// Without a URLSecurity element, navigation uses SecurityConfig.DEFAULT.
		navigationSecurityConfig = secDescr!=null ? new SecurityConfig(secDescr) : SecurityConfig.DEFAULT;
		if(subModel) {
			// A sub-model shares the root's BLOB security, and any BLOBSecurity element of its own
			// is not read.
			blobSecurityConfig = application.getRuntimeManager().getModelService().getBLOBSecurityConfig();
		} else {
			secDescr = DescriptorHelper.getChild(descr, "BLOBSecurity", false, this);
			blobSecurityConfig = secDescr!=null ? new SecurityConfig(secDescr) : SecurityConfig.DEFAULT;
		}
		
		webContainerElement = (Element)descr.selectSingleNode("WebContainer");
		adminAreaElement = (Element)descr.selectSingleNode("AdminArea");

		autoLoadServiceIds = new ArrayList();
		// Pipe-separated service ids, for example "a|b" gives ["a", "b"]; a missing value leaves
		// the list empty.
		String[] ids = StringUtils.split(DescriptorHelper.getChildValue(descr, "AutoLoadServices", false, this), "|");
		if(!ArrayUtils.isEmpty(ids)) {
			autoLoadServiceIds.addAll(Arrays.asList(ids));
		}
		autoLoadServiceIds = Collections.unmodifiableList(autoLoadServiceIds);
	}
	
	public String getModelId() {
		return modelId;
	}

	public boolean isSubModel() {
		return subModel;
	}
	
	public String getCydeRexVersion() {
		return wrVersion;
	}

	public String getCydeRexBuildId() {
		return wrBuildId;
	}
	
	public String getTransformerFactoryClassName() {
		return transformerFactoryClassName;
	}

    /**
     * Rewrites a dotted path token by token, looking each token up first as an attribute and then
     * as a role, and using its fieldName when one is found. Unknown tokens are kept as they are.
     * For example, "r1.a2" becomes "author.title" when r1's fieldName is author and a2's is title.
     * split drops empty tokens, so "a..b" is rejoined as "a.b". A null argument makes tokens null,
     * and the loop then fails.
     */
    public String getTransformedParameterName(String sourceParam) {
    	String[] tokens = StringUtils.split(sourceParam, '.');
    	for (int i = 0; i < tokens.length; i++) {
			String fieldName = dataModel.getAttributeProperty(tokens[i], "fieldName");
			if(fieldName==null) {
				fieldName = dataModel.getRoleProperty(tokens[i], "fieldName");				
			}
			if(fieldName!=null) {
				tokens[i] = fieldName;
			}
		}
    	return StringUtils.join(tokens, '.');
    }

    /**
     * Counts rows of the entity mapped for "User" with an HQL count query on a new session from
     * that entity's database. A non-numeric result and any Throwable both give 0, so 0 does not
     * tell an empty table from a failure. The session is always closed, and errors during close
     * are swallowed.
     */
    public int getUserCount() {
		Session session = null;
		try {
			String dbId = dataModel.getDatabaseId("User");
			HibernateService hbService = HibernateService.get(dbId, this);
			session = hbService.getSessionFactory().openSession();
			session.beginTransaction();
	    	Query query = session.createQuery("select count(*) from "+dataModel.getEntityClassName("User"));
			Object result = query.uniqueResult();
			if (!(result instanceof Number))
			{
				session.getTransaction().commit();
				return 0;
			}
			return ((Number)result).intValue();
		} catch(Throwable e) {
			return 0;
		} finally {
			if (session != null)
			{
				try {
					session.close();
				} catch(Throwable e) {
				}
			}
		}
    }
	
	/**
	 * The web-structure queries from here on pass their arguments unchanged to webModel.
	 */
	public List getSiteViewIds() {
		return webModel.getSiteViewIds();
	}
		
	public String getAncestorSiteView(String containerId) {
		return webModel.getAncestorSiteView(containerId);
	}
	
	public String getHomePageBySiteView(String siteView) {
		return webModel.getHomePageBySiteView(siteView);
	}
	
	public String getHomePage() {
		return webModel.getHomePage();
	}

	public String getSiteViewProperty(String svId, String property) {
		return webModel.getSiteViewProperty(svId, property);
	}

	public String getAreaProperty(String areaId, String property) {
		return webModel.getAreaProperty(areaId, property);
	}
	
	public String getOperationGroupProperty(String operationGroupId, String property) {
		return webModel.getOperationGroupProperty(operationGroupId, property);
	}

	public String getDefaultPageByArea(String area) {
		return webModel.getDefaultPageByArea(area);
	}

	public boolean isArea(String id) {
		return webModel.isArea(id);
	}
	
	public boolean isSiteView(String id) {
		return webModel.isSiteView(id);
	}
	
	public boolean isOperationGroup(String id) {
		return webModel.isOperationGroup(id);
	}

	public Map getProtectedModules() {
		return webModel.getProtectedModules();
	}

	public String getLoginPage(String moduleId, ModuleContext moduleContext) {
		return webModel.getLoginPage(moduleId, moduleContext);
	}
	
	public String getExpirePage(String moduleId, ModuleContext moduleContext) {
		return webModel.getExpirePage(moduleId, moduleContext);
	}
	
	public String getErrorPage(String moduleId, ModuleContext moduleContext) {
		return webModel.getErrorPage(moduleId, moduleContext);
	}


	public List getSessionParameters() {
		return sessionParameters;
	}

	/**
	 * Returns null for an unknown id; for a sub-model, the root's parameters are found too.
	 */
	public SessionParameter getSessionParameter(String id) {
		return (SessionParameter)sessionParameterMap.get(id);
	}
		
	public Set getURLSessionParameters() {
		return urlSessionParameters;
	}
	
	public String getCRC() {
		return crc;
	}

	/**
	 * Local providers are checked first. Only when the id is missing locally does a sub-model ask
	 * the root model service, so a local provider hides a root one with the same id.
	 */
	public Map getServiceDataProviderInfo(String id) throws RTXException {
		Map info = (Map)serviceDataProviders.get(id);
		if(subModel && info==null) {
			RTXManager rootManager = getManager().getApplication().getRuntimeManager();
			ModelService rootModelService = rootManager.getModelService();
			info = rootModelService.getServiceDataProviderInfo(id);
		}
		return info;
	}

	/**
	 * A blank type gives an empty list. For a sub-model, the root's matches are appended after the
	 * local ones, so a provider defined in both places appears twice. The result is unmodifiable.
	 */
	public List getServiceDataProviderInfosByType(String type) throws RTXException {
		List result = new ArrayList();
		if(!StringUtils.isBlank(type)) {
			for (Iterator iterator = serviceDataProviders.values().iterator(); iterator.hasNext();) {
				Map map = (Map)iterator.next();
				if(type.equals(map.get("type"))) {
					result.add(map);
				}
			}
			if(subModel) {
				RTXManager rootManager = getManager().getApplication().getRuntimeManager();
				ModelService rootModelService = rootManager.getModelService();
				result.addAll(rootModelService.getServiceDataProviderInfosByType(type));
			}
		}
		return Collections.unmodifiableList(result);
	}
	
	public Map getStatistics() {
		return statisticsMap;
	}
	
	public boolean useURLFragments() { 
		return useURLFragments;
	}
	
	public String[] getApplicationURLFragments() {
		return urlFragments;
	}

	public String getURLName(String moduleId) {
		return webModel.getURLName(moduleId);
	}

	public String getModuleId(String urlName) {
		return webModel.getModuleId(urlName);
	}
	
	public boolean isLogSOAPFault() {
		return logSOAPFault;
	}
	
	/**
	 * A sub-model returns a new merged copy of the root's set and its own set, which does not
	 * follow later changes. Otherwise the result is an unmodifiable view of the live local set.
	 */
	public Set getLinkPreservedParameters() throws RTXException {
		if (subModel) {
			Set temp = new HashSet();
			temp.addAll(getManager().getApplication().getRuntimeManager().getModelService().getLinkPreservedParameters());
			temp.addAll(linkPreservedParameters);
			return SetUtils.unmodifiableSet(temp);
		} else {
			return SetUtils.unmodifiableSet(linkPreservedParameters);
		}
	}
	
	/**
	 * A shared parameter added in a sub-model goes only into the root's set. It still reaches this
	 * model's callers through the merge in getLinkPreservedParameters.
	 */
	public void addLinkPreservedParameter(String parameter, boolean shared) throws RTXException {
		if(shared && subModel) {
			getManager().getApplication().getRuntimeManager().getModelService().addLinkPreservedParameter(parameter, true);
		} else {
			linkPreservedParameters.add(parameter);
		}
	}
	
	/**
	 * Removal also reaches the root for a sub-model, so a parameter added with shared set to true
	 * is dropped as well.
	 */
	public void removeLinkPreservedParameter(String parameter) throws RTXException {
		linkPreservedParameters.remove(parameter);
		if(subModel) {
			getManager().getApplication().getRuntimeManager().getModelService().removeLinkPreservedParameter(parameter);
		}
	}
	
	public String getDefaultFileEncoding() {
		return defaultFileEncoding;
	}
	
	public boolean isBPMBased() {
		return bpmBased;
	}

	public String[] getRunningProfiles() {
		return runningProfiles;
	}

	public void dispose() {
	}

	
	/**
	 * Returns null for a name defined neither locally nor, for a sub-model, in the root.
	 */
	public String getProjectProperty(String name) {
		return (String)projectProps.get(name);
	}		 

	/**
	 * The data-model queries from here on forward to dataModel, which may be the sub-model's local
	 * layer.
	 */
	public List getDatabaseIds() {
		return dataModel.getDatabaseIds();
	}

	public String getDatabaseProperty(String dbId, String property) {
		return dataModel.getDatabaseProperty(dbId, property);
	}

	public String getBasePackageName() {
		return dataModel.getBasePackageName();
	}
	
	public String getPackageName(String entityId) {
		return dataModel.getPackageName(entityId);
	}
	
	public String getEntityProperty(String id, String name) {
		return dataModel.getEntityProperty(id, name);
	}
	
	public Map getEntityCustomProperties(String entityId) {
		return dataModel.getEntityCustomProperties(entityId);
	}

	public Class getEntityClass(String entityId)
	{
		return dataModel.getEntityClass(entityId);
	}

	public String getEntityClassName(String entityId)
	{
		return dataModel.getEntityClassName(entityId);
	}

	public String getVolatileKeyPolicy() {
		return dataModel.getVolatileKeyPolicy();
	}

	public List getEntityIds() {
		return dataModel.getEntityIds();
	}

	public List getAttributeIds(String entityId) {
		return dataModel.getAttributeIds(entityId);
	}

	public List getAncestorEntityIdsAndSelf(String entityId) {
		return dataModel.getAncestorEntityIdsAndSelf(entityId);
	}

	public String getRoleEntityClassName(String roleId)
	{
		return dataModel.getRoleEntityClassName(roleId);
	}

	public String getRoleFieldName(String roleId)
	{
		return dataModel.getRoleFieldName(roleId);
	}

	public String getInverseRoleFieldName(String roleId)
	{
		return dataModel.getInverseRoleFieldName(roleId);
	}

	public String getInverseRoleId(String roleId)
	{
		return dataModel.getInverseRoleId(roleId);
	}

	public List getOutgoingRoleIds(String entityId)
	{
		return dataModel.getOutgoingRoleIds(entityId);
	}

	public List getInverseRoleIds(String entityId)
	{
		return dataModel.getInverseRoleIds(entityId);
	}

	public String getEntityId(String attrId)
	{
		return dataModel.getEntityId(attrId);
	}

	public List getDescendantEntities(String entityId)
	{
		return dataModel.getDescendantEntities(entityId);
	}

	public String getAttributeProperty(String attrId, String name)
	{
		return dataModel.getAttributeProperty(attrId, name);
	}

	public Map getAttributeCustomProperties(String attributeId)
	{
		return dataModel.getAttributeCustomProperties(attributeId);
	}

	public String getRoleProperty(String roleId, String name)
	{
		return dataModel.getRoleProperty(roleId, name);
	}

	public Map getRoleCustomProperties(String roleId) {
		return dataModel.getRoleCustomProperties(roleId);
	}
	
	public Class getAttributeJavaType(String attrId)
	{
		return dataModel.getAttributeJavaType(attrId);
	}

	public String getAttributeFieldName(String attrId)
	{
		return dataModel.getAttributeFieldName(attrId);
	}

	public String getFieldName(String id, String separator) {
		return dataModel.getFieldName(id, separator);
	}
	
	public boolean isAttribute(String id) {
		return dataModel.isAttribute(id);
	}
	
	public boolean isRole(String id) {
		return dataModel.isRole(id);
	}
	
	public List getKeyAttributeIds(String entityId)
	{
		return dataModel.getKeyAttributeIds(entityId);
	}

	public List getKeyAttributeFieldNames(String entityId)
	{
		return dataModel.getKeyAttributeFieldNames(entityId);
	}

	public List toFieldNames(List attrIdList)
	{
		return dataModel.toFieldNames(attrIdList);
	}

	public List toFieldNames(List attrIdList, String separator)
	{
		return dataModel.toFieldNames(attrIdList, separator);
	}

	public List toRoleFieldNames(List roleIdList)
	{
		return dataModel.toRoleFieldNames(roleIdList);
	}

	public String getDatabaseId(String elementId)
	{
		return dataModel.getDatabaseId(elementId);
	}

	public List getBLOBAttributes(String entityId)
	{
		return dataModel.getBLOBAttributes(entityId);
	}

	public List getCLOBAttributes(String entityId)
	{
		return dataModel.getCLOBAttributes(entityId);
	}		

	
	public String getBLOBRefFieldName(String attrId)
	{
		return dataModel.getBLOBRefFieldName(attrId);
	}

	public String getBLOBBinaryFieldName(String attrId)
	{
		return dataModel.getBLOBBinaryFieldName(attrId);
	}

	public String getCLOBFieldName(String attrId)
	{
		return dataModel.getCLOBFieldName(attrId);
	}    		

	public RTXFileUploader getFileUploader(String attributeId) {
		return dataModel.getFileUploader(attributeId);
	}

	public RTXDataModel getDataModel() {
		return dataModel;
	}

	public String getModuleDomainName() {
		return moduleDomainName;
	}

	public WebModel getWebModel() {
		return webModel;
	}

	public SecurityConfig getNavigationSecurityConfig() {
		return navigationSecurityConfig;
	}
	
	/**
	 * When navigation security is enabled but the web model marks elementId as ignoring URL
	 * protection, SecurityConfig.DEFAULT is returned instead. In all other cases the configured
	 * navigation config is returned.
	 */
	public SecurityConfig getNavigationSecurityConfig(String elementId, ModuleContext moduleContext) {
		if(navigationSecurityConfig.isEnabled() && getWebModel().ignoreUrlProtection(elementId, moduleContext)) {
			return SecurityConfig.DEFAULT;
		}
		return navigationSecurityConfig;
	}

	public SecurityConfig getBLOBSecurityConfig() {
		return blobSecurityConfig;
	}

	/**
	 * A sub-model always answers from the root's WebContainer element. Otherwise the result is
	 * null when the element or the attribute is absent.
	 */
	public String getWebContainerProperty(String name) throws RTXException {
		if(subModel) {
			return getManager().getApplication().getRuntimeManager().getModelService().getWebContainerProperty(name);
		}
		return webContainerElement!=null ? webContainerElement.attributeValue(name) : null;
	}
	
	/**
	 * Same rule as getWebContainerProperty, applied to the AdminArea element.
	 */
	public String getAdminAreaProperty(String name) throws RTXException {
		if(subModel) {
			return getManager().getApplication().getRuntimeManager().getModelService().getAdminAreaProperty(name);
		}
		return adminAreaElement!=null ? adminAreaElement.attributeValue(name) : null;
	}

	public List getAutoLoadServiceIds() {
		return autoLoadServiceIds;
	}

	/**
	 * Immutable value read from one SessionParameter element. The element text is the id, useURL
	 * must be exactly "true" to set appendToUrl, type defaults to "string", and an empty or
	 * missing entity or cookieStorageProvider becomes null.
	 */
	public static final class SessionParameter {
		public final String id;
		public final String name;
		public final String type;
		public final String entity;
		public final boolean appendToUrl;
		public final String cookieStorageProvider;
		SessionParameter(Element descr) {
			id = descr.getText();
			name = descr.attributeValue("name");
			appendToUrl = "true".equals(descr.attributeValue("useURL")); 
			type = StringUtils.defaultIfEmpty(descr.attributeValue("type"), "string");
			entity = StringUtils.defaultIfEmpty(descr.valueOf("@entity"), null);
			cookieStorageProvider = StringUtils.defaultIfEmpty(descr.valueOf("@cookieStorageProvider"), null);
		}
		/**
		 * Formats as name[id], for example "userId[sp1]".
		 */
		public String toString() {
			return name+"["+id+"]";
		}
	}

}
