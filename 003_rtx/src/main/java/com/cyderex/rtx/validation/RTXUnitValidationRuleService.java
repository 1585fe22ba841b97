package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;

/**
 * To perform validation of an input element using custom Java code you have to implement this interface. Unit
 * Validation Rules are linked to a unit action. When the action is executed the corresponding validation rule is
 * performed. According to its return value, this Validation Rule permits the execution of other Validation Rules or
 * stops the validation process.
 *
 * Validation Rules perform subsequent validations of the same field, but you cannot assign a final field value in this
 * phase. The final field value assignment is performed by the unit service method execution that is devoted to this
 * task.
 *
 * Unit Validation Rule logic usually retrieves input data, validate them and performs actions according to the result
 * value returned by this operation. It also checks for data inconsistencies or access data processed by Field
 * Validation Rule implementations
 *
 * Classes implementing this interface must have one constructor taking in input directly the descriptor element.
 *
 * <hr/>
 *
 * <p><blockquote><pre>
 *
 * public class MyValidationRuleService extends AbstractUnitValidationRuleService {
 *
 *   public NextValidationPolicy validate(RTXForm _form, RTXFormUnitService _service) throws RTXException {
 *     String first = (String) _form.getFormContext().get("first");
 *     String second = (String) _form.getFormContext().get("second");
 *     if (!first.equals(second))
 *         _form.addError(getBundleKey());
 *
 *     return NextValidationPolicy.CONTINUE;
 *   }
 * }
 * </pre></blockquote>
 */
public interface RTXUnitValidationRuleService extends RTXValidationRuleService {

  /**
   * After this method is executed the next Validation Rule returned by the validation engine is performed and the
   * corresponding validate method executed too.
   *
   * Validation Rules perform subsequent validations of the same field, but you cannot assign a final field value
   * in this phase. The final field value assignment is performed by the unit service method execution that is devoted
   * to this task.
   *
   * @param _form the current initialized and valued form object
   * @param _unit current unit service
   * @return the next action that must be performed by the system according to the execution of this rule
   * @throws RTXException if an exception arises during execution
   */
  public NextValidationPolicy validate(RTXForm _form, RTXFormUnitService _unit) throws RTXException;

}
