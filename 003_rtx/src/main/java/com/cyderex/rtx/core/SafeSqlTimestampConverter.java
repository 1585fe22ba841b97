/*
 * Converts a value to java.sql.Timestamp with the beanutils SqlTimestampConverter, padding
 * date-only text first, and falls back to the pattern java.util.Date.toString produces when that
 * conversion fails.
 */
package com.cyderex.rtx.core;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;

public class SafeSqlTimestampConverter implements Converter {

	public static final SafeSqlTimestampConverter INSTANCE = new SafeSqlTimestampConverter();

	private Converter converter = new SqlTimestampConverter();

	public Object convert(Class type, Object value) {
		if (value != null && !value.equals("")) {
			Object converted = null;
			try {
				// Text with no space is taken as a bare date: "2009-03-01" is sent as "2009-03-01
				// 00:00:00.000", so the converter gets the time part it expects.
				if (value.toString().indexOf(' ') == -1) {
					//this value is a date, we must be sure to have at least 
					//hours, minutes and seconds.
					converted = converter.convert(type, value
							.toString() + " 00:00:00.000");
				} else {
					converted = converter.convert(type, value);
				}
			} catch (ConversionException e) {
				// e.g. Sun Mar 01 00:00:00 CET 2009
				try {
					SimpleDateFormat df = new SimpleDateFormat(
							"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
					return new Timestamp(df.parse(BeanHelper.asString(value))
							.getTime());
				} catch (Exception e1) {
					// If the fallback pattern also fails, the original conversion exception is
					// rethrown.
					throw e;
				}
			}
			return converted;
		}
		return null;
	}

}
