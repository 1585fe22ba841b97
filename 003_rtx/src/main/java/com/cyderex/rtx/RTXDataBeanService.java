package com.cyderex.rtx;

import java.util.Map;

/**
 * Bean creation takes a single context map, unlike services that split request and session.
 */
public interface RTXDataBeanService extends RTXService {
  /**
   * @return a new DataBean
   */
  public Object createBean(Map context) throws RTXException;
}
