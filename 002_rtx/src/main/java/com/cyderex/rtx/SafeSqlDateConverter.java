/*
 * Converts a value to java.sql.Date by trying, in turn, the beanutils SqlDateConverter, then the
 * text read as a Timestamp through ConvertUtils, keeping its milliseconds, then the US-locale
 * pattern that java.util.Date.toString prints.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.beans.BeanHelper;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.SqlDateConverter;

public class SafeSqlDateConverter implements Converter {

  public static final SafeSqlDateConverter INSTANCE = new SafeSqlDateConverter();

  private Converter converter = new SqlDateConverter();

  @SuppressWarnings("unchecked")
  @Override
  public Object convert(Class type, Object value) {
    // Only null or the exact empty string gives null; spaces still reach the converters.
    if (value == null || value.equals("")) {
      return null;
    }
    try {
      return converter.convert(type, value);
    } catch (ConversionException e) {
      try {
        Timestamp timestamp = (Timestamp) ConvertUtils.convert(
            BeanHelper.asString(value), Timestamp.class);
        return new Date(timestamp.getTime());
      } catch (ConversionException e1) {
        try {
          SimpleDateFormat df = new SimpleDateFormat(
              "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
          return new Date(df.parse(BeanHelper.asString(value)).getTime());
        } catch (Exception ex) {
          // When every fallback fails, the first converter's exception is rethrown, not the later
          // ones.
          throw e;
        }
      }
    }
  }

}
