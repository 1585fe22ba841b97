/*
 * Converts a value to java.sql.Time by trying three parsers in turn: the beanutils
 * SqlTimeConverter, then a Timestamp conversion through ConvertUtils that keeps only its millis,
 * then the pattern java.util.Date.toString produces.
 */
package com.cyderex.rtx.core;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.SqlTimeConverter;

public class SafeSqlTimeConverter implements Converter {

	public static final SafeSqlTimeConverter INSTANCE = new SafeSqlTimeConverter();

	private Converter converter = new SqlTimeConverter();

	public Object convert(Class type, Object value) {
		// Null and the empty string give null without any parsing.
		if (value != null && !value.equals("")) {
			try {
				return converter.convert(type, value);
			} catch (ConversionException e) {
				try {
					Timestamp timestamp = (Timestamp) ConvertUtils.convert(
							BeanHelper.asString(value), Timestamp.class);
					return new Time(timestamp.getTime());
				} catch (ConversionException e1) {
					// e.g. Sun Mar 01 00:00:00 CET 2009
					try {
						SimpleDateFormat df = new SimpleDateFormat(
								"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
						return new Time(df.parse(BeanHelper.asString(value))
								.getTime());
					} catch (Exception e2) {
						// When both fallbacks fail, the first converter's exception is thrown, so
						// callers see that error and not the fallbacks' errors.
						throw e;
					}
				}
			}
		}
		return null;
	}

}
