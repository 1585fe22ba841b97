/*
 * Form unit service that reports whether it, or a given parameter, is form based.
 */
package com.cyderex.rtx;

public interface RTXDynamicFormUnitService extends RTXFormUnitService {

  public boolean isFormBased();
  public boolean isFormBasedParameter(String param);

}
