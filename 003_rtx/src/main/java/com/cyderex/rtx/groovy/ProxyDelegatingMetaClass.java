/*
 * Meta class that forwards each overridden operation to its delegate after replacing a Wrapper
 * target with the object it holds. The delegate therefore resolves members against the real object
 * rather than against the proxy. Only the target or receiver is unwrapped; senders, argument
 * arrays and new values pass through untouched. BlockerMetaClass builds on this, so its own super
 * calls reach the delegate through this unwrapping step.
 */
package com.cyderex.rtx.groovy;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.MetaClass;
import groovy.lang.MetaProperty;

import java.util.List;

import org.codehaus.groovy.runtime.wrappers.Wrapper;

public class ProxyDelegatingMetaClass extends DelegatingMetaClass {
	public ProxyDelegatingMetaClass(MetaClass delegate) {
		super(delegate);
	}

	/**
	 * respondsTo and hasProperty are unwrapped too, so a method or property lookup on a wrapper
	 * reports what the wrapped object offers.
	 */
	public List respondsTo(Object obj, String name, Object[] argTypes) {
		return super.respondsTo(unwrap(obj), name, argTypes);
	}

	public List respondsTo(Object obj, String name) {
		return super.respondsTo(unwrap(obj), name);
	}

	public MetaProperty hasProperty(Object obj, String name) {
		return super.hasProperty(unwrap(obj), name);
	}

	public Object invokeMethod(Object object, String methodName, Object[] arguments) {
		return super.invokeMethod(unwrap(object), methodName, arguments);
	}

	public Object invokeMethod(Object object, String methodName, Object arguments) {
		return super.invokeMethod(unwrap(object), methodName, arguments);
	}

	/**
	 * The object handed to a static call is unwrapped in the same way, although the delegate may
	 * not need the instance.
	 */
	public Object invokeStaticMethod(Object object, String methodName, Object[] arguments) {
		return super.invokeStaticMethod(unwrap(object), methodName, arguments);
	}

	public Object getProperty(Object object, String property) {
		return super.getProperty(unwrap(object), property);
	}

	public void setProperty(Object object, String property, Object newValue) {
		super.setProperty(unwrap(object), property, newValue);
	}

	public Object getAttribute(Object object, String attribute) {
		return super.getAttribute(unwrap(object), attribute);
	}

	public void setAttribute(Object object, String attribute, Object newValue) {
		super.setAttribute(unwrap(object), attribute, newValue);
	}
	
	public Object invokeMethod(Class sender, Object receiver, String methodName, Object[] arguments, boolean isCallToSuper, boolean fromInsideClass) {
		// In the sender-aware forms only the receiver is unwrapped; the sender class and the
		// super/inside-class flags are passed as given.
		return super.invokeMethod(sender, unwrap(receiver), methodName, arguments, isCallToSuper, fromInsideClass);
	}

	public Object getProperty(Class sender, Object receiver, String property, boolean isCallToSuper, boolean fromInsideClass) {
		return super.getProperty(sender, unwrap(receiver), property, isCallToSuper, fromInsideClass);
	}

	public void setProperty(Class sender, Object receiver, String property, Object value, boolean isCallToSuper, boolean fromInsideClass) {
		super.setProperty(sender, unwrap(receiver), property, value, isCallToSuper, fromInsideClass);
	}

	/**
	 * Missing-method and missing-property handling also sees the inner object, so any fallback
	 * runs against the real instance.
	 */
	public Object invokeMissingMethod(Object instance, String methodName, Object[] arguments) {
		return super.invokeMissingMethod(unwrap(instance), methodName, arguments);
	}

	public Object invokeMissingProperty(Object instance, String propertyName, Object optionalValue, boolean isGetter) {
		return super.invokeMissingProperty(unwrap(instance), propertyName, optionalValue, isGetter);
	}

	public Object getAttribute(Class sender, Object receiver, String messageName, boolean useSuper) {
		return super.getAttribute(sender, unwrap(receiver), messageName, useSuper);
	}

	public void setAttribute(Class sender, Object receiver, String messageName, Object messageValue, boolean useSuper, boolean fromInsideClass) {
		super.setAttribute(sender, unwrap(receiver), messageName, messageValue, useSuper, fromInsideClass);
	}
	
	/**
	 * One layer is removed per call, so a Wrapper that holds another Wrapper yields the inner
	 * wrapper. Non-wrapper values, including null, are returned as they are.
	 */
	private Object unwrap(Object o) {
		if (o instanceof Wrapper)
			return ((Wrapper) o).unwrap();
		else
			return o;
	}
}
