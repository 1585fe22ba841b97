/*
 * Copies a bean's attribute values, and the key values of beans it points to through outgoing
 * roles, into one scope of a navigation context, naming each parameter after the service id and
 * the model id. Four flags, set before conversion, decide whether nulls and missing relations
 * become the "$$NULL$$" marker, whether key attributes are copied, and whether proxy readability
 * is ignored. createConvertibleClassBean builds a javassist subclass of the model's bean class
 * that also implements ClassBeanProxy. Its handler answers isPropertyReadable from a set of
 * property names, and convertToContextParameters consults that answer through isPropertyReadable.
 */
package com.cyderex.rtx.beans;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;

public class ClassBeanConverter {
	private final ClassModel classModel;
	private final Service service;
	private boolean convertNullFieldToNullParameter = true;
	/**
	 * When true, a role with no target bean, or an empty target collection, writes the marker
	 * under every target key parameter.
	 */
	private boolean convertEmptyRelKeyToNullParameter = true;
	private boolean convertKeyAttributes = true;
	/**
	 * When true, a ClassBeanProxy is not asked which properties it exposes; bean accessors alone
	 * decide.
	 */
	private boolean forceAllReadable = false;

	public ClassBeanConverter(ClassModel classModel, Service service) throws RTXException {
		super();
		this.classModel = classModel;
		this.service = service;
	}

	public void setConvertNullFieldToNullParameter(boolean convertNullFieldToNullParameter) {
		this.convertNullFieldToNullParameter = convertNullFieldToNullParameter;
	}

	public void setConvertEmptyRelKeyToNullParameter(boolean convertEmptyRelKeyToNullParameter) {
		this.convertEmptyRelKeyToNullParameter = convertEmptyRelKeyToNullParameter;
	}

	public void setConvertKeyAttributes(boolean convertKeyAttributes) {
		this.convertKeyAttributes = convertKeyAttributes;
	}

	public void setForceReadableFlag(boolean forceAllReadable) {
		this.forceAllReadable = forceAllReadable;
	}

	/**
	 * A parameter that already holds a non-null value is never overwritten, so values set earlier
	 * win. For example, service id "s1" and attribute id "name" give the parameter "s1.name".
	 */
	public void convertToContextParameters(Object bean, NavigationContext ctx, Scope scope) throws RTXException {
		ScopedContext targetCtx = ctx.getScopedContext(scope);
		for (AttributeModel attribute : classModel.getAttributes()) {
			if (!convertKeyAttributes && attribute.isKey())
				continue;
			String param = getContextParameterName(attribute.getId());
			if (targetCtx.get(param) == null && isPropertyReadable(bean, attribute.getPropertyName())) {
				Object value = BeanHelper.getBeanProperty(bean, attribute.getPropertyName(), service);
				if (value == null && convertNullFieldToNullParameter) {
					value = "$$NULL$$";
				}
				targetCtx.set(param, value);
			}
		}
		// a role whose parameters are already set, or whose keys are incomplete, is skipped entirely
		roles: for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
			if (!isPropertyReadable(bean, roleModel.getPropertyName())) {
				continue;
			}
			String roleId = roleModel.getId();
			ClassModel targetClassModel = roleModel.getTargetClassModel();
			if (Cardinality.SINGLE == roleModel.getMaxCard()) {
				Object targetBean = BeanHelper.getBeanProperty(bean, roleModel.getPropertyName(), service);
				if (targetBean != null) {
					// Keys are gathered in a temporary map and written with setAll, so a role
					// skipped through continue roles writes none of its keys. A key whose value is
					// null skips the role; a key the target cannot read is simply left out.
					Map<String, Object> temp = new HashMap<String, Object>();
					for (AttributeModel keyAttribute : targetClassModel.getKeyAttributes()) {
						String param = getContextParameterName(roleId + "." + keyAttribute.getId());
						if (targetCtx.get(param) != null)
							continue roles;
						if (PropertyUtils.isReadable(targetBean, keyAttribute.getPropertyName())) {
							Object keyValue = BeanHelper.getBeanProperty(targetBean, keyAttribute.getPropertyName(),
									service);
							if (keyValue == null)
								continue roles;
							temp.put(param, keyValue);
						}
					}
					targetCtx.setAll(temp);
				} else if (convertEmptyRelKeyToNullParameter) {
					Map<String, Object> temp = new HashMap<String, Object>();
					for (AttributeModel keyAttribute : targetClassModel.getKeyAttributes()) {
						String param = getContextParameterName(roleId + "." + keyAttribute.getId());
						if (targetCtx.get(param) != null)
							continue roles;
						temp.put(param, "$$NULL$$");
					}
					targetCtx.setAll(temp);
				}
			} else {
				// The role property must hold a Collection here, or the cast fails.
				Collection<?> targetCollection = (Collection<?>) BeanHelper.getBeanProperty(bean,
						roleModel.getPropertyName(), service);
				if (targetCollection != null && !targetCollection.isEmpty()) {
					// Collects one value per target bean under each key parameter. For example,
					// targets with keys 7 and 9 on role "r" and key "id" end up as "s1.r.id" = [7,
					// 9].
					MultiValueMap temp = new MultiValueMap();
					for (Object targetBean : targetCollection) {
						for (AttributeModel keyAttribute : targetClassModel.getKeyAttributes()) {
							String param = getContextParameterName(roleId + "." + keyAttribute.getId());
							if (targetCtx.get(param) != null)
								continue roles;
							if (PropertyUtils.isReadable(targetBean, keyAttribute.getPropertyName())) {
								Object keyValue = BeanHelper.getBeanProperty(targetBean, keyAttribute.getPropertyName(),
										service);
								if (keyValue == null)
									continue roles;
								temp.put(param, keyValue);
							}
						}
					}
					for (Object key : temp.keySet()) {
						targetCtx.set(key, temp.getCollection(key).toArray());
					}
				} else if (convertEmptyRelKeyToNullParameter) {
					Map<String, Object> temp = new HashMap<String, Object>();
					for (AttributeModel keyAttribute : targetClassModel.getKeyAttributes()) {
						String param = getContextParameterName(roleId + "." + keyAttribute.getId());
						if (targetCtx.get(param) != null)
							continue roles;
						temp.put(param, "$$NULL$$");
					}
					targetCtx.setAll(temp);
				}
			}
		}
	}

	private boolean isPropertyReadable(Object bean, String propertyName) {
		// For a proxy, only Boolean.TRUE counts, so a null answer means not readable.
		if (PropertyUtils.isReadable(bean, propertyName)) {
			if (forceAllReadable)
				return true;
			else if (bean instanceof ClassBeanProxy)
				return Boolean.TRUE.equals(((ClassBeanProxy) bean).isPropertyReadable(propertyName));
			else
				return true;
		} else
			return false;
	}

	protected String getContextParameterName(String propertyId) {
		return new StringBuilder().append(service.getId()).append(".").append(propertyId).toString();
	}

	/**
	 * The proxy class has the bean class as superclass and implements all its interfaces plus
	 * ClassBeanProxy. It is instantiated through its no-argument constructor, and any failure is
	 * wrapped in an RTXException.
	 */
	public static Object createConvertibleClassBean(ClassModel classModel, Collection<String> readableProperties,
			RTXManager rtx) throws RTXException {
		try {
			Class<?> beanClass = classModel.getBeanClass();
			List<Class<?>> ifsList = ClassUtils.getAllInterfaces(beanClass);
			ifsList.add(ClassBeanProxy.class);
			ProxyFactory factory = new ProxyFactory();
			factory.setSuperclass(beanClass);
			factory.setInterfaces(ifsList.toArray(new Class<?>[ifsList.size()]));
			factory.setHandler(getHandlerInstance(readableProperties));
			return factory.createClass().newInstance();
		} catch (Exception e) {
			throw new RTXException("Unable to create the class-bean", e);
		}

	}

	/**
	 * Keyed by the collection itself, so equal collections share one handler; a collection used as
	 * a key must not change afterwards, or lookups by it stop matching.
	 */
	private static final Map<Collection<String>, MethodHandler> HANDLER_CACHE = Collections.synchronizedMap(new HashMap<Collection<String>, MethodHandler>());

	/**
	 * The first lookup runs without locking; the second, inside the lock, keeps two threads from
	 * creating separate handlers for the same key.
	 */
	private static MethodHandler getHandlerInstance(Collection<String> readableProperties) {
		MethodHandler handler = HANDLER_CACHE.get(readableProperties);
		if (handler == null) {
			synchronized (HANDLER_CACHE) {
				handler = HANDLER_CACHE.get(readableProperties);
				if (handler == null) {
					handler = new ClassBeanMethodHandler(readableProperties);
					HANDLER_CACHE.put(readableProperties, handler);
				}
			}
		}
		return handler;
	}

	private static class ClassBeanMethodHandler implements MethodHandler {
		private final Collection<String> readableProperties;

		private ClassBeanMethodHandler(Collection<String> readableProperties) {
			super();
			this.readableProperties = readableProperties;
		}

		@Override
		public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
			// Only calls named isPropertyReadable that have at least one argument are answered
			// here: a null or empty set means every property is readable, otherwise the first
			// argument, as a string, must be in the set. Every other call runs the superclass
			// method through proceed.
			if ("isPropertyReadable".equals(method.getName()) && !ArrayUtils.isEmpty(args)) {
				if (this.readableProperties == null || this.readableProperties.isEmpty()) {
					return Boolean.TRUE;
				} else {
					return this.readableProperties.contains(BeanHelper.asString(args[0]));
				}
			} else {
				return proceed.invoke(self, args);
			}
		}
	}

	/**
	 * Mixed into generated proxies so a converter can ask, through isPropertyReadable, whether a
	 * property should be exported.
	 */
	public interface ClassBeanProxy {
		public Boolean isPropertyReadable(String property);
	}
}
