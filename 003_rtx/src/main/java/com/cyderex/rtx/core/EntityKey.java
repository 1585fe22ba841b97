/*
 * Holds one or more key tuples of an entity as typed values, kept as one list per key attribute id
 * in a MultiValueMap. The i-th element of each list belongs to the i-th tuple, and size counts the
 * tuples. Values arrive from a composite string, single-tuple strings, per-attribute arrays or
 * beans, and are converted with ConvertUtils to each attribute's Java type from the model service.
 * Tuples are read back as Object arrays, as maps keyed by attribute id or field name, or as a
 * composite string, and tuples matching another key can be removed. Key attribute ids and field
 * names are used as parallel lists.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/*
 * Entity key: holds the typed values of the key attributes of an entity,
 * one list of values per key attribute.
 */
public class EntityKey {

	/**
	 * Key attribute separator string
	 */
	private static final String KEY_ATTR_SEP = "$";

	/**
	 * Key attribute value separator string
	 */
	private static final String VALUE_SEP = "|";

	private final String entityId;
	private final List keyAttributeIds;
	private final List keyAttributeFields;
	private final ModelService ms;
	/**
	 * Attribute id -> list of typed values; put appends to the list rather than replacing it.
	 */
	private final MultiValueMap typedValueMap = new org.apache.commons.collections.map.MultiValueMap();
	/**
	 * Number of tuples; each mutator updates it itself, and getKeyValues and the iterator read
	 * this many positions.
	 */
	private int size = 0;
	private final RTXService service;

	public EntityKey(final String entityId, final RTXService service) throws RTXException {
		super();
		this.entityId = entityId;
		this.ms = service.getManager().getModelService();
		this.keyAttributeIds = ms.getKeyAttributeIds(entityId);
		this.keyAttributeFields = ms.getKeyAttributeFieldNames(entityId);
		this.service = service;
	}

	public EntityKey setCompositeValue(final String values) throws RTXException {
		// Replaces all content. Attributes are separated by "$" in key attribute order and values
		// of one attribute by "|"; e.g. with ids id and ver, "1|2$a|b" gives id [1, 2], ver [a, b]
		// and size 2. StringUtils.split drops empty segments, so "$a" puts a under the first
		// attribute; more segments than key attributes throws IndexOutOfBoundsException.
		typedValueMap.clear();
		size = 0;
		final String[] keys = StringUtils.split(values, KEY_ATTR_SEP);
		if (!ArrayUtils.isEmpty(keys)) {
			int i = 0;
			while (i < keys.length) {
				String attributeId = (String) keyAttributeIds.get(i);
				String[] keyValues = StringUtils.split(keys[i++], VALUE_SEP);
				size = Math.max(keyValues.length, size);
				for (int e = 0; e < keyValues.length; e++) {
					typedValueMap.put(attributeId, ConvertUtils.convert(keyValues[e], ms
							.getAttributeJavaType(attributeId)));
				}
			}
		} else {
			// Null, empty or separator-only input leaves the key empty.
			reset();
		}
		return this;
	}

	public String getCompositeValue() {
		// Inverse of setCompositeValue; with the example above it yields "1|2$a|b".
		final StringBuffer sb = new StringBuffer();
		for (Iterator it = keyAttributeIds.iterator(); it.hasNext();) {
			String attributeId = (String) it.next();
			sb.append(StringUtils.join(typedValueMap.getCollection(attributeId), VALUE_SEP));
			if (it.hasNext()) {
				sb.append(KEY_ATTR_SEP);
			}
		}
		return sb.toString();
	}

	public EntityKey addValues(final Object bean) throws RTXException {
		// Appends one tuple read from the bean's key fields via BeanHelper; size grows by one.
		for(int i=0; i<keyAttributeIds.size(); i++) {
			String attributeId = (String) keyAttributeIds.get(i);
			typedValueMap.put(attributeId, 
					BeanHelper.getBeanProperty(bean, (String)keyAttributeFields.get(i), service));
		}
		size++;
		return this;
	}

	public EntityKey addValue(final String values) throws RTXException {
		// Appends one tuple from a "|"-separated string, the i-th value going to the i-th key
		// attribute; e.g. "7|x" adds 7 to the first and x to the second. Blank input is ignored,
		// and more values than key attributes throws IndexOutOfBoundsException.
		if (!StringUtils.isBlank(values)) {
			String[] keyValues = StringUtils.split(values, VALUE_SEP);
			for(int i=0; i<keyValues.length; i++) {
				String attributeId = (String) keyAttributeIds.get(i);
				typedValueMap.put(attributeId, ConvertUtils.convert(keyValues[i], ms
						.getAttributeJavaType(attributeId)));
			}
			size++;
		}
		return this;
	}

	public List getKeyValues() throws RTXException {
		// Builds one Object[] per tuple in key attribute order; e.g. id [1, 2] and ver [a, b] give
		// [[1, a], [2, b]]. A list shorter than size leaves null in its slot.
		List result = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			Object[] values = new Object[keyAttributeIds.size()];
			for (int j = 0; j < keyAttributeIds.size(); j++) {
				String attribute = (String) keyAttributeIds.get(j);
				Object[] typedValues = getKeyAttributeValues(attribute);
				if (typedValues != null && i < typedValues.length) {
					values[j] = typedValues[i];
				}
			}
			result.add(values);
		}
		return result;
	}

	public EntityKey setKeyAttributeValues(String attributeId, String[] values) throws RTXException {
		// Appends the converted values to that attribute's list. size becomes the array length
		// when that is larger, without counting values the list already held. A null array changes
		// nothing.
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				typedValueMap.put(attributeId, ConvertUtils.convert(values[i], ms
						.getAttributeJavaType(attributeId)));
			}
			size=Math.max(values.length, size);
		} else {
			return this;
		}
		return this;
	}

	public EntityKey addValue(final String attributeId, final String values) throws RTXException {
		// Appends one value to one attribute, then recomputes size as the longest list over all
		// attributes.
		typedValueMap.put(attributeId, ConvertUtils.convert(values, ms.getAttributeJavaType(attributeId)));
		for (Iterator iterator = typedValueMap.keySet().iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			Collection c = typedValueMap.getCollection(key);
			if (c != null) {
				size = Math.max(c.size(), size);
			}
		}
		return this;
	}

	/**
	 * Key attribute values list getter
	 * 
	 * @return
	 */
	public Object[] getKeyAttributeValues(final String attribute) {
		// Accepts a key attribute id or a key field name, mapping the field name to the id at the
		// same index. Returns null when neither has values.
		List values = (List) typedValueMap.getCollection(attribute);
		if (values == null) {
			int index = keyAttributeFields.indexOf(attribute);
			if (index > -1) {
				values = (List) typedValueMap.getCollection(keyAttributeIds.get(index));
			}
		}
		return values != null ? values.toArray() : null;
	}

	public Object getKeyAttributeValue(final String attribute) {
		List values = (List) typedValueMap.getCollection(attribute);
		if (values == null) {
			int index = keyAttributeFields.indexOf(attribute);
			if (index > -1) {
				values = (List) typedValueMap.getCollection(keyAttributeIds.get(index));
			}
		}
		// Only the first value, that of the first tuple.
		return values != null ? values.get(0) : null;
	}

	/**
	 * Entity Id getter
	 * 
	 * @return
	 */
	public String getEntityId() {
		return entityId;
	}

	/**
	 * Key attribute id list getter
	 * 
	 * @return
	 */
	public List getKeyAttributeIds() {
		return keyAttributeIds;
	}

	/**
	 * Key attribute fields list getter
	 * 
	 * @return
	 */
	public List getKeyAttributeFieldNames() {
		return keyAttributeFields;
	}

	public int size() {
		return this.size;
	}

	public boolean isEmpty() {
		if (size <= 0) {
			return true;
		} else {
			return false;
		}
	}

	public void reset() {
		typedValueMap.clear();
		size = 0;
	}

	public Map getKeyMap(final Object bean) throws RTXException {
		// Reads one bean's key values into a new map keyed by attribute id, without touching this
		// key's state.
		Map result = new HashMap();
		for(int i=0; i<keyAttributeIds.size(); i++) {
			String attributeId = (String) keyAttributeIds.get(i);
			result.put(
					attributeId, 
					BeanHelper.getBeanProperty(bean, (String)keyAttributeFields.get(i), service));
		}
		return result;
	}

	public Iterator keyValuesIterator(final boolean useAttributeIds) {
		return new Iterator() {

			// Index of the next tuple. hasNext compares it with the live size, so removals are
			// seen.
			int pos = 0;

			public boolean hasNext() {
				if (pos < size) {
					return true;
				}
				return false;
			}

			public Object next() {
				Map key = new HashMap();
				for (int i = 0; i < keyAttributeIds.size(); i++) {
					List values = (List) typedValueMap.getCollection(keyAttributeIds.get(i));;
					// A list shorter than pos yields null for that attribute.
					Object obj = values != null && values.size() > pos ? values.get(pos) : null;
					key.put(
							useAttributeIds ? keyAttributeIds.get(i) : keyAttributeFields.get(i),
							obj);
				}
				pos++;
				return key;
			}

			public void remove() {
				// Removes the tuple last returned by next from every attribute list and steps pos
				// back, so the following next returns the tuple that moved into its place. Before
				// any next call, this does nothing.
				if (pos > 0) {
					for (int i = 0; i < keyAttributeIds.size(); i++) {
						List values = (List) typedValueMap.getCollection(keyAttributeIds.get(i));
						values.remove(pos - 1);
					}
					size--;
					pos--;
				}
			}
		};
	}

	public void remove(final EntityKey key) {
		// Tuples on both sides are compared as maps keyed by attribute id, so one is removed only
		// when every typed value is equal; e.g. Integer 1 and Long 1 do not match.
		final Set keys = new HashSet();
		Iterator iterator = key.keyValuesIterator(true);
		while (iterator.hasNext()) {
			keys.add(iterator.next());
		}
		iterator = keyValuesIterator(true);
		while (iterator.hasNext()) {
			if (keys.contains(iterator.next())) {
				iterator.remove();
			}
		}
	}

}
