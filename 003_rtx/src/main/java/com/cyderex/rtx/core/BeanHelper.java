/*
 * Wraps Commons BeanUtils reflection so that reading, writing, populating and describing bean
 * properties report their checked reflection failures as a logged RTXException. Where a getter or
 * setter itself threw, the exception it threw is logged and wrapped instead. Converters flatten
 * any value, including object or primitive arrays, into one string or object or into a new array,
 * and a static table maps model type names to Java classes. Two methods are driven by the
 * ModelService from the service's manager: updateBLOBData replaces blob reference fields on a bean
 * with loaded RTXBLOBData, and connect links two beans through a role and its inverse.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class BeanHelper {
    public static final DynaProperty[] EMPTY_DYNA_PROPERTY_ARRAY = new DynaProperty[0];
    /**
     * Maps model type names to the Java class that holds their values. It is filled once in the
     * static block and only read afterwards, through getJavaClass.
     */
    private static final Map JAVA_CLASSES = new HashMap();

	static {
		// Several textual types (blob, password, text, url) share String, "float" maps to Double,
		// and the date, time and timestamp types map to the java.sql classes.
		JAVA_CLASSES.put("blob", String.class);
		JAVA_CLASSES.put("boolean", Boolean.class);
		JAVA_CLASSES.put("date", java.sql.Date.class);
		JAVA_CLASSES.put("decimal", java.math.BigDecimal.class);
		JAVA_CLASSES.put("float", Double.class);
		JAVA_CLASSES.put("integer", Integer.class);
		JAVA_CLASSES.put("long", Long.class);
		JAVA_CLASSES.put("password", String.class);
		JAVA_CLASSES.put("string", String.class);
		JAVA_CLASSES.put("text", String.class);
		JAVA_CLASSES.put("time", java.sql.Time.class);
		JAVA_CLASSES.put("timestamp", java.sql.Timestamp.class);
		JAVA_CLASSES.put("url", String.class);
	}
	
    private BeanHelper() {
    }

    /**
     * Reads a property that may be a dotted path such as "order.items[2].name", with each segment
     * read on the value the previous one produced. Segments containing "(" use mapped access,
     * those with "[" use indexed access, and the rest use plain access. A null bean returns null
     * without touching the service.
     */
    public static final Object getBeanProperty(Object bean, String propName, RTXService service) throws RTXException {
        if (bean == null) {
            return null;
        }

        try {

            // Only a dot after the first character makes a path, so "name" and ".name" are both
            // passed whole to PropertyUtils.getProperty.
            if (propName.indexOf(".") > 0) {
                Object value = bean;
                // StringUtils.split drops empty tokens, so "a..b" walks only "a" and then "b".
                String[] props = StringUtils.split(propName, ".");
                for (int i = 0; i < props.length; i++) {
                    if (props[i].indexOf("(") != -1) {
                        value = PropertyUtils.getMappedProperty(value, props[i]);
                    } else if (props[i].indexOf("[") != -1) {
                        value = PropertyUtils.getIndexedProperty(value, props[i]);
                    } else {
                        value = PropertyUtils.getProperty(value, props[i]);
                    }
                    // A null intermediate ends the walk, so "a.b.c" with a null b returns null
                    // instead of failing on c.
                    if (value == null) {
                        return null;
                    }
                }
                return value;
            } else {
                return PropertyUtils.getProperty(bean, propName);
            }

        } catch (IllegalAccessException e) {
            service.logError("Error getting bean property: " + propName, e);
            throw new RTXException(e);
        } catch (NoSuchMethodException e) {
            service.logError("Error getting bean property: " + propName, e);
            throw new RTXException(e);
        } catch (InvocationTargetException e) {
            // InvocationTargetException only wraps what the accessor threw, so its cause is logged
            // and rethrown; the wrapper itself is kept only when it has no cause.
            Throwable t = e;
            if (e.getCause() != null) {
                t = e.getCause();
            }
            service.logError("Error getting bean property: " + propName, t);
            throw new RTXException(t);
        }
    }

    /**
     * Walks every segment but the last, as getBeanProperty does, then sets the last segment on the
     * object it reached. For example, "customer.address.city" reads customer, then address, and
     * sets city on the address. If any value on the way is null, the call returns without setting
     * anything or logging.
     */
    public static final void setBeanProperty(Object bean, String propName, Object propValue, RTXService service)
            throws RTXException {
        try {

            if (propName.indexOf(".") > 0) {
                String[] props = StringUtils.split(propName, ".");
                for (int i = 0; i < props.length - 1; i++) {
                    if (bean == null) {
                        return;
                    }
                    if (props[i].indexOf("(") != -1) {
                        bean = PropertyUtils.getMappedProperty(bean, props[i]);
                    } else if (props[i].indexOf("[") != -1) {
                        bean = PropertyUtils.getIndexedProperty(bean, props[i]);
                    } else {
                        bean = PropertyUtils.getProperty(bean, props[i]);
                    }
                }
                if (bean == null) {
                    return;
                }
                // propName is reassigned here, so error messages below name only the final segment
                // and not the full path.
                propName = props[props.length - 1];
            }

            PropertyUtils.setProperty(bean, propName, propValue);

        } catch (IllegalAccessException e) {
            service.logError("Error setting bean property: " + propName, e);
            throw new RTXException(e);
        } catch (NoSuchMethodException e) {
            service.logError("Error setting bean property: " + propName, e);
            throw new RTXException(e);
        } catch (InvocationTargetException e) {
            Throwable t = e;
            if (e.getCause() != null) {
                t = e.getCause();
            }
            service.logError("Error setting bean property: " + propName, t);
            throw new RTXException(t);
        }
    }

	/**
	 * Copies each map entry to the bean property with the same name, and BeanUtils.populate
	 * converts values to the property's type. BeanUtils.populate does not declare
	 * NoSuchMethodException, which is why it is not caught here.
	 */
	public static void populateBean(Object bean, Map properties, RTXService service) throws RTXException {
		try {
			BeanUtils.populate(bean, properties);
		} catch (IllegalAccessException e) {
			service.logError("Error setting bean properties", e);
			throw new RTXException(e);
		} catch (InvocationTargetException e) {
			Throwable t = e;
			if (e.getCause() != null) {
				t = e.getCause();
			}
			service.logError("Error setting bean properties", t);
			throw new RTXException(t);
		}
	}
	
	/**
	 * Returns each property value as its own object, while describeBeanAsStrings below returns
	 * BeanUtils.describe output, where every value is converted to a String. Both handle errors
	 * the same way.
	 */
	public static Map describeBean(Object bean, RTXService service) throws RTXException {
		try {
			return PropertyUtils.describe(bean);
		} catch (NoSuchMethodException e) {
			service.logError("Error reading bean properties", e);
			throw new RTXException(e);
		} catch (IllegalAccessException e) {
			service.logError("Error reading bean properties", e);
			throw new RTXException(e);
		} catch (InvocationTargetException e) {
			Throwable t = e;
			if (e.getCause() != null) {
				t = e.getCause();
			}
			service.logError("Error reading bean properties", t);
			throw new RTXException(t);
		}
	}
	
	public static Map describeBeanAsStrings(Object bean, RTXService service) throws RTXException {
		try {
			return BeanUtils.describe(bean);
		} catch (NoSuchMethodException e) {
			service.logError("Error reading bean properties", e);
			throw new RTXException(e);
		} catch (IllegalAccessException e) {
			service.logError("Error reading bean properties", e);
			throw new RTXException(e);
		} catch (InvocationTargetException e) {
			Throwable t = e;
			if (e.getCause() != null) {
				t = e.getCause();
			}
			service.logError("Error reading bean properties", t);
			throw new RTXException(t);
		}
	}
	
    public static final Class getClass(String name, RTXService service) throws RTXException {
        try {
            // Loads and initializes the class through the calling thread's context class loader,
            // so what resolves depends on that loader, not on the one that loaded BeanHelper.
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            service.logError("Error creating class", e);
            throw new RTXException(e);
        }
    }

    /**
     * Requires an accessible no-argument constructor. Failures to instantiate, for example an
     * abstract class or an interface, are logged and wrapped.
     */
    public static final Object newInstance(Class clazz, RTXService service) throws RTXException {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            service.logError("Error creating object", e);
            throw new RTXException(e);
        } catch (IllegalAccessException e) {
            service.logError("Error creating object", e);
            throw new RTXException(e);
        }
    }

    /**
     * Collapses a value to one string: an array of either kind gives its first element's toString.
     * For example, new int[]{7, 8} yields "7", while an empty array or a null first element yields
     * null.
     */
    public static final String asString(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof Object[]) {
            if (((Object[]) obj).length > 0) {
                obj = ((Object[]) obj)[0];
                return obj != null ? obj.toString() : null;
            } else {
                return null;
            }
        } else if (obj.getClass().isArray()) {
            if (Array.getLength(obj) > 0) {
                obj = Array.get(obj, 0);
                return obj != null ? obj.toString() : null;
            } else {
                return null;
            }
        } else {
            return obj.toString();
        }
    }

    /**
     * Keeps every element: null becomes the shared empty array, and a single value becomes a
     * one-element array. Each array element is converted with toString and null elements stay
     * null, so new long[]{1, 2} gives {"1", "2"}.
     */
    public static final String[] asStringArray(Object obj) {
        if (obj == null) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        } else if (obj instanceof String) {
            return new String[] { (String) obj };
        } else if (obj instanceof Object[]) {
            int length = ((Object[]) obj).length;
            String[] result = new String[length];
            for (int i = 0; i < length; i++) {
                Object value = ((Object[]) obj)[i];
                result[i] = value != null ? value.toString() : null;
            }
            return result;
        } else if (obj.getClass().isArray()) {
            String[] result = new String[Array.getLength(obj)];
            for (int i = 0; i < result.length; i++) {
                Object value = Array.get(obj, i);
                result[i] = value != null ? value.toString() : null;
            }
            return result;
        } else {
            return new String[] { obj.toString() };
        }
    }

    /**
     * Works like asString without conversion: it returns the first array element (boxed for
     * primitives), null for null or an empty array, or otherwise the value itself.
     */
    public static final Object asObject(Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof Object[]) {
            if (((Object[]) obj).length > 0) {
                return ((Object[]) obj)[0];
            } else {
                return null;
            }
        } else if (obj.getClass().isArray()) {
            if (Array.getLength(obj) > 0) {
                return Array.get(obj, 0);
            } else {
                return null;
            }
        } else {
            return obj;
        }
    }

    /**
     * Non-null input always produces a new Object[], with primitive elements boxed, so changing
     * the result leaves the input untouched. Null returns the shared empty constant, and a
     * non-array is wrapped as a one-element array.
     */
    public static final Object[] asObjectArray(Object obj) {
        if (obj == null) {
            return ArrayUtils.EMPTY_OBJECT_ARRAY;
        } else if (obj instanceof Object[]) {
            int length = ((Object[]) obj).length;
            Object[] result = new Object[length];
            for (int i = 0; i < length; i++) {
                result[i] = ((Object[]) obj)[i];
            }
            return result;
        } else if (obj.getClass().isArray()) {
            Object[] result = new Object[Array.getLength(obj)];
            for (int i = 0; i < result.length; i++) {
                result[i] = Array.get(obj, i);
            }
            return result;
        } else {
            return new Object[] { obj };
        }
    }

	/**
	 * Only null or a zero-length Object[] counts, so an empty primitive array and any non-array
	 * both return false.
	 */
	public static boolean isNullOrEmptyArray(Object object) {
		if (object == null) {
			return true;
		} else if (object instanceof Object[]) {
			if (((Object[]) object).length == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Tests the value as asString renders it, so an empty array, or one whose first element is
	 * null or blank, counts as empty; for example, new String[]{" ", "x"} returns true.
	 */
	public static boolean isNullOrEmptyString(Object object) {
		if (object == null) {
			return true;
		}
		return StringUtils.isBlank(asString(object));
	}

	/**
	 * Gives the count asStringArray or asObjectArray would yield: 0 for null, the length for
	 * arrays of either kind, and 1 for a single value.
	 */
	public static final int getLengthAsArray(Object obj) {
        if (obj == null) {
        	return 0;
        } else if (obj instanceof Object[]) {
            return ((Object[]) obj).length;
        } else if (obj.getClass().isArray()) {
            return Array.getLength(obj);
        } else {
            return 1;
        }
    }

    /**
     * The lookup uses the exact, case-sensitive name. Any name not in the table, including null,
     * throws IllegalArgumentException.
     */
    public static final Class getJavaClass(String type) throws IllegalArgumentException {
        Class clazz = (Class) JAVA_CLASSES.get(type);
        if (clazz == null) {
        	throw new IllegalArgumentException("Not a valid WebML type: " + type);
        }
        return clazz;
    }

	public static final RTXBLOBData asRTXBlobData(Object object, RTXManager mgr) throws RTXException {
		return BLOBHelper.getRTXBLOBData(object, mgr);
	}
	
	/**
	 * Turns rows into columns: for each field name it builds one Object[] holding that field's
	 * value from every row, in row order. With fields ["a", "b"] and rows x(a=1, b=2) and y(a=3,
	 * b=4), the result is [{1, 3}, {2, 4}]. A row that is itself an array supplies its j-th
	 * element for the j-th field by position. The result always has one entry per field, and these
	 * are empty arrays for null or empty input.
	 */
	public static List toArrays(List fields, Object object, RTXService service) throws RTXException {
		List result = new ArrayList();
		if (object == null) {
			for (int i = 0; i < fields.size(); i++) {
				result.add(new Object[] {});
			}
			return result;
		} else if (object.getClass().isArray()) {
			Object[] array = (Object[]) object;
			if (ArrayUtils.isEmpty(array)) {
				for (int i = 0; i < fields.size(); i++) {
					result.add(new Object[] {});
				}
				return result;
			} else {
				List[] temp = new List[fields.size()];
				for (int i = 0; i < temp.length; i++) {
					temp[i] = new ArrayList(array.length);
				}
				// Rows form the outer loop so that each column fills in row order. A null row adds
				// null to every column, because getBeanProperty returns null for a null bean.
				for (int i = 0; i < array.length; i++) {
					for (int j = 0; j < fields.size(); j++) {
						String fieldName = (String) fields.get(j);
						if (array[i] != null && array[i].getClass().isArray()) {
							temp[j].add(((Object[]) array[i])[j]);
						} else {
							temp[j].add(BeanHelper.getBeanProperty(array[i], fieldName, service));
						}
					}
				}
				for (int i = 0; i < temp.length; i++) {
					result.add(temp[i].toArray());
				}
				return result;
			}
		} else {
			// A single non-array object gives each field a one-element array holding its property
			// value.
			for (int i = 0; i < fields.size(); i++) {
				String fieldName = (String) fields.get(i);
				if (object.getClass().isArray()) {
					result.add(new Object[] { ((Object[]) object)[i] });
				} else {
					result.add(new Object[] { BeanHelper.getBeanProperty(object, fieldName, service) });
				}
			}
			return result;
		}
	}
	
	/**
	 * Returns one value per name, in the order of fieldNames, and dotted paths are allowed. A null
	 * bean gives a list of nulls.
	 */
	public static List getBeanProperties(Object bean, List fieldNames, RTXService service) throws RTXException {
		List props = new ArrayList(fieldNames.size());
		for (Iterator i = fieldNames.iterator(); i.hasNext();) {
			props.add(BeanHelper.getBeanProperty(bean, (String) i.next(), service));
		}
		return props;
	}

	/**
	 * Unlike getBeanProperties, a null bean returns null rather than a map, and duplicate names
	 * collapse into one entry.
	 */
	public static Map getBeanPropertiesMap(Object bean, List fieldNames, RTXService service) throws RTXException {
		if (bean == null) {
			return null;
		}
		Map result = new HashMap();
		for (Iterator iter = fieldNames.iterator(); iter.hasNext();) {
			String fieldName = (String) iter.next();
			result.put(fieldName, BeanHelper.getBeanProperty(bean, fieldName, service));
		}
		return result;
	}
	
	/**
	 * For each blob attribute of the entity, reads the reference string from its ref field and
	 * sets the attribute's own field to the loaded RTXBLOBData, or to null when the reference is
	 * blank. Attributes whose storageType is "database" are loaded together with the entity's key
	 * values.
	 */
	public static void updateBLOBData(String entityId, Object bean, RTXService service) throws RTXException {
		RTXManager mgr = service.getManager();
		ModelService ms = mgr.getModelService();
		
		List attributes = ms.getBLOBAttributes(entityId);
		if (attributes.isEmpty()) {
			return;
		}
			
		// Key values are collected at most once per call, and only when a database-stored
		// attribute has a non-blank reference; they are then reused for every later such
		// attribute. The map is keyed by key attribute id, not by field name.
		Map keyValues = null;
		for (Iterator iter = attributes.iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			
			// Derived attributes are skipped entirely, so their field keeps its current value.
			if ("true".equals(ms.getAttributeProperty(attrId, "derived"))) {
				continue;
			}
			
			String propName = ms.getAttributeFieldName(attrId);
			String refFieldName = ms.getBLOBRefFieldName(attrId);
			
			String blobRef = BeanHelper.asString(BeanHelper.getBeanProperty(bean, refFieldName, service));
			
			if (StringUtils.isBlank(blobRef)) {
				setBeanProperty(bean, propName, null, service);
				continue;
			}
			
			RTXBLOBData blobData = null;
			if ("database".equals(ms.getAttributeProperty(attrId, "storageType"))) {
				if (keyValues == null) {
					keyValues = new HashMap();
					for (Iterator i = ms.getKeyAttributeIds(entityId).iterator(); i.hasNext();) {
						String keyattr = (String) i.next(); 
						String keyFieldName = ms.getAttributeFieldName(keyattr);
						keyValues.put(keyattr, getBeanProperty(bean, keyFieldName, service));
					}
				}
				blobData = BLOBHelper.getRTXBLOBData(blobRef, attrId, keyValues, mgr);
			} else {
				blobData = BLOBHelper.getRTXBLOBData(blobRef, mgr);
			}
			setBeanProperty(bean, propName, blobData, service);
		}
	}

	/**
	 * Links source to target through roleId, and target back to source through the inverse role,
	 * so both beans refer to each other. On a side whose role has maxCard "many", the other bean
	 * is added to the collection its getter returns, so that collection must already exist and
	 * accept additions. Otherwise, the single-valued property is set and replaces any earlier
	 * value.
	 */
	public static void connect(Object source, Object target, String roleId, RTXService service) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		
		{
			String propName = ms.getRoleFieldName(roleId);
			if ("many".equals(ms.getRoleProperty(roleId, "maxCard"))) {
				Collection children = (Collection) BeanHelper.getBeanProperty(source, propName, service);
				children.add(target);
			} else {
				BeanHelper.setBeanProperty(source, propName, target, service);
			}
		}
		
		{
			// The back-reference field comes from the inverse role's field name, and its
			// cardinality comes from the inverse role's own maxCard.
			String inverseRoleId = ms.getInverseRoleId(roleId);
			String inversePropName = ms.getRoleFieldName(inverseRoleId);
			if ("many".equals(ms.getRoleProperty(inverseRoleId, "maxCard"))) {
				Collection parents = (Collection) BeanHelper.getBeanProperty(target, inversePropName, service);
				parents.add(source);
			} else {
				BeanHelper.setBeanProperty(target, inversePropName, source, service);
			}
		}
	}

}
