package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;
import java.util.Locale;

/**
 * Provides access to service component form fields.
 */
public interface FormAwareService extends Service {

	/**
	 * Computes a field value.
	 * @param bean that contains field values.
	 * @param field field name or id.
	 * @param context current navigation context
	 * @return the field value.
	 * @throws RTXException
	 */
	Object getFieldValue(FormBean bean, String field, NavigationContext context) throws RTXException;

	/**
	 * Converts all localized form fields of given bean.
	 * @param bean containing translatable form fields.
	 * @param locale desired locale
	 * @param context current navigation context
	 * @throws RTXException
	 */
	void localizeFields(FormBean bean,Locale locale, NavigationContext context) throws RTXException;

	/**
	 * @return a <code>List</code> of form fields.
	 */
	List<FormField> getFields();

	/**
	 * Returns a form field by its id.
	 * @param id field id.
	 * @return a  {@link FormField} by given id.
	 */
	FormField getFieldById(String id);
}
