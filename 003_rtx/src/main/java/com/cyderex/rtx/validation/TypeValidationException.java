package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

/**
 * This class represents an exception thrown during field assignment when the system executes one of the generated Automatic Validation Rules.
 */
public class TypeValidationException extends RTXException {

  private static final long serialVersionUID = 1L;

  /**
   * Raised when an automatic type rule fails during field assignment. It keeps the cause.
   */
  public TypeValidationException(String _msg, Throwable _ex) {
    super(_msg, _ex);
  }
}
