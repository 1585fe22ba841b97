package com.cyderex.rtx.beans;

import java.io.Serializable;

/**
 * Interface implemented by beans representing view components.
 */

public interface ViewComponentBean extends Serializable {

	/**
	 * Retrieves the data of a component.
	 * 
	 * @return the data
	 */
	Object getData();

	/**
	 * Sets the data of a component.
	 * 
	 * @param data the data
	 */
	void setData(Object data);

	/**
	 * Retrieves the number of elements in the data.
	 * 
	 * @return the data size
	 */
	int getDataSize();

	/**
	 * Sets the data size.
	 * 
	 * @param size the data size
	 */
	void setDataSize(int size);
}
