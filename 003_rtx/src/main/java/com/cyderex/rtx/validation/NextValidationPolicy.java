package com.cyderex.rtx.validation;

/**
 * Class that indicates which next action to perform during validation rule execution. Constants of this type are
 * returned to rule execution logic to indicate what should be the next action.
 */
public final class NextValidationPolicy {

  /**
   * Indicates that the next rule has to be executed.
   */
  public static NextValidationPolicy CONTINUE = new NextValidationPolicy("CONTINUE");

  /**
   * Indicates that the validation process has to be stopped. Next rules must be skipped.
   */
  public static NextValidationPolicy SKIP = new NextValidationPolicy("SKIP");

  private final String code;

  /**
   * The private constructor makes CONTINUE and SKIP the only instances. No equals is defined, so
   * policies compare by identity.
   */
  private NextValidationPolicy(String _code) {
    code = _code;
  }

  public String toString() {
    return code;
  }
}
