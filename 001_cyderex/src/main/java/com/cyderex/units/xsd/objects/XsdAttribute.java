/*
 * Reads and writes one attribute of an XSD entity's underlying bean, converting between bean
 * values and XML schema values. getValue maps booleans to configured XSD true and false strings
 * and wraps BLOB data as binary objects. setValue reverses this: it converts the incoming value
 * through the base type of the schema element's simple type, then to the attribute's Java type,
 * before setting the bean field.
 */
package com.cyderex.units.xsd.objects;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.objects.IBinaryObject;
import com.cyderex.xsd.objects.IXsdValueProperty;

import java.io.InputStream;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class XsdAttribute implements IXsdValueProperty {
	
	public XsdAttribute(String attrId, XsdEntity entity, RTXService service) throws RTXException {
		this.attrId = attrId;
		this.entity = entity;
		this.xsdService = XsdService.get(service);	
		this.ms = service.getManager().getModelService();
		this.fieldName = ms.getAttributeFieldName(attrId);
		this.type = ms.getAttributeProperty(attrId, "type");
		this.service = service;
	}
	
	public String getMappingName() {
		return xsdService.getMappingName(attrId);
	}
	
	public XsdPath getXmlSchemaElementPath() {
		return xsdService.getAttributeXmlSchemaElementPath(attrId);
	}
		
	/**
	 * For boolean attributes with both xsdTrueValue and xsdFalseValue set, a value whose string is
	 * "true" or "false" becomes the matching configured string and anything else, null included,
	 * becomes null. If either setting is blank, the raw value is returned.
	 */
	public Object getValue() throws Exception {
		try {
			Object value = BeanHelper.getBeanProperty(entity.getObject(), this.fieldName, this.xsdService);
			if ("boolean".equals(this.type)) {
				String str = ObjectUtils.toString(value);
				String trueValue = ms.getAttributeProperty(attrId, "xsdTrueValue");
				String falseValue = ms.getAttributeProperty(attrId, "xsdFalseValue");
				if (!StringUtils.isBlank(trueValue) && !StringUtils.isBlank(falseValue)) {
					if ("true".equals(str)) {
						value = trueValue;
					} else if ("false".equals(str)) {
						value = falseValue;
					} else {
						value = null;
					}
				}
			} else if (value instanceof RTXBLOBData) {
				value = new XsdBinaryObject((RTXBLOBData) value);
			}
			return value;
		} catch (Exception e) {
			throw new RTXException(
					"Unable to get value for XSD attribute '" + attrId + "'", e);
		}
	}
	  
	public void setValue(Object newValue) throws Exception {
		Object convertedObject = newValue;
		// Null and the "$$NULL$$" marker skip conversion and are set on the bean as given.
		if (newValue != null && !"$$NULL$$".equals(newValue)) {
			String typeName = null;
	 		try {
				XmlSchemaType schemaType = XsdHelper.getSchemaType(
						getXmlSchemaElementPath().lastSegment,
						entity.getXmlSchemaCollection());
				if (schemaType instanceof XmlSchemaSimpleType) {
					XsdBaseType baseType = XsdBaseType.get(
							(XmlSchemaSimpleType) schemaType, entity.getXmlSchemaCollection());
					typeName = baseType.name;
					convertedObject = XsdBaseTypeConverters.toJavaValue(baseType,
							BeanHelper.asString(newValue));
					// A converted binary value is read fully into memory as byte-array BLOB data,
					// named by getDefaultBLOBNameIfEmpty with no current name; any other converted
					// value becomes null.
					if ("blob".equals(this.type)) {
						if (convertedObject instanceof IBinaryObject) {
							String name = BLOBHelper.getDefaultBLOBNameIfEmpty(null, attrId, service);
							InputStream input = null;
							try {
								input = ((IBinaryObject) convertedObject)
										.getInputStream();
								convertedObject = new ByteArrayBLOBData(name,
										IOUtils.toByteArray(input));
							} finally {
								IOUtils.closeQuietly(input);
							}
						} else {
							convertedObject = null;
						}
					} else if ("boolean".equals(this.type)) {
						String trueValue = ms.getAttributeProperty(attrId, "xsdTrueValue");
						String falseValue = ms.getAttributeProperty(attrId, "xsdFalseValue");
						String str = BeanHelper.asString(convertedObject);
						if (!StringUtils.isBlank(trueValue) && !StringUtils.isBlank(falseValue)) {
							if (trueValue.equals(str)) {
								convertedObject = Boolean.TRUE;
							} else if (falseValue.equals(str)) {
								convertedObject = Boolean.FALSE;
							} else {
								convertedObject = null;
							}
						}
					} else {
						// Values already assignable to the attribute's Java type, autoboxing
						// allowed, are kept; others, null included, are turned into a string and
						// converted with ConvertUtils.
						if(convertedObject == null || !ClassUtils.isAssignable(convertedObject.getClass(), ms.getAttributeJavaType(attrId), true)) {
							String str = BeanHelper.asString(convertedObject);
							// The plain toString form is preferred, and BeanHelper.asString is
							// used only when toString gives an empty string, as it does for null.
							str = StringUtils.defaultIfEmpty(ObjectUtils.toString(convertedObject), str);

							convertedObject = ConvertUtils.convert(str,
									ms.getAttributeJavaType(attrId));
						}
					}
				} else {			
					// Without a simple schema type, the value goes straight from its string form
					// to the attribute's Java type.
					typeName = ms.getAttributeJavaType(attrId).getName();
					convertedObject = ConvertUtils.convert(BeanHelper.asString(newValue),
							ms.getAttributeJavaType(attrId));
				}						
	 		} catch (Exception e) {
				// Any conversion failure, including one reading the BLOB stream, becomes this
				// exception; the message shows the value as far as it had been converted, and
				// typeName is null if the failure came before it was set.
				throw new IllegalArgumentException("The value '" + convertedObject
							+ "' is not compatible with XSD type " + typeName);
			}
		}
		
		BeanHelper.setBeanProperty(entity.getObject(), this.fieldName, convertedObject, this.xsdService);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(fieldName);
		sb.append("[attrId:");
		sb.append(attrId);
		sb.append("]");
		return sb.toString();
	}
	
	private final String attrId;
	private final XsdEntity entity;
	private final XsdService xsdService;
	private final ModelService ms;
	private final String type;
	private final String fieldName;
	private final RTXService service;
}
