/*
 * Compares one bean property against a plain value, not against a second bean. It converts both
 * through the same type table as BeanComparator, so filters and sorting share the conversion rules
 * and null ordering.
 */
package com.cyderex.rtx.vdb;

import java.util.Comparator;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class BeanAndValueComparator implements Comparator {
	private String property;
	private Class conversionClass;
    private boolean ignoreCase;

	public BeanAndValueComparator(String property, String type, boolean ignoreCase) {
		this.property = property;
		// An empty type means string. A null type makes equals throw.
		if(type.equals("")) {
			type = "string";
		}
		conversionClass = (Class)(BeanComparator.TYPE_CONVERSIONS.get(type));
        this.ignoreCase = ignoreCase;
	}
	
	public int compare(Object obj1, Object obj2) {
		try {
			// An unknown type leaves conversionClass null, so every comparison is equal: Eq
			// accepts all beans and Neq none.
			if(conversionClass == null) {
				return 0;
			}
			
			Object value1 = PropertyUtils.getProperty(obj1, property);
			if(value1 != null) {
				value1 = ConvertUtils.convert(value1.toString(), conversionClass);
			}
				
			// The second argument is used as the value itself, so a number or a string both go
			// through toString before conversion.
			Object value2 = obj2;
			if(value2 != null) {
				value2 = ConvertUtils.convert(value2.toString(), conversionClass);
			}
			
			if(value1 == null && value2 == null) {
				return 0;
			}
			// Nulls sort last: a null property against a non-null value gives 1.
			if(value1 == null) {
				return 1;
			}
			if(value2 == null) {
				return -1;
			}
            // Case is ignored only when both converted values are Strings, so numeric and date
            // types are unaffected.
            if(ignoreCase && value1 instanceof String && value2 instanceof String) {
                return ((String)value1).compareToIgnoreCase((String)value2);
            }
			return ((Comparable)value1).compareTo(value2);
		}
		catch (Exception e) {
			// Checked failures from property access or conversion are rethrown unchecked, keeping
			// the message or, failing that, the exception class name.
			throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e.getClass().toString());
		}
	}
}
