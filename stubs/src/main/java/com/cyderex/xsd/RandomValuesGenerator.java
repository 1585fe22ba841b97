/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.RandomValuesGenerator), which no
 * registry serves: a small working replacement with the members the runtime calls, and the value
 * trees that the stub generators of this library build sample documents from.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaPatternFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.validation.SimpleTypeValidator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Random sample values: of a base type, or a value tree for a schema element or type, which the
 * document builders take (a Map per complex value keyed by local name, a List for repeated
 * elements).
 */
public class RandomValuesGenerator {

	private static final int MAX_DEPTH = 8;
	private final Random random = new Random();

	/** A random Java value of the type. */
	public Object generate(XsdBaseType type) {
		switch (type) {
		case BOOLEAN:
			return Boolean.valueOf(random.nextBoolean());
		case DECIMAL:
			return BigDecimal.valueOf(random.nextInt(100000), 2);
		case INTEGER:
		case NONNEGATIVEINTEGER:
		case UNSIGNEDLONG:
			return BigInteger.valueOf(random.nextInt(1000));
		case POSITIVEINTEGER:
			return BigInteger.valueOf(1 + random.nextInt(1000));
		case NONPOSITIVEINTEGER:
			return BigInteger.valueOf(-random.nextInt(1000));
		case NEGATIVEINTEGER:
			return BigInteger.valueOf(-1 - random.nextInt(1000));
		case LONG:
		case UNSIGNEDINT:
			return Long.valueOf(random.nextInt(1000000));
		case INT:
			return Integer.valueOf(random.nextInt(100000));
		case UNSIGNEDSHORT:
			return Integer.valueOf(random.nextInt(1000));
		case SHORT:
		case UNSIGNEDBYTE:
			return Short.valueOf((short) random.nextInt(100));
		case BYTE:
			return Byte.valueOf((byte) random.nextInt(100));
		case FLOAT:
			return Float.valueOf(random.nextInt(100000) / 100f);
		case DOUBLE:
			return Double.valueOf(random.nextInt(100000) / 100d);
		case DATETIME:
		case DATE:
		case TIME:
			return new Date(System.currentTimeMillis() - (long) random.nextInt(365 * 24 * 3600) * 1000L);
		case DURATION:
			return "P" + (1 + random.nextInt(30)) + "D";
		case BASE64BINARY:
		case HEXBINARY:
			byte[] bytes = new byte[8];
			random.nextBytes(bytes);
			return bytes;
		case LANGUAGE:
			return "en";
		case ANYURI:
			return "http://example.com/" + word();
		default:
			return word();
		}
	}

	/** The XSD text of a random value of the type. */
	public String generateString(XsdBaseType type) {
		try {
			return XsdBaseTypeConverters.toXsdValue(type, generate(type));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A random value tree for an element or type: every attribute and element is filled, the
	 * first item of a choice is taken, repeated elements get one item; recursion stops at a fixed
	 * depth.
	 */
	public Object generate(XmlSchemaObject object, XmlSchemaCollection schemas) {
		return generate(XsdHelper.getSchemaType(object, schemas), schemas, 0);
	}

	private Object generate(XmlSchemaType type, XmlSchemaCollection schemas, int depth) {
		if (type instanceof XmlSchemaSimpleType) {
			return generateSimple((XmlSchemaSimpleType) type, schemas);
		} else if (!(type instanceof XmlSchemaComplexType)) {
			return word();
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if (depth > MAX_DEPTH) {
			return values;
		}
		for (XmlSchemaAttribute attribute : XsdHelper.getAttributes(type, schemas)) {
			values.put(XsdHelper.getQName(attribute).getLocalPart(), generate(XsdHelper.getSchemaType(attribute, schemas), schemas, depth + 1));
		}
		XmlSchemaSimpleType simpleContent = XsdHelper.getSimpleContent(type, schemas);
		if (simpleContent != null) {
			values.put("value", generateSimple(simpleContent, schemas));
		}
		for (XmlSchemaElement element : XsdHelper.getElements(type, schemas, true)) {
			Object value = generate(XsdHelper.getSchemaType(element, schemas), schemas, depth + 1);
			values.put(XsdHelper.getQName(element).getLocalPart(), element.getMaxOccurs() > 1 ? Collections.singletonList(value) : value);
		}
		return values;
	}

	/**
	 * A value of a simple type: one of its enumeration values if it has any, otherwise the first
	 * of a few candidates (a random value, an upper-case word, a digit, the facet values) that
	 * passes the type's facets, cut to maxLength.
	 */
	private Object generateSimple(XmlSchemaSimpleType type, XmlSchemaCollection schemas) {
		XsdBaseType baseType = XsdBaseType.get(type, schemas);
		List<String> enumeration = new ArrayList<String>();
		List<String> candidates = new ArrayList<String>();
		candidates.add(generateString(baseType));
		candidates.add(word().toUpperCase());
		candidates.add(String.valueOf(1 + random.nextInt(9)));
		int maxLength = Integer.MAX_VALUE;
		XmlSchemaType current = type;
		for (int i = 0; i < 50 && current instanceof XmlSchemaSimpleType
				&& ((XmlSchemaSimpleType) current).getContent() instanceof XmlSchemaSimpleTypeRestriction; i++) {
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) ((XmlSchemaSimpleType) current).getContent();
			List<String> levelEnumeration = new ArrayList<String>();
			for (Iterator<?> it = restriction.getFacets().getIterator(); it.hasNext();) {
				XmlSchemaFacet facet = (XmlSchemaFacet) it.next();
				String value = String.valueOf(facet.getValue());
				if (facet instanceof XmlSchemaEnumerationFacet) {
					levelEnumeration.add(value);
				} else if (facet instanceof XmlSchemaMaxLengthFacet) {
					maxLength = Math.min(maxLength, Integer.parseInt(value.trim()));
				} else if (!(facet instanceof XmlSchemaPatternFacet)) {
					candidates.add(value.trim());
				}
			}
			if (enumeration.isEmpty()) {
				enumeration.addAll(levelEnumeration);
			}
			current = restriction.getBaseType() != null ? restriction.getBaseType()
					: (restriction.getBaseTypeName() == null ? null : schemas.getTypeByQName(restriction.getBaseTypeName()));
		}
		if (!enumeration.isEmpty()) {
			return XsdBaseTypeConverters.toJavaValue(baseType, enumeration.get(random.nextInt(enumeration.size())));
		}
		SimpleTypeValidator validator = new SimpleTypeValidator(type, schemas);
		for (String candidate : candidates) {
			candidate = candidate.length() > maxLength ? candidate.substring(0, maxLength) : candidate;
			if (validator.validate(candidate) == null) {
				return XsdBaseTypeConverters.toJavaValue(baseType, candidate);
			}
		}
		return generate(baseType);
	}

	private String word() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			sb.append((char) ('a' + random.nextInt(26)));
		}
		return sb.toString();
	}
}
