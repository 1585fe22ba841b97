/*
 * Builds a bean class once, when the service is constructed from its descriptor, and then creates
 * and fills instances of that class on request. The constructor reads an optional super bean and
 * interface name, taking either the capitalised or the lower-case element. It makes sure the super
 * bean's service is loaded, pairs the property names with their type attributes, and asks the
 * bean-class service for a class named "webml." plus this id. createBean depends on the class the
 * constructor set, and dispose clears that reference.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXBeanClassService;
import com.cyderex.rtx.RTXDataBeanService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DefaultDataBeanService extends AbstractService implements
        RTXDataBeanService {

    protected static final Class BEAN_CLASS_SERVICE_CLASS;
    static {
        try {
            // The class is looked up by name once, when this class is initialised; if it cannot be
            // found, that initialisation fails with NoClassDefFoundError rather than surfacing
            // later.
            BEAN_CLASS_SERVICE_CLASS = Class.forName("com.cyderex.rtx.core.DefaultBeanClassService");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected Class beanClass;

    public DefaultDataBeanService(String id, RTXManager manager, Element descr)
            throws RTXException {
        super(id, manager, descr);

        // determine the superclass and the interface to implement
        String superBean = DescriptorHelper.getChildValue(descr, "Super", false, this);
        // With false passed, an absent element comes back as an empty string, so the lower-case
        // spelling is tried only when the capitalised one gave nothing.
        if (superBean.equals("")) {
            superBean = DescriptorHelper.getChildValue(descr, "super", false, this);
        }
        // Turning "" into null lets the checks below and the getClass call treat "no super bean"
        // uniformly as null.
        superBean = StringUtils.defaultIfEmpty(superBean, null);
        String beanInterface = DescriptorHelper.getChildValue(descr, "Interface", false, this);
        if (beanInterface.equals("")) {
            beanInterface = DescriptorHelper.getChildValue(descr, "interface", false, this);
        }
        beanInterface = StringUtils.defaultIfEmpty(beanInterface, null);
        // Loading the super bean's service first ensures that the class "webml." plus superBean
        // exists before this class names it as its superclass.
        if (superBean != null) {
            // trigger dependency loading of super
            manager.getService(superBean);
        }
        // determine properties
        List properties = new ArrayList();
        properties.addAll(DescriptorHelper.getChildValues(descr, "Property", false, this));
        properties.addAll(DescriptorHelper.getChildValues(descr, "property", false, this));
        // determine property types
        List types = new ArrayList();
        // Types are collected in the same capitalised-then-lower-case order as the names, so the
        // two arrays handed to getClass line up by position.
        types.addAll(DescriptorHelper.getChildAttributes(descr, "Property", "type", this));
        types.addAll(DescriptorHelper.getChildAttributes(descr, "property", "type", this));

        // create the bean
        try {
            // prepare list of interfaces to implement
            String[] interfaces = null;
            // When no interface is declared, interfaces stays null instead of becoming an empty
            // array.
            if (beanInterface != null) {
                interfaces = new String[] { beanInterface };
            }
            // get bean class service and bean class
            RTXBeanClassService beanClassService = (RTXBeanClassService)manager.getService("rtx/core/bean-class", BEAN_CLASS_SERVICE_CLASS);
            this.beanClass = beanClassService.getClass(
                    "webml." + id,
                    (superBean != null ? "webml." + superBean : null),
                    interfaces,
                    (String[])properties.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
                    (Class[])types.toArray(ArrayUtils.EMPTY_CLASS_ARRAY),
                    true);
        } catch (ClassNotFoundException e) {
            throw new RTXException(e);
        }
    }

    public Object createBean(Map properties) throws RTXException {
        try {
            // Needs a public no-argument constructor on the generated class; a failure here is
            // wrapped in RTXException.
            Object bean = this.beanClass.newInstance();
            if (properties != null) {
                // BeanUtils.populate copies each map entry onto the matching bean property,
                // converting the value to the property type; a null map leaves every property at
                // its default.
                BeanUtils.populate(bean, properties);
            }
            return bean;
        } catch (IllegalAccessException e) {
            throw new RTXException(e);
        } catch (InstantiationException e) {
            throw new RTXException(e);
        } catch (InvocationTargetException e) {
            // The setter's own exception is unwrapped when present, so the RTXException carries
            // the real cause rather than the reflection wrapper.
            Throwable t = e;
            if (e.getTargetException() != null) {
                t = e.getTargetException();
            }
            throw new RTXException(t);
        }
    }

    public void dispose() {
        this.beanClass = null;
    }
}
