package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

import java.util.Map;

/**
 * Provides additional optional callbacks.
 * 
 * {@link #computeContent(Map, Map)} is intended to be used by custom validation rules to compute additional variables
 * to be exposed in the content.
 * 
 * For example, a validation rule that validates credit card expiration date can compute a variable named month and year
 * containing the values of the parsed expiration date.
 */
public interface RTXContentAwareValidationRuleService {

  /**
   * Makes it possible to compute additional variables to be exposed in the content.
   */
  void computeContent(Map content, Map contentAccessors) throws RTXException;
}
