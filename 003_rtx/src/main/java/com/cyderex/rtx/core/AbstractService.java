package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Base service holding the id, manager, descriptor, name and log. It adds a log qualifier prefix
 * to every message.
 */
public abstract class AbstractService implements RTXService
{
	/**
	 * The ID of this unit/module.
	 */
	private String id;

	/**
	 * The name of this unit/module.
	 */
	private String name;

	/**
	 * This reference to the Manager is used by all the service
	 * classes to access the services of other units/modules 
	 */
	private RTXManager mgr;

	/**
	 * This is the descriptor that contains the configuration for this
	 * unit module. The structure of the descriptor depends on the
	 * type of unit/module
	 */
	private Element descr;

	/**
	 * The log for this service.
	 */
	private Log log;
	
	/**
	 * Indicates if the unit descriptor field has been made invalid 
	 * by the utilization of the clearDescriptorField method.
	 */
	private boolean descriptorFieldCleared= false;
	
	/**
	 * Creates an instance of AbstractService.
	 * @param id The id of this object.
	 * @param mgr The RTXManager to use for this object.
	 * @param descr The descriptor of this object.
	 */
	public AbstractService(String id, RTXManager mgr, Element descr)
	{
		this.id = id;
		this.mgr = mgr;
		this.descr = descr;
		// The log category is the concrete subclass, not this class.
		this.log = LogFactory.getLog(getClass());
		
		// set module name
		if(descr == null)
		{
			name = "";
		}
		else
		{
			// Take the name from the "name" attribute of the descriptor
			if (!descr.attributeValue("name", "").equals(""))
			{
				name = descr.attributeValue("name"); 
			}
			else if (descr.elements().size() == 1)
			{
				// Otherwise take the name of the only child element
				name = ((Element)descr.elements().get(0)).attributeValue("name");
			}
			else
			{
				name= "";
			}
		}
	}

	/**
	 * @see com.cyderex.rtx.RTXService#getId()
	 */
	public final String getId()
	{
		return id;
	}

	/**
	 * @see com.cyderex.rtx.RTXService#getName()
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @see com.cyderex.rtx.RTXService#getManager()
	 */
	public final RTXManager getManager()
	{
		return mgr;
	}

	/**
	 * @see com.cyderex.rtx.RTXService#getDescriptor()
	 */
	public Element getDescriptor()
	{
		// A cleared descriptor is reloaded lazily. If reading fails, null is returned and the flag
		// stays set, so the next call retries.
		if(descriptorFieldCleared)
		{
			// The descriptor has been cleared from memory: an attempt to
			// read it again through the service provider is made.
			try
			{
				descr = getManager().getServiceProvider().readDescriptor(getId());
				descriptorFieldCleared= false;
			}
			catch(RTXException rte)
			{
				// do nothing
			}
		}
		return descr;
	}

	/**
	 * Computes a log message for the given object, abbreviated to the given length.
	 */
	protected final String computeLogMessage(Object object, int abbreviateLength){
		return LogHelper.computeLogMessage(object, abbreviateLength);
	}
	
	/**
	 * @see com.cyderex.rtx.RTXService#getLog()
	 */
	public Log getLog()
	{
		return log;
	}
	
	/**
	 * @see com.cyderex.rtx.RTXService#logTrace(String)
	 */
	public void logTrace(String msg)
	{
		// The level check avoids building the qualified message when the level is off.
		if(getLog().isTraceEnabled())
			getLog().trace(getLogQualifier() + msg);
	}
	
	/**
	 * @see com.cyderex.rtx.RTXService#logDebug(String)
	 */
	public void logDebug(String msg)
	{
		if(getLog().isDebugEnabled())
			getLog().debug(getLogQualifier() + msg);
	}

	/**
	 * @see com.cyderex.rtx.RTXService#logInfo(String)
	 */
	public void logInfo(String msg)
	{
		if(getLog().isInfoEnabled())
			getLog().info(getLogQualifier() + msg);
	}

	/**
	 * @see com.cyderex.rtx.RTXService#logWarning(String)
	 */
	public void logWarning(String msg)
	{
		if(getLog().isWarnEnabled())
			getLog().warn(getLogQualifier() + msg);
	}
	
	/**
	 * @see com.cyderex.rtx.RTXService#logError(String, Throwable)
	 */
	public void logError(String msg, Throwable exception)
	{
		if(getLog().isErrorEnabled())
		{
			getLog().error(getLogQualifier() + msg, exception);
			// Nested exceptions are logged only when error logging is enabled.
			LogHelper.logNestedException(exception, this);
		}
	}

	protected String getLogQualifier()
	{
		return LogHelper.getQualifier();
	}

	/**
	 * @see com.cyderex.rtx.RTXService#getStringValue(Object)
	 */
	public String getStringValue(Object value)
	{
		return BeanHelper.asString(value);
	}

	/**
	 * Returns all the children of an element with the given name.
	 * @param parent the parent element.
	 * @param name the name of the children.
	 * @param required Specifies if at least one child is required.
	 * @return A list of children elements.
	 * @throws RTXException If no childs are found or if any of the values is undefined.
	 */	
	protected List getChildren(Element parent, String name, boolean required)
	throws RTXException
	{
		return DescriptorHelper.getChildren(parent, name, required, this);
	}
	
	/**
	 * Returns the value of the given child of the given parent element.
	 * @param parent the parent element.
	 * @param name the name of the child.
	 * @param required Specifies if the child is required.
	 * @return The value of the child or null if the child is not found.
	 * @throws RTXException If no child or value can be found.
	 */
	protected String getChildValue(Element parent, String name, boolean required)
	throws RTXException
	{
		return DescriptorHelper.getChildValue(parent, name, required, this);
	}
	
	/**
	 * Returns the specified attribute values of the given children of the given
	 * parent element.
	 * @param parent the parent element.
	 * @param name the name of the children.
	 * @param attrName a comma separated list of attribute names.
	 * @return A List of string arrays representing the attribute values of
	 * the children order as the attribute name list. The list contains the
	 * values of null if a attribute is not available.
	 * @throws RTXException If no child or any value can be found.
	 */
	protected List getChildAttributes(
						Element parent, 
						String name, 
						String attrName)
	throws RTXException
	{
		return DescriptorHelper.getChildAttributes(parent, name, attrName, this);
	}	
	
	/**
	 * Returns the values of all children of a given parent element.
	 * @param parent the parent element.
	 * @param name the name of the children.
	 * @param required Specifies if at least one child is required.
	 * @return A List of children values.
	 * @throws RTXException If no child or any value can be found.
	 */	
	protected List getChildValues(Element parent, String name,boolean required)
	throws RTXException
	{
		return DescriptorHelper.getChildValues(parent, name, required, this);
	}

	/**
	 * Logs the OIDs linked to the provided data object.
	 * 
	 * @param msg The optional log message.
	 * @param data An Object containing a {@link java.util.Collection}, a bean or an array of beans.
	 * @param entityId The entity identifier.
	 * @param localContext The local execution context.
	 * @param caller The service that owns the data.
	 * @throws RTXException If any error occurs retrieving and formatting the OIDs.
	 */
	protected void logOIDs(
		String msg,
		Object data,
		String entityId,
		Map localContext,
		RTXService caller)
		throws RTXException
	{
		// The whole OID lookup is skipped unless debug logging is on.
		if (!getLog().isDebugEnabled())
			return;

		try
		{
			String remoteAddress= StringUtils.defaultString(BeanHelper.asString(localContext.get("com.cyderex.rtx.REMOTE_ADDRESS"))); 
			ModelService mgr= caller.getManager().getModelService();
			List fieldNames= mgr.toFieldNames(mgr.getKeyAttributeIds(entityId));
			StringBuffer buf= new StringBuffer();
			buf.append("[trace][" + remoteAddress + "]");
			buf.append(StringUtils.defaultString(msg));
			int resultCount = 0;
			Object[] rows= null;
			
			if (data instanceof Collection)
				rows= ((Collection) data).toArray();
			else
				rows= BeanHelper.asObjectArray(data);
			// The multi-valued map collects every value of each key field across all rows under
			// one key.
			MultiMap oidMap = new MultiValueMap();
			for (int r= 0; r < rows.length; r++)
			{
				Object row= rows[r];
				if (row == null)
					continue;					
				
				// An array row is used only if its length equals the number of key fields. For key
				// fields [oid], the row [7] adds oid=7. A row with a mismatched length adds
				// nothing but is still counted.
				if (row.getClass().isArray()) {
					if(((Object[])row).length == fieldNames.size()) {
						for (int i = 0; i < ((Object[])row).length; i++) {
							oidMap.put(fieldNames.get(i), ((Object[])row)[i]);
						}
					}
				} else {
					oidMap.putAll(BeanHelper.getBeanPropertiesMap(row, fieldNames, caller));
				}
				resultCount++;
			}
			buf.append(" RESULT_COUNT:"+resultCount).append(" {");
			Iterator iter= oidMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry= (Map.Entry) iter.next();
				buf.append(entry.getKey() + "=" + ArrayUtils.toString(entry.getValue()));
				if (iter.hasNext())
					buf.append(", ");
			}			
				
			buf.append("}");
			
			logDebug(buf.toString());
		}
		catch(Throwable t)
		{
			logError("Unable to log OIDs", t);
		}
	}
	
	/**
	 * Clears the internal descriptor field, that will be retrieved through the
	 * ServiceProvider when the getDescriptor method is issued. 
	 */
	protected void clearDescriptorField()
	{
		// This frees the descriptor. getDescriptor reads it back through the service provider on
		// the next call.
		this.descr= null;
		this.descriptorFieldCleared= true;
	}
	
	/**
	 * @see com.cyderex.rtx.RTXService#dispose()
	 */
	public void dispose()
	{
		//Default implementation: does nothing.
	}
	
}
