/*
 * Copies the model-described attributes and outgoing relationship keys of an entity bean into a
 * context map, under names prefixed with the service id. convertToContextParameters walks the
 * model service's attribute ids and then its outgoing role ids. It reads bean properties through
 * BeanHelper and filters them through isPropertyReadable, which defers to beans implementing
 * IEntityBeanProxy. createConvertibleEntityBean builds such beans as javassist subclasses of the
 * entity class: their handler answers isPropertyReadable from a given collection of property names
 * and passes every other call to the entity's own methods. Handlers are shared through a static
 * cache keyed by that collection.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;

public class EntityBeanConverter {

	/**
	 * Implemented by proxies from createConvertibleEntityBean; a null answer counts as not
	 * readable in isPropertyReadable.
	 */
	public interface IEntityBeanProxy {
		Boolean isPropertyReadable(String propertyName);
	}

	private final String entityId;
	private final RTXService service;
	private final ModelService ms;
	/**
	 * When true, an attribute whose bean value is null is stored as the literal "$$NULL$$" marker
	 * instead of null.
	 */
	private boolean convertNullFieldToNullParameter = true;
	/**
	 * When true, a null single target or a null or empty target collection yields the "$$NULL$$"
	 * marker for each of the target's key parameters.
	 */
	private boolean convertEmptyRelKeyToNullParameter = true;
	/**
	 * When false, attributes whose model property "key" is "true" are not copied.
	 */
	private boolean convertKeyAttributes = true;
	/**
	 * When true, a property with a getter is readable even if the bean is a proxy that would say
	 * otherwise.
	 */
	private boolean forceAllReadable = false;

	public EntityBeanConverter(final String entityId, final RTXService service) throws RTXException {
		super();
		this.entityId = entityId;
		this.service = service;
		// Fetched once here and used for every model lookup in convertToContextParameters.
		this.ms = service.getManager().getModelService();
	}

	/**
	 * @param convertNullFieldToNullParameter
	 *            the convertNullFieldToNullParameter to set
	 */
	public void setConvertNullFieldToNullParameter(final boolean convertNullFieldToNullParameter) {
		this.convertNullFieldToNullParameter = convertNullFieldToNullParameter;
	}

	/**
	 * @param convertEmptyRelKeyToNullParameter
	 *            the convertEmptyRelKeyToNullParameter to set
	 */
	public void setConvertEmptyRelKeyToNullParameter(final boolean convertEmptyRelKeyToNullParameter) {
		this.convertEmptyRelKeyToNullParameter = convertEmptyRelKeyToNullParameter;
	}

	/**
	 * @param convertKeyAttributes
	 *            the convertKeyAttributes to set
	 */
	public void setConvertKeyAttributes(final boolean convertKeyAttributes) {
		this.convertKeyAttributes = convertKeyAttributes;
	}

	public void setForceReadableFlag(final boolean forceAllReadable) {
		this.forceAllReadable = forceAllReadable;
	}

	public void convertToContextParameters(final Object entityBean, final Map context) throws RTXException {
		// Plain attributes come first, each as one parameter "<serviceId>.<attrId>"; e.g. service
		// id svc and attribute name give "svc.name".
		for (final Iterator iterator = ms.getAttributeIds(entityId).iterator(); iterator.hasNext();) {
			final String attrId = (String) iterator.next();
			if (!convertKeyAttributes && ("true".equals(ms.getAttributeProperty(attrId, "key")))) {
				continue;
			}
			final String param = getContextParameterName(attrId);
			// A non-null entry already in the context wins and is left untouched; an entry mapped
			// to null counts as absent and is overwritten.
			if (context.get(param) == null) {
				final String propName = ms.getAttributeFieldName(attrId);
				if (!isPropertyReadable(entityBean, propName)) {
					continue;
				}
				Object value = BeanHelper.getBeanProperty(entityBean, propName, service);
				if (value == null && convertNullFieldToNullParameter) {
					value = "$$NULL$$";
				}
				context.put(param, value);
			}
		}
		// Each outgoing role then contributes its target's key attributes as
		// "<serviceId>.<roleId>.<keyAttrId>". Values are gathered in a temporary map and copied in
		// only once the whole role succeeds, so continue relloop leaves the context unchanged for
		// that role.
		relloop: for (final Iterator iterator = ms.getOutgoingRoleIds(entityId).iterator(); iterator.hasNext();) {
			final String roleId = (String) iterator.next();
			final String roleFieldName = ms.getRoleFieldName(roleId);
			if (!isPropertyReadable(entityBean, roleFieldName)) {
				continue;
			}
			final String targetEntity = ms.getRoleProperty(roleId, "target");
			// A maxCard of exactly "1" means a single target bean; any other value is read as a
			// Collection of targets.
			if ("1".equals(ms.getRoleProperty(roleId, "maxCard"))) {
				Object targetBean = BeanHelper.getBeanProperty(entityBean, ms.getRoleFieldName(roleId), service);
				if (targetBean != null) {
					final Map temp = new HashMap();
					for (final Iterator iterator2 = ms.getKeyAttributeIds(targetEntity).iterator(); iterator2
							.hasNext();) {
						final String attrId = (String) iterator2.next();
						final String param = getContextParameterName(new StringBuffer(String.valueOf(roleId)).append(".")
								.append(attrId).toString());
						// If any key parameter for this role is already set, the whole role is
						// skipped rather than merged.
						if (context.get(param) != null) {
							continue relloop;
						}
						final String attrFieldName = ms.getAttributeFieldName(attrId);
						// Target readability uses PropertyUtils alone, without the forced or proxy
						// checks. A key field with no getter is left out, while a readable one
						// holding null drops the entire role.
						if (PropertyUtils.isReadable(targetBean, attrFieldName)) {
							final Object keyValue = BeanHelper.getBeanProperty(targetBean, attrFieldName, service);
							if (keyValue != null) {
								temp.put(param, keyValue);
							} else {
								continue relloop;
							}
						}
					}
					context.putAll(temp);
				} else {
					// A null target gets the marker for each key parameter, under the same
					// skip-if-already-set rule.
					if (convertEmptyRelKeyToNullParameter) {
						final Map temp = new HashMap();
						for (final Iterator iterator2 = ms.getKeyAttributeIds(targetEntity).iterator(); iterator2
								.hasNext();) {
							final String attrId = (String) iterator2.next();
							final String param = getContextParameterName(new StringBuffer(String.valueOf(roleId))
									.append(".").append(attrId).toString());
							if (context.get(param) != null) {
								continue relloop;
							}
							temp.put(param, "$$NULL$$");
						}
						context.putAll(temp);
					}
				}
			} else {
				final Collection targetCollection = (Collection) BeanHelper.getBeanProperty(entityBean, ms
						.getRoleFieldName(roleId), service);
				if (targetCollection == null || targetCollection.isEmpty()) {
					if (convertEmptyRelKeyToNullParameter) {
						final Map temp = new HashMap();
						for (final Iterator iterator2 = ms.getKeyAttributeIds(targetEntity).iterator(); iterator2
								.hasNext();) {
							final String attrId = (String) iterator2.next();
							final String param = getContextParameterName(new StringBuffer(String.valueOf(roleId))
									.append(".").append(attrId).toString());
							if (context.get(param) != null) {
								continue relloop;
							}
							temp.put(param, "$$NULL$$");
						}
						context.putAll(temp);
					}
				} else {
					// Collects, per key parameter, the values of every target in iteration order;
					// e.g. two targets with ids 4 and 7 give "svc.role.id" -> [4, 7]. A preset
					// parameter or a null key on any target discards everything gathered for the
					// role.
					final MultiValueMap temp = new org.apache.commons.collections.map.MultiValueMap();
					for (final Iterator i = targetCollection.iterator(); i.hasNext();) {
						final Object targetBean = i.next();
						for (final Iterator j = ms.getKeyAttributeIds(targetEntity).iterator(); j.hasNext();) {
							final String attrId = (String) j.next();
							final String param = getContextParameterName(new StringBuffer(String.valueOf(roleId))
									.append(".").append(attrId).toString());
							if (context.get(param) != null) {
								continue relloop;
							}
							final String attrFieldName = ms.getAttributeFieldName(attrId);
							if (PropertyUtils.isReadable(targetBean, attrFieldName)) {
								final Object keyValue = BeanHelper.getBeanProperty(targetBean, attrFieldName, service);
								if (keyValue != null) {
									temp.put(param, keyValue);
								} else {
									continue relloop;
								}
							}
						}
					}
					// Each parameter is stored as an Object[] of its collected values, even when
					// the collection held one bean.
					for (Iterator i = temp.keySet().iterator(); i.hasNext();) {
						final Object key = i.next();
						context.put(key, temp.getCollection(key).toArray());
					}
				}
			}
		}
	}

	/**
	 * A property must first have a getter known to PropertyUtils. After that, forceAllReadable
	 * answers true, a proxy bean decides through its own isPropertyReadable, and any other bean is
	 * readable.
	 */
	private boolean isPropertyReadable(final Object entityBean, final String propName) {
		if (PropertyUtils.isReadable(entityBean, propName)) {
			if (forceAllReadable) {
				return true;
			}
			if (entityBean instanceof IEntityBeanProxy) {
				return Boolean.TRUE.equals(((IEntityBeanProxy) entityBean).isPropertyReadable(propName));
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds "<serviceId>.<suffix>"; a null id becomes "null" through String.valueOf. Being
	 * protected, it can be overridden to rename every parameter.
	 */
	protected String getContextParameterName(final String attrId) {
		return new StringBuffer(String.valueOf(service.getId())).append(".").append(attrId).toString();
	}

	public static Object createConvertibleEntityBean(final String entityId, final Collection readableProperties,
			final RTXManager rtx) throws RTXException {
		try {
			final Class entityClass = rtx.getModelService().getEntityClass(entityId);
			// The proxy implements every interface of the entity class plus IEntityBeanProxy, so
			// it can be cast to either.
			final List ifsList = ClassUtils.getAllInterfaces(entityClass);
			ifsList.add(IEntityBeanProxy.class);
			final ProxyFactory factory = new ProxyFactory();
			factory.setSuperclass(entityClass);
			factory.setInterfaces((Class[]) ifsList.toArray(new Class[ifsList.size()]));
			factory.setHandler(getHandlerInstance(readableProperties));
			// Class.newInstance needs an accessible no-argument constructor; that failure, like
			// any other here, is wrapped in an RTXException.
			return factory.createClass().newInstance();
		} catch (final Exception e) {
			throw new RTXException("Unable to create the entity bean", e);
		}
	}

	private static MethodHandler getHandlerInstance(final Collection readableProperties) {
		// Double-checked lookup: the unlocked read serves the common case, and the second read
		// under the lock keeps to one handler per distinct collection. Equal collections share a
		// handler because the collection itself is the key.
		MethodHandler handler = (MethodHandler) HANDLER_CACHE.get(readableProperties);
		if (handler == null) {
			synchronized (HANDLER_CACHE) {
				handler = (MethodHandler) HANDLER_CACHE.get(readableProperties);
				if (handler == null) {
					handler = new EntityBeanMethodHandler(readableProperties);
					HANDLER_CACHE.put(readableProperties, handler);
				}
			}
		}
		return handler;
	}

	private final static Map HANDLER_CACHE = Collections.synchronizedMap(new HashMap());

	private static class EntityBeanMethodHandler implements MethodHandler {

		private final Collection readableProperties;

		private EntityBeanMethodHandler(final Collection readableProperties) {
			this.readableProperties = readableProperties;
		}

		public Object invoke(final Object self, final Method method, final Method proceed, final Object[] args)
				throws Throwable {

			// Intercepts only isPropertyReadable calls with at least one argument. A null or empty
			// collection makes every property readable; otherwise the string form of the argument
			// must be in the collection.
			if ("isPropertyReadable".equals(method.getName()) && !ArrayUtils.isEmpty(args)) {
				if (readableProperties == null || readableProperties.isEmpty()) {
					return Boolean.TRUE;
				} else {
					return Boolean.valueOf(readableProperties.contains(BeanHelper.asString(args[0])));
				}
			}

			// Every other method runs the entity class's own implementation.
			return proceed.invoke(self, args);
		}

	}

}
