package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdResourceType;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;
import com.cyderex.xsd.resources.XsdSourceProvider;
import com.cyderex.xsd.resources.XsdURIResolver;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;

/**
 * Provider whose schemas come from the XsdResource children of its descriptor element; the
 * collection and lookup maps are built in doInit, not in the constructor.
 */
class XsdProvider extends AbstractXsdProvider {
	
	
	private final Element descr;
   
	private final XsdURIResolver uriResolver;
   
	private final IResourceLocator resourceLocator;


   /**
    * Constructor
    */
   protected XsdProvider(Element descr, XsdURIResolver uriResolver, IResourceLocator resourceLocator, RTXManager rtx) throws RTXException {
	  super(descr.valueOf("@id"), descr.valueOf("@name") );
	  this.descr = descr;
	  this.uriResolver = uriResolver;
	  this.resourceLocator = resourceLocator;
   }
   
   @SuppressWarnings("unchecked")
	protected void doInit() throws RTXException {
	  try {
		 // Create the XML schema collection
		 schemas = XmlSchemaCollectionFactory.create(uriResolver);
		 // Keep track of the resolved URI in order to avoid resolving them more than once
		 Set<URI> loadedUris = new HashSet<URI>();
		 for ( Iterator<?> it = descr.elementIterator("XsdResource"); it.hasNext(); ) {
			Element resource = (Element)it.next();
			String xsdName = "";
			// Only the exact attribute value "true" marks a file resource; a missing or
			// differently written value is treated as a URI.
			boolean isFile = "true".equals( resource.valueOf("@file") );
			if( isFile ){
			   // File resources are resolved under "schemas/", e.g. text "a.xsd" becomes
			   // "schemas/a.xsd".
			   xsdName = "schemas/" + resource.getText();
			}else{
			   xsdName = resource.getText();
			}
			XsdResourceType resourceType = XsdResourceType.getByValue(resource.valueOf("@resourceType")); 
			// If it's already resolved then skip it!
			if( loadedUris.contains( new URI(xsdName).normalize() ) ) {
			   continue;
			}
			// Prepare the list of sources to read
			List<Source> xsdSource = new ArrayList<Source>();
			// The finally block closes the streams even when a read fails, and the failure then
			// reaches the outer catch.
			try {
			   // Take the embedded schemas if necessary
			   if( resourceType == XsdResourceType.EMBEDDED_WADL_SCHEMA || resourceType == XsdResourceType.EMBEDDED_WSDL_SCHEMA ) {
				  xsdSource.addAll( getEmbeddedXsdSources(xsdName, isFile, resourceType) );
			   }else{
				  // Add the master WADL/WSDL or XSD doc to the source list
				  Source source = getXsdSource(xsdName, isFile);
				  if( source != null )
					 xsdSource.add(source);
			   }
			   // Read all the resources
			   for( Source source : xsdSource ){
				  schemas.read(source, null);
			   }
			} finally {
			   // Close each PhisicalResource of the list
			   for( Source source : xsdSource ){
				  if(source instanceof StreamSource){
					 try {
						IOUtils.closeQuietly(((StreamSource)source).getInputStream());
					 } catch( Exception e ) {
					 }
				  }
				  
			   }
			}
			// Then update the list of the URIs resolved
			for( XmlSchema xmlSchema : schemas.getXmlSchemas() )
			   if( xmlSchema.getSourceURI() != null ) {
				  loadedUris.add( new URI(xmlSchema.getSourceURI()).normalize() );
			   }
		 }
		 // Prepare the maps for the path query
		 mappingNamesToSchemaMap = new HashMap<String, XmlSchema>();
		 objectToSchemaMap = new HashMap<XmlSchemaObject, XmlSchema>();
		 // The maps are filled only after every resource has been read, so membership covers all
		 // schemas of the collection.
		 for( XmlSchema xmlSchema : schemas.getXmlSchemas() ){
			// Initialize the membership information for the schema objects
			initMembershipMaps(xmlSchema, schemas);
		 }
		 // Wrapped after filling, so later callers cannot modify the maps.
		 mappingNamesToSchemaMap = Collections.unmodifiableMap(mappingNamesToSchemaMap);
		 objectToSchemaMap = Collections.unmodifiableMap(objectToSchemaMap);
	  } catch (Exception e) {
		 // Any failure, including a malformed URI string, aborts the whole initialization.
		 throw new RTXException("Unable to initialize the XML schema collection for "
			+ "the XSD provider '" + getName() + "[id:" + getId() + "]'", e);
	  }
   }
   
   /**
    * Return the XSD document as a Source object 
    * @param xsdName
    * @return
    * @throws Exception
    */
   private Source getXsdSource(String xsdName, boolean isFile) throws Exception{
	  // May return null; the caller then reads nothing for this resource.
	  Source source = null;
	  if( isFile ){
		 source = XsdSourceProvider.getXsdSource(xsdName, resourceLocator.getResourceStream(xsdName));
	  }else{
		 source = XsdSourceProvider.getXsdSource(
			   xsdName, URIs.getInputStream(new URI(xsdName), resourceLocator));
	  }
	  return source;
   }
   
   /**
    * 
    * @param xsdName
    * @param isFile if true, the xsdName parameter is considered as a file among the PhisicalResource associated to the RTX descriptor 
    * @param resourceType WADL or WSDL file
    * @return the list of XML type definitions 
    * @throws Exception
    */
   private List<Source> getEmbeddedXsdSources(String xsdName, boolean isFile, XsdResourceType resourceType) throws Exception{
	  // The stream is closed in the finally block before the caller reads the returned sources. A
	  // resource type other than the two embedded ones yields an empty list.
	  List<Source> sources = new ArrayList<Source>();
	  InputStream in = null;
	  try{
		 if( isFile ){
			in = resourceLocator.getResourceStream(xsdName);
		 }else{
			in = URIs.getInputStream(new URI(xsdName), resourceLocator);
		 }
		 if( resourceType == XsdResourceType.EMBEDDED_WADL_SCHEMA ){
			sources.addAll( XsdSourceProvider.getWadlEmbeddedXsdSources(xsdName, in) );
		 }else if( resourceType == XsdResourceType.EMBEDDED_WSDL_SCHEMA ){
			sources.addAll( XsdSourceProvider.getWsdlEmbeddedXsdSources(xsdName, in) );
		 }
	  }finally{
		 // Close the input stream
		 IOUtils.closeQuietly(in);
	  }
	  return sources;
   }
   
   public String toString() {
	   return new StringBuilder(String.valueOf(getName())).append("[id:").append(getId()).append("]").toString();
   }
   
}
