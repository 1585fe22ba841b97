/*
 * Exposes one model attribute of an entity bean as a string value for the JSON layer, in both
 * directions. The constructor resolves the bean field name and the model type once from the
 * ModelService. getValue reads the field through BeanHelper and turns it into a string, with
 * special handling for booleans, BLOBs and BigDecimals. setValue parses a string back into the
 * attribute's Java type, or into a BLOB, and writes it to the same field of the owning
 * JsonEntity's current object.
 */
package com.cyderex.units.json.objects;

import com.cyderex.json.objects.IJsonValueProperty;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.ByteArrayBLOBData;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.units.xsd.objects.XsdBinaryObject;

import java.math.BigDecimal;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class JsonAttribute implements IJsonValueProperty {

	private final ModelService ms;
	private final JsonEntity entity;
	private final String attrId;
	private final String type;
	private final String fieldName;
	
	public JsonAttribute(String attrId, JsonEntity entity, RTXService service) throws RTXException{
		this.attrId = attrId;
		this.entity = entity;
		this.ms = service.getManager().getModelService();
		// Resolved once here and reused by both getValue and setValue; getMappingName queries the
		// model again instead.
		fieldName = ms.getAttributeFieldName(attrId);
		this.type = ms.getAttributeProperty(attrId, "type");
		
	}

	public String getValue() throws Exception {
		// Read outside the try so the raw value is still available for the error message in the
		// catch.
		Object value = BeanHelper.getBeanProperty(entity.getObject(),fieldName, ms);
		try{
			// Only the exact strings "true" and "false" map to booleans; anything else, such as
			// "TRUE" or "1", becomes null and is returned as an empty string.
			if ("boolean".equals(type)) {
				String strVal = ObjectUtils.toString(value);
				if ("true".equals(strVal)) {
					value = true;
				} else if ("false".equals(strVal)) {
					value = false;
				} else {
					value = null;
				}
			} else if (value instanceof RTXBLOBData) {
				// The whole BLOB stream is read into memory before being Base64-encoded.
				Base64 encoder = new Base64();
				value = encoder.encodeToString(IOUtils.toByteArray(new XsdBinaryObject((RTXBLOBData) value).getInputStream()));
			} else if (value instanceof BigDecimal){
				// Normalises the scale, so 12.500 becomes "12.5" and 1E+2 becomes "100" rather
				// than scientific notation.
				value = ((BigDecimal)value).stripTrailingZeros().toPlainString();
			}
			// ObjectUtils.toString returns an empty string for null.
			return ObjectUtils.toString(value);
		}catch(Exception e){
			throw new RTXException("Unable to get XML representation of the attribute '"+attrId+"' value '"+value+"'",e);
		}
	}

	public void setValue(String value) throws Exception {
		Object convertedObj = null;
		// A null input or the "$$NULL$$" marker leaves convertedObj null, so the property is
		// cleared at the end.
		if (value != null && !"$$NULL$$".equals(value)) {
			String javaType = null;
			try {
				if ("blob".equals(type)){
					if(value instanceof String){
						// No name is supplied, so BLOBHelper derives a default BLOB name from the
						// attribute id.
						String blobName = BLOBHelper.getDefaultBLOBNameIfEmpty(null, attrId, this.ms);
						Base64 encoder = new Base64();
						convertedObj = new ByteArrayBLOBData(blobName,
								encoder.decode(value));
					}
				}else{
					if(convertedObj!=null){
						ClassUtils.isAssignable(convertedObj.getClass(), ms.getAttributeJavaType(attrId), true);
					}
					value = StringUtils.defaultIfEmpty(ObjectUtils.toString(convertedObj), value);
					// ConvertUtils converts the string to the Java type the model declares for
					// this attribute.
					convertedObj = ConvertUtils.convert(value, ms.getAttributeJavaType(attrId));
				}	
					
			} catch (Exception e) {
				// Any failure, whether in Base64 decoding or in conversion, is reported to the
				// caller as an IllegalArgumentException.
				throw new IllegalArgumentException("The value '" + value + "' is not compatible with XSD type " + javaType);
			}

		}
		BeanHelper.setBeanProperty(entity.getObject(),fieldName, convertedObj, ms);
	}

	public String getMappingName() {
		return ms.getAttributeFieldName(attrId);
	}

	public String getAttrId() {
		return attrId;
	}
	
	
	public String getType(){
		return type;
	}
}
