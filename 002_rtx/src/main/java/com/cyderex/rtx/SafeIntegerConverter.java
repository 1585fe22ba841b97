package com.cyderex.rtx;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;

/**
 * Integer converter that also accepts decimal input by going through Double, so 3.7 becomes 3
 * (truncated, not rounded).
 */
public class SafeIntegerConverter implements Converter {

  public static final SafeIntegerConverter INSTANCE = new SafeIntegerConverter();

  /**
   * A null default makes a failed conversion yield null, which triggers the Double fallback below.
   */
  private Converter converter = new IntegerConverter(null);

  private Converter doubleConverter = new DoubleConverter(null);

  @Override
  public Object convert(Class type, Object value) {
    Object convertedValue = null;
    try {
      convertedValue = converter.convert(type, value);
    } catch (ConversionException e) {
      // do nothing
    }

    if (convertedValue == null && value != null) {
      // if the value can be converted to double then
      // try to convert it to int
      // this is needed if the value represents a float
      Object doubleValue = doubleConverter.convert(Double.class, value);
      return converter.convert(type, doubleValue);
    }

    return convertedValue;
  }

}
