/*
 * Serializable JavaBean holding a content unit's data object and an int size; the class does not
 * keep the two in step.
 */
package com.cyderex.rtx.beans;

import java.io.Serializable;

/**
 * Basic content unit bean: the plain JavaBean form of ExtendedContentUnitBean.
 */
public class BasicContentUnitBean implements Serializable {
  private static final long serialVersionUID = 1L;

  private Object data;

  /**
   * Defaults to 0 and is never derived from data; whoever sets data must set it as well.
   */
  private int dataSize;

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }

  public int getDataSize() {
    return dataSize;
  }

  public void setDataSize(int dataSize) {
    this.dataSize = dataSize;
  }
}
