/*
 * Creates the domain-model validator for an RTX manager from an XML descriptor resource, with
 * validation rules built as RTX services. createNew reads "DomainModelValidator.xml", or
 * "DomainModelValidator_<modelId>.xml" for a sub-model. For a sub-model the result is wrapped so
 * that class models it does not cover are delegated to the application runtime's own validator.
 * Error messages are produced by the rule-building validator through
 * ValidationErrors.computeMessage.
 */
package com.cyderex.rtx.validation;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.ClassModelPart;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.tx.TransactionHandler;
import com.cyderex.data.validation.DefaultDomainModelValidator;
import com.cyderex.data.validation.DomainModelValidator;
import com.cyderex.data.validation.ValidatingObject;
import com.cyderex.data.validation.ValidatingProperty;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;
import com.cyderex.data.validation.ValidationRule;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.core.ThreadLocalContext;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class DomainModelValidatorFactory {

	private DomainModelValidatorFactory(){}

	/**
	 * Builds each object and property rule by loading the class named in the rule's "service"
	 * attribute and creating it through the service provider.
	 */
	private static class ApplicationDomainModelValidator extends DefaultDomainModelValidator {

		private final RTXManager rtx;

		private ApplicationDomainModelValidator(Element descr, DomainModel domainModel, RTXManager rtx)
				throws DataException {
			super(descr, domainModel);
			this.rtx = rtx;
		}

		protected ValidationRule<ValidatingObject> createObjectValidationRule(Element descr)
				throws DataException {
			String vRuleId = descr.attributeValue("id");
			String className = descr.attributeValue("service");

			// Writes the id of the element two levels up into the rule descriptor as "elementId",
			// modifying it in place, since AbstractValidationRuleService requires that attribute.
			descr.addAttribute("elementId", descr.getParent().getParent().attributeValue("id"));
			
			Class<?> vRuleClass = null;

			try {
				vRuleClass = Class.forName(className);

				// The manager comes from the current thread, not from the rtx field, so one must
				// be bound to the thread while rules are being created.
				RTXManager rtx = ThreadLocalContext.getRTXManager();

				Service vRuleService = rtx.getServiceProvider().createServiceFromClass(vRuleClass, vRuleId, descr, vRuleId);
				if (!(vRuleService instanceof ValidationRule)) {
					throw new RTXException("Class " + className + " must implement " + ValidationRule.class.getName());
				}
				
				return (ValidationRule<ValidatingObject>) vRuleService;
			} catch (Exception e) {
				throw new DataException("Unable to load class for validation-rule '" + className + "'", e);
			}
		}

		/**
		 * Same steps as createObjectValidationRule, typed for property rules.
		 */
		protected ValidationRule<ValidatingProperty> createPropertyValidationRule(Element descr)
				throws DataException {
			String vRuleId = descr.attributeValue("id");
			String className = descr.attributeValue("service");

			descr.addAttribute("elementId", descr.getParent().getParent().attributeValue("id"));
			
			Class<?> vRuleClass = null;

			try {
				vRuleClass = Class.forName(className);

				RTXManager rtx = ThreadLocalContext.getRTXManager();

				Service vRuleService = rtx.getServiceProvider().createServiceFromClass(vRuleClass, vRuleId, descr, vRuleId);
				if (!(vRuleService instanceof ValidationRule)) {
					throw new RTXException("Class " + className + " must implement " + ValidationRule.class.getName());
				}
				
				return (ValidationRule<ValidatingProperty>) vRuleService;
			} catch (Exception e) {
				throw new DataException("Unable to load class for validation-rule '" + className + "'", e);
			}
		}

		/**
		 * Redefine the method that calculates the error message of the validation error.
		 */
		@Override
		public String getErrorMessage(Locale locale, ValidationError error) {
			return ValidationErrors.computeMessage(error, locale, this.rtx);
		}
	}

	/**
	 * This is a proxy class that delegates validations to a model validator and if
	 * cannot handle a model element, to a parent validator.
	 */
	private static class CompositeDomainModelValidator implements DomainModelValidator {

		private final DomainModelValidator validator;
		private final DomainModelValidator parentValidator;

		private CompositeDomainModelValidator(DomainModelValidator validator, DomainModelValidator parentValidator)
				throws DataException {
			this.validator = validator;
			this.parentValidator = parentValidator;
		}

		/**
		 * Enabled when either side is enabled.
		 */
		public boolean isEnabled() {
			if (this.validator.isEnabled() || this.parentValidator.isEnabled()) {
				return true;
			}

			return false;
		}

		/**
		 * Union of both sides; a class model covered by both appears once.
		 */
		public Set<ClassModel> getValidableClassModels() {
			Set<ClassModel> classModels = new HashSet<ClassModel>();
			classModels.addAll(this.validator.getValidableClassModels());
			classModels.addAll(this.parentValidator.getValidableClassModels());
			return Collections.<ClassModel> unmodifiableSet(classModels);
		}

		public boolean isValidable(ClassModel classModel) {
			if (this.validator.isValidable(classModel) || this.parentValidator.isValidable(classModel)) {
				return true;
			}

			return false;
		}

		/**
		 * Routing rule shared by the methods below: a class model in the sub-model's set goes to
		 * it, and any other goes to the parent, even one the parent does not cover either.
		 */
		public Collection<AttributeModel> getValidationAttributes(ClassModel classModel) {
			if (this.validator.getValidableClassModels().contains(classModel)) {
				return this.validator.getValidationAttributes(classModel);
			} else {
				return this.parentValidator.getValidationAttributes(classModel);
			}
		}

		public Collection<? extends ValidationRule<ValidatingObject>> getValidationRules(ClassModel classModel) {
			if (this.validator.getValidableClassModels().contains(classModel)) {
				return this.validator.getValidationRules(classModel);
			} else {
				return this.parentValidator.getValidationRules(classModel);
			}
		}

		public Collection<? extends ValidationRule<ValidatingProperty>> getValidationRules(AttributeModel attributeModel) {
			// An attribute is routed by the class model that owns it.
			if (this.validator.getValidableClassModels().contains(attributeModel.getParentClass())) {
				return this.validator.getValidationRules(attributeModel);
			} else {
				return this.parentValidator.getValidationRules(attributeModel);
			}
		}

		public void validate(ClassModel classModel,
				Map<ClassModelPart, Object> rawValues,
				Object bean, TransactionHandler transactionHandler,
				PersisterHandler persisterHandler) throws DataException,
				ValidationException {
			if (this.validator.getValidableClassModels().contains(classModel)) {
				this.validator.validate(classModel, rawValues, bean, transactionHandler, persisterHandler);
			} else {
				this.parentValidator.validate(classModel, rawValues, bean, transactionHandler, persisterHandler);
			}
		}

		/**
		 * Messages always come from the sub-model validator, including for errors raised by the
		 * parent.
		 */
		public String getErrorMessage(Locale locale, ValidationError error) {
			return this.validator.getErrorMessage(locale, error);
		}
	}

	public static DomainModelValidator createNew(DomainModel domainModel, RTXManager rtx)
			throws RTXException {
		DomainModelValidator validator = null;

		boolean subModel = rtx.getModelService().isSubModel();
		InputStream input = null;
		try {
			// For model id "m1" the resource read is "DomainModelValidator_m1.xml".
			String suffix = subModel ? "_" + rtx.getModelService().getModelId() : "";
			input = rtx.getResourceStream("DomainModelValidator" + suffix + ".xml");
			Element validatorDescr = new SAXReader().read(input).getRootElement();
			validator = new ApplicationDomainModelValidator(validatorDescr, domainModel, rtx);
			if (!subModel) {
				return validator;
			}
			// The parent is the domain-model validator held by the application runtime manager's
			// model service.
			return new CompositeDomainModelValidator(validator, rtx.getApplication().getRuntimeManager().getModelService().getDomainModelValidator());
		} catch (Exception e) {
			LogFactory.getLog(DomainModelValidatorFactory.class).error("Unable to create the application domain-model validator",
					e);
			throw new RTXException("Unable to create the application domain-model validator",
					e);
		} finally {
			// Runs on every path; closeQuietly accepts a null stream when the resource was never
			// opened.
			IOUtils.closeQuietly(input);
		}
	}
}
