/*
 * Field validation rule that checks a value against an XSD simple type. The constructor picks the
 * type from its descriptor in one of three ways: an XsdProvider child plus XsdType names a type in
 * that provider's schemas; otherwise an attribute id leads to its entity's schemas and the last
 * segment of its element path; otherwise XsdType is resolved against a collection from
 * XmlSchemaCollectionFactory. validate converts the field value to a string and runs
 * SimpleTypeValidator on it. On failure it adds one error, passing the message's values as
 * arguments, and returns SKIP.
 */
package com.cyderex.units.xsd.validation;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.AbstractFieldValidationRuleService;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXFieldValidationRuleService;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.validation.SimpleTypeValidator;
import com.cyderex.xsd.validation.XsdErrorMessage;

import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class XsdTypeValidationRuleService extends AbstractFieldValidationRuleService implements RTXFieldValidationRuleService {
	
	private final SimpleTypeValidator validator;
	private final XmlSchemaType xmlSchemaType;

	/**
	 * Creates a new instance.
	 * 
	 * @param id
	 *            service identifier
	 * @param manager
	 *            manager reference
	 * @param xml
	 *            XML descriptor fragment
	 * @throws RTXException
	 *             raised in case of instance initialization failure
	 */
	public XsdTypeValidationRuleService(String id, RTXManager manager, Element xml) throws RTXException {
		super(id, manager, xml);
		
		// Stays null on the XsdType-only branch, and that null is what SimpleTypeValidator then
		// receives.
		XmlSchemaCollection schemas = null;
		String providerId = DescriptorHelper.getChildValue(xml, "XsdProvider", false, this);
		if (StringUtils.isBlank(providerId)) {
			String attrId = DescriptorHelper.getAttribute(xml, "attribute", false, this);
			if (!StringUtils.isBlank(attrId)) {
				String entityId = manager.getModelService().getEntityId(attrId);
				XsdService xsdService = XsdService.get(manager);
				schemas = xsdService.getEntityXsdProviderById(entityId).getXmlSchemas();
				XsdPath xsdPath = xsdService.getAttributeXmlSchemaElementPath(attrId);
				// The type is looked up by the last segment of the attribute's element path,
				// within the schemas of the attribute's entity provider.
				this.xmlSchemaType = XsdHelper.getSchemaType(xsdPath.lastSegment, schemas);
			} else {
				String xsdTypeQName = DescriptorHelper.getChildValue(xml, "XsdType", true, this);
				// QName.valueOf accepts "{namespace}local" or a bare local name; a bare name gets
				// an empty namespace.
				this.xmlSchemaType = XmlSchemaCollectionFactory.create().getTypeByQName(QName.valueOf(xsdTypeQName));
			}
		} else {
			XsdService xsdService = XsdService.get(manager);
			IXsdProvider xsdProvider = xsdService.getXsdProviderById(providerId);
			// An unknown provider id makes construction fail instead of leaving the rule without a
			// type.
			if (xsdProvider == null)
				throw new RTXException("Invalid XSD provider identifier '" + providerId + "'");
			schemas = xsdProvider.getXmlSchemas();
			String xsdTypeQName = DescriptorHelper.getChildValue(xml, "XsdType", true, this);
			this.xmlSchemaType = schemas.getTypeByQName(QName.valueOf(xsdTypeQName));
		}
		// A complex or unresolved type leaves validator null. The problem is logged, but the rule
		// is still constructed and then accepts every value.
		if (xmlSchemaType instanceof XmlSchemaSimpleType) {
			this.validator = new SimpleTypeValidator((XmlSchemaSimpleType)this.xmlSchemaType, schemas);
		} else {
			this.validator = null;
			this.getLog().error("Unable to compute the XSD simple type for validation rule '" + 
					getName() + "[" + getId() + "]'");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NextValidationPolicy validate(RTXField field) throws RTXException {
		// Without a validator, every field passes and CONTINUE is returned.
		if (this.validator == null)
			return NextValidationPolicy.CONTINUE;
		String str = null;
		XsdErrorMessage message = null;
		try {
			// A conversion failure does not propagate. It becomes an "invalid." message named
			// after the type: a restriction based on xs:int gives "invalid.int"; any other simple
			// type uses its own name.
			str = BeanHelper.asString(field.getValue());
		} catch (Exception ex) {
			String xsdTypeName = "type";
			if (this.xmlSchemaType instanceof XmlSchemaSimpleType) {
				XmlSchemaSimpleTypeContent contents = ((XmlSchemaSimpleType)this.xmlSchemaType).getContent();
				if (contents instanceof XmlSchemaSimpleTypeRestriction) {
					xsdTypeName = ((XmlSchemaSimpleTypeRestriction)contents).getBaseTypeName().getLocalPart();
				} else {
					xsdTypeName = ((XmlSchemaSimpleType)this.xmlSchemaType).getName();
				}
			}
			message = new XsdErrorMessage("invalid." + xsdTypeName);
		}
		if (message == null) {
			message = this.validator.validate(str);
		}
		if (message != null) {
			String bundleKey = null;
			// A custom message from the descriptor takes precedence. Otherwise the message key
			// loses a leading "xsd.", so "xsd.pattern" becomes "XsdTypeValidationRule.pattern";
			// keys without that prefix are kept whole.
			if (this.hasCustomErrorMessage())
				bundleKey = this.getBundleKey();
			else
				bundleKey = "XsdTypeValidationRule." + StringUtils.removeStart(message.key, "xsd.");
		
			ValidationError error = field.addError(bundleKey);
			// Each entry of the message's values becomes a named argument of the error.
			for(Map.Entry<String, Object> entry : message.getValues().entrySet()) {
				error.arg(entry.getKey(), entry.getValue());
			}
			// Returns SKIP after recording an error and CONTINUE when the value is valid, so the
			// caller can tell the two outcomes apart.
			return NextValidationPolicy.SKIP;
		}
		
		return NextValidationPolicy.CONTINUE;
	}

}
