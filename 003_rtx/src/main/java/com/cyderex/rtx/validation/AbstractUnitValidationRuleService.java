/*
 * Base for unit-level validation rules; it passes id, manager and descriptor to the shared rule
 * base and adds only the unit rule type.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import org.dom4j.Element;

public abstract class AbstractUnitValidationRuleService extends AbstractValidationRuleService implements
        RTXUnitValidationRuleService {

  public AbstractUnitValidationRuleService(String _id, RTXManager _manager, Element _descriptor) throws RTXException {
    super(_id, _manager, _descriptor);
  }
}
