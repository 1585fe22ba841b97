package com.cyderex.rtx.xsd;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.lib.apache.ws.commons.schema.utils.NamespacePrefixList;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.json.JsonDocumentBuilder;
import com.cyderex.xsd.json.JsonDocumentReader;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.XsdURIResolver;
import com.cyderex.xsd.xml.XmlDocumentBuilder;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Service which manages XSD type definitions coming from the model.
 */
public class XsdService extends AbstractService {
	/**
	 * Key used to register the service into the {@link RTXManager}.
	 */
	public static final String RTX_KEY = "_xsd";


	private final List<XsdProvider> xsdProviders;
	private final Map<String, XsdProvider> xsdProvidersById;
	private final Map<String, XsdProvider> classMappingProviders = new HashMap<String, XsdProvider>();
	private final Map<String, XmlSchemaObject> classMappingType = new HashMap<String, XmlSchemaObject>();
	private final Map<String, XsdPath> attributeMapping = new HashMap<String, XsdPath>();
	private final Map<String, ImmutablePair<String,String>> booleanValueMapping = new HashMap<String, ImmutablePair<String,String>>();
	private final Map<String, XsdPath> roleMapping = new HashMap<String, XsdPath>();
	private final Map<String, String> fieldMappingNames = new HashMap<String, String>();
	/**
	 * Filled at runtime by registerXsdProvider and by the lazy web service loading. Writes happen
	 * under this map's own monitor.
	 */
	private final Map<String, XsdProvider> registeredXsdProvidersById = Collections.synchronizedMap(new HashMap<String, XsdProvider>());
	private final XsdURIResolver uriResolver;

	/**
	 * Constructor.
	 *
	 * @param id id of the service
	 * @param rtx reference to the {@link RTXManager}
	 * @param descr service description
	 *
	 * @throws RTXException if the service can not be initialized properly
	 */
	public XsdService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		ModelService ms = getManager().getModelService();
		// These are static, process-wide settings, so the last XsdService constructed decides them
		// for every converter user. The time zone format stays on unless the property is exactly
		// "false". The numeric format is on only when the property is exactly "true".
		XsdBaseTypeConverters.setDateTimeFormatWithTimeZone(!"false".equals(ms.getProjectProperty("xsd.dateTime.formatWithTimeZone")));
		XsdBaseTypeConverters.setUseNumericFormatForDateTime("true".equals(ms.getProjectProperty("xsd.dateTime.useNumericFormat")));

		List<XsdProvider> temp = new ArrayList<XsdProvider>();
		Map<String, XsdProvider> tempMap = new HashMap<String, XsdProvider>();
		IResourceLocator resourceLocator = createResourceLocator();
		// One resolver is shared by descriptor providers and runtime-registered providers alike.
		this.uriResolver = new XsdURIResolver(resourceLocator );

		// Create all providers from the service descriptor
		for(Iterator<?> providerIterator=descr.selectNodes("XsdProviders/XsdProvider").iterator(); providerIterator.hasNext();) {
			// A duplicate provider id keeps both instances in the list, but the id map points only
			// to the last one.
			XsdProvider xsdProvider = new DefaultXsdProvider((Element) providerIterator.next(), uriResolver, resourceLocator, rtx);
			temp.add( xsdProvider );
			tempMap.put( xsdProvider.getId(), xsdProvider);
		}
		// The temporary collections are not kept elsewhere, so these read-only views cannot change
		// after construction.
		this.xsdProviders = Collections.unmodifiableList(temp);
		this.xsdProvidersById = Collections.unmodifiableMap(tempMap);

		// Map classes, attributes and roles onto XML Schema elements
		for(Iterator<?> entityIterator=descr.selectNodes("XsdMapping/Entity").iterator(); entityIterator.hasNext();) {
			Element entityElement = (Element) entityIterator.next();
			// The lookup can fall through to registered providers and trigger loading of web
			// service services while this constructor is still running. An unknown provider id
			// yields null, and the next line then fails.
			XsdProvider xsdProvider = doGetXsdProviderById(entityElement.valueOf("@provider"));
			XmlSchemaObject xmlSchemaObject = XsdMapping.getClassMappedObject( entityElement.valueOf("@type"), xsdProvider.getXmlSchemas());
			// A repeated entity id overwrites the earlier type and provider mapping.
			classMappingType.put(entityElement.valueOf("@id"), xmlSchemaObject);
			classMappingProviders.put(entityElement.valueOf("@id"), xsdProvider);
			for(Iterator<?> attributeIterator=entityElement.selectNodes("Attribute").iterator(); attributeIterator.hasNext();) {
				Element attribute = (Element) attributeIterator.next();
				String mappingName = attribute.valueOf("@element");
				// Attribute paths are resolved relative to the schema object the entity is mapped
				// to.
				XsdPath path = xsdProvider.getXmlSchemaObjectProvider().getXsdPath(xmlSchemaObject, mappingName);
				attributeMapping.put(attribute.valueOf("@id"), path);
				// Attribute and role ids share this map, so an attribute and a role with the same
				// id overwrite each other's mapping name.
				fieldMappingNames.put(attribute.valueOf("@id"), mappingName);
				String booleanValues = attribute.valueOf("@booleanValues");
				if( !StringUtils.isBlank(booleanValues)) {
					// The value must hold at least two non-empty tokens split on '|', with the
					// true value first. For example, "Y|N" gives ("Y", "N"). Extra tokens are
					// ignored. StringUtils.split drops empty tokens, so "Y|" yields one token and
					// indexing the second fails.
					String[] tokens = StringUtils.split(booleanValues, "|");
					booleanValueMapping.put( attribute.valueOf("@id"), ImmutablePair.of(tokens[0], tokens[1]) );
				}
			}
		}
		// Roles must be processed after all entities, because each role looks up its source class
		// in the class maps filled above. A role whose source class has no Entity mapping finds a
		// null provider and fails.
		for(Iterator<?> roleIterator=descr.selectNodes("XsdMapping/AssociationRole").iterator(); roleIterator.hasNext();) {
			Element role = (Element) roleIterator.next();
			String sourceClassId = ms.getDomainModel().getAssociationRoleModel(role.valueOf("@id")).getSourceClassModel().getId();
			XsdProvider sourceProvider = classMappingProviders.get(sourceClassId);
			XmlSchemaObject xmlSchemaObject = classMappingType.get(sourceClassId);
			String mappingName = role.valueOf("@element");
			XsdPath path = sourceProvider.getXmlSchemaObjectProvider().getXsdPath(xmlSchemaObject, mappingName);
			roleMapping.put(role.valueOf("@id"), path);
			fieldMappingNames.put(role.valueOf("@id"), mappingName);
		}
	}

	/**
	 * Create the {@link IResourceLocator} to be used to resolve all XSD resource URLs.
	 *
	 * @return instance of the {@link IResourceLocator} to be used
	 * @throws RTXException if an error occurs instantiating the resource locator
	 */
	protected IResourceLocator createResourceLocator() throws RTXException {
		// This runs from the constructor, so an override executes before the subclass's own field
		// initializers have run.
		return new CachedResourceLocator( getManager() );
	}

	/**
	 * @return list of all XSD providers available in the application
	 */
	public List<XsdProvider> getXsdProviders() {
		// Contains only descriptor providers, not those registered at runtime. The list is
		// read-only.
		return xsdProviders;
	}

	/**
	 * Get provider by id.
	 *
	 * @param id id of the provider to get
	 * @return provider instance
	 * @throws RTXException if an error occurs reading provider XSD descriptor
	 */
	public XsdProvider getXsdProviderById(String id) throws RTXException {
		return doGetXsdProviderById(id);
	}

	/**
	 * Get provider by id.
	 *
	 * @param id id of the provider to get
	 * @return provider instance
	 * @throws RTXException if an error occurs reading provider XSD descriptor
	 */
	private XsdProvider doGetXsdProviderById(String id) throws RTXException {
		// Providers declared in the service descriptor take precedence over ones registered at
		// runtime with the same id.
		XsdProvider xsdProvider = xsdProvidersById.get(id);
		if( xsdProvider == null ) {
			xsdProvider = registeredXsdProvidersById.get(id);
			if( xsdProvider == null ) {
				// The provider is not listed in the service descriptor and
				// has not been registered yet: loading the web services
				// operation services registers their XSD providers
				synchronized (registeredXsdProvidersById) {
					if( xsdProvider == null ) {
						// Loading every web service operation and response service is expected to
						// register their providers through registerXsdProvider. The return value
						// is always null and is ignored. The monitor is reentrant, so a
						// registration made on this same thread while holding it does not block.
						// If loading registers nothing under this id, the lookup below stays null
						// and callers get null.
						loadWebServicesXsdProvider();
						xsdProvider = registeredXsdProvidersById.get(id);
					}
				}
			}
		}
		return xsdProvider;
	}

	/**
	 * Loads services in port, operation, response, then error response order. The first failure
	 * aborts the whole scan with an RTXException naming that service id.
	 */
	private XsdProvider loadWebServicesXsdProvider() throws RTXException {
		WebServicesModel wsModel = WSService.get(getManager()).getWebServicesModel();
		for ( WebServicesModel.PortModel port : wsModel.getPorts() ) {
			for ( WebServicesModel.OperationModel operation : port.getOperations() ) {
				try {
					getManager().getService( operation.id );
				}catch( Exception e ) {
					throw new RTXException("Unable to load service '" + operation.id + "'", e);
				}
				
				for ( WebServicesModel.ResponseModel response : operation.responses )
					try {
						getManager().getService( response.id );
					}
					catch (Exception e) {
						throw new RTXException("Unable to load service '" + response.id + "'", e);
					}


				for ( WebServicesModel.ResponseModel response : operation.errorResponses )
					try {
						getManager().getService( response.id );
					}
					catch (Exception e) {
						throw new RTXException("Unable to load service '" + response.id + "'", e);
					}

			}
		}
		return null;
	}

	/**
	 * Method used to dynamically create an XSD providers. Generally used to access web service operation descriptors.
	 *
	 * @param id id of the provider
	 * @param xsdDocument XSD document
	 * @return provider instance
	 * @throws RTXException if an error occurs during XSD provided initializaion
	 */
	public XsdProvider registerXsdProvider(String id, Document xsdDocument) throws RTXException {
		XsdProvider xsdProvider = registeredXsdProvidersById.get(id);
		if( xsdProvider == null ) {
			// Double-checked registration: the first document registered for an id wins. Later
			// calls with the same id return the existing provider and ignore their document.
			synchronized (registeredXsdProvidersById) {
				xsdProvider = registeredXsdProvidersById.get(id);
				if( xsdProvider == null ) {
					xsdProvider = new DefaultDocumentBasedXsdProvider(id, xsdDocument, uriResolver, getManager());
					registeredXsdProvidersById.put( id, xsdProvider );
				}
			}
		}
		return xsdProvider;
	}

	/**
	 * Get the XSD provider which has been used to map the specified class.
	 *
	 * @param classId id of the class to get the provider
	 * @return the required provider instance or <code>null</code> if no provider has bean mapped
	 */
	public XsdProvider getClassXsdProviderById(String classId) {
		// Only entities from the XsdMapping section of the descriptor are present here. Other ids
		// give null.
		return classMappingProviders.get(classId);
	}

	/**
	 * @param classId id of the class to get the XSD mapped object
	 * @return the required XSD object instance or <code>null</code> if no object has bean mapped
	 */
	public XmlSchemaObject getClassXmlSchemaObject(String classId) {
		return classMappingType.get(classId);
	}

	/**
	 * @param attrId id of the entity attribute
	 * @return the XSD path for the desired attribute
	 */
	public XsdPath getAttributeXsdPath(String attrId) {
		return attributeMapping.get(attrId);
	}

	/**
	 * @param attrId id of the entity attribute
	 * @return pair of expected true and false values or <code>null</code> if the id is not a boolean attribute
	 */
	public ImmutablePair<String, String> getBooleanAttributeValues(String attrId) {
		// Present only for attributes that declared a non-blank booleanValues setting.
		return booleanValueMapping.get(attrId);
	}

	/**
	 * @param roleId id of the entity association role
	 * @return the XSD path for the desired association role
	 */
	public XsdPath getAssociationRoleXsdPath(String roleId) {
		return roleMapping.get(roleId);
	}

	/**
	 * @param fieldId id of the entity attribute/association role
	 * @return the mapping name associated to the field
	 */
	public String getMappingName(String fieldId) {
		// Holds the raw element name from the descriptor for both attributes and association
		// roles.
		return fieldMappingNames.get(fieldId);
	}

	/**
	 * Get reference to the XsdService from a service.
	 *
	 * @param service service to get the XsdService
	 * @return instance of the {@link XsdService}
	 * @throws RTXException if an error occurs during the service retrieve
	 */
	public static XsdService get(Service service) throws RTXException {
		return get(service.getManager());
	}

	/**
	 * Get reference to the XsdService from an rtx manager.
	 *
	 * @param rtx rtx manager to get the XsdService
	 * @return instance of the {@link XsdService}
	 * @throws RTXException if an error occurs during the service retrieve
	 */
	public static XsdService get(RTXManager rtx) throws RTXException {
		// Throws ClassCastException if the service registered under RTX_KEY is not an XsdService.
		return (XsdService) rtx.getService(RTX_KEY);
	}

	/**
	 * Factory method to be used to initialize an XML document reader for a specified root XSD element or type.
	 *
	 * @param xsdProvider XSD provider
	 * @param rootQName QName of the root context XML element
	 * @param xsdMapping XML Schema element or type to be used to initialize the document reader
	 * @return XML document reader for the specified XML Schema object
	 * @throws RTXException if the document builder can not be created due to normalization errors
	 */
	public static XmlDocumentReader createXmlDocumentReader(XsdProvider xsdProvider, QName rootQName, String xsdMapping) throws RTXException {
		// An element mapping is rooted at the element itself and rootQName is ignored. A type
		// mapping uses rootQName as the root element name. Any other object, including null, ends
		// in an RTXException. This and a null provider are both wrapped by the catch below, so
		// callers only ever see RTXException. The same rules apply to the three factories that
		// follow.
		try {
			if( xsdProvider==null ) {
				throw new IllegalArgumentException("Invalid null XSD provider");
			}
			XmlSchemaObject xmlSchemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject( xsdMapping );
			if( xmlSchemaObject instanceof XmlSchemaElement ) {
				return new XmlDocumentReader( (XmlSchemaElement) xmlSchemaObject, xsdProvider.getXmlSchemas() );
			}
			if( xmlSchemaObject instanceof XmlSchemaType ) {
				return new XmlDocumentReader( Utils.toDomQName(rootQName), (XmlSchemaType)xmlSchemaObject, xsdProvider.getXmlSchemas() );
			}
			throw new RTXException( "Unsupported XML document reader root object "+xmlSchemaObject );
		}catch( Exception e ) {
			throw new RTXException( "Unable to compute the XML document reader for "+(xsdProvider != null ? xsdProvider.getId() : null)+"."+xsdMapping, e );
		}
	}

	/**
	 * Factory method to be used to initialize a JSON document reader for a specified root XSD element or type.
	 *
	 * @param xsdProvider XSD provider
	 * @param rootQName QName of the root context XML element
	 * @param xsdMapping XML Schema element or type to be used to initialize the document reader
	 * @return JSON document reader for the specified XML Schema object
	 * @throws RTXException if the document builder can not be created due to normalization errors
	 */
	public static JsonDocumentReader createJsonDocumentReader(XsdProvider xsdProvider, QName rootQName, String xsdMapping) throws RTXException {
		try {
			if( xsdProvider==null ) {
				throw new IllegalArgumentException("Invalid null XSD provider");
			}
			XmlSchemaObject xmlSchemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject( xsdMapping );
			if( xmlSchemaObject instanceof XmlSchemaElement ) {
				return new JsonDocumentReader( (XmlSchemaElement) xmlSchemaObject, xsdProvider.getXmlSchemas() );
			}
			if( xmlSchemaObject instanceof XmlSchemaType ) {
				return new JsonDocumentReader( Utils.toDomQName(rootQName), (XmlSchemaType)xmlSchemaObject, xsdProvider.getXmlSchemas() );
			}
			throw new RTXException( "Unsupported JSON document reader root object "+xmlSchemaObject );
		}catch( Exception e ) {
			throw new RTXException( "Unable to compute the JSON document reader for "+(xsdProvider != null ? xsdProvider.getId() : null)+"."+xsdMapping, e );
		}
	}

	/**
	 * Factory method to be used to initialize a normalizer builder for a specified root XSD element or type.
	 *
	 * @param xsdProvider XSD provider
	 * @param rootQName QName of the root context XML element
	 * @param xsdMapping XML Schema element or type to be used to initialize the document builder
	 * @return document builder for the specified XML Schema object
	 * @throws RTXException if the document builder can not be created due to normalization errors
	 */
	public static XmlDocumentBuilder createXmlDocumentBuilder(XsdProvider xsdProvider, QName rootQName, String xsdMapping) throws RTXException {
		try {
			if( xsdProvider==null ) {
				throw new IllegalArgumentException("Invalid null XSD provider");
			}
			XmlSchemaObject xmlSchemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject( xsdMapping );
			if( xmlSchemaObject instanceof XmlSchemaElement ) {
				return new XmlDocumentBuilder( (XmlSchemaElement) xmlSchemaObject, xsdProvider.getXmlSchemas() );
			}
			if( xmlSchemaObject instanceof XmlSchemaType ) {
				return new XmlDocumentBuilder( Utils.toDomQName(rootQName), (XmlSchemaType)xmlSchemaObject, xsdProvider.getXmlSchemas() );
			}
			throw new RTXException( "Unsupported XML document builder root object "+xmlSchemaObject );
		}catch( Exception e ) {
			throw new RTXException( "Unable to compute the XML document builder for "+(xsdProvider != null ? xsdProvider.getId() : null)+"."+xsdMapping, e );
		}
	}

	/**
	 * Factory method to be used to initialize a normalizer builder for a specified root XSD element or type.
	 *
	 * @param xsdProvider XSD provider
	 * @param rootQName QName of the root context XML element
	 * @param xsdMapping XML Schema element or type to be used to initialize the document builder
	 * @param insideArray true if the JSON document must be build inside an array
	 * @param rootMinCard min cardinality of root elements of JSON document and builder array
	 * @return JSON document builder for the specified XML Schema object
	 * @throws RTXException if the document builder can not be created due to normalization errors
	 */
	public static JsonDocumentBuilder createJsonDocumentBuilder(XsdProvider xsdProvider, QName rootQName, String xsdMapping, boolean insideArray, long rootMinCard) throws RTXException {
		try {
			if( xsdProvider==null ) {
				throw new IllegalArgumentException("Invalid null XSD provider");
			}
			XmlSchemaObject xmlSchemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject( xsdMapping );
			if( xmlSchemaObject instanceof XmlSchemaElement ) {
				return new JsonDocumentBuilder( (XmlSchemaElement) xmlSchemaObject, xsdProvider.getXmlSchemas(), insideArray, rootMinCard );
			}
			if( xmlSchemaObject instanceof XmlSchemaType ) {
				return new JsonDocumentBuilder( Utils.toDomQName(rootQName), (XmlSchemaType)xmlSchemaObject, xsdProvider.getXmlSchemas(), insideArray, rootMinCard );
			}
			throw new RTXException( "Unsupported JSON document builder root object "+xmlSchemaObject );
		}catch( Exception e ) {
			throw new RTXException( "Unable to compute the JSON document builder for "+(xsdProvider != null ? xsdProvider.getId() : null)+"."+xsdMapping, e );
		}
	}

	/**
	 * Factory method to be use the get the dom4j QName for the specified XSD component (element or type).
	 *
	 * @param xsdProviderId XSD provider id
	 * @param mappingName name of the XSD component within the provider descriptor
	 * @return the computed QName or null
	 * @throws RTXException if an error occurs during qname construction process
	 */
	public QName getXmlElementQName(String xsdProviderId, String mappingName) throws RTXException {
		try {
			// An unknown id can trigger loading of all web service services before giving up with
			// null.
			XsdProvider xsdProvider = getXsdProviderById(xsdProviderId);
			if( xsdProvider == null ) {
				return null;
			}
			// Returns null, rather than failing, when the provider or the schema holding
			// mappingName is missing.
			XmlSchema schema = xsdProvider.getXmlSchema(mappingName);
			if( schema == null ) {
				return null;
			}
			XmlSchemaObject xmlSchemaObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(mappingName);
			// The schema library reports a javax QName, which is rebuilt below as a dom4j QName.
			javax.xml.namespace.QName qName = XsdHelper.getQName(xmlSchemaObject);
			String nsUri = qName.getNamespaceURI();
			// Components without a namespace get an unqualified name with no prefix.
			if( StringUtils.isBlank(nsUri) ) {
				return QName.get( qName.getLocalPart() );
			}
			NamespacePrefixList nsPrefixList = schema.getNamespaceContext();
			// The prefix comes from the namespace declarations of the schema that holds the
			// component.
			String prefix =  nsPrefixList.getPrefix(nsUri);
			return QName.get(qName.getLocalPart(), prefix, nsUri);
		}catch(Exception e) {
			throw new RTXException( "Unable to compute the QName for "+xsdProviderId+"."+mappingName, e );
		}
	}

}
