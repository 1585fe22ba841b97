package com.cyderex.struts;

import com.cyderex.rtx.RTXFormBean;

import java.util.HashMap;
import java.util.Map;

import org.apache.struts.action.DynaActionForm;

/**
 * The form bean of a page's mapping: the struts-config form-bean "&lt;page id&gt;FormBean" in
 * session scope, with one form-property per field of the page's form units (a file field as an
 * org.apache.struts.upload.FormFile), where FormBLOBData reads an uploaded file back. Struts fills
 * it from the request; its form context is the page context in which PageAction last had the
 * page's form units check it.
 */
public class RTXDynaActionForm extends DynaActionForm implements RTXFormBean {

	private static final long serialVersionUID = 1L;

	private transient Map formContext;

	public Map getFormContext() {
		if (formContext == null) {
			formContext = new HashMap();
		}
		return formContext;
	}
}
