/*
 * Adapts a FormAwareService into a FormField of type "string" whose id is the service id plus
 * "Checked" (service "list1" gives "list1Checked"). Its name falls back to the service id when the
 * service name is empty, and it reports no localization and no indexed list property.
 */
package com.cyderex.rtx.validation;

import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.FormField;

import org.apache.commons.lang.StringUtils;

public class CheckedObjectField implements FormField {
	public static final String CHECKED_SUFFIX = "Checked";
	
	private final FormAwareService service;
	
	public CheckedObjectField(FormAwareService service) {
		this.service = service;
	}
	
	public FormAwareService getFormAwareService() {
		return this.service;
	}
	
	public String getType() {
		return "string";
	}

	public boolean isLocalized() {
		return false;
	}
	
	public String getName() {
		return StringUtils.defaultIfEmpty(service.getName(), service.getId());
	}

	public String getId() {
		return new StringBuilder(String.valueOf(service.getId())).append(CheckedObjectField.CHECKED_SUFFIX).toString();
	}
	
	public String getIndexedListProperty() {
		return null;
	}
	
}
