package com.cyderex.rtx.core;

import com.cyderex.commons.dom.FastDocumentFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.debug.WebDebugAdapter;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Builds runtime services from descriptor files named folder + id + ".descr". Ids ending in
 * ".auto-link" need no descriptor. Ids ending in ".params" read the descriptor of the id without
 * that suffix and use its WRParameterService element.
 */
public class ServiceProvider {
    
    /** The logger. */
    private static final Log LOG = LogFactory.getLog(ServiceProvider.class);
    
    /** The parameter types for the RTXService constructor. */
    private static final Class[] RTX_SERVICE_PARAM_TYPES = new Class[] { String.class, RTXManager.class, Element.class };
    
    /** The RTX controller. */
    private final RTXManager rtx;
    
    /** The path to the folder where descriptors are located. */
    private final String descrFolder;
    
    /**
     * Creates a {@link ServiceProvider} instance that can build {@link RTXService} instances
     * from the specified {@link RTXManager}.
     * The descriptors stored in the <code>WEB-INF/descr</code> folder will
     * be used to load a new service.
     * @param rtx the RTX controller 
     */
    public ServiceProvider(RTXManager rtx) {
        this(rtx, "WEB-INF/descr");
    }
    
    /**
     * Creates a {@link ServiceProvider} instance that can build {@link RTXService} instances
     * from the specified {@link RTXManager}.
     * The descriptors stored in the specified <code>descrFolderPath</code> folder will
     * be used to load a new service.
     * @param rtx the RTX controller 
     * @param descrFolderPath the name of the folder where descriptors are located
     */
    public ServiceProvider(RTXManager rtx, String descrFolderPath) {
        this.rtx = rtx;
        // A leading slash is removed and a trailing one added, so "/WEB-INF/descr" becomes
        // "WEB-INF/descr/". Paths can then be built as folder + id + ".descr".
        descrFolderPath = StringUtils.removeStart(descrFolderPath, "/");
        if (!descrFolderPath.endsWith("/")) {
            descrFolderPath += "/";
        }
        this.descrFolder = StringUtils.defaultString(descrFolderPath);
    }
    
    /**
     * Creates a {@link RTXService} instance from the descriptor of the
     * specified service id, using the service class named by its
     * <code>service</code> attribute.
     * @param id the id of the service
     * @return the service instance
     * @throws RTXException occurs if the descriptor cannot be read or if the service instance creation fails
     */
    public RTXService createServiceFromDescr(String id) throws RTXException {
        // Auto-link services are built directly and never read a descriptor file.
        if (id.endsWith(".auto-link")) {
            return new AutoLinkService(id, rtx);
        }

        // get resourceUri
        boolean isParameterService = id.endsWith(".params");
        String resourceId = id;
        if (isParameterService) {
            // For example, "page1.params" reads "page1.descr".
            resourceId = StringUtils.removeEnd(id, ".params");
        }
        
        String relativePath = descrFolder + resourceId + ".descr"; 
        if (LOG.isDebugEnabled()) {
            LOG.debug(LogHelper.getQualifier()+"["+id+"] Creating service: " + relativePath);
        }
        
        // read descriptor
        Element descr = readDescriptor(resourceId);
        if (isParameterService) {
            // The WRParameterService element is moved out of the <Descriptor> tree into a document
            // of its own. From here on its own "service" attribute names the class, not the
            // attribute of <Descriptor>.
            Element paramsElement = (Element) descr.selectSingleNode("WRParameterService");
            if (paramsElement == null) {
                RTXException e = new RTXException("Could not build service: " + relativePath + ", the root element <Descriptor> has no child element <WRParameterService>");
                logError(id, "Could not build service: " + relativePath, e);
                throw e;
            }
            descr = (Element) paramsElement.detach();
            DocumentHelper.createDocument().add(descr);
        }
        
        // find service class
        Class clazz = null;
        String serviceClassName = descr.attributeValue("service", "");
        if (serviceClassName.equals("")) {
            RTXException e =  new RTXException("Could not build service: " + relativePath + ", the root element <Descriptor> requires an attribute named 'service'" + 
                    " with the fully qualified name of the runtime service class");
            logError(id, "Could not build service: " + relativePath, e);
            throw e;
        } else {
            // we have to load the class
            try {
                clazz = Class.forName(serviceClassName);
            } catch (ClassNotFoundException e) {
                logError(id, "Could not create service: " + relativePath, e);
                throw new RTXException("Could not create service: " + relativePath, e);
            }
        }
        
        // Checked before reflection, so a wrong class gives a clear message instead of failing at
        // the cast after construction.
        if (!RTXService.class.isAssignableFrom(clazz)) {
            RTXException e = new RTXException(
                    "[" + id + "]" + "Class " + clazz.getName() + " does not implement interface " + RTXService.class.getName());
            logError(id, "Error creating service: " + relativePath, e);
            throw e;
        }
        
        // create the service instance
        RTXService service = null;
        try {
            service = createServiceFromClass(clazz, id, descr, relativePath);
        } catch (Exception e) {
            logError(id, "Could not create service '" + id + "' from class: " + clazz, e);
            throw new RTXException("Could not create service '" + id + "' from class: " + clazz, e);
        }
        
        // Page and operation unit services keep their descriptor without the WRParameterService
        // child. That element is served through the separate ".params" id, which reads the file
        // again.
        if (service instanceof RTXPageService || service instanceof RTXOperationUnitService) {
            Element paramsDescr = (Element) descr.selectSingleNode("WRParameterService");
            if (paramsDescr != null) {
                paramsDescr.detach();
            }
        }
        return service;
    }

    /**
     * Creates a service by invoking the (String, RTXManager, Element) constructor
     * of the specified class.
     */
    public RTXService createServiceFromClass(Class clazz, String id, Element descr, String path) throws RTXException {
        // wrap the class to enable logging and debugging
        clazz = WebDebugAdapter.getInstance(rtx).wrapServiceClass(clazz);
        // find the constructor
        Constructor constr = null;
        try {
            constr = clazz.getConstructor(RTX_SERVICE_PARAM_TYPES);
        } catch (NoSuchMethodException e) {
            RTXException e2 =  new RTXException(
                    "[" + id + "]" + "Class " + clazz.getName() + " does not provide a public constructor with three arguments having types " + String.class + ", " + 
                    RTXManager.class.getName() + " and " + Element.class.getName(), e);
            logError(id, "Error creating service: " + path, e2);
            throw e2;
        } catch (NoClassDefFoundError e) {
            RTXException e2 =  new RTXException(
                    "[" + id + "]" + "Class " + clazz.getName() + " cannot be initialized", e);
            logError(id, "Error creating service: " + path, e2);
            throw e2;
        }
        
        try {
            RTXService service = (RTXService) constr.newInstance(id, rtx, descr);
            // Called only after the constructor has returned, so the descriptor is still available
            // during construction.
            if (service instanceof AbstractService) {
                ((AbstractService) service).clearDescriptorField();
            }
            return service;
        } catch (Throwable t) {
            Throwable t2 = t;
            // Reflection wraps constructor failures in InvocationTargetException, so the real
            // cause is reported instead. RTXException causes are not logged here, only wrapped and
            // rethrown.
            if (t instanceof InvocationTargetException && t.getCause() != null) {
                t2 = t.getCause();
            }
            if (!((t2) instanceof  RTXException)) {
                logError(id, "Error creating service: " + id + " - " + path, t2);
            }
            throw new RTXException("Error creating service: " + id + " - " + path, t2);
        }
    }
    
    /**
     * Read the descriptor of the specified resource URI.
     * @param id
     * @return the Descriptor root element, if available
     * @throws RTXException occurs if the descriptor cannot be found, read or parsed
     */
    public Element readDescriptor(String id) throws RTXException {
        String relativePath = descrFolder + id + ".descr";
        InputStream inStream = null;
        try {
            // get the Input stream for the underlying resource
            inStream = rtx.getResourceStream(relativePath);
            if (inStream == null) {
                throw new IOException("Service descriptor not found: " + relativePath);
            }
        } catch (IOException e) {
            // closeQuietly accepts null, so this also covers a missing resource.
            IOUtils.closeQuietly(inStream);
            logError(id, "Could not read descriptor: " + relativePath, e);
            throw new RTXException(e);
        }
        
        // read the document
        SAXReader reader = new SAXReader();
        reader.setDocumentFactory(FastDocumentFactory.getInstance());
        Document doc = null;
        try {
            // The whole file is read as text so that ${...} placeholders are replaced from the
            // variable properties before parsing. Placeholders with no matching property are left
            // unchanged.
            String content = IOUtils.toString(inStream);
            StrSubstitutor sub = new StrSubstitutor(rtx.getVariableProperties());
            doc = reader.read(new StringReader(sub.replace(content)));
        } catch (IOException e) {
            logError(id, "Could not read descriptor: " + relativePath, e);
            throw new RTXException(e);
        } catch (DocumentException e) {
            logError(id, "Could not parse descriptor: " + relativePath, e);
            throw new RTXException(e);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
        // ensure the document and the root element exist
        if (doc == null || doc.getRootElement() == null) {
            RTXException e = new RTXException("Unable to build a service from an empty XML descriptor");
            logError(id, "Could not build service: " + relativePath, e);
        }
        
        // the root element must be <Descriptor>
        Element descr = doc.getRootElement();
        if (!"Descriptor".equals(descr.getName())) {
            RTXException e = new RTXException("Expected root element <Descriptor> but got: <" + doc.getRootElement().getName() + '>');
            logError(id, "Could not build service: " + relativePath, e);
            throw e;
        }
        
        // try to internalize the strings and attributes
        descr.normalize();
        try {
            rtx.getApplication().getStringCache().internalizeStrings(descr);
        } catch (Exception e) {
            logError(id, "Unable to internalize strings for descriptor: " + relativePath, e);
        }
        return descr;
    }
    
    /**
     * Return true if the service descriptor exists
     * @param id
     */
    public boolean descriptorExists(String id) {
        // Null, empty or whitespace-only ids report false without a resource lookup.
        if (StringUtils.isBlank(id)) {
            return false;
        }
        String relativePath = descrFolder + id + ".descr"; 
        InputStream inStream = null;
        try {
            // get the Input stream for the underlying resource
            inStream = rtx.getResourceStream(relativePath);
            return inStream != null;
        } catch (Throwable e) {
            return false;
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }
    
    private void  logError(String id, String msg, Throwable exc) {
        if (LOG.isErrorEnabled()) 
            LOG.error(LogHelper.getQualifier()+'['+id+"]"+msg, exc);
    }
}
