/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.XsdBaseTypeConverters), which no
 * registry serves: a small working replacement with the members the runtime calls, and the
 * reverse conversion that the builders of this library use.
 */
package com.cyderex.xsd;

import com.cyderex.xsd.objects.IBinaryObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Converts between the XSD text of a value and its Java value: Boolean, the number classes,
 * Date for date and time types, IBinaryObject for binary types and String for the others.
 */
public final class XsdBaseTypeConverters {

	private static volatile boolean dateTimeFormatWithTimeZone = true;

	private XsdBaseTypeConverters() {
	}

	/** Whether dateTime and time values are written with their time zone offset (default true). */
	public static void setDateTimeFormatWithTimeZone(boolean withTimeZone) {
		dateTimeFormatWithTimeZone = withTimeZone;
	}

	/**
	 * The Java value of an XSD text. Null stays null, as does a blank text of a non-string type.
	 *
	 * @throws IllegalArgumentException when the text is not a valid value of the type
	 */
	public static Object toJavaValue(XsdBaseType type, String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		if (text.length() == 0 && !isText(type)) {
			return null;
		}
		try {
			switch (type) {
			case BOOLEAN:
				if ("true".equals(text) || "1".equals(text)) {
					return Boolean.TRUE;
				} else if ("false".equals(text) || "0".equals(text)) {
					return Boolean.FALSE;
				}
				throw new IllegalArgumentException("Not a boolean");
			case DECIMAL:
				return new BigDecimal(text);
			case INTEGER:
				return new BigInteger(text);
			case NONPOSITIVEINTEGER:
				return range(new BigInteger(text), null, 0L);
			case NEGATIVEINTEGER:
				return range(new BigInteger(text), null, -1L);
			case NONNEGATIVEINTEGER:
				return range(new BigInteger(text), 0L, null);
			case POSITIVEINTEGER:
				return range(new BigInteger(text), 1L, null);
			case UNSIGNEDLONG:
				BigInteger unsignedLong = range(new BigInteger(text), 0L, null);
				if (unsignedLong.bitLength() > 64) {
					throw new IllegalArgumentException("Out of range");
				}
				return unsignedLong;
			case LONG:
				return Long.valueOf(text);
			case INT:
				return Integer.valueOf(text);
			case SHORT:
				return Short.valueOf(text);
			case BYTE:
				return Byte.valueOf(text);
			case UNSIGNEDINT:
				return Long.valueOf(range(new BigInteger(text), 0L, 4294967295L).longValue());
			case UNSIGNEDSHORT:
				return Integer.valueOf(range(new BigInteger(text), 0L, 65535L).intValue());
			case UNSIGNEDBYTE:
				return Short.valueOf(range(new BigInteger(text), 0L, 255L).shortValue());
			case FLOAT:
				return Float.valueOf(text.replace("INF", "Infinity"));
			case DOUBLE:
				return Double.valueOf(text.replace("INF", "Infinity"));
			case DATETIME:
				return toDate(text, DatatypeConstants.DATETIME);
			case DATE:
				return toDate(text, DatatypeConstants.DATE);
			case TIME:
				return toDate(text, DatatypeConstants.TIME);
			case DURATION:
				return DatatypeFactory.newInstance().newDuration(text).toString();
			case BASE64BINARY:
				return binary(Base64.getMimeDecoder().decode(text));
			case HEXBINARY:
				if (text.length() % 2 != 0) {
					throw new IllegalArgumentException("Odd length");
				}
				byte[] bytes = new byte[text.length() / 2];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
				}
				return binary(bytes);
			default:
				return value;
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid " + type.name + " value '" + value + "'", e);
		}
	}

	/**
	 * The XSD text of a Java value: dates, calendars, booleans, numbers and binary objects (or
	 * byte arrays) are formatted for the type; other values give their toString().
	 */
	public static String toXsdValue(XsdBaseType type, Object value) throws Exception {
		if (value == null) {
			return null;
		}
		if (value instanceof Calendar) {
			value = ((Calendar) value).getTime();
		}
		if (value instanceof Date && (type == XsdBaseType.DATETIME || type == XsdBaseType.DATE || type == XsdBaseType.TIME)) {
			String pattern = type == XsdBaseType.DATE ? "yyyy-MM-dd"
					: (type == XsdBaseType.TIME ? "HH:mm:ss.SSS" : "yyyy-MM-dd'T'HH:mm:ss.SSS") + (dateTimeFormatWithTimeZone ? "XXX" : "");
			return new SimpleDateFormat(pattern).format((Date) value);
		}
		if (value instanceof IBinaryObject || value instanceof byte[]) {
			byte[] bytes = value instanceof byte[] ? (byte[]) value : read((IBinaryObject) value);
			if (type == XsdBaseType.HEXBINARY) {
				StringBuilder sb = new StringBuilder();
				for (byte b : bytes) {
					sb.append(String.format("%02X", b & 0xff));
				}
				return sb.toString();
			}
			return Base64.getEncoder().encodeToString(bytes);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			return Double.isInfinite(d) ? (d > 0 ? "INF" : "-INF") : value.toString();
		}
		return value.toString();
	}

	private static boolean isText(XsdBaseType type) {
		return type.ordinal() <= XsdBaseType.QNAME.ordinal();
	}

	private static BigInteger range(BigInteger value, Long min, Long max) {
		if ((min != null && value.compareTo(BigInteger.valueOf(min)) < 0) || (max != null && value.compareTo(BigInteger.valueOf(max)) > 0)) {
			throw new IllegalArgumentException("Out of range");
		}
		return value;
	}

	private static Date toDate(String text, QName kind) throws Exception {
		XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(text);
		if (!kind.equals(calendar.getXMLSchemaType())) {
			throw new IllegalArgumentException("Not a " + kind.getLocalPart());
		}
		return calendar.toGregorianCalendar().getTime();
	}

	private static byte[] read(IBinaryObject binary) throws Exception {
		InputStream in = binary.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static IBinaryObject binary(final byte[] bytes) {
		return new IBinaryObject() {
			public String getName() {
				return null;
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(bytes);
			}
		};
	}
}
