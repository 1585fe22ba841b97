/*
 * Turns XML service descriptors into Service objects. readDescriptor loads descrFolder plus id
 * plus .descr through the RTXManager, replaces ${...} placeholders with the configuration's
 * variables, parses the text and requires a Descriptor root. createServiceFromDescr handles the
 * .auto-link and .params id suffixes and loads the class named in the service attribute with the
 * configuration's class loader. It then hands off to createServiceFromClass, which calls that
 * class's (String, RTXManager, Element) constructor and builds the adapters the descriptor lists.
 * Failures to find, parse or instantiate are reported as RTXException.
 */
package com.cyderex.rtx.core;

import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.debug.WebDebugAdapter;
import com.cyderex.rtx.links.AutoLinkService;
import com.cyderex.rtx.page.PageService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Factory class for the creation of service instances.
 */
public class ServiceProvider {

	private static final Log LOG = LogFactory.getLog(ServiceProvider.class);

	/**
	 * The exact parameter types getConstructor looks for, so a service class needs a public
	 * constructor declaring these three types in this order.
	 */
	private static final Class<?>[] SERVICE_CONSTRUCTOR_PARAM_TYPES = 
			new Class<?>[] { String.class, RTXManager.class, Element.class };

	/**
	 * Adapter classes need a public constructor declaring exactly (Service, Element).
	 */
	private static final Class<?>[] ADAPTER_CONSTRUCTOR_PARAM_TYPES = 
			new Class<?>[] { Service.class, Element.class };

    /**
     * The key under which ThreadLocalContext may hold a descriptor base path for the current
     * thread; the one-argument methods read it.
     */
    public static final String SERVICE_DESCR_PATH = "service.descr.path";
	
	/**
	 * Static, so each new ServiceProvider replaces the factory that every instance passes to its
	 * SAXReader.
	 */
	private static FastDocumentFactory documentFactory;
	
	private final RTXManager rtx;
	
	/**
	 * Stored without a leading slash and with a trailing one, so ids are simply appended to it.
	 */
	private final String descrFolder;

	public ServiceProvider(RTXManager rtx) {
	    this(rtx, "WEB-INF/descr");
	}
	public ServiceProvider(RTXManager rtx, String descrFolderPath) {
		this.rtx = rtx;
		// Example: /WEB-INF/descr becomes WEB-INF/descr/, and WEB-INF/descr/ is kept as it is.
		descrFolderPath = StringUtils.removeStart(descrFolderPath, "/");
		if (!descrFolderPath.endsWith("/")) {
		    descrFolderPath += "/";
		}
		this.descrFolder = StringUtils.defaultString(descrFolderPath);
		documentFactory = new FastDocumentFactory.Builder().build();
	}
	
	/**
	 * Creates a {@link Service} instance from its descriptor.
	 * @param id The identifier
	 * @return The service instance, or an automatic wrapper for it
	 * @throws RTXException If the creation fails, e.g. because the descriptor cannot be found or it is not correctly formatted.
	 */
	public Service createServiceFromDescr(String id) throws RTXException {
	    String descrBasePath = (String) ThreadLocalContext.getValue(SERVICE_DESCR_PATH);
	    return createServiceFromDescr(descrBasePath, id);
	}
	
	public Service createServiceFromDescr(String descrBasePath, String id) throws RTXException {
		// Auto-link ids need no descriptor and return before any lookup.
		if (id.endsWith(".auto-link")) {
			return new AutoLinkService(id, rtx);
		}
		
		boolean isParameterService = id.endsWith(".params");
		String resourceId = id;
		// Example: orders.params reads orders.descr and builds the service from its
		// DecoratorService child instead of the root.
		if (isParameterService) {
			resourceId = StringUtils.removeEnd(id, ".params");
		}

		String descrPath = descrFolder;
		descrPath += resourceId + ".descr";

		if (LOG.isDebugEnabled()) {
			LOG.debug("["+id+"] Creating service: " + descrPath);
		}

		Element descr = readDescriptor(descrBasePath, resourceId);
		if (isParameterService) {
			Element decoratorDescr = (Element) descr.selectSingleNode("*[local-name()='DecoratorService' and namespace-uri()='http://www.cyderex.com/2013/WebML/Logic']");
			if (decoratorDescr == null) {
				RTXException e = new RTXException("Could not build service: " + descrPath +
						", the descriptor has no DecoratorService element");
				logError(id, "Could not build service: " + descrPath, e);
				throw e;
			}
			// The child is detached and given a document of its own, so it stands as the root
			// descriptor for the service and its adapters.
			descr = (Element) decoratorDescr.detach();
			DocumentHelper.createDocument().add(descr);
		}
		// The attribute is read from whichever element was chosen above; a missing or empty value
		// is an error.
		String serviceClassName = descr.attributeValue("service", "");
		if (serviceClassName.equals("")) {
			RTXException e = new RTXException("Could not build service: " + descrPath +
					", the root element <Descriptor> requires an attribute named 'service'" +
					" with the fully qualified name of the runtime service class");
			logError(id, "Could not build service: " + descrPath, e);
			throw e;
		}
		Class<?> clazz = null;
		try {
			// Uses the configuration's class loader, which may be one set through setClassLoader.
			clazz = this.rtx.getConfiguration().getClassLoader().loadClass(serviceClassName);
		} catch (ClassNotFoundException e) {
			logError(id, "Could not create service: " + descrPath, e);
			throw new RTXException("Could not create service: " + descrPath, e);
		}
		
		if (!Service.class.isAssignableFrom(clazz)) {
			RTXException e = new RTXException("["+id+"]Class " + clazz.getName() + " does not implement interface " +
					Service.class.getName());
			logError(id, "Error creating service: " + descrPath, e);
			throw e;
		}
		
		Service service = null;
		
		try {
			// Any exception, RTXException included, is logged and wrapped here with the class
			// name.
			service = createServiceFromClass(clazz, id, descr, descrPath);
		} catch (Exception e) {
			logError(id, "Could not create service '" + id + "' from class: " + clazz, e);
			throw new RTXException("Could not create service '" + id + "' from class: " + clazz, e); 
		}

		// For page and operation services, the DecoratorService child is removed from the
		// descriptor after the service and its adapters are built.
		if ((service instanceof PageService) || (service instanceof OperationService)) {
			Element paramsDescr = (Element) descr.selectSingleNode("*[local-name()='DecoratorService' and namespace-uri()='http://www.cyderex.com/2013/WebML/Logic']");
			if (paramsDescr != null) {
				paramsDescr.detach();
			}
		}
		return service;
	}

	public Service createServiceFromClass(Class<?> clazz, String id, Element descr, String descrPath) throws RTXException {
		// WebDebugAdapter may return a different class to construct, and the constructor lookup
		// below applies to that class.
		clazz = WebDebugAdapter.getInstance(rtx).wrapServiceClass(clazz);
		Constructor<?> constr = null;
		try {
			constr = clazz.getConstructor(SERVICE_CONSTRUCTOR_PARAM_TYPES);
		} catch (NoSuchMethodException e) {
			RTXException exc = new RTXException("["+id+"]Class " + clazz.getName() + " does not provide a public constructor with three arguments having types " + 
	 				SERVICE_CONSTRUCTOR_PARAM_TYPES[0] + ", " + 
					SERVICE_CONSTRUCTOR_PARAM_TYPES[1].getName() + " and " +
					SERVICE_CONSTRUCTOR_PARAM_TYPES[2].getName(), e);
			logError(id, "Error creating service: " + descrPath, exc);
			throw exc;
		} catch (NoClassDefFoundError e) {
			RTXException exc = new RTXException("["+id+"]Class " + clazz.getName() + " cannot be initialized", e);
			logError(id, "Error creating service: " + descrPath, exc);
			throw exc;
		}

		try {
            Service service = (Service) constr.newInstance(id, rtx, descr);
            // Adapters are built only for AbstractService instances that have a descriptor. Each
            // child element in the Logic namespace is offered to createAdapter, which skips any
            // without a class attribute.
            if (descr != null && service instanceof AbstractService) {
                ((AbstractService)service).clearDescriptorField();
                // create the adapters declared in the descriptor
                @SuppressWarnings("unchecked")
                List<Element> adapters = descr.selectNodes("*[namespace-uri()='http://www.cyderex.com/2013/WebML/Logic']");
                for(Element adapterDescr : adapters) {
                    createAdapter((AbstractService)service, adapterDescr);
                }
                return service;
            }
            return service;
		} catch(Throwable t) {
			// Reflection wraps constructor failures in InvocationTargetException, so the real
			// cause is unwrapped. RTXException causes are not logged here, other causes are, and
			// both are rethrown wrapped.
			Throwable t2 = t;
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t2 = t.getCause();
			}
			if (!(t2 instanceof RTXException)) {
				logError(id, "Error creating service: " + id + " - " + descrPath, t2);
			}
			throw new RTXException("Error creating service: " + id + " - " + descrPath, t2);
		}
	}

	private void createAdapter(AbstractService service, Element descr) throws RTXException {
		// An element without a class attribute is not an adapter and is skipped without error.
		String adapterClass = descr.attributeValue("class");
		if (StringUtils.isBlank(adapterClass)) {
		    return ;
		}

		// The element name is used only in error messages.
		String adapterName = descr.getName();
		
		Class<?> clazz = null;
        Class<?> classInterface = null;
		try {
			clazz = this.rtx.getConfiguration().getClassLoader().loadClass(adapterClass);
            // The adapter is registered under the first interface the class declares directly; a
            // class declaring none fails here and is reported as a load failure.
            classInterface = clazz.getInterfaces()[0];
		} catch (Throwable e) {
			logError(service.getId(), "Could not load service adapter class: " + adapterClass, e);
			throw new RTXException("Could not load service adapter class: " + adapterClass, e); 
		}
		
		Constructor<?> constructor = null;
		try {
			constructor = clazz.getConstructor(ADAPTER_CONSTRUCTOR_PARAM_TYPES);
		} catch (NoSuchMethodException e) {
			RTXException exc = new RTXException("["+service.getId()+"]Class " + clazz.getName() + " does not provide a public constructor with two arguments having types " + 
	 				ADAPTER_CONSTRUCTOR_PARAM_TYPES[0] + " and " +
					ADAPTER_CONSTRUCTOR_PARAM_TYPES[1].getName(), e);
			logError(service.getId(), "Error creating service adapter: " + adapterClass, exc);
			throw exc;
		} catch (NoClassDefFoundError e) {
			RTXException exc = new RTXException("["+service.getId()+"]Class " + clazz.getName() + " cannot be initialized", e);
			logError(service.getId(), "Error creating service adapter: " + adapterClass, exc);
			throw exc;
		}

        Object adapter = null;
		try {
	        adapter = constructor.newInstance(service, descr);
		} catch(Throwable t) {
			Throwable t2 = t;
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t2 = t.getCause();
			}
			if (!(t2 instanceof RTXException)) {
				logError(service.getId(), "Error creating service adapter: " + service.getId() + "." + adapterName, t2);
			}
			throw new RTXException("Error creating service adapter: "+service.getId() + "." + adapterName, t2);
		}
		// Registration happens only after construction succeeds.
		service.registerAdapter(classInterface, adapter);
	}
	
	public Element readDescriptor(String id) throws RTXException {
	    String descrBasePath = (String) ThreadLocalContext.getValue(SERVICE_DESCR_PATH);
	    return readDescriptor(descrBasePath, id);
	}
	
	public Element readDescriptor(String descrBasePath, String id) throws RTXException {
		// Example: id orders gives WEB-INF/descr/orders.descr with the default folder.
		String descrPath = descrFolder;
		descrPath += id + ".descr";
		
		InputStream inStream = null;
		try {
			inStream = this.rtx.getResourceStream(descrPath);
			// A missing resource is turned into an IOException so it is handled by the catch
			// below.
			if (inStream == null) {
				throw new IOException("Service descriptor not found: " + descrPath);
			}
		} catch (IOException e) {
			IOUtils.closeQuietly(inStream);
			logError(id, "Could not read descriptor: " + descrPath, e);
			throw new RTXException("Could not read descriptor: " + descrPath, e);
		}

		SAXReader reader = new SAXReader();
		reader.setDocumentFactory(documentFactory);
		
		Document doc = null;
		try {
			// The whole stream is read as text using the platform default encoding, so
			// placeholders can be replaced before parsing.
			String content = IOUtils.toString(inStream);
			
	    	// ${name} is replaced by the configuration variable name, and unknown names stay as
	    	// written. Variables flagged with escapeXml are already escaped, so characters such as
	    	// & in them do not break the XML.
	    	StrSubstitutor sub = new StrSubstitutor(rtx.getConfiguration().getVariables());
	    	doc = reader.read(new StringReader(sub.replace(content)));
		} catch (IOException e) {
			logError(id, "Could not read descriptor: " + descrPath, e);
			throw new RTXException(e);
		} catch (DocumentException e) {
			logError(id, "Could not parse descriptor: " + descrPath, e);
			throw new RTXException(e);
		} finally {
			IOUtils.closeQuietly(inStream);
		}
		
		if (doc == null || doc.getRootElement() == null) {
			RTXException e = new RTXException("Unable to build a service from an empty XML descriptor");
			logError(id, "Could not build service: " + descrPath, e);
	 		throw e;
		} 
	
		Element descr = doc.getRootElement();
		// getName returns the local name, so a Descriptor root in any namespace is accepted.
		if (!"Descriptor".equals(descr.getName())) {
			RTXException e = new RTXException(
					"Expected root element <Descriptor> but got: <" + 
			doc.getRootElement().getName() + '>');
			logError(id, "Could not build service: " + descrPath, e);
	 		throw e;
		}


		// normalize merges adjacent text nodes and drops empty ones before the tree is handed out.
		descr.normalize();
		try {
		    // A failure here is only logged, and the descriptor is still returned.
		    this.rtx.getApplication().getStringCache().internalizeStrings(descr);
		} catch (Exception e) {
            logError(id, "Unable to internalize strings for descriptor: " + descrPath, e);
		}
		
		return descr;
	}

	/**
	 * Returns false for a blank id, a missing resource or any error, and closes any stream it
	 * opened.
	 */
	public boolean descriptorExists(String id) {
		if (StringUtils.isBlank(id)) {
			return false;
		}

		String descrPath = descrFolder;
		descrPath += id + ".descr";
		
		InputStream inStream = null;
		try {
			inStream = this.rtx.getResourceStream(descrPath);
			return inStream != null;
		} catch (Throwable e) {
			return false;
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}
	
	/**
	 * Messages are prefixed with the id in brackets and written only when error logging is
	 * enabled.
	 */
	private void logError(String id, String msg, Throwable exc) {
		if (LOG.isErrorEnabled()) {
			LOG.error("["+id+"]"+msg, exc);
		}
	}

}
