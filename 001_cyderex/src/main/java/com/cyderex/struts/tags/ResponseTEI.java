/*
 * Declares the scripting variables the response tag publishes, with their Java types. Each one is
 * newly declared and visible only after the end tag. The names are the same strings ResponseTag
 * uses as page-attribute names, so renaming one side requires renaming the other.
 */
package com.cyderex.struts.tags;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ResponseTEI extends TagExtraInfo {

	static final String CLOSED_WINDOWS = "closedWindows";

	static final String OPENED_WINDOWS = "openedWindows";

	static final String UPDATED_WINDOW_NAME = "updatedWindowName";

	static final String CONTENT_LOCATION = "contentLocation";

	static final String CONTENT_STRING = "contentString";

	static final String CONTENT_TYPE = "contentType";

	static final String CONTENT_LENGTH = "contentLength";

	@Override
	public VariableInfo[] getVariableInfo(TagData data) {
		List<VariableInfo> variables = new ArrayList<VariableInfo>();
		// closedWindows and openedWindows hold lists of maps with "name" and "params" entries.
		variables.add(new VariableInfo(CLOSED_WINDOWS, "java.util.List", true, VariableInfo.AT_END));

		variables.add(new VariableInfo(OPENED_WINDOWS, "java.util.List", true, VariableInfo.AT_END));

		variables.add(new VariableInfo(UPDATED_WINDOW_NAME, "java.lang.String", true, VariableInfo.AT_END));

		variables.add(new VariableInfo(CONTENT_LOCATION, "java.lang.String", true, VariableInfo.AT_END));

		variables.add(new VariableInfo(CONTENT_STRING, "java.lang.String", true, VariableInfo.AT_END));

		variables.add(new VariableInfo(CONTENT_TYPE, "java.lang.String", true, VariableInfo.AT_END));

		variables.add(new VariableInfo(CONTENT_LENGTH, "java.lang.Integer", true, VariableInfo.AT_END));

		return variables.toArray(new VariableInfo[variables.size()]);
	}
}
