/*
 * Converts a value to java.sql.Timestamp with the beanutils SqlTimestampConverter, falling back to
 * the US-locale pattern that java.util.Date.toString prints; null or the exact empty string gives
 * null.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.beans.BeanHelper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;

public class SafeSqlTimestampConverter implements Converter {

  public static final SafeSqlTimestampConverter INSTANCE = new SafeSqlTimestampConverter();

  private Converter converter = new SqlTimestampConverter();

  @SuppressWarnings("unchecked")
  @Override
  public Object convert(Class type, Object value) {
    if (value == null || value.equals("")) {
      return null;
    }
    try {
      // Text with no space is taken as date-only, so " 00:00:00.000" is appended and it converts
      // to midnight of that day; text containing a space goes to the converter unchanged.
      if (value.toString().indexOf(' ') == -1) {
        // if the value textual representation is a date without time string, we
        // append midnight 00:00:00.000 so that the string can be converted to a
        // timestamp
        return converter.convert(type, value.toString() + " 00:00:00.000");
      }
      return converter.convert(type, value);
    } catch (ConversionException e) {
      try {
        SimpleDateFormat df = new SimpleDateFormat(
            "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        return new Timestamp(df.parse(BeanHelper.asString(value)).getTime());
      } catch (Exception ex) {
        // A failed fallback rethrows the converter's original exception.
        throw e;
      }
    }
  }

}
