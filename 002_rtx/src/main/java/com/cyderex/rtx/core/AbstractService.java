package com.cyderex.rtx.core;

import com.cyderex.commons.base.Disposable;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.log.LogSupport;
import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.model.ModelService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * The abstract base class for {@link Service}.
 */
public abstract class AbstractService implements Service, LogSupport {
    
    private String id;
    private String name;
    private RTXManager rtx;
    private Element descr;
    private Log log;
    private boolean descriptorFieldCleared=false;
    private Map<Class<?>, Object> adapters;

    /**
     * Constructs a new {@code AbstractService} with the specificied id,
     * registry and descriptor.
     * 
     * @param id
     *            The unique identifier of this service.
     * @param rtx
     *            The service registry.
     * @param descr
     *            The descriptor.
     */
    public AbstractService(String id, RTXManager rtx, Element descr) {
        this.id=id;
        this.rtx=rtx;
        this.descr = descr;
        this.log=LogFactory.getLog(getClass());
        
        // An explicit name attribute wins, then the name of a sole child element, else "". A sole
        // child without a name attribute leaves the name null.
        if (descr == null) {
            name = "";
        } else if (!descr.attributeValue("name", "").equals("")) {
            name = descr.attributeValue("name");
        } else if (descr.elements().size() == 1) {
            name = ((Element)descr.elements().get(0)).attributeValue("name");
        } else {
            name = "";
        }
    }

    /**
     * {@inheritDoc}
     */
    public final String getId() {
        return id;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }
    
    /**
     * {@inheritDoc}
     */
    public final RTXManager getManager() {
        return rtx;
    }
    
    /**
     * {@inheritDoc}
     */
    public Element getDescriptor() {
        // After clearDescriptorField the descriptor is reread from the service provider. If
        // reading fails the flag stays set, null is returned, and the next call tries again.
        if(descriptorFieldCleared) {
            try {
                descr=getManager().getServiceProvider().readDescriptor(getId());
                descriptorFieldCleared=false;
            } catch(RTXException e) {
                // the descriptor stays unavailable
            }
        }
        return descr;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Log getLog() {
        return log;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void logTrace(String msg) {
        if(getLog().isTraceEnabled())
            getLog().trace(msg);
    }
    
    @Override
    public void logDebug(String msg) {
        if(getLog().isDebugEnabled())
            getLog().debug(msg);
    }
    
    @Override
    public void logInfo(String msg) {
        if(getLog().isInfoEnabled())
            getLog().info(msg);
    }

    @Override
    public void logWarning(String msg) {
        if(getLog().isWarnEnabled())
            getLog().warn(msg);
    }

    @Override
    public void logError(String msg, Throwable exception) {
        if(getLog().isErrorEnabled()) {
            getLog().error(msg, exception);
            // Nested causes are logged as well, and only when error logging is enabled.
            LogUtils.logNestedException(exception, this);
        }
    }
    
    /**
     * Logs the keys of the specified result set.
     * 
     * @param msg
     *            The message to log.
     * @param data
     *            The result of an operation.
     * @param classModel
     *            The class mode of the resource.
     * @param context
     *            The navigation context.
     */
    protected void logKeys(String msg, Object data, ClassModel classModel, NavigationContext context) throws RTXException {
        // Collecting keys walks every row, so it is skipped unless debug is enabled.
        if(!getLog().isDebugEnabled())
            return;
        
        try {
            StringBuilder buf=new StringBuilder();
            buf.append("[trace]").append(StringUtils.defaultString(msg));
            ClassKey classKey=null;
            // A ClassKey is logged as it is. Anything else is turned into one by collecting the
            // keys of its rows.
            if (!(data instanceof ClassKey)) {
                classKey=ClassKey.of(classModel);

                // add keys of the rows to the class key
                Object[] rows = null;
                if (data instanceof Collection<?>) {
                    rows = ((Collection<?>)data).toArray();
                } else {
                    rows = BeanHelper.asObjectArray(data);
                }
                for (int r=0; r<rows.length; ++r) {
                    Object row = rows[r];
                    if (row == null) {
                        continue;
                    }
                    // An array row holds positional key values. Short rows are padded with null
                    // and extra values are dropped, e.g. 3 key attributes with row [7] gives [7,
                    // null, null].
                    if (row.getClass().isArray()) {
                        int rowSize = ((Object[])row).length;
                        // pad the key values missing from the row with null
                        Object[] values = new Object[classKey.getKeyAttributes().size()];
                        for (int i=0; i<values.length; ++i)
                            values[i] = (i < rowSize) ? ((Object[])row)[i] : null;
                        classKey.add(values);
                    } else if (classKey.getKeyAttribute().getJavaType().isAssignableFrom(row.getClass())) {
                        classKey.add(row);
                    } else {
                        classKey.addFrom(row);
                    }
                }
            } else {
                classKey=(ClassKey)data;
            }
            
            buf
                .append(" RESULT: ")
                .append(classKey);
            logDebug(buf.toString());
        } catch(Throwable t) {
            logError("Unable to log data keys", t);
        }
    }

    /**
     * Nullifies the cached descriptor field. Forces the service to reload the
     * descriptor on next invocation of {@code getDescriptor}.
     * 
     */
    protected void clearDescriptorField() {
        descr=null;
        descriptorFieldCleared=true;
    }
    
    /**
     * Returns the instance of {@code ModelService}.
     * 
     * @return The instance of {@code ModelService}.
     * @throws RTXException
     *             If an error occurs while retrieving the service.
     */
    protected ModelService getModelService() throws RTXException {
        return getManager().getModelService();
    }
    
    /**
     * The map is created on first registration. Registering the same class again replaces the
     * earlier adapter.
     */
    protected void registerAdapter(Class<?> clazz, Object adapter) {
        if(adapters==null) {
            adapters=new HashMap<Class<?>, Object>();
        }
        adapters.put(clazz, adapter);
    }
    
    /**
     * {@inheritDoc}
     */
    public final <T> T getAdapter(Class<T> clazz) throws RTXException {
        // Locally registered adapters take precedence over the lookup in Adapters.
        if(adapters!=null) {
            Object adapter=adapters.get(clazz);
            if(adapter!=null) {
                return clazz.cast(adapter);
            }
        }
        return Adapters.getServiceAdapter(this, clazz, rtx);
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        if(adapters!=null) {
            for(Iterator<Map.Entry<Class<?>, Object>> iterator = adapters.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Class<?>, Object> entry = iterator.next();
                // Only Disposable adapters are disposed and removed; the others stay registered.
                if (entry.getValue() instanceof Disposable) {
                    ((Disposable)entry.getValue()).dispose();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return 
            new StringBuilder(String.valueOf(super.toString()))
                .append("{id:"+getId()+", name:"+getName()+'}')
                .toString();
    }

}
