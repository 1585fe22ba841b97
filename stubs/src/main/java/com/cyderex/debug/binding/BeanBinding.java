/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/** The readable properties of a bean (except "class"), read-only. */
public class BeanBinding extends AbstractKeyedBinding {

	private final Object bean;

	public BeanBinding(Object bean) {
		if (bean == null)
			throw new NullPointerException("bean");
		this.bean = bean;
	}

	protected Set getKeys() {
		Set keys = new LinkedHashSet();
		PropertyDescriptor[] props = properties();
		for (int i = 0; i < props.length; i++)
			if (props[i].getReadMethod() != null && !"class".equals(props[i].getName()))
				keys.add(props[i].getName());
		return keys;
	}

	protected Object readKeyedValue(String key) {
		return invoke(getter(key));
	}

	protected Object[] getKeyedIdentityObjects() {
		return new Object[] { bean };
	}

	private PropertyDescriptor[] properties() {
		try {
			return Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalStateException("Cannot introspect " + bean.getClass().getName(), e);
		}
	}

	private Method getter(String key) {
		PropertyDescriptor[] props = properties();
		for (int i = 0; i < props.length; i++)
			if (props[i].getName().equals(key))
				return props[i].getReadMethod();
		return null;
	}

	private Object invoke(Method method) {
		if (method == null)
			throw new IllegalArgumentException("No such bean property");
		try {
			method.setAccessible(true);
			return method.invoke(bean, new Object[0]);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(String.valueOf(e.getCause()), e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
