/*
 * Stand-in for the maker's debug library (com.cyderex.debug), which no registry serves: a small
 * working replacement with the members the runtime calls.
 */
package com.cyderex.debug.binding;

import com.cyderex.debug.profile.GenericVariableType;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ClassUtils;

/**
 * The value handlers by value class. A value gets the handler registered for its class, else for
 * the nearest superclass, else for one of its interfaces; maps, collections and arrays otherwise
 * get built-in handlers, anything else the default one. Registration ends with seal().
 */
public class ValueHandlersBean {

	private static final DefaultValueHandler DEFAULT = new DefaultValueHandler();
	private static final DefaultValueHandler MAP = new MapValueHandler();
	private static final DefaultValueHandler COLLECTION = new CollectionValueHandler();

	private final Map handlers = new HashMap();
	private final Map resolved = new HashMap();
	private boolean sealed;

	/** A null class (such as one missing from the class path) is skipped. */
	public void register(Class type, DefaultValueHandler handler) {
		if (sealed)
			throw new IllegalStateException("Value handlers are sealed");
		if (type != null)
			handlers.put(type, handler);
	}

	public void seal() {
		sealed = true;
	}

	public DefaultValueHandler getHandler(Object value) {
		if (value == null)
			return DEFAULT;
		Class type = value.getClass();
		synchronized (resolved) {
			DefaultValueHandler h = (DefaultValueHandler) resolved.get(type);
			if (h == null) {
				h = lookup(type);
				resolved.put(type, h);
			}
			return h;
		}
	}

	private DefaultValueHandler lookup(Class type) {
		for (Class c = type; c != null; c = c.getSuperclass())
			if (handlers.containsKey(c))
				return (DefaultValueHandler) handlers.get(c);
		for (Iterator iter = ClassUtils.getAllInterfaces(type).iterator(); iter.hasNext();) {
			Object h = handlers.get(iter.next());
			if (h != null)
				return (DefaultValueHandler) h;
		}
		if (Map.class.isAssignableFrom(type))
			return MAP;
		if (Collection.class.isAssignableFrom(type) || type.isArray())
			return COLLECTION;
		return DEFAULT;
	}

	/** Shows a collection or an array as "ArrayList (2 items)", its items as "[0]", "[1]"... */
	private static final class CollectionValueHandler extends DefaultValueHandler {

		public Object identifyType(Object target) {
			return GenericVariableType.COLLECTION;
		}

		public String readValue(Object target) {
			int size = target.getClass().isArray() ? Array.getLength(target) : ((Collection) target).size();
			return ClassUtils.getShortClassName(target.getClass()) + " (" + size + (size == 1 ? " item)" : " items)");
		}

		public boolean isStructured() {
			return true;
		}

		public IBinding readStructure(Object target) {
			FixedBinding b = new FixedBinding();
			if (target.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(target); i++)
					b.bindFixed(String.valueOf(i), "[" + i + "]", Array.get(target, i));
			} else {
				int i = 0;
				for (Iterator iter = ((Collection) target).iterator(); iter.hasNext(); i++)
					b.bindFixed(String.valueOf(i), "[" + i + "]", iter.next());
			}
			return b;
		}
	}
}
