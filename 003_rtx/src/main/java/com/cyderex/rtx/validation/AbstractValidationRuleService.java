package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import org.dom4j.Element;

public abstract class AbstractValidationRuleService extends AbstractService implements RTXValidationRuleService {

  private final String elementId;

  private final String typeName;

  private final boolean customErrorMessage;

  public AbstractValidationRuleService(String _id, RTXManager _manager, Element _descriptor) throws RTXException {
    super(_id, _manager, _descriptor);
    elementId = DescriptorHelper.getAttribute(_descriptor, "elementId", true, this);
    // The descriptor element's name is also the rule type name, and it feeds the default bundle
    // key.
    typeName = _descriptor.getName();
    // Only the exact string "true" turns on a custom message. A missing attribute or any other
    // value leaves it off.
    customErrorMessage = "true".equals(DescriptorHelper.getAttribute(_descriptor, "customErrorMessage", false, this));
  }

  public final String getBundleKey() {
    // With a custom message the key is the rule's own name. Otherwise it is the type name plus
    // ".error", so a descriptor named Length gives "Length.error".
    return customErrorMessage ? getName() : new StringBuffer(String.valueOf(typeName)).append(".error").toString();
  }

  protected final boolean hasCustomErrorMessage() {
    return customErrorMessage;
  }

  /**
   * Returns the identifier of the Validation Rule input element
   * 
   * @return the identifier of the Validation Rule input element
   */
  public String getElementId() {
    return elementId;
  }

  /**
   * Returns the name of the Validation Rule type
   * 
   * @return the name of the Validation Rule type
   */
  public final String getTypeName() {
    return typeName;
  }

  public void dispose() {
  }
}
