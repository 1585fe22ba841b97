/*
 * Converts values between a canonical string form and locale-specific display strings, and parses
 * canonical strings into typed Java objects. A static table built once in the static initializer
 * maps type names to ValueLocalizer implementations, and getLocalizer hands these out, falling
 * back to a pass-through localizer for unknown types. Each localizer's localize formats a
 * canonical value with a caller's pattern and locale, and its delocalize parses a display string
 * back into an object; both wrap any failure in RTXException. getTypedValue and getDateFor parse
 * canonical strings with the shared default formats, toBoolean supplies the truth rules that the
 * boolean localizer also uses, and isModuleLocalized reports whether a module has localization
 * switched on.
 */
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModuleContext;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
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

/**
 * Helper to localize module content.
 */
public class LocalizationHelper {

	/** Default pattern for dates */
	public static final String DEF_DATE_PATTERN = "yyyy-MM-dd";

	/** Default pattern for times */
	public static final String DEF_TIME_PATTERN = "HH:mm:ss";

	/** Default pattern for timestamps */
	public static final String DEF_TIMESTAMP_PATTERN = DEF_DATE_PATTERN + " "
			+ DEF_TIME_PATTERN + ".SSS";

	/**
	 * Shared by getDateFor and getTypedValue through parseShared, which locks each instance
	 * because SimpleDateFormat keeps mutable state while parsing; these keep the default leniency,
	 * so out-of-range fields roll over instead of failing.
	 */
	public static final SimpleDateFormat DEF_DATE_FORMAT = new SimpleDateFormat(
			DEF_DATE_PATTERN);

	public static final SimpleDateFormat DEF_TIME_FORMAT = new SimpleDateFormat(
			DEF_TIME_PATTERN);

	public static final SimpleDateFormat DEF_TIMESTAMP_FORMAT = new SimpleDateFormat(
			DEF_TIMESTAMP_PATTERN);

	/**
	 * Type names are matched exactly and case-sensitively with String.equals and as map keys, so
	 * "Date" is not treated as a date type.
	 */
	public static final String DATE_TYPE = "date";

	public static final String TIME_TYPE = "time";

	public static final String TIMESTAMP_TYPE = "timestamp";

	public static final String INTEGER_TYPE = "integer";

	public static final String FLOAT_TYPE = "float";

	public static final String DECIMAL_TYPE = "decimal";

	public static final String BOOLEAN_TYPE = "boolean";

	/**
	 * Maps each type name to its ValueLocalizer; it is filled only in the static initializer and
	 * is read afterwards by getLocalizer and isLocalizedType.
	 */
	private static final Map VALUE_LOCALIZERS = new HashMap();

	private static final Set DATE_TIME_TYPES = new HashSet();

	/**
	 * Returned by getLocalizer for any type with no entry, including a null type.
	 */
	private static final ValueLocalizer DEFAULT_LOCALIZER = new DefaultLocalizer();
	
	/**
	 * Holds uppercase forms only; toBoolean uppercases its input before the lookup, so "y" and "t"
	 * also count as true.
	 */
	private static final Set EXTRA_BOOLEAN_TRUE_VALUES = new HashSet();

	/**
	 * Pivot for two-digit years in the date and timestamp delocalizers: with a start in 2000, "24"
	 * parses as 2024 and "99" as 2099.
	 */
	private static final Date DEFAULT_TWO_DIGIT_YEAR_START;
	static {
		Calendar calendar = Calendar.getInstance();
		// Month 0 is January; only year, month, day, hour and minute are set, so seconds and
		// milliseconds keep the values Calendar.getInstance took from the clock.
		calendar.set(2000, 0, 1, 0, 0);
		DEFAULT_TWO_DIGIT_YEAR_START = calendar.getTime();

		VALUE_LOCALIZERS.put(DATE_TYPE, new DateLocalizer());
		VALUE_LOCALIZERS.put(TIME_TYPE, new TimeLocalizer());
		VALUE_LOCALIZERS.put(TIMESTAMP_TYPE, new TimestampLocalizer());
		VALUE_LOCALIZERS.put(INTEGER_TYPE, new IntegerLocalizer());
		VALUE_LOCALIZERS.put(FLOAT_TYPE, new FloatLocalizer());
		// Decimal shares the float localizer, so both parse with DecimalFormat and format through
		// BigDecimal.
		VALUE_LOCALIZERS.put(DECIMAL_TYPE, new FloatLocalizer());
		VALUE_LOCALIZERS.put(BOOLEAN_TYPE, new BooleanLocalizer());
		DATE_TIME_TYPES.add(DATE_TYPE);
		DATE_TIME_TYPES.add(TIME_TYPE);
		DATE_TIME_TYPES.add(TIMESTAMP_TYPE);
		// these values sometimes are used on boolean columns, if present
		// we should evaluate them as true values
		EXTRA_BOOLEAN_TRUE_VALUES.add("Y");
		EXTRA_BOOLEAN_TRUE_VALUES.add("1");
		EXTRA_BOOLEAN_TRUE_VALUES.add("T");
	}

	/**
	 * Check if the module identified by given serviceId support localization.
	 * @param serviceId
	 * @param localContext
	 * @param rtx
	 * @return true supports
	 */
	public static boolean isModuleLocalized(String serviceId, Map localContext,
			RTXManager rtx) throws RTXException {
		// A null service id means no module to ask, so the answer is false without touching the
		// context or the manager.
		if (serviceId != null) {
			// The module context stored under "mc" takes precedence: when it reports localized,
			// the service is looked up but never asked.
			ModuleContext mc = (ModuleContext) localContext.get("mc");
			RTXService service = rtx.getService(serviceId);
			boolean localized = (mc != null && mc.isLocalized());
			if (!localized) {
				if (service instanceof RTXPageService) {
					localized = ((RTXPageService) service).isLocalized();
				} else if (service instanceof RTXOperationUnitService) {
					// For an operation unit, the flag is read from the operation context service
					// registered under the same id, not from the unit itself.
					localized = rtx.getOperationContextService(serviceId)
							.isLocalized();
				} else if (service instanceof RTXOperationContextService) {
					localized = ((RTXOperationContextService) service)
							.isLocalized();
				}
			}
			// Any other service type, or a null service, leaves the flag false unless the module
			// context set it.
			return localized;

		} else {
			return false;
		}
	}

	/**
	 * Retrieves the value localizer of given type.
	 * 
	 * @param type
	 *            The XML parsed type.
	 * @return The value localizer, the default localizer if not found.
	 */
	public static ValueLocalizer getLocalizer(String type) {
		// Returns the shared singleton instances, so every localizer must hold no per-call state.
		ValueLocalizer localizer = (ValueLocalizer) VALUE_LOCALIZERS.get(type);
		if (localizer == null) {
			return DEFAULT_LOCALIZER;
		}
		return localizer;
	}

	/**
	 * Verify if given type is a date/time type.
	 * 
	 * @param xmlType
	 *            The XML parsed type.
	 * @return true is is a date/time type.
	 */
	public static boolean isDateTimeType(String xmlType) {
		return DATE_TIME_TYPES.contains(xmlType);
	}

	/**
	 * Verify if given type support localization.
	 * 
	 * @param xmlType
	 *            The XML parsed type.
	 * @return true supports localization.
	 */
	public static boolean isLocalizedType(String xmlType) {
		// True only for the seven registered names: date, time, timestamp, integer, float, decimal
		// and boolean.
		return VALUE_LOCALIZERS.containsKey(xmlType);
	}

	/**
	 * Retrieves a date/time object from the given raw string.
	 * 
	 * @param typeName
	 *            The date/time type.
	 * @param value
	 *            The string representation of the value.
	 * @return The typed value.
	 */
	public static Date getDateFor(String typeName, String value)
			throws RTXException {
		try {
			// A null type name throws inside the try and is reported as an incompatible value
			// rather than as an unrecognized type.
			if (typeName.equals(DATE_TYPE)) {
				return new java.sql.Date(parseShared(DEF_DATE_FORMAT, value).getTime());
			} else if (typeName.equals(TIME_TYPE)) {
				return new Time(parseShared(DEF_TIME_FORMAT, value).getTime());
			} else if (typeName.equals(TIMESTAMP_TYPE)) {
				return new Timestamp(
						parseShared(DEF_TIMESTAMP_FORMAT, value).getTime());
			}
		} catch (Exception e) {
			throw new RTXException("Incompatible value '" + value
					+ "' for type '" + typeName + "'", e);
		}
		// Reached only when the type name is none of the three date/time names.
		throw new RTXException("Unrecognized date/time type '" + typeName + "'");
	}

	/**
	 * Retrieves a typed object from the given raw string.
	 * 
	 * @param typeName
	 *            The type.
	 * @param value
	 *            The string representation of the value.
	 * @return The typed value.
	 */
	public static Object getTypedValue(String typeName, String value)
			throws RTXException {
		// Null, empty and whitespace-only values are returned unchanged, so no type conversion is
		// attempted on them.
		if (StringUtils.isBlank(value)) {
			return value;
		}
		try {
			// Number, boolean and date/time branches are tried in this order; any type name
			// outside them returns the string as given.
			if (typeName.equals(INTEGER_TYPE) || typeName.equals(FLOAT_TYPE)
					|| typeName.equals(DECIMAL_TYPE)) {
				return toNumber(typeName, value);
			} else if (typeName.equals(BOOLEAN_TYPE)) {
				return toBoolean(value) ? Boolean.TRUE : Boolean.FALSE;
			} else if (typeName.equals(DATE_TYPE)) {
				return new java.sql.Date(parseShared(DEF_DATE_FORMAT, value).getTime());
			} else if (typeName.equals(TIME_TYPE)) {
				return new Time(parseShared(DEF_TIME_FORMAT, value).getTime());
			} else if (typeName.equals(TIMESTAMP_TYPE)) {
				return new Timestamp(
						parseShared(DEF_TIMESTAMP_FORMAT, value).getTime());
			} else {
				return value;
			}
		} catch (Exception e) {
			throw new RTXException("Incompatible value '" + value
					+ "' for type '" + typeName + "'", e);
		}
	}

	/**
	 * Locks the given format for the duration of the parse, so concurrent callers of the public
	 * shared formats must also lock the instance for their calls to be serialized.
	 */
	private static Date parseShared(SimpleDateFormat format, String value)
			throws ParseException {
		synchronized (format) {
			return format.parse(value);
		}
	}

	private static Number toNumber(String typeName, String value) {
		// Integer is tried first and Long on failure, so "123" gives an Integer, "3000000000"
		// gives a Long, and "12.5" fails both and the exception propagates to getTypedValue.
		if (typeName.equals(INTEGER_TYPE)) {
			try {
				return new Integer(value);
			} catch (Exception ex) {
				return new Long(value);
			}
		} else if (typeName.equals(FLOAT_TYPE)) {
			// Double covers the float type; BigDecimal is only a second attempt after Double
			// rejects the string.
			try {
				return new Double(value);
			} catch (Exception e) {
				return new BigDecimal(value);
			}
		} else {
			// Decimal values go straight to BigDecimal so digits are kept exactly, e.g. "0.10"
			// keeps its scale of 2.
			return new BigDecimal(value);
		}
	}

	/**
	 * Null is false; otherwise a value is true if its uppercase form is Y, 1 or T, or if
	 * commons-lang BooleanUtils accepts it as true (true, on, yes in any case), so "0" and "no"
	 * give false.
	 */
	public static boolean toBoolean(String b) {
		if (b == null){
			return false;
		}
		if (EXTRA_BOOLEAN_TRUE_VALUES.contains(b.toUpperCase()) || BooleanUtils.toBoolean(b)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Localizer for dates.
	 */
	private static class DateLocalizer implements ValueLocalizer {

		/**
		 * Canonical non-lenient parser for the value passed to localize; the time and timestamp
		 * localizers override only this method to reuse localize with their own canonical pattern.
		 */
		protected SimpleDateFormat getFormatter() {
			SimpleDateFormat format = new SimpleDateFormat(DEF_DATE_PATTERN);
			format.setLenient(false);
			return format;
		}

		public Object delocalize(String value, Locale locale, String pattern)
				throws RTXException {
			try {
				// Four-letter and three-letter year fields become two letters so that a two-digit
				// input is read against the 2000 pivot; SimpleDateFormat still reads a longer year
				// literally, so "05/03/2024" with "dd/MM/yyyy" stays 2024.
				pattern = StringUtils.replace(pattern, "yyyy", "yy");
				pattern = StringUtils.replace(pattern, "yyy", "yy");
				// The locale instance supplies month and day names; applyPattern then replaces its
				// layout with the caller's pattern.
				SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat
						.getDateInstance(DateFormat.FULL, locale);
				dateFormat.applyPattern(pattern);
				dateFormat.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
				dateFormat.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				java.util.Date date = dateFormat.parse(value, pos);
				// parse leaves the index at 0 on failure, so this rejects both unparseable and
				// empty input, and trailing text such as "05/03/24x" because the index stops short
				// of the length.
				if (pos.getIndex() == value.length() && pos.getIndex() != 0) {
					return new java.sql.Date(date.getTime());
				} else {
					throw new Exception("Invalid parse position");
				}
			} catch (Exception e) {
				throw new RTXException("Unable to parse '" + value
						+ "' using pattern '" + pattern + " ["
						+ locale.toString() + "]'", e);
			}
		}

		public String localize(String value, Locale locale, String pattern)
				throws RTXException {
			try {
				// Reads the canonical value from the start of the string; if it cannot be parsed,
				// date is null and format throws, which is wrapped below.
				SimpleDateFormat format = getFormatter();
				ParsePosition pos = new ParsePosition(0);
				Date date = format.parse(value, pos);
				// Example: canonical "2024-03-05" with pattern "dd/MM/yyyy" gives "05/03/2024".
				format = new SimpleDateFormat(pattern, locale);
				return format.format(date);
			} catch (Exception e) {
				throw new RTXException("Unable to format '" + value
						+ "' using pattern '" + pattern + " ["
						+ locale.toString() + "]'", e);
			}
		}
	}

	/**
	 * Localizer for times.
	 */
	private static class TimeLocalizer extends DateLocalizer {

		/**
		 * Canonical time form read by the inherited localize, e.g. "14:30:00" formatted with
		 * "HH:mm" gives "14:30".
		 */
		protected SimpleDateFormat getFormatter() {
			SimpleDateFormat format = new SimpleDateFormat(DEF_TIME_PATTERN);
			format.setLenient(false);
			return format;
		}

		public Object delocalize(String value, Locale locale, String pattern)
				throws RTXException {
			try {
				// Unlike the date version, the pattern is used as given and no two-digit year
				// pivot is set, and the result is a java.sql.Time.
				SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat
						.getDateInstance(DateFormat.FULL, locale);
				dateFormat.applyPattern(pattern);
				dateFormat.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				java.util.Date date = dateFormat.parse(value, pos);
				if (pos.getIndex() == value.length() && pos.getIndex() != 0) {
					return new Time(date.getTime());
				} else {
					throw new Exception("Invalid parse position");
				}
			} catch (Exception e) {
				throw new RTXException("Unable to parse '" + value
						+ "' using pattern '" + pattern + " ["
						+ locale.toString() + "]'", e);
			}
		}
	}

	/**
	 * Localizer for timestamps.
	 */
	private static class TimestampLocalizer extends DateLocalizer {

		/**
		 * Canonical timestamp form read by the inherited localize, including milliseconds, e.g.
		 * "2024-03-05 14:30:00.000".
		 */
		protected SimpleDateFormat getFormatter() {
			SimpleDateFormat format = new SimpleDateFormat(
					DEF_TIMESTAMP_PATTERN);
			format.setLenient(false);
			return format;
		}

		public Object delocalize(String value, Locale locale, String pattern)
				throws RTXException {
			try {
				pattern = StringUtils.replace(pattern, "yyyy", "yy");
				pattern = StringUtils.replace(pattern, "yyy", "yy");
				// The short date and medium time instance is used only for the locale's symbols;
				// the caller's pattern replaces its layout.
				SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat
						.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM,
								locale);
				dateFormat.applyPattern(pattern);
				dateFormat.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
				dateFormat.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				java.util.Date date = dateFormat.parse(value, pos);
				if (pos.getIndex() == value.length() && pos.getIndex() != 0) {
					return new Timestamp(date.getTime());
				} else {
					throw new Exception("Invalid parse position");
				}
			} catch (Exception e) {
				throw new RTXException("Unable to parse '" + value
						+ "' using pattern '" + pattern + " ["
						+ locale.toString() + "]'", e);
			}
		}
	}

	/**
	 * Localizer for integers.
	 */
	private static class IntegerLocalizer implements ValueLocalizer {

		public Object delocalize(String value, Locale locale, String pattern)
				throws RTXException {
			try {
				DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols(
						locale);
				DecimalFormat df = new DecimalFormat(pattern, dfSymbols);
				ParsePosition pos = new ParsePosition(0);
				// Parsing stops at the decimal separator, so with an en-US locale "1,234" gives
				// 1234 while "1,234.5" stops at index 5 of 7 and is rejected.
				df.setParseIntegerOnly(true);
				Number result = df.parse(value, pos);
				// The parsed Number is returned as DecimalFormat produced it, normally a Long for
				// integral input.
				if (pos.getIndex() == value.length() && pos.getIndex() != 0) {
					return result;
				} else {
					throw new Exception("Invalid parse position");
				}
			} catch (Exception e) {
				throw new RTXException("Unable to parse '" + value
						+ "' using pattern '" + pattern + " ["
						+ locale.toString() + "]'", e);
			}
		}

		public String localize(String value, Locale locale, String pattern)
				throws RTXException {
			try {
				DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols(
						locale);
				DecimalFormat df = new DecimalFormat(pattern, dfSymbols);
				// The value must fit in long range; larger values raise an RTXException here.
				return df.format(Long.parseLong(value));
			} catch (Exception e) {
				throw new RTXException("Unable to format '" + value
						+ "' using pattern '" + pattern + " ["
						+ locale.toString() + "]'", e);
			}
		}
	}

	/**
	 * Localizer for floats & decimals.
	 */
	private static class FloatLocalizer implements ValueLocalizer {

		public Object delocalize(String value, Locale locale, String pattern)
				throws RTXException {
			try {
				DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols(
						locale);
				DecimalFormat df = new DecimalFormat(pattern, dfSymbols);
				ParsePosition pos = new ParsePosition(0);
				// DecimalFormat returns a Long when the parsed value is integral and fits,
				// otherwise a Double, so "1,234.00" gives Long 1234 and "1,234.50" gives Double
				// 1234.5 under en-US.
				Number result = df.parse(value, pos);
				if (pos.getIndex() == value.length() && pos.getIndex() != 0) {
					return result;
				} else {
					throw new Exception("Invalid parse position");
				}
			} catch (Exception e) {
				throw new RTXException("Unable to parse '" + value
						+ "' using pattern '" + pattern + " ["
						+ locale.toString() + "]'", e);
			}
		}

		public String localize(String value, Locale locale, String pattern)
				throws RTXException {
			try {
				DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols(
						locale);
				DecimalFormat df = new DecimalFormat(pattern, dfSymbols);
				// Building a BigDecimal from the canonical string keeps its exact digits for
				// formatting, e.g. "1234.5" with "#,##0.00" under en-US gives "1,234.50".
				return df.format(new BigDecimal(value));
			} catch (Exception e) {
				throw new RTXException("Unable to format '" + value
						+ "' using pattern '" + pattern + " ["
						+ locale.toString() + "]'", e);
			}
		}
	}

	/**
	 * Localizer for booleans.
	 */
	private static class BooleanLocalizer implements ValueLocalizer {

		public Object delocalize(String value, Locale locale, String pattern)
				throws RTXException {
			if (value == null) {
				return null;
			}
			// With no pattern, the result is the string "true" or "false" from toBoolean, not a
			// Boolean object.
			if (StringUtils.isBlank(pattern)) {
				boolean b = toBoolean(value);
				return Boolean.toString(b);
			}
			try {
				// The canonical words are matched exactly and case-sensitively before the pattern
				// is read, so "true" and "false" work with any pattern.
				if ("true".equals(value)) {
					return Boolean.TRUE;
				}
				if ("false".equals(value)) {
					return Boolean.FALSE;
				}

				// The pattern is true labels, a bar, then false labels, each list split on spaces
				// or commas; a pattern without a bar fails on tfArray[1] and is reported as an
				// invalid pattern.
				String[] tfArray = StringUtils.split(pattern, "|");
				String[] trueVals = StringUtils.split(tfArray[0], " ,");
				String[] falseVals = StringUtils.split(tfArray[1], " ,");
				if (ArrayUtils.contains(trueVals, value)) {
					return Boolean.TRUE;
				} else if (ArrayUtils.contains(falseVals, value)) {
					return Boolean.FALSE;
				}
				// Example with pattern "Yes,Y|No,N": "Y" gives TRUE, "No" gives FALSE, and "maybe"
				// or "yes" (case differs) gives null.
				return null;
			} catch (Exception e) {
				throw new RTXException("Invalid boolean pattern '" + pattern
						+ "'", e);
			}
		}

		public String localize(String value, Locale locale, String pattern)
				throws RTXException {
			boolean b = toBoolean(value);
			if (StringUtils.isBlank(pattern)) {
				return Boolean.toString(b);
			}
			try {

				// Same bar-and-comma pattern format as delocalize, so a pattern that formats also
				// parses back.
				String[] tfArray = StringUtils.split(pattern, "|");
				String[] trueVals = StringUtils.split(tfArray[0], " ,");
				String[] falseVals = StringUtils.split(tfArray[1], " ,");
				if (b) {
					// The first label of the matching list is used: with "Yes,Y|No,N", "1" gives
					// "Yes" and a null or "0" value gives "No".
					return trueVals[0];
				} else {
					return falseVals[0];
				}
			} catch (Exception e) {
				throw new RTXException("Invalid boolean pattern '" + pattern
						+ "'", e);
			}
		}
	}

	/**
	 * Default localizer, that performs no modification on data, used as tunnel
	 * for non known types.
	 */
	private static class DefaultLocalizer implements ValueLocalizer {

		public Object delocalize(String value, Locale locale, String pattern)
				throws RTXException {
			return value;
		}

		public String localize(String value, Locale locale, String pattern)
				throws RTXException {
			return value;
		}
	}
}
