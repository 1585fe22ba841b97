/*
 * Converts string values between a canonical form and a locale-specific form, keyed by a type name
 * such as date, integer or boolean. getLocalizer looks up a per-type ValueLocalizer in a static
 * registry and falls back to a pass-through localizer for unknown types. Each localizer's localize
 * turns a canonical string into display text using a locale and pattern, and delocalize parses
 * user text back into a typed value. getTypedValue and getDateFor parse canonical strings directly
 * with the fixed default patterns, and isServiceLocalized decides from the module context or the
 * service itself whether localization applies.
 */
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.PageService;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class LocalizationHelper {
  public static final String DEF_DATE_PATTERN = "yyyy-MM-dd";

  public static final String DEF_TIME_PATTERN = "HH:mm:ss";

  public static final String DEF_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

  public static final SimpleDateFormat DEF_DATE_FORMAT = new SimpleDateFormat(DEF_DATE_PATTERN);

  public static final SimpleDateFormat DEF_TIME_FORMAT = new SimpleDateFormat(DEF_TIME_PATTERN);

  public static final SimpleDateFormat DEF_TIMESTAMP_FORMAT = new SimpleDateFormat(
      DEF_TIMESTAMP_PATTERN);

  /**
   * Type names used as registry keys; callers pass these strings to getLocalizer, isLocalizedType
   * and getTypedValue.
   */
  public static final String DATE_TYPE = "date";

  public static final String TIME_TYPE = "time";

  public static final String TIMESTAMP_TYPE = "timestamp";

  public static final String INTEGER_TYPE = "integer";

  public static final String FLOAT_TYPE = "float";

  public static final String DECIMAL_TYPE = "decimal";

  public static final String BOOLEAN_TYPE = "boolean";

  /**
   * Built once in the static block and only read afterwards; "decimal" and "float" share one
   * FloatLocalizer instance.
   */
  private static final Map<String, ValueLocalizer> VALUE_LOCALIZERS = new HashMap<String, ValueLocalizer>();

  private static final Set<String> DATE_TIME_TYPES = new HashSet<String>();

  /**
   * Returned for any type absent from the registry, including null, so callers always receive a
   * localizer.
   */
  private static final ValueLocalizer DEFAULT_LOCALIZER = new DefaultLocalizer();

  /**
   * Compared against the upper-cased input, so "y", "t" and "1" also count as true.
   */
  private static final Set<String> EXTRA_BOOLEAN_TRUE_VALUES = new HashSet<String>();

  static {
    VALUE_LOCALIZERS.put(DATE_TYPE, new DateLocalizer());
    VALUE_LOCALIZERS.put(TIME_TYPE, new TimeLocalizer());
    VALUE_LOCALIZERS.put(TIMESTAMP_TYPE, new TimestampLocalizer());

    VALUE_LOCALIZERS.put(INTEGER_TYPE, new IntegerLocalizer());
    VALUE_LOCALIZERS.put(FLOAT_TYPE, new FloatLocalizer());
    VALUE_LOCALIZERS.put(DECIMAL_TYPE, new FloatLocalizer());

    VALUE_LOCALIZERS.put(BOOLEAN_TYPE, new BooleanLocalizer());

    DATE_TIME_TYPES.add(DATE_TYPE);
    DATE_TIME_TYPES.add(TIME_TYPE);
    DATE_TIME_TYPES.add(TIMESTAMP_TYPE);

    EXTRA_BOOLEAN_TRUE_VALUES.add("Y");
    EXTRA_BOOLEAN_TRUE_VALUES.add("1");
    EXTRA_BOOLEAN_TRUE_VALUES.add("T");
  }

  /**
   * Around midnight at the start of 2000 in the default time zone, so a two-digit year parsed
   * against it falls in 2000 to 2099.
   */
  private static final Date DEFAULT_TWO_DIGIT_YEAR_START;

  static {
    Calendar calendar = Calendar.getInstance();
    calendar.set(2000, 0, 1, 0, 0);
    DEFAULT_TWO_DIGIT_YEAR_START = calendar.getTime();
  }

  /**
   * A localized current module makes every non-null service localized; otherwise the answer comes
   * from the service, and an operation service is asked through its decorator adapter. A null id,
   * an unknown id or any other service kind gives false.
   */
  public static boolean isServiceLocalized(String serviceId, NavigationContext ctx, RTXManager mgr)
      throws RTXException {
    if (serviceId != null) {
      ModuleContext currentModuleContext = ctx.getStatus().getModuleContext();
      if (currentModuleContext != null && currentModuleContext.isLocalized()) {
        return true;
      }

      if (mgr.serviceExists(serviceId)) {
        Service s = mgr.getService(serviceId);
        if (s instanceof PageService) {
          return ((PageService)s).isLocalized();
        }

        if (s instanceof OperationService) {
          return s.getAdapter(OperationDecoratorService.class).isLocalized();
        }

        if (s instanceof OperationDecoratorService) {
          return ((OperationDecoratorService)s).isLocalized();
        }
      }
    }

    return false;
  }

  /**
   * HashMap.get accepts null, so a null type also yields the pass-through localizer.
   */
  public static ValueLocalizer getLocalizer(String type) {
    ValueLocalizer vl = VALUE_LOCALIZERS.get(type);
    return vl == null ? DEFAULT_LOCALIZER : vl;
  }

  public static boolean isDateTimeType(String type) {
    return DATE_TIME_TYPES.contains(type);
  }

  /**
   * True only for the seven registered type names; date/time types are the subset checked by
   * isDateTimeType.
   */
  public static boolean isLocalizedType(String type) {
    return VALUE_LOCALIZERS.containsKey(type);
  }

  /**
   * Parses with a fresh formatter each call. A null type raises NullPointerException inside the
   * try and surfaces as "Incompatible value"; a non-date type falls through to "Unrecognized".
   */
  public static Date getDateFor(String type, String value) throws RTXException {
    try {
      if (type.equals(LocalizationHelper.DATE_TYPE)) {
        return new java.sql.Date(new SimpleDateFormat(LocalizationHelper.DEF_DATE_PATTERN).parse(
            value).getTime());
      }
      if (type.equals(LocalizationHelper.TIME_TYPE)) {
        return new java.sql.Time(new SimpleDateFormat(LocalizationHelper.DEF_TIME_PATTERN).parse(
            value).getTime());
      }
      if (type.equals(LocalizationHelper.TIMESTAMP_TYPE)) {
        return new java.sql.Timestamp(new SimpleDateFormat(
            LocalizationHelper.DEF_TIMESTAMP_PATTERN).parse(value).getTime());
      }
    } catch (Exception e) {
      throw new RTXException("Incompatible value '" + value + "' for type '" + type + "'", e);
    }
    throw new RTXException("Unrecognized date/time type '" + type + "'");
  }

  /**
   * Null, empty or whitespace-only values come back unchanged, as do values of any type not
   * handled below. Parse failures, including number overflow inside toNumber, are wrapped in
   * RTXException.
   */
  public static Object getTypedValue(String type, String value) throws RTXException {
    if (StringUtils.isBlank(value)) {
      return value;
    }
    try {
      if (type.equals(INTEGER_TYPE) || type.equals(FLOAT_TYPE) || type.equals(DECIMAL_TYPE)) {
        return toNumber(type, value);
      }
      if (type.equals(BOOLEAN_TYPE)) {
        return toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
      }
      if (type.equals(DATE_TYPE)) {
        return new java.sql.Date(new SimpleDateFormat(DEF_DATE_PATTERN).parse(value).getTime());
      }
      if (type.equals(TIME_TYPE)) {
        return new java.sql.Time(new SimpleDateFormat(DEF_TIME_PATTERN).parse(value).getTime());
      }
      if (type.equals(TIMESTAMP_TYPE)) {
        return new java.sql.Timestamp(new SimpleDateFormat(DEF_TIMESTAMP_PATTERN).parse(value)
            .getTime());
      }
    } catch (Exception e) {
      throw new RTXException("Incompatible value '" + value + "' for type '" + type + "'", e);
    }
    return value;
  }

  /**
   * Integer widens to Long on overflow: "3000000000" fails as Integer and becomes a Long, while
   * "12.5" fails both and the exception reaches getTypedValue.
   */
  private static Number toNumber(String type, String value) {
    if (type.equals(INTEGER_TYPE)) {
      try {
        return new Integer(value);
      } catch (Exception e) {
        return new Long(value);
      }
    }
    if (type.equals(FLOAT_TYPE)) {
      try {
        return new Double(value);
      } catch (Exception e) {
        return new BigDecimal(value);
      }
    }

    // decimal
    return new BigDecimal(value);
  }

  /**
   * True for Y, 1 or T in any case, or for anything BooleanUtils.toBoolean accepts, such as "yes";
   * everything else, including null, is false.
   */
  public static boolean toBoolean(String value) {
    if (value == null) {
      return false;
    }
    if (EXTRA_BOOLEAN_TRUE_VALUES.contains(value.toUpperCase())
        || BooleanUtils.toBoolean(value)) {
      return true;
    }
    return false;
  }

  /**
   * Canonical format for this type is yyyy-MM-dd, supplied by getFormatter; subclasses override
   * getFormatter to change the canonical pattern and inherit localize.
   */
  private static class DateLocalizer implements ValueLocalizer {
    protected SimpleDateFormat getFormatter() {
      SimpleDateFormat format = new SimpleDateFormat(DEF_DATE_PATTERN);
      format.setLenient(false);
      return format;
    }

    @Override
    public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
      // Rewriting yyyy and yyy to yy lets SimpleDateFormat map exactly two digits into the window
      // starting at DEFAULT_TWO_DIGIT_YEAR_START while any other digit count is taken literally,
      // so "49" gives 2049 and "1999" stays 1999.
      try {
        // two-digit years are resolved against DEFAULT_TWO_DIGIT_YEAR_START
        pattern = StringUtils.replace(StringUtils.replace(pattern, "yyyy", "yy"), "yyy", "yy");
        // Starting from the locale's date instance gives the formatter that locale's symbols, such
        // as month names, before applyPattern replaces its pattern.
        SimpleDateFormat uf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.FULL,
            locale);
        uf.applyPattern(pattern);
        uf.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
        uf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = uf.parse(value, pos);
        // Rejects input with trailing characters or nothing parsed; a failed parse returns null
        // with index 0, so it is caught here rather than later.
        if (pos.getIndex() != value.length() || pos.getIndex() == 0) {
          throw new Exception("Invalid parse position");
        }

        return new java.sql.Date(date.getTime());
      } catch (Exception e) {
        throw new RTXException("Unable to parse '" + value + "' using pattern '" + pattern + " ["
            + locale.toString() + "]'", e);
      }
    }

    /**
     * Parses the canonical string with getFormatter, then reformats it with the caller's pattern
     * and locale; an unparsable value leaves date null, and the resulting format failure is
     * wrapped in RTXException.
     */
    @Override
    public String localize(String value, Locale locale, String pattern) throws RTXException {
      try {
        SimpleDateFormat format = getFormatter();
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(value, pos);

        SimpleDateFormat uf = new SimpleDateFormat(pattern, locale);
        return uf.format(date);
      } catch (Exception e) {
        throw new RTXException("Unable to format '" + value + "' using pattern '" + pattern + " ["
            + locale.toString() + "]'", e);
      }
    }
  }

  /**
   * Canonical form is HH:mm:ss; delocalize parses the user pattern as given, without the year
   * rewrite, and returns java.sql.Time.
   */
  private static class TimeLocalizer extends DateLocalizer {
    @Override
    protected SimpleDateFormat getFormatter() {
      SimpleDateFormat format = new SimpleDateFormat(DEF_TIME_PATTERN);
      format.setLenient(false);
      return format;
    }

    @Override
    public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
      try {
        SimpleDateFormat uf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.FULL,
            locale);
        uf.applyPattern(pattern);
        uf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = uf.parse(value, pos);
        if (pos.getIndex() != value.length() || pos.getIndex() == 0) {
          throw new Exception("Invalid parse position");
        }
        return new java.sql.Time(date.getTime());
      } catch (Exception e) {
        throw new RTXException("Unable to parse '" + value + "' using pattern '" + pattern + " ["
            + locale.toString() + "]'", e);
      }
    }
  }

  /**
   * Canonical form is yyyy-MM-dd HH:mm:ss.SSS; delocalize applies the same two-digit year handling
   * as DateLocalizer and returns java.sql.Timestamp.
   */
  private static class TimestampLocalizer extends DateLocalizer {
    @Override
    protected SimpleDateFormat getFormatter() {
      SimpleDateFormat format = new SimpleDateFormat(DEF_TIMESTAMP_PATTERN);
      format.setLenient(false);
      return format;
    }

    @Override
    public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
      try {
        // two-digit years are resolved against DEFAULT_TWO_DIGIT_YEAR_START
        pattern = StringUtils.replace(StringUtils.replace(pattern, "yyyy", "yy"), "yyy", "yy");
        SimpleDateFormat uf = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.MEDIUM, locale);
        uf.applyPattern(pattern);
        uf.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
        uf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = uf.parse(value, pos);
        if (pos.getIndex() != value.length() || pos.getIndex() == 0) {
          throw new Exception("Invalid parse position");
        }
        return new java.sql.Timestamp(date.getTime());
      } catch (Exception e) {
        throw new RTXException("Unable to parse '" + value + "' using pattern '" + pattern + " ["
            + locale.toString() + "]'", e);
      }
    }
  }

  /**
   * Patterns are DecimalFormat patterns interpreted with the locale's symbols; with "#,##0" and a
   * German locale, 1234567 formats as "1.234.567".
   */
  private static class IntegerLocalizer implements ValueLocalizer {
    @Override
    public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
      try {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        DecimalFormat format = new DecimalFormat(pattern, decimalFormatSymbols);
        ParsePosition pos = new ParsePosition(0);
        // Parsing stops at the decimal separator, so "12.5" parses only "12", and the position
        // check below then rejects it.
        format.setParseIntegerOnly(true);
        Number result = format.parse(value, pos);
        if (pos.getIndex() != value.length() || pos.getIndex() == 0) {
          throw new Exception("Invalid parse position");
        }

        return result;
      } catch (Exception e) {
        throw new RTXException("Unable to parse '" + value + "' using pattern '" + pattern + " ["
            + locale.toString() + "]'", e);
      }
    }

    @Override
    public String localize(String value, Locale locale, String pattern) throws RTXException {
      try {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        DecimalFormat format = new DecimalFormat(pattern, decimalFormatSymbols);
        // The canonical value must fit in an int; larger or non-integer strings fail here and
        // become RTXException.
        return format.format(Integer.parseInt(value));
      } catch (Exception e) {
        throw new RTXException("Unable to format '" + value + "' using pattern '" + pattern + " ["
            + locale.toString() + "]'", e);
      }
    }
  }

  /**
   * Shared by float and decimal; delocalize returns whatever Number DecimalFormat produces, Long
   * for whole values and Double otherwise.
   */
  private static class FloatLocalizer implements ValueLocalizer {
    @Override
    public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
      try {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        DecimalFormat format = new DecimalFormat(pattern, decimalFormatSymbols);
        ParsePosition pos = new ParsePosition(0);
        Number result = format.parse(value, pos);
        if (pos.getIndex() != value.length() || pos.getIndex() == 0) {
          throw new Exception("Invalid parse position");
        }

        return result;
      } catch (Exception e) {
        throw new RTXException("Unable to parse '" + value + "' using pattern '" + pattern + " ["
            + locale.toString() + "]'", e);
      }
    }

    @Override
    public String localize(String value, Locale locale, String pattern) throws RTXException {
      try {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        DecimalFormat format = new DecimalFormat(pattern, decimalFormatSymbols);
        // Going through BigDecimal hands the formatter every digit of the canonical string rather
        // than a double approximation.
        return format.format(new BigDecimal(value));
      } catch (Exception e) {
        throw new RTXException("Unable to format '" + value + "' using pattern '" + pattern + " ["
            + locale.toString() + "]'", e);
      }
    }
  }

  /**
   * The pattern lists true words, a "|", then false words, each list separated by spaces or
   * commas. With "Yes,Y|No,N", delocalize maps "Y" to TRUE and "maybe" to null, and localize
   * renders true as "Yes".
   */
  private static class BooleanLocalizer implements ValueLocalizer {
    @Override
    public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
      if (value == null) {
        return null;
      }
      // This branch returns the String "true" or "false", not a Boolean.
      if (StringUtils.isBlank(pattern)) {
        // no localization required
        return Boolean.toString(toBoolean(value));
      }

      try {
        // Literal "true" and "false" are accepted whatever the pattern, before the pattern lists
        // are consulted.
        if ("true".equals(value)) {
          return Boolean.TRUE;
        } else if ("false".equals(value)) {
          return Boolean.FALSE;
        }

        // A pattern without "|" leaves values with one element, so values[1] throws and is
        // reported as an invalid boolean pattern.
        String[] values = StringUtils.split(pattern, "|");
        String[] trueValues = StringUtils.split(values[0], " ,");
        String[] falseValues = StringUtils.split(values[1], " ,");

        if (ArrayUtils.contains(trueValues, value)) {
          return Boolean.TRUE;
        } else if (ArrayUtils.contains(falseValues, value)) {
          return Boolean.FALSE;
        }
        return null;
      } catch (Exception e) {
        throw new RTXException("Invalid boolean pattern '" + pattern + "'", e);
      }
    }

    @Override
    public String localize(String value, Locale locale, String pattern) throws RTXException {
      // The flag comes from toBoolean, so "Y", "1" or "yes" all render as the first true word.
      boolean flag = LocalizationHelper.toBoolean(value);
      if (StringUtils.isBlank(pattern)) {
        return Boolean.toString(flag);
      }

      try {
        String[] values = StringUtils.split(pattern, "|");
        String[] trueValues = StringUtils.split(values[0], " ,");
        String[] falseValues = StringUtils.split(values[1], " ,");
        if (flag) {
          return trueValues[0];
        } else {
          return falseValues[0];
        }
      } catch (Exception e) {
        throw new RTXException("Invalid boolean pattern '" + pattern + "'", e);
      }
    }
  }

  /**
   * Identity mapping used for types with no registered localizer.
   */
  private static class DefaultLocalizer implements ValueLocalizer {
    @Override
    public Object delocalize(String value, Locale locale, String pattern) throws RTXException {
      return value;
    }

    @Override
    public String localize(String value, Locale locale, String pattern) throws RTXException {
      return value;
    }
  }
}
