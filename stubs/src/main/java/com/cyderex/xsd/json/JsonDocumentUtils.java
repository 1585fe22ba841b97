/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.json.JsonDocumentUtils), which no
 * registry serves: a small working replacement with the members the runtime calls, on Jackson.
 */
package com.cyderex.xsd.json;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/**
 * Parses and writes JSON documents, and sets typed values in them.
 */
public final class JsonDocumentUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
			.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

	private JsonDocumentUtils() {
	}

	public static JsonNode parse(InputStream in) throws IOException {
		return MAPPER.readTree(in);
	}

	public static JsonNode parse(String text) throws IOException {
		return MAPPER.readTree(text);
	}

	/** Writes the node to the writer, which is flushed and left open. */
	public static void serialize(JsonNode node, Writer writer) throws IOException {
		MAPPER.writeValue(writer, node);
		writer.flush();
	}

	public static String toString(JsonNode node) throws IOException {
		return MAPPER.writeValueAsString(node);
	}

	public static String prettyPrint(JsonNode node) throws IOException {
		return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(node);
	}

	/**
	 * Sets a value as field name of an object node, or appends it to an array node. Booleans and
	 * numbers of those base types become JSON booleans and numbers (a text is converted first),
	 * other values the XSD text of the type; nodes, maps and collections are kept as JSON.
	 */
	public static void setValue(JsonNode parent, String name, XsdBaseType type, Object value) throws Exception {
		JsonNode node;
		if (value == null) {
			node = NullNode.instance;
		} else if (value instanceof JsonNode) {
			node = (JsonNode) value;
		} else if (value instanceof Map || value instanceof Collection) {
			node = MAPPER.valueToTree(value);
		} else if (type.ordinal() >= XsdBaseType.BOOLEAN.ordinal() && type.ordinal() <= XsdBaseType.DOUBLE.ordinal()) {
			node = MAPPER.valueToTree(value instanceof String ? XsdBaseTypeConverters.toJavaValue(type, (String) value) : value);
		} else {
			node = TextNode.valueOf(XsdBaseTypeConverters.toXsdValue(type, value));
		}
		if (parent instanceof ObjectNode) {
			((ObjectNode) parent).set(name, node);
		} else if (parent instanceof ArrayNode) {
			((ArrayNode) parent).add(node);
		}
	}
}
