/*
 * Reads output parameter values from a unit bean through BeanHelper, using the bean's "dataSize"
 * property as a gate. A null, empty or unreadable bean gives null for every parameter except
 * dataSize itself.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;

import java.util.Map;

public class UnitServiceHelper {

	public static final String DATA_SIZE_PROPERTY = "dataSize";
	private final RTXContentUnitService unitService;

	public UnitServiceHelper(RTXContentUnitService unitService) throws RTXException {
		super();
		this.unitService = unitService;
	}

	public Object computeParameterValue(
		Object unitBean,
		String outputParamName,
		Map localContext,
		Map sessionContext) throws RTXException {
		if (unitBean == null) {
			return null;
		}
		int dataSize = getDataSize(unitBean);
		// dataSize is answered from getDataSize, so it yields Integer 0 even when the property
		// cannot be read.
		if (DATA_SIZE_PROPERTY.equals(outputParamName)) {
			return new Integer(dataSize);
		} else if (dataSize > 0) {
			try {
				return BeanHelper.getBeanProperty(unitBean, outputParamName, unitService);
			} catch (Exception e) {
				// unreadable property: no value
			}
		}
		return null;
	}

	public int getDataSize(Object unitBean) {
		if (unitBean != null) {
			try {
				// A value that is not an Integer raises ClassCastException, which the catch below
				// turns into 0.
				Integer dataSize =
					(Integer) BeanHelper.getBeanProperty(unitBean, DATA_SIZE_PROPERTY, unitService);
				return (dataSize == null) ? 0 : dataSize.intValue();
			} catch (Exception e) {
				// unreadable data size: treated as empty
			}
		}
		return 0;
	}
}
