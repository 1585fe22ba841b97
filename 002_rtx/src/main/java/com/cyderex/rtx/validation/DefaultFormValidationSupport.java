/*
 * Builds the validation setup of one form-aware component from its XML descriptor, then answers
 * queries from it. The constructor scans the descriptor's children once: Logic-namespace Condition
 * elements fill the visibility conditions, ValidationLink elements are set aside, and unprefixed
 * elements become validation rule services, registered by rule id and by the element they target.
 * The links are processed only after every rule exists. All enable flags share one map keyed
 * "id_linkId", and the is*Enabled methods fall back from rule to field to component, ending at
 * disabled. Visibility combines a context flag with a condition expression.
 */
package com.cyderex.rtx.validation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.data.validation.ValidationRule;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.context.FormContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class DefaultFormValidationSupport implements
		FormValidationSupport {

	/**
	 * Suffix of the form-context key that carries an explicit visibility flag; field "name" is
	 * looked up as "name.visible".
	 */
	private static final String VISIBLE_FLAG_SUFFIX = ".visible";

	/**
	 * Holds rules whose elementId equals this component's id; every other rule goes into
	 * fieldVRules under its elementId, so each rule lands in exactly one of the two.
	 */
	private final List<ValidationRuleService<ValidatingForm>> componentVRules = Lists.newArrayList();
	private final ListMultimap<String, ValidationRuleService<ValidatingField>> fieldVRules = ArrayListMultimap.create();
	private final List<ContentAwareValidationRuleService> contentAwareValidationRules = Lists.newArrayList();

	private final Map<String, ValidationRuleService<? extends ValidatingFormElement>> validationRulesById = Maps.newHashMap();
	/**
	 * Rule id to the id of the element it validates; link processing and the fallback in
	 * isValidationRuleEnabled depend on it.
	 */
	private final Map<String, String> elementIdsByValidationRuleId = new HashMap<String, String>();
	/**
	 * Element id to raw condition text for evaluateCondition; a later Condition with the same
	 * elementId replaces an earlier one.
	 */
	private final Map<String, String> visibilityConditionMap = new HashMap<String, String>();
	
	private final FormAwareService formAwareService;
	private final Set<String> inputParameterNames;
	/**
	 * Keys are "id_linkId", where id can be the component id, a field id or a rule id; the value
	 * is true once any link for that key has action "validate".
	 */
	private final Map<String, Boolean> validationEnableFlags = new HashMap<String, Boolean>();
	private final Set<String> validationLinks = new HashSet<String>();
	
	public DefaultFormValidationSupport(Service service, Element descr) throws RTXException {
		this.formAwareService = (FormAwareService) service;
		this.inputParameterNames = new HashSet<String>();
		List<Element> validationLinkElements = new ArrayList<Element>();
		for (Iterator<?> iterator = descr.elementIterator(); iterator.hasNext();) {
			final Element element = (Element) iterator.next();
			if (element.getName().equals("Condition") && element.getNamespaceURI().equals("http://www.cyderex.com/2013/WebML/Logic")) {
				this.visibilityConditionMap.put(element.attributeValue("elementId"), element.getText());
			} else if (element.getName().equals("ValidationLink")  && element.getNamespaceURI().equals("http://www.cyderex.com/2013/WebML/Logic")) {
				// Deferred because a link may name a rule id, and that rule can appear later in
				// the descriptor than the link.
				validationLinkElements.add(element);
			} else if (StringUtils.isBlank(element.getNamespacePrefix())) {
				// elements without a namespace prefix describe validation rules
				createValidationService(element, this.formAwareService);
			}
		}

		for (Element element : validationLinkElements) {
			String elementId = element.valueOf("@elementId");
			String linkId = element.valueOf("@linkId");
			// Any action other than "validate", including a missing attribute (which yields an
			// empty string), registers false.
			boolean validate = "validate".equals(element.valueOf("@action"));
			this.registerValidationFlag(elementId, linkId, validate);
			// A validating link that names a rule id also enables the rule's target element: rule
			// "r1" on field "f1" with link "L" sets both "r1_L" and "f1_L" to true.
			ValidationRuleService<?> vRule = this.validationRulesById.get(elementId);
			if (vRule != null && validate) {
				this.registerValidationFlag(this.elementIdsByValidationRuleId.get(vRule.getId()), linkId, validate);
			}
			// Only validating links are collected for getValidationLinks.
			if (validate) {
				this.validationLinks.add(linkId);
			}
		}
	}

	/**
	 * Merges with OR, so once a key is true a later non-validating link cannot make it false;
	 * blank ids or link ids register nothing.
	 */
	private void registerValidationFlag(String elementId, String linkId, boolean validate) {
		if (StringUtils.isBlank(elementId) || StringUtils.isBlank(linkId)) {
			return;
		}
		String key = new StringBuilder(elementId).append('_').append(linkId).toString();
		Boolean flag = this.validationEnableFlags.get(key);
		if (flag == null) {
			this.validationEnableFlags.put(key, validate);
		} else {
			this.validationEnableFlags.put(key, flag | validate);
		}
	}
	
	private void createValidationService(Element vRuleElem, FormAwareService parentService) throws RTXException {
		String elementId = DescriptorHelper.getAttribute(vRuleElem, "elementId", true, parentService);
		String vRuleId = DescriptorHelper.getAttribute(vRuleElem, "id", true, parentService);
		String className = DescriptorHelper.getAttribute(vRuleElem, "service", true, parentService);
		
		Class<?> vRuleClass = null;
		
		try {
			vRuleClass = Class.forName(className);
		} catch (Exception e) {
			throw new RTXException("Unable to load class for validation rule '" + className + "'", e);
		}
		
		// The rule id is passed as the service id, so rule lookups by id elsewhere in this class
		// use the descriptor's "id" attribute.
		Service vRuleService = parentService.getManager().getServiceProvider().createServiceFromClass(vRuleClass, vRuleId, vRuleElem, vRuleId);
		if (!(vRuleService instanceof ValidationRule)) {
			throw new RTXException("Class " + className + " must implement " + ValidationRule.class.getName());
		}
		
		// A rule whose elementId is the component itself validates the whole form; any other id is
		// treated as a field id.
		if (this.formAwareService.getId().equals(elementId)) {
			this.componentVRules.add((ValidationRuleService<ValidatingForm>) vRuleService);
		} else {
			this.fieldVRules.put(elementId, (ValidationRuleService<ValidatingField>) vRuleService);
		}
		
		if(vRuleService instanceof ContentAwareValidationRuleService) {
			this.contentAwareValidationRules.add((ContentAwareValidationRuleService) vRuleService);
		}
		
		// A repeated rule id replaces the earlier entry in both maps, while both services stay in
		// the rule lists.
		this.elementIdsByValidationRuleId.put(vRuleService.getId(), elementId);
		this.validationRulesById.put(vRuleService.getId(), (ValidationRuleService<? extends ValidatingFormElement>) vRuleService);
		// "inputs" is "|"-separated: "a|b" adds "a" and "b"; a missing attribute defaults to ""
		// and adds nothing.
		this.inputParameterNames.addAll(Arrays.asList(StringUtils.split(vRuleElem.attributeValue("inputs", ""), "|")));
	}
	
	public Set<String> getValidationLinks() {
		return Collections.unmodifiableSet(this.validationLinks);
	}
	
	public List<ValidationRuleService<ValidatingForm>> getComponentValidationRules() {
		return Collections.unmodifiableList(this.componentVRules);
	}
	
	/**
	 * For an unknown field id the Guava multimap returns an empty list, so callers get an empty
	 * view.
	 */
	public List<ValidationRuleService<ValidatingField>> getFieldValidationRules(String fieldId) {
		List<ValidationRuleService<ValidatingField>> vRules = this.fieldVRules.get(fieldId);
		return vRules != null ? Collections.unmodifiableList(vRules) : Collections.<ValidationRuleService<ValidatingField>>emptyList();
	}

	/**
	 * Looks up the component's own flag only; with no link registered for it the answer is false.
	 */
	public boolean isValidationEnabled(String linkId) {
		Boolean validate = this.validationEnableFlags.get(new StringBuilder(String.valueOf(this.formAwareService.getId())).append('_').append(linkId).toString());
		if (validate != null) {
			return validate;
		}
		//Disabled by default
		return false;
	}

	/**
	 * A field with no flag of its own for this link inherits the component-level answer.
	 */
	public boolean isFieldValidationEnabled(String fieldId, String linkId) {
		Boolean validate = this.validationEnableFlags.get(new StringBuilder(String.valueOf(fieldId)).append('_').append(linkId).toString());
		if (validate != null) {
			return validate;
		}
		return this.isValidationEnabled(linkId);
	}

	/**
	 * Checks the rule's own key, then its target field's key, then the component's; the field step
	 * is skipped when the rule targets the component, since that key is the component check. An
	 * unknown rule id gives a null element id and a lookup of "null_linkId".
	 */
	public boolean isValidationRuleEnabled(String validationRuleId, String linkId) {
		Boolean validate = this.validationEnableFlags.get(new StringBuilder(String.valueOf(validationRuleId)).append('_').append(linkId).toString());
		if (validate != null) {
			return validate;
		}
		
		String elementId = this.elementIdsByValidationRuleId.get(validationRuleId);
		if (!this.formAwareService.getId().equals(elementId)) {
			validate = this.validationEnableFlags.get(new StringBuilder(String.valueOf(elementId)).append('_').append(linkId).toString());
			if (validate != null) {
				return validate;
			}
		}
		return this.isValidationEnabled(linkId);
	}
	
	/**
	 * A null context flag leaves the condition alone to decide; false hides the field whatever the
	 * condition says; true shows it only if the condition also holds. A field without a condition
	 * counts as true.
	 */
	public boolean isFieldVisible(String fieldId, FormContext formContext) {
		Boolean visibleFlag = (Boolean) formContext.get(new StringBuilder(String.valueOf(fieldId)).append(VISIBLE_FLAG_SUFFIX).toString());
		if (visibleFlag == null) {
			return this.evaluateCondition(this.visibilityConditionMap.get(fieldId), formContext);
		}
		
		if (visibleFlag && this.evaluateCondition(this.visibilityConditionMap.get(fieldId), formContext)) {
			return true;
		}
		return false;
	}
	
	/**
	 * componentId only builds the flag key; the condition is always the one registered for this
	 * service's own id.
	 */
	public boolean isFormAwareComponentVisible(String componentId, FormContext formContext) {		
		Boolean visibleFlag = (Boolean) formContext.get(new StringBuilder(String.valueOf(componentId)).append(VISIBLE_FLAG_SUFFIX).toString());
		if (visibleFlag == null) {
			return this.evaluateCondition(this.visibilityConditionMap.get(this.formAwareService.getId()), formContext);
		}
		
		if (visibleFlag && this.evaluateCondition(this.visibilityConditionMap.get(this.formAwareService.getId()), formContext)) {
			return true;
		}
		return false;
	}

	public Set<String> getInputParameterNames() {
		return Collections.unmodifiableSet(this.inputParameterNames);
	}
	
	public List<ContentAwareValidationRuleService> getContentAwareValidationRules() {
		return Collections.unmodifiableList(this.contentAwareValidationRules);
	}

	/**
	 * "|" separates alternatives, "*" joins terms within one, and "not(x)" negates a term; the
	 * whole is true if any alternative has all terms true. With a=true, b=false, c unset,
	 * "a*not(b)|c" is true through its first alternative. A non-blank string made only of
	 * separators yields no alternatives and so false.
	 */
	private static boolean evaluateCondition(String condition, ScopedContext formContext) {
		if (StringUtils.isBlank(condition)) return true;
		String[] orConditions = StringUtils.split(condition, "|");

		boolean result = false;
		for (int i = 0; i < orConditions.length; i++) {
			String[] conditions = StringUtils.split(orConditions[i], "*");

			boolean allTrue = true;
			for (int j = 0; j < conditions.length; j++) {
				String condName = conditions[j];
				boolean negated = false;
				if (condName.startsWith("not(") && condName.endsWith(")")) {
					negated = true;
					condName = condName.substring(4, condName.length() - 1);
				}
				// Context values wrapped as KeyValue are compared by their value part.
				Object condValue = formContext.get(condName);
				if (condValue instanceof KeyValue) {
					condValue = ((KeyValue) condValue).getValue();
				}
				// A missing value becomes "" and so false; Boolean.valueOf accepts "true" in any
				// letter case and treats everything else as false.
				Boolean bValue = Boolean.valueOf(ObjectUtils.toString(condValue));
				// A plain term fails on false and a negated term fails on true; one failing term
				// ends its alternative.
				if (bValue.booleanValue() == negated) {
					allTrue = false;
					break;
				}
			}
			if (allTrue) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Disposes each rule registered by id, which covers the component, field and content-aware
	 * rules alike unless a rule id was repeated.
	 */
	public void dispose() {
		for (ValidationRuleService<?> vRule : this.validationRulesById.values()) {
			vRule.dispose();
		}
	}

}
