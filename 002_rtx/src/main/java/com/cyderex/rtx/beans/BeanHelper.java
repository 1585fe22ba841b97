package com.cyderex.rtx.beans;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Utility methods for handling web components (services, pages, visual units)
 * and hypertext. This class is smart enough to handle the cases in which a
 * given property contains an array of values instead of a single value.
 */
public class BeanHelper {
	/**
	 * Private constructor
	 */
	private BeanHelper() {
	}

	/**
	 * Reads a bean property.
	 * 
	 * @param bean the bean object.
	 * @param propName the name of a property of <code>bean</code>.
	 * @param service the service.
	 * @return the property value
	 * @throws RTXException
	 */
	public static final Object getBeanProperty(Object bean, String propName, Service service) throws RTXException {
		// A null bean gives null before the property path is looked at.
		if (bean == null)
			return null;
		try {
			// Each dot-separated segment is read from the value the previous one returned. Empty
			// segments are dropped, so "a..b" walks like "a.b".
			for (String prop: StringUtils.split(propName, ".")) {
				// A null value partway along the path ends the walk with null rather than an
				// exception.
				if (bean == null)
					return null;
				// Mapped form "name(key)". On a Map, "attrs(color)" first takes map.get("attrs")
				// and then looks up "color" in that value. On other beans the whole segment goes
				// to PropertyUtils, which parses the parentheses itself.
				if (prop.indexOf("(") >= 0) {
					if (bean instanceof Map) {
						bean = ((Map<?, ?>) bean).get(StringUtils.substringBefore(prop, "("));
						prop = StringUtils.substringBetween(prop, "(", ")");
					}
					if (bean instanceof Map) {
						bean = ((Map<?, ?>) bean).get(prop);
					} else if (bean != null) {
						bean = PropertyUtils.getMappedProperty(bean, prop);
					}
				} else if (prop.indexOf("[") >= 0) {
					// Indexed form "name[i]". On a Map, "rows[2]" takes map.get("rows") and then
					// its element 2 through CollectionUtils.get. A missing or non-numeric index
					// becomes 0.
					if (bean instanceof Map) {
						bean = ((Map<?, ?>) bean).get(StringUtils.substringBefore(prop, "["));
						int index = NumberUtils.toInt(StringUtils.substringBetween(prop, "[", "]"));
						if (bean != null)
							bean = CollectionUtils.get(bean, index);
					} else {
						bean = PropertyUtils.getIndexedProperty(bean, prop);
					}
				} else {
					bean = PropertyUtils.getProperty(bean, prop);
				}
			}
			return bean;
		} catch (IllegalAccessException e) {
			throw new RTXException(e);
		} catch (NoSuchMethodException e) {
			throw new RTXException(e);
		} catch (InvocationTargetException e) {
			// The reflective wrapper is unwrapped so the RTXException carries the exception thrown
			// by the getter itself.
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			throw new RTXException(t);
		}
	}

	/**
	 * 
	 * Updates a bean property.
	 * 
	 * @param bean the bean object.
	 * @param propName the name of a property of <code>bean</code>.
	 * @param propValue the property value
	 * @param service the service.
	 * @throws RTXException
	 */
	public static final void setBeanProperty(Object bean, String propName, Object propValue, Service service)
			throws RTXException {
		try {
			// Only a dot after the first character makes this a path. A name with no dot, or with
			// a leading dot, is handed whole to setProperty.
			if (propName.indexOf(".") > 0) {
				String[] props = StringUtils.split(propName, ".");
				// Walks every segment but the last, which is the one that gets set. For
				// "address.city", the address is read and city is set on it. Unlike
				// getBeanProperty, Maps get no special handling here.
				for (int i = 0; i < props.length - 1; i++) {
					// A null intermediate value makes the whole set a silent no-op.
					if (bean == null)
						return;
					if (props[i].indexOf("(") != -1)
						bean = PropertyUtils.getMappedProperty(bean, props[i]);
					else if (props[i].indexOf("[") != -1)
						bean = PropertyUtils.getIndexedProperty(bean, props[i]);
					else
						bean = PropertyUtils.getProperty(bean, props[i]);
				}
				if (bean == null)
					return;
				propName = props[props.length - 1];
			}
			PropertyUtils.setProperty(bean, propName, propValue);
		} catch (IllegalAccessException e) {
			throw new RTXException(e);
		} catch (NoSuchMethodException e) {
			throw new RTXException(e);
		} catch (InvocationTargetException e) {
			Throwable t = e;
			// The getter's or setter's own exception is rethrown, not the reflective wrapper.
			if (e.getCause() != null)
				t = e.getCause();
			throw new RTXException(t);
		}
	}

	/**
	 * 
	 * Exposes all the readable properties of a bean.
	 * 
	 * @param bean the bean object.
	 * @param service the service.
	 * @return the map of bean properties.
	 * @throws RTXException
	 */
	public static Map<String, Object> describeBean(Object bean, Service service) throws RTXException {
		try {
			return PropertyUtils.describe(bean);
		} catch (NoSuchMethodException e) {
			throw new RTXException(e);
		} catch (IllegalAccessException e) {
			throw new RTXException(e);
		} catch (InvocationTargetException e) {
			Throwable t = e;
			if (e.getCause() != null)
				t = e.getCause();
			throw new RTXException(t);
		}
	}

	/**
	 * Creates an instance of a class.
	 * 
	 * @param clazz the class.
	 * @param service the service.
	 * @return a new instance of <code>clazz</code>.
	 * @throws RTXException
	 */
	public static final Object newInstance(Class<?> clazz, Service service) throws RTXException {
		try {
			// Class.newInstance needs an accessible no-argument constructor.
			return clazz.newInstance();
		} catch (InstantiationException e) {
			throw new RTXException(e);
		} catch (IllegalAccessException e) {
			throw new RTXException(e);
		}
	}

	/**
	 * Returns the first element of an object as string.
	 * 
	 * @param obj the object.
	 * @return the string value of the first element of <code>obj</code>.
	 */
	public static final String asString(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof String)
			return (String) obj;
		// Object arrays are checked before the generic isArray test, which would also match them,
		// so reflection is only used for primitive arrays.
		if (obj instanceof Object[]) {
			if (((Object[]) obj).length > 0) {
				obj = ((Object[]) obj)[0];
				return obj != null ? obj.toString() : null;
			}
			// An empty array gives null, the same as a null element in first position.
			return null;
		}
		if (obj.getClass().isArray()) {
			if (Array.getLength(obj) > 0) {
				obj = Array.get(obj, 0);
				return obj != null ? obj.toString() : null;
			}
			return null;
		}
		return obj.toString();
	}

	/**
	 * Return the object as array of strings. If the object it is not an array
	 * its string representation is returned in a single value array.
	 * 
	 * @param obj the object.
	 * @return the object as array of strings.
	 */
	public static final String[] asStringArray(Object obj) {
		// Null gives an empty array, never null. Null elements stay null in the result.
		if (obj == null)
			return ArrayUtils.EMPTY_STRING_ARRAY;
		if (obj instanceof String)
			return new String[] { (String) obj };
		if (obj instanceof Object[]) {
			String[] ret = new String[((Object[]) obj).length];
			for (int i = 0; i < ret.length; i++) {
				Object value = ((Object[]) obj)[i];
				ret[i] = value != null ? value.toString() : null;
			}
			return ret;
		}
		if (obj.getClass().isArray()) {
			String[] ret = new String[Array.getLength(obj)];
			for (int i = 0; i < ret.length; i++) {
				Object value = Array.get(obj, i);
				ret[i] = value != null ? value.toString() : null;
			}
			return ret;
		}
		return new String[] { obj.toString() };
	}

	/**
	 * Returns the object as single object. If the object is an array the first
	 * value is returned, if the object is a single value itself is returned.
	 * 
	 * @param obj the object
	 * @return the first value of the given <code>obj</code> or
	 *         <code>obj itself</code> if this is not an array
	 */
	public static final Object asObject(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Object[]) {
			if (((Object[]) obj).length > 0)
				return ((Object[]) obj)[0];
			else
				return null;
		}
		// Primitive arrays yield their first element boxed by Array.get.
		if (obj.getClass().isArray()) {
			if (Array.getLength(obj) > 0)
				return Array.get(obj, 0);
			else
				return null;
		}
		return obj;
	}

	/**
	 * Returns the object as array of objects. If the object it is not an array
	 * the object itself is returned in a single value array.
	 * 
	 * @param obj the object
	 * @return the array-based representation of <code>obj</code>
	 */
	public static final Object[] asObjectArray(Object obj) {
		return asArray(obj, Object.class);
	}

	/**
	 * Returns the object as array of instances of a given class. If the object
	 * it is not an array its representation is returned in a single value array.
	 * 
	 * @param obj the object
	 * @param componentType the component type of the returned array
	 * @return the array-based representation of object
	 */
	public static final <T> T[] asArray(Object obj, Class<T> componentType) {
		// Null gives a zero-length array of componentType, not null.
		if (obj == null) {
			@SuppressWarnings("unchecked")
			T[] ret = (T[]) Array.newInstance(componentType, 0);
			return ret;
		}
		if (obj instanceof Object[]) {
			int length = ((Object[]) obj).length;
			@SuppressWarnings("unchecked")
			T[] ret = (T[]) Array.newInstance(componentType, length);
			for (int i = 0; i < length; i++) {
				// Each element is cast with componentType.cast, so an element of another type
				// throws ClassCastException.
				ret[i] = componentType.cast(((Object[]) obj)[i]);
			}
			return ret;
		}
		if (obj.getClass().isArray()) {
			@SuppressWarnings("unchecked")
			T[] ret = (T[]) Array.newInstance(componentType, Array.getLength(obj));
			for (int i = 0; i < ret.length; i++) {
				// Array.get boxes primitive elements. For an int[], componentType must be Integer,
				// Number or Object.
				ret[i] = componentType.cast(Array.get(obj, i));
			}
			return ret;
		}
		@SuppressWarnings("unchecked")
		T[] result = (T[]) Array.newInstance(componentType, 1);
		result[0] = componentType.cast(obj);
		return result;
	}

	/**
	 * Checks whether the given object is null or an empty object array
	 * 
	 * @param value the object
	 * @return whether the object is null or empty
	 */
	public static boolean isNullOrEmptyArray(Object value) {
		if (value == null) {
			return true;
		}
		// Only Object arrays are inspected. A zero-length primitive array is reported as not
		// empty.
		if (value instanceof Object[]) {
			if (((Object[]) value).length == 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks whether the given object is null or its first element, as string,
	 * is blank.
	 * 
	 * @param value the object
	 * @return whether the object is null or blank
	 */
	public static boolean isNullOrEmptyString(Object value) {
		if (value == null) {
			return true;
		}
		// Only the first element of an array is examined. {"", "x"} counts as empty, and so does
		// an empty array.
		return StringUtils.isBlank(asString(value));
	}

	/**
	 * Returns the length of the object interpreted as array.
	 * 
	 * @param obj the object
	 * @return the number of elements in <code>obj</code>
	 */
	public static final int getLengthAsArray(Object obj) {
		// Null counts as zero elements and any non-array value as one.
		if (obj == null) {
			return 0;
		} else if (obj instanceof Object[])
			return ((Object[]) obj).length;
		else if (obj.getClass().isArray())
			return Array.getLength(obj);
		else
			return 1;
	}

	/**
	 * 
	 * Converts the bean list into a list of arrays of values, one array for each
	 * property. Array elements follow the bean list order.
	 * 
	 * @param props the list of properties to extract
	 * @param object the bean list
	 * @param service the service
	 * @return the list of arrays of values
	 * @throws RTXException
	 */
	public static List<Object[]> toArrays(List<String> props, Object object, Service service) throws RTXException {
		// The result always holds one array per entry of props, in props order. Beans
		// [{a=1,b=2},{a=3,b=4}] with props [a,b] give [[1,3],[2,4]].
		List<Object[]> ret = new ArrayList<Object[]>();
		// Null input still yields props.size() empty arrays, so callers can index by property
		// position.
		if (object == null) {
			for (int i = 0; i < props.size(); i++) {
				ret.add(new Object[0]);
			}
			return ret;
		}

		if (object.getClass().isArray()) {
			// The array must be an Object array.
			Object[] array = (Object[]) object;
			if (ArrayUtils.isEmpty(array)) {
				for (int i = 0; i < props.size(); i++) {
					ret.add(new Object[0]);
				}
				return ret;
			}
			List<Object>[] temp = new List[props.size()];
			for (int i = 0; i < temp.length; i++) {
				temp[i] = new ArrayList<Object>(array.length);
			}
			for (int i = 0; i < array.length; i++) {
				for (int j = 0; j < props.size(); j++) {
					String prop = props.get(j);
					// An element that is itself an array is read positionally: its j-th entry goes
					// to the j-th property. Such a row needs at least props.size() entries.
					if (array[i] != null && array[i].getClass().isArray()) {
						temp[j].add(((Object[]) array[i])[j]);
					} else {
						Object value = getBeanProperty(array[i], prop, service);
						temp[j].add(value);
					}
				}
			}
			for (int i = 0; i < temp.length; i++) {
				ret.add(temp[i].toArray());
			}
		} else {
			// A single non-array bean gives one-element arrays, one per property.
			for (int i = 0; i < props.size(); i++) {
				String prop = props.get(i);
				if (object.getClass().isArray())
					ret.add(new Object[] { ((Object[]) object)[i] });
				else
					ret.add(new Object[] { getBeanProperty(object, prop, service) });
			}
		}
		return ret;
	}

	/**
	 * Connects two different objects via the association role <code>roleId</code>.
	 * 
	 * @param source the source object.
	 * @param target the target object.
	 * @param roleId the role id
	 * @param service the service
	 * @throws RTXException
	 */
	public static void connect(Object source, Object target, String roleId, Service service) throws RTXException {
		DomainModel domainModel = service.getManager().getModelService().getDomainModel();
		AssociationRoleModel role = domainModel.getAssociationRoleModel(roleId);
		// A multi-valued side is changed by adding to the collection returned by its getter, so
		// that getter must return a non-null, modifiable collection.
		if (Cardinality.MULTIPLE == role.getMaxCard())
			((Collection) getBeanProperty(source, role.getPropertyName(), service)).add(target);
		else
			setBeanProperty(source, role.getPropertyName(), target, service);
		// The inverse role is updated so both ends of the association stay consistent. The source
		// side has already changed if this part throws.
		role = role.getInverseRole();
		if (Cardinality.MULTIPLE == role.getMaxCard())
			((Collection) getBeanProperty(target, role.getPropertyName(), service)).add(source);
		else
			setBeanProperty(target, role.getPropertyName(), source, service);
	}
}
