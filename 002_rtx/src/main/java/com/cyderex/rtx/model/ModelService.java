/*
 * Builds a largely read-only runtime view of an application model from one dom4j descriptor
 * element, covering session parameters, statistics attributes, service data provider settings,
 * link-preserved parameters, project properties, security configs, roles, auto-load service ids
 * and a domain model. The constructor reads everything once, and most getters return the stored
 * values or delegate to the WebModel built from the WebModel child. When the descriptor carries
 * subModel="true", several values are merged with or taken from the root model service, which is
 * reached through the application's runtime manager, so that root must already be built. The
 * domain-model validator is created lazily on first request.
 */
package com.cyderex.rtx.model;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.validation.DomainModelValidator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.application.DomainModelFactory;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.datasource.HibernateService;
import com.cyderex.rtx.security.SecurityConfig;
import com.cyderex.rtx.validation.DomainModelValidatorFactory;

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
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Query;
import org.hibernate.Session;

public final class ModelService extends AbstractService implements UncollectableService {
	
	public static final String RTX_KEY = "_model";

	protected final String transformerFactoryClassName;

	private final List<SessionParameter> sessionParameters;
	private final Map<String, SessionParameter> sessionParameterMap;
	private final Set<SessionParameter> urlSessionParameters;
	private final String crc;
	private final Map<String, String> statisticsMap;
	private final Map<String, Map<String, String>> serviceDataProviders;
	
	private final boolean useURLFragments;
	private final String[] urlFragments;
	private final boolean logSOAPFault;
	/**
	 * The only collection that changes after construction, through addLinkPreservedParameter and
	 * removeLinkPreservedParameter; getters hand out unmodifiable views or copies of it.
	 */
	private final Set<String> linkPreservedParameters;
	private final String defaultFileEncoding;
	private final boolean bpmBased;
	private final Map<String, String> projectProps;
	private final String[] runningProfiles;
	private final DomainModel domainModel;
	private final String moduleDomainName;
	private final WebModel webModel;
	private final String modelId;
	private final boolean subModel;
	private final SecurityConfig navigationSecurityConfig;
	private final SecurityConfig blobSecurityConfig;
	private final ApplicationServerModel applicationServer;
	private final Element adminAreaElement;
	private final List<String> autoLoadServiceIds;
	private final Set<RoleModel> roleModels;
	private final Map<String, RoleModel> roleModelsByName;
	private final Map<String, RoleModel> roleModelsById;
	protected final String wrVersion;
	protected final String wrBuildId;
	protected final String wrProjectName;
	/**
	 * Volatile so that the double-checked locking in getDomainModelValidator publishes a fully
	 * built validator to other threads.
	 */
	private volatile DomainModelValidator domainModelValidator;

	public ModelService(final String id, final RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		
		wrVersion = descr.valueOf("CydeRexVersion");
		wrBuildId = descr.valueOf("CydeRexBuildId");
		wrProjectName = descr.valueOf("CydeRexProjectName");
		// Only the exact text "true" turns this on; a missing child or any other text gives false.
		// BPMBased is read the same way.
		logSOAPFault = "true".equals(DescriptorHelper.getChildValue(descr, "LogSOAPFault", false, this));
		transformerFactoryClassName = DescriptorHelper.getChildValue(
				descr, "TransformerFactoryClass", false, this);
		String[] runProf = StringUtils.split(DescriptorHelper.getChildValue(
				descr, "RunningProfile", false, this), "|");
		// A pipe-separated value such as "dev|test" yields two profiles; a missing or empty child
		// leaves the field null rather than holding an empty array.
		this.runningProfiles = ArrayUtils.isEmpty(runProf) ? null : runProf;
		// Falls back to an empty string; the id is also part of the resource name used to load a
		// sub-model's own domain model.
		this.modelId = StringUtils.defaultIfEmpty(descr.attributeValue("id"), "");
		this.subModel = "true".equals(descr.attributeValue("subModel"));
		// Empty text is turned into null, so callers only need to test for null.
		this.moduleDomainName = StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(
				descr, "ModuleDomainName", false, this), null);

		RTXApplication application = getManager().getApplication();
		// URL Fragments
		Element urlFragmentElement = DescriptorHelper.getChild(descr, "URLFragment", false, this);
		this.useURLFragments = urlFragmentElement != null;
		if (urlFragmentElement != null) {
			String urlFragment = StringUtils.defaultString(urlFragmentElement.getText());
			// Makes sure targetURLName is always a fragment. For example, "lang" becomes
			// "lang|targetURLName" and blank text becomes "targetURLName". The test is a substring
			// match, so text already containing that word anywhere is left unchanged.
			if (urlFragment.indexOf("targetURLName")==-1) {
				if (!StringUtils.isBlank(urlFragment))
					urlFragment += "|";
				urlFragment += "targetURLName";
			}
			// StringUtils.split drops empty tokens, so doubled or trailing pipes add no empty
			// fragments.
			this.urlFragments = StringUtils.split(urlFragment, "|");
		} else {
			this.urlFragments = null;
		}
		
		this.webModel = new WebModel(DescriptorHelper.getChild(descr, "WebModel", true, this), this);

		// Session Parameters
		List<SessionParameter> tempSessionParameters = new ArrayList<SessionParameter>();
		this.sessionParameterMap = new HashMap<String, SessionParameter>();
		Iterator<?> i = descr.selectNodes("SessionParameters/SessionParameter").iterator();
		while (i.hasNext()) {
			SessionParameter p = new SessionParameter((Element)i.next());
			tempSessionParameters.add(p);
			// If two parameters share an id, both stay in the list, but the map keeps only the one
			// read later.
			sessionParameterMap.put(p.id, p);
		}
		
		// A sub-model also exposes every root session parameter. Because they are put into the map
		// after the local ones, a root parameter replaces a local one with the same id.
		if (this.subModel) {
			for (SessionParameter p : application.getRuntimeManager().getModelService().getSessionParameters()) {
				tempSessionParameters.add(p);
				sessionParameterMap.put(p.id, p);
			}
		}

		// Orders the list by name, ignoring case, so "country" sorts before "Lang". Every
		// parameter therefore needs a name.
		Collections.sort(tempSessionParameters, new Comparator<SessionParameter>() {
			public int compare(SessionParameter p1, SessionParameter p2) {
				return p1.name.compareToIgnoreCase(p2.name);
			}
		});
		this.sessionParameters = Collections.unmodifiableList(tempSessionParameters);
		
		// A LinkedHashSet keeps the name order of the sorted list for the parameters that are
		// appended to URLs.
		final Set<SessionParameter> tempUrlSessionParameters = new LinkedHashSet<>();
		for (final SessionParameter p : sessionParameters) {
			if (p.appendToUrl) {
				tempUrlSessionParameters.add(p);
			}
		}
		this.urlSessionParameters = Collections.unmodifiableSet(tempUrlSessionParameters);

		// CRC
		this.crc = descr.attributeValue("crc", "");
		
		// Statistics
		Map<String, String> temppStatisticsMap = new HashMap<String, String>();
		Element info = DescriptorHelper.getChild(descr, "Statistics", true, this);
		// Each attribute of the Statistics element becomes one name/value entry.
		i = info.attributeIterator();
		while (i.hasNext()) {
			Attribute attr = (Attribute)i.next();
			temppStatisticsMap.put(attr.getName(), attr.getValue());
		}
		this.statisticsMap = Collections.unmodifiableMap(temppStatisticsMap);
		
		// Service Data Providers
		this.serviceDataProviders = new HashMap<String, Map<String,String>>();
		Element providers = DescriptorHelper.getChild(descr, "ServiceDataProviders", true, this);
		// Each child of ServiceDataProviders becomes one provider map. Its attributes are copied
		// first, then Property children, which overwrite keys of the same name. If no "type" is
		// set, the element name is used, so <SMTP id="mail" host="h"/> gives {id=mail, host=h,
		// type=SMTP}. Maps are keyed by the id attribute, or "" when it is missing, and a later
		// provider with the same id replaces an earlier one.
		i=providers.elementIterator();
		while (i.hasNext()) {
			Element provider = (Element)i.next();
			Map<String, String> providerInfo = new HashMap<String, String>();
			Iterator<?> i1 = provider.attributeIterator();
			while (i1.hasNext()) {
				Attribute attr = (Attribute) i1.next();
				providerInfo.put(attr.getName(), attr.getValue());
			}
			i1 = provider.elementIterator("Property");
			while (i1.hasNext()) {
				Element property = (Element)i1.next();
				providerInfo.put(property.attributeValue("name", ""), property.attributeValue("value", ""));
			}
			if (!providerInfo.containsKey("type")) {
				providerInfo.put("type", provider.getName());
			}
			providerInfo = MapUtils.unmodifiableMap(providerInfo);
			serviceDataProviders.put(provider.attributeValue("id" , ""), providerInfo);
		}

		// LinkPreservedParameters
		linkPreservedParameters = new HashSet<String>();
		List<?> linkPreservedParams = descr.selectNodes("LinkPreservedParameters/LinkPreservedParameter");
		Iterator<?> linkPreservedIterator = linkPreservedParams.iterator();
		while (linkPreservedIterator.hasNext()) {
			linkPreservedParameters.add(((Element) linkPreservedIterator.next()).getText());
		}
		
		// default file encoding
		String tempDefaultFileEncoding = DescriptorHelper.getChildValue(descr, "DefaultFileEncoding", false, this);
		// Blank text is treated as no configured encoding.
		this.defaultFileEncoding = !StringUtils.isBlank(tempDefaultFileEncoding) ? tempDefaultFileEncoding : null;
		
		// BPM Based
		this.bpmBased = "true".equals(DescriptorHelper.getChildValue(descr, "BPMBased", false, this));				

		// ProjectProperties
		this.projectProps = new HashMap<String, String>();
		// A sub-model starts from a copy of the root's properties, so its own Property children
		// override root values with the same name.
		if (subModel) {
			this.projectProps.putAll(application.getRuntimeManager().getModelService().projectProps);
		}
		Iterator<?> propertyIterator = descr.elementIterator("Property");
		while (propertyIterator.hasNext()) {
			Element p = (Element) propertyIterator.next();
			this.projectProps.put(p.attributeValue("name", ""), p.attributeValue("value", ""));
		}

		// domain model
		DomainModel tempDomainModel = application.getDomainModel();
		// A sub-model looks for WEB-INF/classes/DomainModel_<modelId>.xml. If that resource is
		// absent, it keeps the application domain model. If present, it builds a new model from
		// it, with the application model passed in. Any failure is wrapped in an RTXException, and
		// the stream is closed in every case.
		if (subModel) {
			logDebug("Creating local datemodel (" + modelId + ")");
			InputStream input = null;
			try {
				input = getManager().getResourceStream(
						"WEB-INF/classes/DomainModel_" + modelId + ".xml");
				if (input != null) {
					Element domainModelElement = new SAXReader()
							.read(input).getRootElement();
					tempDomainModel = DomainModelFactory.createNew(
							domainModelElement, getManager().getConfiguration(), tempDomainModel);
				}
			} catch (Exception e) {
				throw new RTXException(
						"Unable to create the local domain-model for model '"
								+ modelId + "'", e);
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
		this.domainModel = tempDomainModel;

		// URLSecurity
		Element secDescr = DescriptorHelper.getChild(descr, "URLSecurity", false, this);
		// Without a URLSecurity child, the shared SecurityConfig.DEFAULT is used.
		this.navigationSecurityConfig = secDescr != null ? new SecurityConfig(secDescr) : SecurityConfig.DEFAULT;

		
		// BLOBSecurity
		if (subModel) {
			// Sub-models always reuse the root's BLOB security config and never read a
			// BLOBSecurity child of their own.
			this.blobSecurityConfig = application.getRuntimeManager().getModelService().getBLOBSecurityConfig();
		} else {
			secDescr = DescriptorHelper.getChild(descr, "BLOBSecurity", false, this);
			this.blobSecurityConfig = secDescr != null ? new SecurityConfig(secDescr) : SecurityConfig.DEFAULT;
		}
		
		Element appServerDescr = (Element)descr.selectSingleNode("ApplicationServer");
		// Only a root model that has an ApplicationServer node reads these, and AdminArea is read
		// only in that case. Sub-models answer both through the root in their getters.
		if(subModel || appServerDescr == null) {
			applicationServer = null;
			adminAreaElement = null;
		}
		else {
			applicationServer = new ApplicationServerModel(appServerDescr, rtx);
			adminAreaElement = (Element)descr.selectSingleNode("AdminArea");
		}
		
		List<String> tempAutoLoadServiceIds = new ArrayList<String>();
		// The pipe-separated ids keep their order; a missing child gives an empty list.
		final String[] ids = StringUtils.split(DescriptorHelper.getChildValue(descr, "AutoLoadServices", false, this), "|");
		if(!ArrayUtils.isEmpty(ids)) {
			tempAutoLoadServiceIds.addAll(Arrays.asList(ids));
		}
		autoLoadServiceIds = Collections.unmodifiableList(tempAutoLoadServiceIds);
		
		Set<RoleModel> tempRoleModels = new HashSet<>();
		Map<String, RoleModel> tempRoleModelsByName = new HashMap<>();
		Map<String, RoleModel> tempRoleModelsById = new HashMap<>();
		// Each role is indexed by both name and id; a later role with the same name or id replaces
		// the earlier entry in that map.
		i = descr.selectNodes("Roles/Role").iterator();
		while (i.hasNext()) {
			final RoleModel roleModel = new RoleModel((Element) i.next());
			tempRoleModels.add(roleModel);
			tempRoleModelsByName.put(roleModel.getName(), roleModel);
			tempRoleModelsById.put(roleModel.getId(), roleModel);
		}
		this.roleModels = Collections.unmodifiableSet(tempRoleModels);
		this.roleModelsByName = Collections.unmodifiableMap(tempRoleModelsByName);
		this.roleModelsById = Collections.unmodifiableMap(tempRoleModelsById);
	}

	
	// ----------------------------------------------------------------------------------------------------
	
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
	 * Splits the parameter on dots and looks up each token, first as an attribute and then as an
	 * association role of the domain model. A match is replaced by the model's property name, and
	 * unknown tokens stay as they are. If joining the tokens gives an empty string, the source
	 * parameter is returned unchanged.
	 */
	public String getTransformedParameterName(String sourceParam) {
		String[] tokens = StringUtils.split(sourceParam, '.');
		for (int i=0; i<tokens.length; i++) {
			AttributeModel attribute = domainModel.getAttributeModel(tokens[i]);
			if (attribute != null) {
				tokens[i] = attribute.getPropertyName();
			} else {
				AssociationRoleModel role = domainModel.getAssociationRoleModel(tokens[i]);
				if (role != null) {
					tokens[i] = role.getPropertyName();
				}
			}
		}
		return StringUtils.defaultIfEmpty(StringUtils.join(tokens, '.'), sourceParam);
	}
	
	/**
	 * Counts rows of the domain model's "User" class. It finds that class's data source, casts its
	 * service to HibernateService, opens a session and runs an HQL count over the class's logic
	 * class name. Any Throwable, including a missing User class, yields 0, and the session is
	 * closed in every case.
	 */
	public int getUserCount() {
        Session session = null;
		try {
			ClassModel userClassModel = domainModel.getClassModel("User");
			String dataSourceId = userClassModel.getDataSourceModel().getId();
			HibernateService hbService = (HibernateService)DataSourceService.get(dataSourceId, this);
			session = hbService.getSessionFactory().openSession();
			session.beginTransaction();
			Query query = session.createQuery("select count(*) from "+userClassModel.getLogicClassName());
			Object result = query.uniqueResult();
			// The count comes back as a Number (for example a Long) and is narrowed to int; any
			// other result gives 0.
			if (result instanceof Number) {
				return ((Number)result).intValue();
			} else {
				session.getTransaction().commit();	
			}
			return 0;
		} catch (Throwable t) {
			return 0;
		} finally {
            if(session != null) {
                try {
                    session.close();
                } catch(Throwable t) { }
            }
		}
	}
	
	public List<String> getSiteViewIds() {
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
	
	public Map<String, String> getProtectedModules() {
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

	public String getDefaultErrorPage() {
		return webModel.getDefaultErrorPage();
	}
	
	public List<SessionParameter> getSessionParameters() {
		return sessionParameters;
	}
	
	public SessionParameter getSessionParameter(String id) {
		return sessionParameterMap.get(id);
	}
		
	public Set<SessionParameter> getURLSessionParameters() {
		return urlSessionParameters;
	}

	public String getCRC() {
		return crc;
	}
	
	public Map<String, String> getServiceDataProviderInfo(String id) throws RTXException {
		Map<String, String> info = serviceDataProviders.get(id);
		// A sub-model falls back to the root's providers only when the id is unknown locally; the
		// result is null if neither has it.
		if (subModel && info == null) {
			RTXManager rootManager = getManager().getApplication().getRuntimeManager();
			ModelService rootModelService = rootManager.getModelService();
			info = rootModelService.getServiceDataProviderInfo(id);
		}
		return info;
	}
	
	public List<Map<String, String>> getServiceDataProviderInfosByType(String type) throws RTXException {
		List<Map<String, String>> result = new ArrayList<Map<String,String>>();
		// A blank type yields an empty list. A sub-model lists its own matches first and then
		// appends the root's.
		if (!StringUtils.isBlank(type)) {
			Iterator<Map<String, String>> iterator = serviceDataProviders.values().iterator();
			while(iterator.hasNext()) {
				Map<String, String> map = iterator.next();
				if (type.equals(map.get("type"))) {
					result.add(map);
				}
			}
			if (subModel) {
				RTXManager rootManager = getManager().getApplication().getRuntimeManager();
				ModelService rootModelService = rootManager.getModelService();
				result.addAll(rootModelService.getServiceDataProviderInfosByType(type));
			}
		}
		return Collections.unmodifiableList(result);
	}
	
	public Map<String, String> getStatistics() {
		return statisticsMap;
	}
	/**
	 * True exactly when the descriptor had a URLFragment child.
	 */
	public boolean useURLFragments() {
		return useURLFragments;
	}
	
	/**
	 * Returns the internal array itself, or null when no URLFragment child was given.
	 */
	public String[] getApplicationURLFragments() {
		return urlFragments;
	}

	public String getURLName(String moduleId) {
		return webModel.getURLName(moduleId);
	}
	
	public String getServiceId(String urlName) {
		return webModel.getServiceId(urlName);
	}

	public boolean isLogSOAPFault() {
		return logSOAPFault;
	}

	public Set<String> getLinkPreservedParameters() throws RTXException {
		// For a sub-model, builds a fresh union of the root's parameters and its own on each call,
		// so later additions to either set are not reflected in a copy already returned.
		if (subModel) {
			Set<String> temp = new HashSet<String>();
			temp.addAll(getManager().getApplication().getRuntimeManager().getModelService().getLinkPreservedParameters());
			temp.addAll(linkPreservedParameters);
			return Collections.unmodifiableSet(temp);
		} else {
			return Collections.unmodifiableSet(linkPreservedParameters);
		}
	}

	public void addLinkPreservedParameter(String parameter, boolean shared) throws RTXException {
		// A shared addition on a sub-model goes only to the root's set, where every sub-model sees
		// it through the merged getter; otherwise the parameter is added to this model's own set.
		if(shared && subModel) {
			getManager().getApplication().getRuntimeManager().getModelService().addLinkPreservedParameter(parameter, true);
		}
		else {
			linkPreservedParameters.add(parameter);
		}

	}

	public void removeLinkPreservedParameter(String parameter) throws RTXException {
		// Removes the parameter locally and, for a sub-model, also from the root, so that it
		// disappears from the merged view.
		linkPreservedParameters.remove(parameter);
		if (subModel) {
			getManager().getApplication().getRuntimeManager().getModelService().removeLinkPreservedParameter(parameter);
		}
	}
	
	public String getDefaultFileEncoding() {
		return defaultFileEncoding;
	}
	
	public boolean isBPMBased() {
		return bpmBased;
	}

	/**
	 * Null when no running profile was configured.
	 */
	public String[] getRunningProfiles() {
		return runningProfiles;
	}
	
	public String getProjectProperty(String name) {
		return projectProps.get(name);
	}

	public DomainModel getDomainModel() {
		return domainModel;
	}

	public DomainModelValidator getDomainModelValidator() throws RTXException {
		// Double-checked locking builds the validator at most once per service, on the first call,
		// from this service's domain model.
		if (domainModelValidator == null) {
			synchronized (this) {
				if (domainModelValidator == null) {
					domainModelValidator = DomainModelValidatorFactory.createNew(domainModel, getManager());
				}
			}
		}
		return domainModelValidator;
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
	
	public SecurityConfig getNavigationSecurityConfig(String elementId, ModuleContext moduleContext) {
		// When URL protection is enabled but the web model says the given element ignores it, the
		// default config is returned for that element instead.
		if(navigationSecurityConfig.isEnabled() && 
				getWebModel().ignoreUrlProtection(elementId, moduleContext)) {
			return SecurityConfig.DEFAULT;
		}
		return navigationSecurityConfig;
	}
	
	public SecurityConfig getBLOBSecurityConfig() {
		return blobSecurityConfig;
	}
	
	public ApplicationServerModel getApplicationServerModel() throws RTXException {
		// A sub-model never stores an application server model and always answers with the root's.
		if(!subModel) {
			return applicationServer;
		}
		else {
			return getManager().getApplication().getRuntimeManager().getModelService().getApplicationServerModel();
		}
	}
	
	public String getAdminAreaProperty(String name) throws RTXException {
		if(!subModel) {
			// Reads the named attribute of the AdminArea element; the result is null when that
			// element was not loaded.
			return adminAreaElement != null ? adminAreaElement.attributeValue(name): null;
		}
		else {
			return getManager().getApplication().getRuntimeManager().getModelService().getAdminAreaProperty(name);
		}
	}
	
	public List<String> getAutoLoadServiceIds() {
		return autoLoadServiceIds;
	}
	
	public Set<RoleModel> getRoleModels() {
		return roleModels;
	}
	
	public RoleModel getRoleModelByName(String roleName) {
		return roleModelsByName.get(roleName);
	}
	
	public RoleModel getRoleModelById(String roleId) {
		return roleModelsById.get(roleId);
	}
	
	/**
	 * @return Empty string ("") if not defined
	 */
	public String getCydeRexProjectName() {
		return wrProjectName;
	}
}
