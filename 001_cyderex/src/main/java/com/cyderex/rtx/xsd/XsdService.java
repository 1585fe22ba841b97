package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.lib.apache.ws.commons.schema.utils.NamespacePrefixList;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModelService;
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
 * Runtime service holding the XSD providers from the descriptor, plus providers registered at run
 * time, and the entity, attribute and role mappings to XSD paths.
 */
public class XsdService extends AbstractService{
	
	public static final String RTX_KEY = "_xsd";
	
	private final List<IXsdProvider> xsdProviders;
   
	private final Map<String, IXsdProvider> xsdProvidersById;
   
	private final Map<String, IXsdProvider> entityMappingProviders = new HashMap<String, IXsdProvider>();
   
	private final Map<String, XmlSchemaObject> entityMappingType = new HashMap<String, XmlSchemaObject>();
   
	private final Map<String, XsdPath> attributeMapping = new HashMap<String, XsdPath>();
   
	private final Map<String, XsdPath> roleMapping = new HashMap<String, XsdPath>();
   
	private final Map<String, String> fieldMappingNames = new HashMap<String, String>();
	
	/**
    * Map of the registered XSD providers
    */
   private final Map<String, IXsdProvider> registeredXsdProvidersById = Collections.synchronizedMap(new HashMap<String, IXsdProvider>());

   /**
    * Serialises the loading of the web services, apart from the map lock taken when a loaded
    * service registers its provider.
    */
   private final Object loadLock = new Object();
	
	private final XsdURIResolver uriResolver;

	/**
	 * Constructor
	 */
	public XsdService(String id, RTXManager mgr, Element descr) throws RTXException {
	  super(id, mgr, descr);
	  // Setup the DateTime conversion format
	  ModelService ms = getManager().getModelService();
	  // The time zone format is on unless the project property is exactly "false"; a missing
	  // property keeps it on. The setting is made through a static method of
	  // XsdBaseTypeConverters.
	  XsdBaseTypeConverters.setDateTimeFormatWithTimeZone( !"false".equals( 
		 ms.getProjectProperty("xsd.dateTime.formatWithTimeZone") ) );
	  // Prepare the XSD providers
	  List<IXsdProvider> temp = new ArrayList<IXsdProvider>();
	  Map<String, IXsdProvider> tempMap = new HashMap<String, IXsdProvider>();
	  IResourceLocator resourceLocator = createResourceLocator();
	  // The same resolver and locator are shared by every descriptor provider, and the resolver is
	  // also passed to providers registered later.
	  uriResolver = new XsdURIResolver(resourceLocator);
	  // Read all the XSD Providers and store the instances in a map
	  for( Iterator<?> it = descr.selectNodes("XsdProviders/XsdProvider").iterator(); it.hasNext(); ) {
		 // Create the XSD provider
		 Element xsdProviderElement = (Element)it.next();
		 IXsdProvider xsdProvider = new XsdProvider(xsdProviderElement, uriResolver, resourceLocator, mgr);
		 // Store the reference
		 temp.add(xsdProvider);
		 // With a duplicate id, the later provider replaces the earlier one in the map, but both
		 // stay in the list.
		 tempMap.put( xsdProvider.getId(), xsdProvider );
	  }
	  // Assign the reference to the fields
	  xsdProviders = Collections.unmodifiableList(temp);
	  xsdProvidersById = Collections.unmodifiableMap(tempMap);
	  // Load all the XSD objects related to entities and attributes
	  for( Iterator<?> it = descr.selectNodes("XsdMapping/Entity").iterator(); it.hasNext(); ){
		 Element entityElement = (Element)it.next();
		 IXsdProvider xsdProvider = doGetXsdProviderById( entityElement.valueOf("@provider") );
		 XmlSchemaObject xmlSchemaObject = XsdMapping.getEntityMappedObject(entityElement.valueOf("@type"), xsdProvider.getXmlSchemas());
		 entityMappingType.put(entityElement.valueOf("@id"), xmlSchemaObject);
		 entityMappingProviders.put(entityElement.valueOf("@id"), xsdProvider);
		 // Load all the attributes of the entity
		 for( Iterator<?> attributes = entityElement.selectNodes("Attribute").iterator(); attributes.hasNext(); ){
			Element attribute = (Element)attributes.next();
			String mappingName = attribute.valueOf("@element");
			XsdPath xsdPath = xsdProvider.getXmlSchemaObjectProvider().getXsdPath(xmlSchemaObject,mappingName);
			attributeMapping.put(attribute.valueOf("@id"), xsdPath);
			// Attribute ids and role ids share this map, so the same id in both places keeps the
			// role's name.
			fieldMappingNames.put(attribute.valueOf("@id"), mappingName);
		 }
	  }
	  // Load all the XSD objects related to relationship roles
	  for( Iterator<?> it = descr.selectNodes("XsdMapping/RelationshipRole").iterator(); it.hasNext(); ){
		 Element elementRole = (Element)it.next();
		 String entitySource = ms.getRoleProperty(elementRole.valueOf("@id"), "source");
		 IXsdProvider xsdProvider = entityMappingProviders.get(entitySource);
		 XmlSchemaObject xmlSchemaObject = entityMappingType.get(entitySource);
		 String mappingName = elementRole.valueOf("@element");
		 XsdPath xsdPath = xsdProvider.getXmlSchemaObjectProvider().getXsdPath(xmlSchemaObject, mappingName);
		 roleMapping.put(elementRole.valueOf("@id"), xsdPath);
		 fieldMappingNames.put(elementRole.valueOf("@id"), mappingName);
	  }
   }
   
   protected IResourceLocator createResourceLocator() throws RTXException{
	  return new CachedResourceLocator(getManager());
   }
   
   /**
    * Return the XSD provider list
    */
   public List<IXsdProvider> getXsdProviders() {
	  return xsdProviders;
   }
   
   /**
    * Return the XSD provider of the given id
    */
   public IXsdProvider getXsdProviderById(String xsdProviderId) throws RTXException {
	  return doGetXsdProviderById(xsdProviderId);
   }
   
   /**
    * The lookup order is the descriptor providers, then the registered ones, then loading every
    * web service and checking again. Each miss repeats the full load, and the result can still be
    * null.
    */
   private IXsdProvider doGetXsdProviderById(String xsdProviderId) throws RTXException {
	  // Look for the provider in the static map
	  IXsdProvider xsdProvider = xsdProvidersById.get(xsdProviderId);
	  // If the provider is not in the static map then checkout the dynamic map  
	  if( xsdProvider==null ){
		 // Otherwise check if the provider has been already registered
		 xsdProvider=registeredXsdProvidersById.get(xsdProviderId);
		 if( xsdProvider==null ){
			// The lock serialises the loading, so concurrent misses do not load the services in
			// parallel.
			synchronized (loadLock) {
			   /**
                * The provider has not already been created, then it is created and added to the registered provider map if it is a web service xsd provider
                */
			   loadWebServicesXsdProvider();
			   xsdProvider = registeredXsdProvidersById.get(xsdProviderId);
			}
		 }
	  }
	  return xsdProvider;
   }
   
   /**
    * Loads the services of all the web service operations and of their responses, so that
    * their XSD providers get registered in registeredXsdProvidersById. Always returns null.
    */
   private IXsdProvider loadWebServicesXsdProvider() throws RTXException{
	  // Take the Web Service model
	  WebServicesModel wsModel = WSService.get(getManager()).getWebServicesModel();
	  // Take the ports
	  for( WebServicesModel.PortModel port : wsModel.getPorts() ){
		 // Take the operations of each port
		 for( WebServicesModel.OperationModel operation : port.getOperations() ){
			// Load the service
			try{
			   // Loading a service is expected to register its XSD provider. The return value is
			   // not used.
			   getManager().getService(operation.id);
			}catch( Exception e ){
			   throw new RTXException("Unable to load service '"+operation.id+"'",e);
			}
			// Load the success responses
			for( WebServicesModel.ResponseModel responseModel : operation.responses ){
			   try{
				  getManager().getService(responseModel.id);
			   }catch( Exception e ){
				  throw new RTXException("Unable to load service '"+responseModel.id+"'",e);
			   }
			}
			// Load the failure responses
			for( WebServicesModel.ResponseModel responseModel : operation.errorResponses ){
			   try{
				  getManager().getService(responseModel.id);
			   }catch( Exception e ){
				  throw new RTXException("Unable to load service '"+responseModel.id+"'",e);
			   }
			}
		 }
	  }
	  return null;
   }
   
   /**
    * Register a new XSD provider
    */
   public IXsdProvider registerXsdProvider(String providerId, Document document) throws RTXException{
	   // Duplicates are checked only among registered providers. An id already used by a
	   // descriptor provider is accepted here, but lookups by id keep returning the descriptor
	   // provider.
	   synchronized (registeredXsdProvidersById) {
		   if( registeredXsdProvidersById.containsKey(providerId) ) {
			   throw new IllegalArgumentException("XSD provider '"+providerId+"' already registered");
		   }
		   IXsdProvider xsdProvider = new DocumentBasedXsdProvider(providerId, document, uriResolver , getManager() );
		   registeredXsdProvidersById.put(providerId, xsdProvider);
		   return xsdProvider;
	   }
   }
   
   /**
    * Return the XSD provider of the given entity
    */
   public IXsdProvider getEntityXsdProviderById(String entityId) {
	  // These getters return null for ids that have no mapping in the descriptor.
	  return entityMappingProviders.get(entityId);
   }
   
   /**
    * Return the XSD object related to the given entity
    */
   public XmlSchemaObject getEntityXmlSchemaObject(String entityId) {
	  return entityMappingType.get(entityId);
   }
   
   /**
    * Return the XSD element and attribute path related to the given attribute 
    */
   public XsdPath getAttributeXmlSchemaElementPath(String attributeId) {
	  return attributeMapping.get(attributeId);
   }
   
   /**
    * Return the XSD element and attribute path related to the given role 
    */
   public XsdPath getRoleXmlSchemaElementPath(String roleId) {
	  return roleMapping.get(roleId);
   }
   
   /**
    * Return the mapping name of the given field
    */
   public String getMappingName(String fieldId){
	  return fieldMappingNames.get(fieldId);
   }
   
   /**
    * There is nothing to release; providers and maps live as long as the service.
    */
   public void dispose() {
   }
   
   /**
    * Return the instance of the XSD service associated to the given RTX service
    */
   public static XsdService get(RTXService service) throws RTXException {
	   return get(service.getManager());
   }
   
   /**
    * Return the instance of the XSD service associated to the given RTX manager 
    */
   public static XsdService get(RTXManager rtx) throws RTXException {
	   // Relies on this service being registered under RTX_KEY; any other object there makes the
	   // cast fail.
	   return (XsdService)rtx.getService(RTX_KEY);
   }
   
   /**
    * Return a XML document reader related to the given XSD provider and mapping name
    */
   public static XmlDocumentReader createXmlDocumentReader(IXsdProvider xsdProvider, QName documentName, String xsdMapping) throws RTXException {
	  // All four factories follow the same rule. An element root defines its own name and ignores
	  // documentName. A type root takes documentName as the document element. A null provider, or
	  // a mapping that resolves to null or another kind of object, ends in RTXException.
	  try {
		 if( xsdProvider == null ) {
			throw new IllegalArgumentException("Invalid null XSD provider");
		 }
		 XmlSchemaObject xsdObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdMapping);
		 if( xsdObject instanceof XmlSchemaElement ) {
			return new XmlDocumentReader((XmlSchemaElement)xsdObject, xsdProvider.getXmlSchemas());
		 }else if( xsdObject instanceof XmlSchemaType ) {
			return new XmlDocumentReader(Utils.toDomQName(documentName), (XmlSchemaType)xsdObject, xsdProvider.getXmlSchemas());
		 }else{
			throw new RTXException("Unsupported XML document reader root object " + xsdObject);
		 }
	  } catch (Exception e) {
		 throw new RTXException("Unable to compute the XML document reader for " + (xsdProvider != null ? xsdProvider.getId() : null) + "." + xsdMapping, e);
	  }
   }
   
   /**
    * Return a JSON document reader related to the given XSD provider and mapping name
    */
   public static JsonDocumentReader createJsonDocumentReader(IXsdProvider xsdProvider, QName documentName, String xsdMapping) throws RTXException {
	  try {
		 if( xsdProvider == null ) {
			throw new IllegalArgumentException("Invalid null XSD provider");
		 }
		 XmlSchemaObject xsdObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdMapping);
		 if( xsdObject instanceof XmlSchemaElement ) {
			return new JsonDocumentReader((XmlSchemaElement)xsdObject, xsdProvider.getXmlSchemas());
		 }else if( xsdObject instanceof XmlSchemaType ) {
			return new JsonDocumentReader(Utils.toDomQName(documentName), (XmlSchemaType)xsdObject, xsdProvider.getXmlSchemas());
		 }else{
			throw new RTXException("Unsupported JSON document reader root object " + xsdObject);
		 }
	  } catch (Exception e) {
		  throw new RTXException("Unable to compute the JSON document reader for " + (xsdProvider != null ? xsdProvider.getId() : null) + "." + xsdMapping, e);
	  }
   }
   
   /**
    * Return a XML document builder related to the given XSD provider and mapping name 
    */
   public static XmlDocumentBuilder createXmlDocumentBuilder(IXsdProvider xsdProvider, QName documentName, String xsdMapping) throws RTXException {
	  try {
		 if( xsdProvider == null ) {
			throw new IllegalArgumentException("Invalid null XSD provider");
		 }
		 XmlSchemaObject xsdObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdMapping);
		 if( xsdObject instanceof XmlSchemaElement ) {
			return new XmlDocumentBuilder((XmlSchemaElement)xsdObject, xsdProvider.getXmlSchemas());
		 }else if( xsdObject instanceof XmlSchemaType ) {
			return new XmlDocumentBuilder(Utils.toDomQName(documentName), (XmlSchemaType)xsdObject, xsdProvider.getXmlSchemas());
		 }else{
			throw new RTXException("Unsupported XML document builder root object " + xsdObject);
		 }
	  } catch (Exception e) {
		  throw new RTXException("Unable to compute the XML document builder for " + (xsdProvider != null ? xsdProvider.getId() : null) + "." + xsdMapping, e);
	  }
   }
   
   /**
    * Return a JSON document builder related to the given XSD provider and mapping name
    */
   public static JsonDocumentBuilder createJsonDocumentBuilder(IXsdProvider xsdProvider, QName documentName, String xsdMapping) throws RTXException {
	  try {
		 if( xsdProvider == null ) {
			 throw new IllegalArgumentException("Invalid null XSD provider");
		 }
		 XmlSchemaObject xsdObject = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdMapping);
		 if( xsdObject instanceof XmlSchemaElement ) {
			return new JsonDocumentBuilder((XmlSchemaElement)xsdObject, xsdProvider.getXmlSchemas());
		 }else if( xsdObject instanceof XmlSchemaType ) {
			return new JsonDocumentBuilder(Utils.toDomQName(documentName), (XmlSchemaType)xsdObject, xsdProvider.getXmlSchemas());
		 }else{
			throw new RTXException("Unsupported JSON document builder root object " + xsdObject);
		 }
	  } catch (Exception e) {
		  throw new RTXException("Unable to compute the JSON document builder for " + (xsdProvider != null ? xsdProvider.getId() : null) + "." + xsdMapping, e);
	  }
   }
   
   /**
    * Return the QName corresponding to the element mapping 
    */
   public QName getXmlElementQName(String providerId, String mappingName) throws RTXException{
	  // Returns null when the provider or the schema for the mapping name is unknown. Other
	  // failures are wrapped in RTXException.
	  try{
		 IXsdProvider provider = this.getXsdProviderById(providerId);
		 if( provider == null )
			return null;
		 XmlSchema xmlSchema = provider.getXmlSchema(mappingName);
		 if( xmlSchema == null )
			return null;
		 XmlSchemaObject xmlSchemaObject = provider.getXmlSchemaObjectProvider().getXmlSchemaObject(mappingName);
		 javax.xml.namespace.QName xmlSchemaQName = XsdHelper.getQName(xmlSchemaObject);
		 String namespaceURI = xmlSchemaQName.getNamespaceURI();
		 if( StringUtils.isBlank(namespaceURI) ){
			// No namespace: use the local name only
			return QName.get(xmlSchemaQName.getLocalPart());
		 }
		 // The prefix is taken from the declaring schema's namespace context, so the QName keeps
		 // the prefix that schema uses for the namespace.
		 NamespacePrefixList namespacePrefixList = xmlSchema.getNamespaceContext();
		 String prefix = namespacePrefixList.getPrefix(namespaceURI);
		 return QName.get(xmlSchemaQName.getLocalPart(), prefix, namespaceURI);
	  }catch( Exception e ){
		 throw new RTXException("Unable to compute the QName for " + providerId + "." + mappingName, e);
	  }
   }
   
}
