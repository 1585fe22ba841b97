package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;

/**
 * Collection of source model references commonly used by source instrumentation.
 */
final class SourceModel {

  private SourceModel() {
    // private utility class
  }

  /**
   * Creates an ID model reference with the specified ID.
   * 
   * @param id
   *          the ID
   * 
   * @return an ID model reference (ModelURI)
   */
  public static ModelURI id(String id) {
    return new ModelURI("id", id);
  }

  /**
   * Creates a component input parameter model reference with the specified
   * component and parameter IDs.
   * 
   * @param componentId
   *          the component ID
   * @param parameterId
   *          the parameter ID
   * 
   * @return an ID model reference (ModelURI)
   */
  public static ModelURI componentInput(String componentId, String parameterId) {
    // Joins the two IDs with a slash, e.g. component "c1" and parameter "p2" give "c1/p2" under
    // "inparam".
    return new ModelURI("inparam", componentId + "/" + parameterId);
  }
}
