/*
 * Converts a value to an integer type, and when the plain integer conversion yields nothing,
 * retries through a double so that decimal text can still give a number.
 */
package com.cyderex.rtx.core;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;

public class SafeIntegerConverter implements Converter {

	public static final SafeIntegerConverter INSTANCE = new SafeIntegerConverter();

	private Converter converter = new IntegerConverter(null);

	private Converter doubleConverter = new DoubleConverter(null);

	public Object convert(Class type, Object value) {
		Object convertedValue = null;
		try {
			convertedValue = converter.convert(type, value);
		} catch (ConversionException e) {
			// fall back to the double conversion below
		}

		// A null result for non-null input means the integer converter failed; for example "3.7"
		// becomes Double 3.7 and is then handed back to the integer converter.
		if (convertedValue == null && value != null) {
			final Object doubleValue = doubleConverter.convert(Double.class,
					value);
			return converter.convert(type, doubleValue);

		}
		return convertedValue;
	}

}
