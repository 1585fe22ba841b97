package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

/**
 * Page parameter service. It differs from the base class only in the tag names it supplies,
 * PageParams and PageParam.
 */
public class DefaultPageParameterService extends AbstractParameterService {
  /**
   * Build a parameter service by descriptor.
   * 
   * @param id
   *          the parameter service id.
   * @param rtx
   *          the RunTime eXecutive.
   * @param descr
   *          the descriptor.
   * @throws RTXException
   */
  public DefaultPageParameterService(final String id, final RTXManager rtx,
      final Element descr) throws RTXException {
    super(id, rtx, descr);
  }

  // @see com.cyderex.rtx.core.AbstractParameterService#getContainerGroupTagName()
  public String getContainerGroupTagName() {
    return "PageParams";
  }

  // @see com.cyderex.rtx.core.AbstractParameterService#getContainerTagName()
  protected String getContainerTagName() {
    return "PageParam";
  }

}
