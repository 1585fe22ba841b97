/*
 * A commons-beanutils DynaBean that also exposes a form context map.
 */
package com.cyderex.rtx;

import java.util.Map;

import org.apache.commons.beanutils.DynaBean;

public interface RTXFormBean extends DynaBean {
  public Map getFormContext();
}
