/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.validation.SimpleTypeValidator), which
 * no registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.validation;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaLengthFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMaxExclusiveFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMinExclusiveFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaMinLengthFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaPatternFacet;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks a text against a simple type: first that it converts to the base type (key
 * "invalid.&lt;base type&gt;", e.g. "invalid.int"), then the facets of every restriction
 * step (keys "xsd.enumeration", "xsd.length", "xsd.minLength", "xsd.maxLength", "xsd.pattern",
 * "xsd.minInclusive", "xsd.maxInclusive", "xsd.minExclusive", "xsd.maxExclusive", each with the
 * value and the facet value under the facet's name). An empty or null text passes.
 */
public class SimpleTypeValidator {

	private final XsdBaseType baseType;
	/** The facets of each restriction step, the type's own first. */
	private final List<List<XmlSchemaFacet>> steps = new ArrayList<List<XmlSchemaFacet>>();

	public SimpleTypeValidator(XmlSchemaSimpleType simpleType, XmlSchemaCollection schemas) {
		this.baseType = XsdBaseType.get(simpleType, schemas);
		XmlSchemaType type = simpleType;
		for (int i = 0; i < 50 && type instanceof XmlSchemaSimpleType
				&& ((XmlSchemaSimpleType) type).getContent() instanceof XmlSchemaSimpleTypeRestriction; i++) {
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) ((XmlSchemaSimpleType) type).getContent();
			List<XmlSchemaFacet> facets = new ArrayList<XmlSchemaFacet>();
			for (Iterator<?> it = restriction.getFacets().getIterator(); it.hasNext();) {
				facets.add((XmlSchemaFacet) it.next());
			}
			steps.add(facets);
			type = restriction.getBaseType();
			if (type == null && restriction.getBaseTypeName() != null && schemas != null) {
				type = schemas.getTypeByQName(restriction.getBaseTypeName());
			}
		}
	}

	/** Null when the text is valid, otherwise the first failed check. */
	public XsdErrorMessage validate(String value) {
		if (value == null || value.length() == 0) {
			return null;
		}
		Object javaValue;
		try {
			javaValue = XsdBaseTypeConverters.toJavaValue(baseType, value);
		} catch (IllegalArgumentException e) {
			return message("invalid." + baseType.name, value, null, null);
		}
		for (List<XmlSchemaFacet> facets : steps) {
			List<String> enumeration = new ArrayList<String>();
			List<String> patterns = new ArrayList<String>();
			boolean patternMatched = false;
			for (XmlSchemaFacet facet : facets) {
				String facetValue = String.valueOf(facet.getValue()).trim();
				XsdErrorMessage error = null;
				if (facet instanceof XmlSchemaEnumerationFacet) {
					enumeration.add(String.valueOf(facet.getValue()));
				} else if (facet instanceof XmlSchemaPatternFacet) {
					patterns.add(facetValue);
					patternMatched |= Pattern.matches(facetValue, value);
				} else if (facet instanceof XmlSchemaLengthFacet && value.length() != Integer.parseInt(facetValue)) {
					error = message("xsd.length", value, "length", facetValue);
				} else if (facet instanceof XmlSchemaMinLengthFacet && value.length() < Integer.parseInt(facetValue)) {
					error = message("xsd.minLength", value, "minLength", facetValue);
				} else if (facet instanceof XmlSchemaMaxLengthFacet && value.length() > Integer.parseInt(facetValue)) {
					error = message("xsd.maxLength", value, "maxLength", facetValue);
				} else if (facet instanceof XmlSchemaMinInclusiveFacet && compare(javaValue, facetValue) < 0) {
					error = message("xsd.minInclusive", value, "minInclusive", facetValue);
				} else if (facet instanceof XmlSchemaMaxInclusiveFacet && compare(javaValue, facetValue) > 0) {
					error = message("xsd.maxInclusive", value, "maxInclusive", facetValue);
				} else if (facet instanceof XmlSchemaMinExclusiveFacet && compare(javaValue, facetValue) <= 0) {
					error = message("xsd.minExclusive", value, "minExclusive", facetValue);
				} else if (facet instanceof XmlSchemaMaxExclusiveFacet && compare(javaValue, facetValue) >= 0) {
					error = message("xsd.maxExclusive", value, "maxExclusive", facetValue);
				}
				if (error != null) {
					return error;
				}
			}
			if (!enumeration.isEmpty() && !enumeration.contains(value) && !enumeration.contains(value.trim())) {
				return message("xsd.enumeration", value, "enumeration", enumeration.toString());
			}
			if (!patterns.isEmpty() && !patternMatched) {
				return message("xsd.pattern", value, "pattern", patterns.size() == 1 ? patterns.get(0) : patterns.toString());
			}
		}
		return null;
	}

	/** Compares the value with a facet value of the same base type (text order for strings). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compare(Object value, String facetValue) {
		Object bound = XsdBaseTypeConverters.toJavaValue(baseType, facetValue);
		if (value instanceof Comparable && bound != null && value.getClass() == bound.getClass()) {
			return ((Comparable) value).compareTo(bound);
		}
		return String.valueOf(value).compareTo(facetValue);
	}

	private static XsdErrorMessage message(String key, String value, String facet, String facetValue) {
		XsdErrorMessage message = new XsdErrorMessage(key);
		message.getValues().put("value", value);
		if (facet != null) {
			message.getValues().put(facet, facetValue);
		}
		return message;
	}
}
