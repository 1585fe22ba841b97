package com.cyderex.rtx.beans;

/**
 * Bean for the HybridComponent. Provides accessors for properties contained in
 * the base class and ViewComponentBean.
 */
public class HybridComponentBean extends DefaultOperationBean implements ViewComponentBean {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @see com.cyderex.rtx.beans.ViewComponentBean#getData()
	 */
	public Object getData() {
		// Uses the same keys as DefaultViewComponentBean, so both kinds of bean expose data alike.
		return get(DefaultViewComponentBean.DATA_KEY);
	}

	/**
	 * @see com.cyderex.rtx.beans.ViewComponentBean#setData(java.lang.Object)
	 */
	public void setData(Object data) {
		put(DefaultViewComponentBean.DATA_KEY, data);
	}

	/**
	 * @see com.cyderex.rtx.beans.ViewComponentBean#getDataSize()
	 */
	public int getDataSize() {
		// Nothing is stored by this class on construction, so the size falls back to 0 until set.
		return getInt(DefaultViewComponentBean.DATA_SIZE_KEY, 0);
	}

	/**
	 * @see com.cyderex.rtx.beans.ViewComponentBean#setDataSize(int)
	 */
	public void setDataSize(int dataSize) {
		put(DefaultViewComponentBean.DATA_SIZE_KEY, new Integer(dataSize));
	}
}
