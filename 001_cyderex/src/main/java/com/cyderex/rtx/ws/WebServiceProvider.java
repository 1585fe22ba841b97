package com.cyderex.rtx.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.ws.WebServicesDescription;
import com.cyderex.ws.WebServicesDescriptionFactory;
import com.cyderex.xsd.resources.IResourceLocator;

import org.dom4j.Element;

/**
 * Web Service Provider descriptor.
 */
public class WebServiceProvider {

	/**
	 * The identifier
	 */
	public final String id;

	/**
	 * The name
	 */
	public final String name;

	/**
	 * True if the path refers to a file resource.
	 */
	public final boolean isFile;
	
	/**
	 * The type of the descriptor.
	 */
	public final WebServicesDescription.Type descrType;
	
	/**
	 * The path
	 */
	public final String path;
	
	/**
	 * The resource locator.
	 */
	private final IResourceLocator resourceLocator;
	
	/**
	 * The RTX manager.
	 */
	private final RTXManager rtx;

	/**
	 * The webservice description or null.
	 */
	private volatile WebServicesDescription wsDescr;

	/**
	 * The schemas used by this service.
	 */
	private XmlSchemaCollection schemas;
	
	/**
	 * Sole constructor
	 * @param element
	 * 		The XML element descriptor.
	 */
	protected WebServiceProvider(Element element, IResourceLocator resourceLocator, RTXManager rtx) {
		super();
		id = element.valueOf("@id");
		name = element.valueOf("@name");
		// Enum valueOf throws IllegalArgumentException when @type is missing or is not an exact
		// constant name.
		descrType = WebServicesDescription.Type.valueOf(element.valueOf("@type"));
		// Any locationType other than "file", including a missing one, marks the path as not a
		// file.
		isFile = "file".equals(element.valueOf("@locationType"));
		path = element.getText();
		this.resourceLocator = resourceLocator;
		this.rtx = rtx;
	}
	
	/**
	 * @return
	 * 		The web services description.
	 * @throws RTXException
	 * 		In case of reading error.
	 */
	public WebServicesDescription getDescription() throws RTXException {
		init();
		return wsDescr;
	}

	/**
	 * @return
	 * 		The schema collection.
	 * @throws RTXException
	 * 		In case of reading error.
	 */
	public XmlSchemaCollection getSchemas() throws RTXException {
		init();
		return schemas;
	}

	/**
	 * Initialize the WSDL content.
	 * @throws RTXException
	 * 		In case of reading error.
	 */
	private void init() throws RTXException {
		// The description is read once, on first use. The second null check inside the lock stops
		// two threads from both loading it.
		if ( wsDescr == null ) {
			synchronized (this) {
				if ( wsDescr == null ) {
					try {
						// Only WSDL and WADL are loaded. For any other type wsDescr stays null,
						// the getSchemas call fails, and the failure is reported as a read error.
						WebServicesDescription descr = null;
						if(WebServicesDescription.Type.WSDL == this.descrType){
							descr = WebServicesDescriptionFactory.getWsdl(
									path, 
									rtx.getConfiguration().getVariables(),
									resourceLocator);
						} else if(WebServicesDescription.Type.WADL == this.descrType){
							descr = WebServicesDescriptionFactory.getWadl(
									path, 
									rtx.getConfiguration().getVariables(),
									resourceLocator);
						}
						schemas = descr.getSchemas();
						wsDescr = descr;
					} catch (Exception e) {
						// Both fields are reset, so a later call retries the load rather than
						// seeing half-set state.
						wsDescr = null;
						schemas = null;
						throw new RTXException("Unable to read WSDL '" + path + "'", e);
					}
				}
			}
		}
	}
	
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name)
			.append("[id:")
			.append(id)
			.append("][path:")
			.append(path)
			.append("]");
		return sb.toString();
	}

}
