package com.cyderex.rtx.validation;

/**
 * An indexed sequence of field containers. getFieldContainerAt and indexOf map between positions
 * and containers.
 */
public interface RTXFieldContainerList extends RTXFormElement {

  /**
   * Returns the size of the list
   * @return the size of the list
   */
  public int getSize();
  
  /**
   * Returns the field container object at the specified position index
   * @return the field container object at the specified position index
   */
  public RTXFieldContainer getFieldContainerAt(int _index);

  /**
   * Returns the position index of the specified field container
   * @return the position index of the specified field container
   */
  public int indexOf(RTXFieldContainer _container);
}
