package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;

/**
 * To perform validation of a field input value using custom Java code you have to implement this interface. Field
 * Validation Rules are linked to a unit field input. When the action is executed the corresponding validation rules
 * are executed too. Field Validation Rules, according to their return value, permit the execution of other
 * Validation Rules or stop the validation process.
 * 
 * Validation Rules perform subsequent validations of the same field, but you cannot assign a final field value in this
 * phase. The final field value assignment is performed by the unit service method execution that is devoted to this
 * task.
 *
 * Implementations of this interface must have one constructor taking in input directly the descriptor element.
 *
 * <hr/>
 *
 * <p><blockquote><pre>
 * public class EmptyFieldValidationRule extends AbstractFieldValidationRuleService {
 * 
 *     public EmptyFieldValidationRule(String _id, RTXManager _manager, Element _descr) throws RTXException {
 *       super(_id, _manager, _descr);
 *     }
 *     
 *     public NextValidationPolicy validate(RTXField _field) throws RTXException {
 *       String input = _field.getInputValue();
 *       if(StringUtils.isEmpty(input)) {
 *         // on error declares an error and skips the next rules
 *         _field.addError(getBundleKey());
 *         return NextValidationPolicy.SKIP;
 *       }
 *
 *       return NextValidationPolicy.CONTINUE;
 *     }
 *  
 *  }
 * </pre></blockquote>
 */
public interface RTXFieldValidationRuleService extends RTXValidationRuleService {

  /**
   * After this method is executed the next Validation Rule returned by the validation engine is performed and the
   * corresponding validate method executed too.
   * 
   * Field Validation Rules perform subsequent validations of the same field, but you cannot assign a final field value
   * in this phase. The final field value assignment is performed by the unit service method execution that is devoted
   * to this task.
   * 
   * @param _field field element
   * @return the next action that must be performed by the system according to the execution of this rule
   * @throws RTXException if an exception arises during execution
   */
  public NextValidationPolicy validate(RTXField _field) throws RTXException;
}
