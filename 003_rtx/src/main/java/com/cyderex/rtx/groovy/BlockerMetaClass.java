/*
 * Meta class layered over the registry's meta class for one interface, which refuses some member
 * uses and wraps some results. Method calls, property writes and field writes are checked against
 * name-to-reason maps and throw BlockedMemberException before any work is delegated. Reads are not
 * checked. Method, property and field results whose name is registered for interception are
 * wrapped in a ProxyWrapper typed to the nested blocker's interface, with that blocker as its meta
 * class, so the same rules apply one level down. The block and intercept maps are filled through
 * the registration methods and then read on every call.
 */
package com.cyderex.rtx.groovy;

import groovy.lang.GroovySystem;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.wrappers.Wrapper;

public class BlockerMetaClass extends ProxyDelegatingMetaClass {
	private Class interf;
	/**
	 * Maps a member name to its refusal reason. A null reason still blocks the member and leaves
	 * BlockedMemberException to build its default message.
	 */
	private Map blockedMethods = new HashMap();
	private Map blockedProperties = new HashMap();
	private Map blockedFields = new HashMap();
	/**
	 * Maps a member name to the nested blocker whose interface and rules are applied to that
	 * member's returned value.
	 */
	private Map interceptedMethods = new HashMap();
	private Map interceptedProperties = new HashMap();
	private Map interceptedFields = new HashMap();

	public BlockerMetaClass(Class interf) {
		// The delegate is the meta class registered for the interface, not for the runtime class
		// of the wrapped objects.
		super(GroovySystem.getMetaClassRegistry().getMetaClass(interf));
		this.interf = interf;
	}

	public Class getInterface() {
		return interf;
	}

	/**
	 * Registering the same name again replaces its reason; there is no way to unblock a name.
	 */
	public void blockMethod(String methodName, String reason) {
		blockedMethods.put(methodName, reason);
	}

	public void blockProperty(String propertyName, String reason) {
		blockedProperties.put(propertyName, reason);
	}

	public void blockField(String fieldName, String reason) {
		blockedFields.put(fieldName, reason);
	}

	public void interceptMethod(String methodName, BlockerMetaClass blocker) {
		interceptedMethods.put(methodName, blocker);
	}

	public void interceptProperty(String propertyName, BlockerMetaClass blocker) {
		interceptedProperties.put(propertyName, blocker);
	}

	public void interceptField(String fieldName, BlockerMetaClass blocker) {
		interceptedFields.put(fieldName, blocker);
	}

	public Object invokeMethod(Object object, String methodName, Object[] arguments) {
		// The check comes first so that a blocked method is never dispatched. Only a normal return
		// value is considered for wrapping.
		checkMember(methodName, blockedMethods);
		return wrapInstance(super.invokeMethod(object, methodName, arguments), methodName, interceptedMethods);
	}

	public Object invokeMethod(Object object, String methodName, Object arguments) {
		checkMember(methodName, blockedMethods);
		return wrapInstance(super.invokeMethod(object, methodName, arguments), methodName, interceptedMethods);
	}

	public Object invokeMethod(Class sender, Object receiver, String methodName, Object[] arguments, boolean isCallToSuper, boolean fromInsideClass) {
		checkMember(methodName, blockedMethods);
		return wrapInstance(super.invokeMethod(sender, receiver, methodName, arguments, isCallToSuper, fromInsideClass), methodName, interceptedMethods);
	}

	public Object getProperty(Object object, String property) {
		// Property reads skip blockedProperties; only interception applies here.
		return wrapInstance(super.getProperty(object, property), property, interceptedProperties);
	}

	public Object getProperty(Class sender, Object receiver, String property, boolean isCallToSuper, boolean fromInsideClass) {
		return wrapInstance(super.getProperty(sender, receiver, property, isCallToSuper, fromInsideClass), property, interceptedProperties);
	}

	public void setProperty(Object object, String property, Object newValue) {
		checkMember(property, blockedProperties);
		super.setProperty(object, property, newValue);
	}

	public void setProperty(Class sender, Object receiver, String property, Object value, boolean isCallToSuper, boolean fromInsideClass) {
		checkMember(property, blockedProperties);
		super.setProperty(sender, receiver, property, value, isCallToSuper, fromInsideClass);
	}

	public Object getAttribute(Object object, String attribute) {
		return wrapInstance(super.getAttribute(object, attribute), attribute, interceptedFields);
	}

	public Object getAttribute(Class sender, Object receiver, String messageName, boolean useSuper) {
		return wrapInstance(super.getAttribute(sender, receiver, messageName, useSuper), messageName, interceptedFields);
	}

	public void setAttribute(Object object, String attribute, Object newValue) {
		checkMember(attribute, blockedFields);
		super.setAttribute(object, attribute, newValue);
	}

	public void setAttribute(Class sender, Object receiver, String messageName, Object messageValue, boolean useSuper, boolean fromInsideClass) {
		checkMember(messageName, blockedFields);
		super.setAttribute(sender, receiver, messageName, messageValue, useSuper, fromInsideClass);
	}

	/**
	 * containsKey is used rather than a null test on the value, so a name blocked with a null
	 * reason is still refused.
	 */
	private void checkMember(String memberName, Map reasons) {
		if (reasons.containsKey(memberName)) {
			String reason = (String) reasons.get(memberName);
			// getTheClass comes from the delegate, which is the interface's meta class, so the
			// exception names the interface.
			throw new BlockedMemberException(getTheClass(), memberName, reason);
		}
	}

	private Object wrapInstance(Object object, String memberName, Map blockers) {
		BlockerMetaClass blocker = (BlockerMetaClass) blockers.get(memberName);
		if (blocker != null) {
			Wrapper w = ProxyWrapper.makeTypedWrapper(object, blocker.getInterface());
			w.setMetaClass(blocker);
			return w;
		}
		return object;
	}
}
