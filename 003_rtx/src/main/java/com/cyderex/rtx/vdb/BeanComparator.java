/*
 * Compares two beans by one named property after converting both values to the Java class
 * registered for a type name. The static TYPE_CONVERSIONS table is also read by
 * BeanAndValueComparator, so the same type names drive both sorting and filtering. Converting
 * before comparing makes textual data order by its declared type.
 */
package com.cyderex.rtx.vdb;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class BeanComparator implements Comparator {

	/**
	 * Maps type names to target classes. Names absent from the map make the comparators treat all
	 * values as equal. "boolean" maps to String, so "false" sorts before "true".
	 */
	public static final Map TYPE_CONVERSIONS;

    static {
        TYPE_CONVERSIONS = new HashMap();
        TYPE_CONVERSIONS.put("blob", String.class);
        TYPE_CONVERSIONS.put("boolean", String.class);
        TYPE_CONVERSIONS.put("date", java.sql.Date.class);
        TYPE_CONVERSIONS.put("decimal", java.math.BigDecimal.class);
        TYPE_CONVERSIONS.put("float", Double.class);
        TYPE_CONVERSIONS.put("integer", Integer.class);
        TYPE_CONVERSIONS.put("password", String.class);
        TYPE_CONVERSIONS.put("string", String.class);
        TYPE_CONVERSIONS.put("text", String.class);
        TYPE_CONVERSIONS.put("time", java.sql.Time.class);
        TYPE_CONVERSIONS.put("timestamp", java.sql.Timestamp.class);
        TYPE_CONVERSIONS.put("url", String.class);
    }

	private String property;
	private Class conversionClass;

	/**
	 * Calling this static method only forces class initialization, which fills TYPE_CONVERSIONS.
	 */
	public static void init() {
	}

	public BeanComparator(String property, String type) {
		this.property = property;
		if(type.equals("")) {
			type = "string";
		}
		conversionClass = (Class)(TYPE_CONVERSIONS.get(type));
	}
	
	public int compare(Object obj1, Object obj2) {
		try {
			if(conversionClass == null) {
				return 0;
			}
			
			Object value1 = PropertyUtils.getProperty(obj1, property);
			if(value1 != null) {
				// Conversion goes through toString, so with type "integer" the values "10" and "9"
				// compare as 10 > 9, while with "string" "10" sorts before "9".
				value1 = ConvertUtils.convert(value1.toString(), conversionClass);
			}
				
			Object value2 = PropertyUtils.getProperty(obj2, property);
			if(value2 != null) {
				value2 = ConvertUtils.convert(value2.toString(), conversionClass);
			}
			
			if(value1 == null && value2 == null) {
				return 0;
			}
			// Beans with a null property sort after all others, and two nulls are equal.
			if(value1 == null) {
				return 1;
			}
			if(value2 == null) {
				return -1;
			}
			// Both values are instances of conversionClass here, so compareTo receives its own
			// type.
			return ((Comparable)value1).compareTo(value2);
		}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e.getClass().toString());
		}
	}
}
