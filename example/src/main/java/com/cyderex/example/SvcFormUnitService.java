package com.cyderex.example;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.FormBLOBData;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.validation.AbstractUnitValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXContentAwareValidationRuleService;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXFieldValidationRuleService;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.rtx.validation.RTXUnitValidationRuleService;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.rtx.validation.ValidationSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

/**
 * The example's form unit, the smallest one over ValidationSupport. Its fields are the Field
 * elements of its descriptor, the properties of the page's form bean; execute reads their inputs
 * from the page context, where it first copies them from the page's form bean if there is one
 * ("com.cyderex.rtx.PAGE_FORM_BEAN"), runs the field rules of each field and then the unit rules,
 * and returns the form with its errors. A link from the form hands on a field's value, a chosen
 * file as the FormBLOBData of the page's form bean.
 */
public class SvcFormUnitService extends AbstractService implements RTXContentUnitService, RTXFormUnitService {

	private final List fieldIds = new ArrayList();
	private final ValidationSupport validationSupport;

	public SvcFormUnitService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		for (Iterator i = descr.elements("Field").iterator(); i.hasNext();) {
			fieldIds.add(((Element) i.next()).attributeValue("id"));
		}
		validationSupport = new ValidationSupport(this);
	}

	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		RTXFormBean bean = (RTXFormBean) pageContext.get(RTXConstants.PAGE_FORM_BEAN_KEY);
		for (Iterator i = fieldIds.iterator(); bean != null && i.hasNext();) {
			String fieldId = (String) i.next();
			pageContext.put(fieldId, bean.get(fieldId));
		}
		Form form = new Form(pageContext, sessionContext);
		for (Iterator i = fieldIds.iterator(); i.hasNext();) {
			Form.Field field = form.new Field((String) i.next());
			for (Iterator r = validationSupport.getFieldValidationRules(field.id).iterator(); r.hasNext()
					&& field.validateFor((RTXFieldValidationRuleService) r.next()) == NextValidationPolicy.CONTINUE;) {
			}
		}
		for (Iterator r = validationSupport.getUnitValidationRules().iterator(); r.hasNext()
				&& form.validateFor((RTXUnitValidationRuleService) r.next(), this) == NextValidationPolicy.CONTINUE;) {
		}
		return form;
	}

	/** The unit has no output parameters. */
	public Object computeParameterValue(String parameterName, Map pageContext, Map sessionContext) { return null; }

	public ValidationSupport getValidationSupport() { return validationSupport; }

	/**
	 * A file field's value is the chosen file, as the FormBLOBData that reads it back from the form
	 * bean of the page of the bean's form context; none without a file.
	 */
	public Object getFieldValue(RTXFormBean bean, String fieldId) throws RTXException {
		Object value = bean.get(fieldId);
		if (!(value instanceof FormFile)) {
			return value;
		}
		String fileName = ((FormFile) value).getFileName();
		return StringUtils.isEmpty(fileName) ? null : new FormBLOBData(fileName,
				bean.getFormContext().get(RTXConstants.PAGE_ID_KEY) + FormBLOBData.FIELD_PATH_SEPARATOR + fieldId, getManager());
	}

	// The web layer neither fills nor localizes the form bean, nor reads the fields' descriptions.

	public void populateFields(RTXFormBean form, Map context, String defaultValues) { }
	public void localizeFields(RTXFormBean form, Locale locale, Map request) { }
	public List getFields() { return new ArrayList(); }
	public RTXFormUnitField getFieldById(String fieldId) { return null; }

	/** A unit rule: the inputs it names must be given, not empty; it also shows them in the page content. */
	public static class RequiredRule extends AbstractUnitValidationRuleService implements RTXContentAwareValidationRuleService {

		private final String[] inputs;

		public RequiredRule(String id, RTXManager rtx, Element descr) throws RTXException {
			super(id, rtx, descr);
			inputs = descr.attributeValue("inputs").split("\\|");
		}

		public NextValidationPolicy validate(RTXForm form, RTXFormUnitService unit) throws RTXException {
			for (int i = 0; i < inputs.length; i++) {
				if (StringUtils.isEmpty(ObjectUtils.toString(form.getFormContext().get(inputs[i])))) {
					form.addError(getBundleKey()).arg(ValidationError.FIELD_NAME_ARG, inputs[i]);
				}
			}
			return NextValidationPolicy.CONTINUE;
		}

		public void computeContent(Map content, Map contentAccessors) { content.put(getId() + ".inputs", inputs); }
	}

	private final class Form implements RTXForm {

		private final Map pageContext;
		private final Map sessionContext;
		private final List children = new ArrayList();
		private final List errors = new ArrayList();

		Form(Map pageContext, Map sessionContext) {
			this.pageContext = pageContext;
			this.sessionContext = sessionContext;
		}

		public String getId() { return SvcFormUnitService.this.getId(); }
		public String getPageId() { return (String) pageContext.get(RTXConstants.PAGE_ID_KEY); }
		public String getLinkId() { return (String) pageContext.get(RTXConstants.LINK_ID_KEY); }
		public ModuleContext getModuleContext() { return (ModuleContext) pageContext.get(RTXConstants.MODULE_CONTEXT_KEY); }

		public ValidationError addError(String key) {
			ValidationError error = new ValidationError(key);
			errors.add(error);
			return error;
		}

		public NextValidationPolicy validateFor(RTXUnitValidationRuleService rule, RTXFormUnitService unit) throws RTXException { return rule.validate(this, unit); }
		public List getValidationErrors() { return errors; }
		public Map getFormContext() { return pageContext; }
		public Map getSessionContext() { return sessionContext; }
		public Locale getLocale() { return Locale.getDefault(); }

		public List getFieldsById(String name) {
			List fields = new ArrayList();
			for (Iterator i = children.iterator(); i.hasNext();) {
				Field field = (Field) i.next();
				if (field.id.equals(name)) {
					fields.add(field);
				}
			}
			return fields;
		}

		public List getChildren() { return children; }
		public RTXForm getForm() { return this; }

		public RTXFormElement getElementById(String id) {
			List fields = getFieldsById(id);
			return fields.isEmpty() ? null : (RTXFormElement) fields.get(0);
		}

		public RTXFormElement getParentFormElement() { return null; }
		public Object getBean() { return pageContext; }

		private final class Field implements RTXField {

			final String id;
			private Object value;
			private boolean valid = true;

			Field(String id) {
				this.id = id;
				this.value = pageContext.get(id);
				children.add(this);
			}

			public String getId() { return id; }
			public String getName() { return id; }
			public RTXFormUnitService getUnitService() { return SvcFormUnitService.this; }
			public String getInputValue() {
				Object input = pageContext.get(id);
				return input instanceof FormFile ? ((FormFile) input).getFileName() : (String) input;
			}
			public Object getValue() { return value; }
			public String[] getInputValues() { return new String[] {getInputValue()}; }
			public Object[] getValues() { return new Object[] {value}; }
			public void setValue(Object value) { this.value = value; }
			public void delocalize(boolean clear) { }

			public ValidationError addError(String key) {
				valid = false;
				return Form.this.addError(key).formElement(this).arg(ValidationError.FIELD_NAME_ARG, id);
			}

			public boolean isValid() { return valid; }
			public NextValidationPolicy validateFor(RTXFieldValidationRuleService rule) throws RTXException { return rule.validate(this); }
			public RTXForm getForm() { return Form.this; }
			public RTXFormElement getElementById(String id) { return Form.this.getElementById(id); }
			public RTXFormElement getParentFormElement() { return Form.this; }
			public Object getBean() { return value; }
		}
	}
}
