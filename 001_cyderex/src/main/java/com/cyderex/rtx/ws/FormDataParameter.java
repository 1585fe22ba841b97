package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorHelper;

import org.dom4j.Element;

/**
 * A form-data parameter read from a descriptor. Its type is checked when it is built.
 */
public class FormDataParameter {

	public enum FormDataParameterType {
		FILE("File"), STRING("Text");

		private final String stringType;

		private FormDataParameterType(String stringType) {
			this.stringType = stringType;
		}

		/**
		 * Accepts only "File" and "String", case-sensitively. Null or any other value throws.
		 * STRING prints as "Text", so of(STRING.toString()) throws.
		 */
		public static FormDataParameterType of(String type) throws RTXException {
			if ("File".equals(type)) {
				return FILE;
			} else if ("String".equals(type)) {
				return STRING;
			} else {
				throw new RTXException("Unrecognized form-data parameter type "
						+ type);
			}
		}

		@Override
		public String toString() {
			return stringType;
		}
	}

	private final String id;

	private final String name;

	private final String description;

	private final FormDataParameterType type;

	/**
	 * Factory method that creates a new form data parameter.
	 * 
	 * @param descr
	 *            The parameter descriptor.
	 * @param service
	 *            The RTX service that owns this form data parameter.
	 * @return The creates form data parameter.
	 * @throws RTXException 
	 *             if a problem occurs during parameter creation.
	 */
	public static FormDataParameter createNew(Element descr, RTXService service) throws RTXException {
		String id = DescriptorHelper.getAttribute(descr, "id", true, service);
		String name = DescriptorHelper.getAttribute(descr, "name", true, service);
		String description = DescriptorHelper.getChildValue(descr, "Comment", false, service);
		String type = DescriptorHelper.getAttribute(descr, "parameterType", true, service);
		return new FormDataParameter(id, name, description, type);
	}

	private FormDataParameter(String id, String name, String description, String type) throws RTXException {
		this.id = id;
		this.name = name;
		this.description = description;
		// An unrecognized parameterType makes createNew fail with RTXException.
		this.type = FormDataParameterType.of(type);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public FormDataParameterType getType() {
		return type;
	}

}
