package com.cyderex.rtx.beans;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Default implementation of ViewComponentBean.
 */
public class DefaultViewComponentBean extends ComponentBean implements ViewComponentBean, Map<Object, Object> {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The data key.
	 */
	public final static String DATA_KEY = "data";

	/**
	 * The data size key.
	 */
	public final static String DATA_SIZE_KEY = "dataSize";

	/**
	 * Constructor.
	 */
	public DefaultViewComponentBean() {
		// A new bean starts with size 0 and an empty array, so getData returns no null until null
		// is set explicitly.
		setDataSize(0);
		setData(ArrayUtils.EMPTY_OBJECT_ARRAY);
	}

	/**
	 * @see com.cyderex.rtx.beans.ViewComponentBean#getData()
	 */
	public Object getData() {
		return get(DATA_KEY);
	}

	/**
	 * @see com.cyderex.rtx.beans.ViewComponentBean#setData(java.lang.Object)
	 */
	public void setData(Object data) {
		put(DATA_KEY, data);
	}

	/**
	 * @see com.cyderex.rtx.beans.ViewComponentBean#getDataSize()
	 */
	public int getDataSize() {
		return getInt(DATA_SIZE_KEY, 0);
	}

	/**
	 * @see com.cyderex.rtx.beans.ViewComponentBean#setDataSize(int)
	 */
	public void setDataSize(int dataSize) {
		put(DATA_SIZE_KEY, dataSize);
	}

	/**
	 * Tells whether the data size is zero.
	 * 
	 * @return {@code true} if the data size is zero
	 */
	public boolean isEmpty() {
		// This overrides Map.isEmpty and looks only at the data size, not at the map entries,
		// which are never empty after construction. setData alone does not change the answer.
		if (getDataSize() == 0) {
			return true;
		} else {
			return false;
		}
	}

}
