/*
 * Orders entity beans case-insensitively by a key string built from a list of property names,
 * either given directly or taken from the data model's key attribute field names for an entity. A
 * null bean gets an empty key, and if any property read fails the bean's hash code is used as its
 * key instead.
 */
package com.cyderex.units.xsd.objects;

import com.cyderex.rtx.core.ModelService;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

public final class EntityBeanComparator implements Comparator<Object> {
	private List<?> fieldNames;

	public EntityBeanComparator(String entityId, ModelService ms) {
		this.fieldNames = ms.getDataModel().getKeyAttributeFieldNames(entityId);
	}

	public EntityBeanComparator(List<?> fieldNames) {
		this.fieldNames = fieldNames;
	}

	public int compare(Object o1, Object o2) {
		// Keys join the property values with underscores, so key fields id and code holding 7 and
		// "Ab" give "7_Ab", which sorts the same as "7_ab".
		return getKey(o1).compareToIgnoreCase(getKey(o2));
	}

	private String getKey(Object obj) {
		if (obj == null) {
			return "";
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (Iterator<?> iterator = fieldNames.iterator(); iterator
					.hasNext();) {
				sb.append(PropertyUtils.getProperty(obj, (String) iterator
						.next()));
				if (iterator.hasNext()) {
					sb.append('_');
				}

			}

			return sb.toString();
		} catch (Exception e) {
			return Integer.toString(obj.hashCode());
		}
	}
}
