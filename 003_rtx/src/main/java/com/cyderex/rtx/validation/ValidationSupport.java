/*
 * Reads the Validation element of a form unit's descriptor once, at construction, and builds
 * lookup tables that later queries use. It groups rule services by the element they validate and
 * indexes them by rule id. It keeps visibility conditions by element, and it keys enable flags by
 * element or rule id joined to a link id with '_'. Unprefixed child elements become rule services,
 * Condition elements become visibility expressions and ValidationLink elements become flags. The
 * enabled and visible queries fall back from the most specific key to the unit-wide setting, and
 * dispose calls dispose on the rule services held by id.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * This class encapsulates all the logic used to provide support for field and unit validation rules.
 */
public final class ValidationSupport {

  /**
   * The Validation container and its Condition and ValidationLink children must carry this
   * namespace; rule declarations instead have no namespace prefix.
   */
  public static final String WR_VALIDATION_NS_URI = "http://www.cyderex.com/2013/WebML/WRValidation";

  /**
   * Appended to an element id to form the context key of an explicit visibility flag, so "name"
   * gives "name.visible".
   */
  public static final String VISIBLE_FLAG_SUFFIX = ".visible";

  /**
   * Element id (a field id or the unit id) mapped to its rule services in descriptor order;
   * several rules may share one element.
   */
  private final MultiValueMap validationRuleMap = new MultiValueMap();

  private final Map validationRulesById = new HashMap();

  /**
   * Reverse index from rule id to the element it validates, so a rule can inherit its element's
   * enable flag.
   */
  private final Map elementIdsByValidationRuleId = new HashMap();

  /**
   * Element id to the raw text of its Condition; a later Condition for the same element replaces
   * the earlier one.
   */
  private final Map visibilityConditionMap = new HashMap();

  private final RTXFormUnitService formUnitService;

  /**
   * Union of the '|'-separated names in the inputs attribute of each registered rule.
   */
  private final Set inputParameterNames;

  /**
   * Key "elementId_linkId" or "ruleId_linkId" to Boolean; once a key is true it stays true,
   * because registerValidationFlag ORs each new value into the old one.
   */
  private final Map validationEnableFlags = new HashMap();

  /**
   * Ids of links with at least one ValidationLink whose action is "validate".
   */
  private final Set validationLinks = new HashSet();

  /**
   * Constructor initializing fields used to manage validation rules for the provided validated unit service element.
   *
   * @param _formUnitService ValidatedUnitService Service
   * @throws RTXException if an exception arises during execution
   */
  public ValidationSupport(RTXFormUnitService _formUnitService) throws RTXException {
    formUnitService = _formUnitService;
    inputParameterNames = new HashSet();
    Element descr = formUnitService.getDescriptor();
    // The match uses the local name and namespace URI, so any prefix bound to the namespace works;
    // with no such element all maps stay empty and each query returns its default.
    Element validation = (Element) descr.selectSingleNode("*[local-name()='Validation' and namespace-uri()='"
        + WR_VALIDATION_NS_URI + "']");
    if (validation == null)
      return;
    // ValidationLink elements are handled after the loop because they look up rules by id, and a
    // rule may be declared after the link that names it.
    List validationLinkElements = new ArrayList();
    for (Iterator i = validation.elementIterator(); i.hasNext();) {
      Element vRuleConfig = (Element) i.next();
      // Dispatch by element: Condition and ValidationLink in the validation namespace, otherwise a
      // rule if unprefixed; prefixed elements from other namespaces are skipped.
      if (vRuleConfig.getName().equals("Condition") && vRuleConfig.getNamespaceURI().equals(WR_VALIDATION_NS_URI))
        visibilityConditionMap.put(vRuleConfig.attributeValue("elementId"), vRuleConfig.getText());
      else if (vRuleConfig.getName().equals("ValidationLink") && vRuleConfig.getNamespaceURI().equals(WR_VALIDATION_NS_URI))
        validationLinkElements.add(vRuleConfig);
      else if (StringUtils.isBlank(vRuleConfig.getNamespacePrefix()))
        createValidationService(vRuleConfig, formUnitService);
    }
    for (Iterator i = validationLinkElements.iterator(); i.hasNext();) {
      Element vLinkConfig = (Element) i.next();
      String elementId = vLinkConfig.valueOf("@elementId");
      String linkId = vLinkConfig.valueOf("@linkId");
      // Any other action, including a missing one, registers false, which cannot clear a true flag
      // that was registered earlier.
      boolean validate = "validate".equals(vLinkConfig.valueOf("@action"));
      registerValidationFlag(elementId, linkId, validate);
      // a link enabling a rule also enables the element the rule is attached to
      RTXValidationRuleService vRule = (RTXValidationRuleService) validationRulesById.get(elementId);
      if (vRule != null && validate)
        registerValidationFlag((String) elementIdsByValidationRuleId.get(vRule.getId()), linkId, validate);
      if (validate)
        validationLinks.add(linkId); // cache validate transport links
    }
  }

  /**
   * Blank ids are ignored; otherwise the flag is ORed into "elementId_linkId", so false then true,
   * or true then false, both leave true.
   */
  private void registerValidationFlag(String _elementId, String _linkId, boolean _enable) {
    if (!StringUtils.isBlank(_elementId) && !StringUtils.isBlank(_linkId)) {
      String key = new StringBuffer(String.valueOf(_elementId)).append('_').append(_linkId).toString();
      Boolean oldFlag = (Boolean) validationEnableFlags.get(key);
      if (oldFlag == null)
        validationEnableFlags.put(key, _enable);
      else
        validationEnableFlags.put(key, oldFlag | _enable);
    }
  }

  /**
   * Requires the elementId, id and service attributes; the class named in service is loaded by
   * name and instantiated through the manager's service provider.
   */
  private void createValidationService(Element _descr, RTXFormUnitService _unit) throws RTXException {
    String elementId = DescriptorHelper.getAttribute(_descr, "elementId", true, _unit);
    String id = DescriptorHelper.getAttribute(_descr, "id", true, _unit);
    String className = DescriptorHelper.getAttribute(_descr, "service", true, _unit);
    Class vRuleClass = null;
    try {
      // Any failure to load the class is rethrown as RTXException naming the class.
      vRuleClass = Class.forName(className);
    } catch (Exception ex) {
      throw new RTXException(new StringBuffer("Unable to load class for validation rule '").append(className).append("'").toString(), ex);
    }
    RTXService vRuleService = _unit.getManager().getServiceProvider().createServiceFromClass(vRuleClass, id, _descr, id);
    // Any other service type makes the constructor throw, so the whole support object fails to
    // build.
    if (vRuleService instanceof RTXFieldValidationRuleService || vRuleService instanceof RTXUnitValidationRuleService) {
      validationRuleMap.put(elementId, vRuleService);
      elementIdsByValidationRuleId.put(vRuleService.getId(), elementId);
      validationRulesById.put(vRuleService.getId(), vRuleService);
      // A missing inputs attribute defaults to "", which split turns into no names; "a|b" adds a
      // and b.
      inputParameterNames.addAll(Arrays.asList(StringUtils.split(_descr.attributeValue("inputs", ""), "|")));
    } else
      throw new RTXException(new StringBuffer("Class ").append(className).append(" must implement ")
          .append(RTXFieldValidationRuleService.class.getName()).append(" or ")
          .append(RTXUnitValidationRuleService.class.getName()).toString());
  }

  /**
   * Returns the ids of all transport links having validation enabled.
   *
   * @return the ids of all transport links having validation enabled
   */
  public Set getValidationLinks() {
    return Collections.unmodifiableSet(validationLinks);
  }

  /**
   * Returns the validation rules attached to the form unit itself.
   * @return the validation rules attached to the form unit
   */
  public List getUnitValidationRules() {
    // Unit rules are those declared with the unit's own id as elementId; the list is read-only,
    // and empty when there are none.
    Collection rules = validationRuleMap.getCollection(formUnitService.getId());
    return rules != null ? ListUtils.unmodifiableList((List) rules) : ListUtils.EMPTY_LIST;
  }

  /**
   * Returns the validation rules attached to the given field.
   * @param _fieldId the field identifier
   * @return the validation rules attached to the field
   */
  public List getFieldValidationRules(String _fieldId) {
    Collection rules = validationRuleMap.getCollection(_fieldId);
    return rules != null ? ListUtils.unmodifiableList((List) rules) : ListUtils.EMPTY_LIST;
  }

  /**
   * With no flag for "unitId_linkId" validation is off for that link.
   */
  public boolean isUnitValidationEnabled(String _linkId) {
    Boolean validate = (Boolean) validationEnableFlags.get(new StringBuffer(String.valueOf(formUnitService.getId())).append('_').append(_linkId).toString());
    return validate != null ? validate.booleanValue() : false;
  }

  /**
   * A field with no flag of its own for the link inherits the unit's setting.
   */
  public boolean isFieldValidationEnabled(String _fieldId, String _linkId) {
    Boolean validate = (Boolean) validationEnableFlags.get(new StringBuffer(String.valueOf(_fieldId)).append('_').append(_linkId).toString());
    return validate != null ? validate.booleanValue() : isUnitValidationEnabled(_linkId);
  }

  /**
   * Order is the flag for the rule and link, then the flag for the rule's element unless that
   * element is the unit, then the unit flag; a rule on field f with only f_L1=true set is enabled
   * for L1.
   */
  public boolean isValidationRuleEnabled(String _validationRuleId, String _linkId) {
    Boolean validate = (Boolean) validationEnableFlags.get(new StringBuffer(String.valueOf(_validationRuleId)).append('_').append(_linkId).toString());
    if (validate != null)
      return validate.booleanValue();
    String elementId = (String) elementIdsByValidationRuleId.get(_validationRuleId);
    if (!formUnitService.getId().equals(elementId)) {
      validate = (Boolean) validationEnableFlags.get(new StringBuffer(String.valueOf(elementId)).append('_').append(_linkId).toString());
      if (validate != null)
        return validate.booleanValue();
    }
    return isUnitValidationEnabled(_linkId);
  }

  /**
   * A context flag can only hide the field: false hides it, while true or absent defers to the
   * field's condition, and a field with no condition is visible.
   */
  public boolean isFieldVisible(String _fieldId, Map _context) {
    Boolean visible = (Boolean) _context.get(new StringBuffer(String.valueOf(_fieldId)).append(VISIBLE_FLAG_SUFFIX).toString());
    return visible == null
        ? evaluateCondition((String) visibilityConditionMap.get(_fieldId), _context)
        : (visible && evaluateCondition((String) visibilityConditionMap.get(_fieldId), _context));
  }

  /**
   * Same logic as isFieldVisible, but the flag is read for the given unit id while the condition
   * is the one stored under this support's own unit id.
   */
  public boolean isUnitVisible(String _unitId, Map _context) {
    Boolean visible = (Boolean) _context.get(new StringBuffer(String.valueOf(_unitId)).append(VISIBLE_FLAG_SUFFIX).toString());
    return visible == null
        ? evaluateCondition((String) visibilityConditionMap.get(formUnitService.getId()), _context)
        : (visible && evaluateCondition((String) visibilityConditionMap.get(formUnitService.getId()), _context));
  }

  public Set getInputParameterNames() {
    return SetUtils.unmodifiableSet(inputParameterNames);
  }

  public Collection getAllValidationRules() {
    return Collections.unmodifiableCollection(validationRulesById.values());
  }

  // Condition syntax: disjuncts separated by '|', conjuncts by '*', each optionally wrapped in not(...)
  private static boolean evaluateCondition(String _condition, Map _context) {
    // A blank or missing condition is true.
    if (StringUtils.isBlank(_condition))
      return true;
    // For example, "a*not(b)|c" is true when a is true and b is not, or when c is true; the loops
    // stop at the first true disjunct and at the first false conjunct.
    String[] disjuncs = StringUtils.split(_condition, "|");
    boolean match = false;
    for (int i = 0; !match && i < disjuncs.length; i++) {
      match = true;
      String[] conjuncs = StringUtils.split(disjuncs[i], "*");
      for (int i2 = 0; match && i2 < conjuncs.length; i2++) {
        boolean negated = false;
        String conjunc = conjuncs[i2];
        // not( ) is stripped only when it wraps the whole term, and one level only; the inner text
        // is used as the context key as it stands.
        if (conjunc.startsWith("not(") && conjunc.endsWith(")")) {
          negated = true;
          conjunc = conjunc.substring(4, conjunc.length() - 1);
        }
        Object v = _context.get(conjunc);
        // A KeyValue entry counts by its value, not by the entry itself.
        if (v instanceof KeyValue)
          v = ((KeyValue) v).getValue();
        // Only a value whose string form is "true", ignoring case, counts as true; null, a missing
        // key and any other string are false.
        Boolean flag = Boolean.valueOf(ObjectUtils.toString(v));
        // A term fails when its truth equals its negation flag, which means a false plain term or
        // a true negated term.
        if (flag.booleanValue() == negated)
          match = false;
      }
    }
    return match;
  }

  /**
   * Disposes each rule service held by id; the maps themselves are left unchanged.
   */
  public void dispose() {
    for (Iterator i = validationRulesById.values().iterator(); i.hasNext();) {
      RTXService service = (RTXService) i.next();
      service.dispose();
    }
  }
}
