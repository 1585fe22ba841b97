package com.cyderex.rtx.beans;

import java.util.HashMap;

import org.apache.commons.lang.ArrayUtils;

/**
 * Extended content unit bean
 */
public class ExtendedContentUnitBean extends HashMap {
  private static final long serialVersionUID = 566980778616859127L;

  /**
   * Builds an instance of empty content unit bean.
   */
  public ExtendedContentUnitBean() {
    // The map is created small because the constructor stores just two entries.
    super(2);
    // Every new bean starts with dataSize 0 and an empty array, so getData is non-null until a
    // caller stores null.
    setDataSize(0);
    setData(ArrayUtils.EMPTY_OBJECT_ARRAY);
  }

  /**
   * Returns the data which can be an object or a bean alist of objects or
   * beans.
   * 
   * @return the data
   */
  public Object getData() {
    return get("data");
  }

  /**
   * Sets the data.
   * 
   * @param data value to set. The data can be an object or a bean alist of
   *          objects or beans depending on the data source
   */
  public void setData(Object data) {
    put("data", data);
  }

  /**
   * Returns the number of items in the alist.
   * 
   * @return the size of data
   */
  public int getDataSize() {
    Integer size = (Integer) get("dataSize");
    // A missing dataSize entry reads as 0. A non-Integer stored under that key throws
    // ClassCastException.
    return size != null ? size.intValue() : 0;
  }

  /**
   * Sets the data size.
   * 
   * @param dataSize the size
   */
  public void setDataSize(int dataSize) {
    put("dataSize", new Integer(dataSize));
  }

  /**
   * Returns {@code true} if no data is contained in this bean
   * 
   * @return the boolean value.
   */
  public boolean isEmpty() {
    // This overrides HashMap.isEmpty. It looks only at dataSize, so a bean holding data but with
    // dataSize 0 counts as empty.
    if (getDataSize() == 0) {
      return true;
    }
    return false;
  }
}
