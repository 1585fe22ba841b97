/*
 * Builds XSD schema documents as dom4j Documents, using XsdDocumentBuilder for the document and
 * nested XsdElementBuilder calls for its content. The public methods take one of four inputs: a
 * parameter-description element whose fragment children are walked recursively, a domain
 * ClassModel that yields five related complex types, a user ClassModel plus a result-type name, or
 * nothing at all for the fixed file-upload response. For domain classes, READ permissions from the
 * DataServicesModel decide which attributes and outgoing roles appear. For user services, the
 * UserServicesModel's read rule decides instead. Every member is typed through one of two
 * configureTypeOrRef overloads, and the element overload may import external schemas found through
 * the XsdService held by the instance. Each public method wraps any failure in an RTXException
 * whose message names the input.
 */
package com.cyderex.rtx.xsd;

import static org.apache.commons.lang.StringUtils.defaultIfEmpty;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.removeStart;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.Type;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.DataServicesModel;
import com.cyderex.rtx.ws.Operation;
import com.cyderex.rtx.ws.UserServicesModel;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdObjectType;
import com.cyderex.xsd.schema.XsdDocumentBuilder;
import com.cyderex.xsd.schema.XsdElementBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The only field is the XsdService. All other inputs arrive as method arguments, so no
 * per-document state is kept on the instance between calls.
 */
public final class XsdDocumentFactory {
    
	/**
	 * These names are used as child element names inside the generated Oids, List, Details and
	 * role-request types, so client payloads depend on them.
	 */
	private static final String OBJECT_IDS_FIELD_NAME = "objectIds";
	private static final String DATA_FIELD_NAME = "data";
	private static final String TIMESTAMP_FIELD_NAME = "timestamp";
	private static final String CHECKSUM_FIELD_NAME = "checksum";
	private static final String ADDED_FIELD_NAME = "added";
	private static final String REMOVED_FIELD_NAME = "removed";
    /**
     * The result-type keys below are compared with the resultType argument in configureUserService
     * to choose a builder. A value that matches none of them still produces a document, but its
     * root holds an empty sequence.
     */
    private static final String USER_LOGIN_REQUEST = "LoginRequest";
    private static final Object USER_LOGIN_RESPONSE = "LoginResponse";
    private static final String USER_REGISTRATION_REQUEST = "RegistrationRequest";
    private static final String USER_UPDATE_REQUEST = "UpdateRequest";
    private static final String USER_REGISTRATION_RESPONSE = "RegistrationResponse";
    private static final String USER_UPDATE_RESPONSE = "UpdateResponse";
    /**
     * These four names, together with deviceId and notificationDeviceId, are the optional children
     * of the device element in the login request.
     */
    private static final String MODEL_ATTR = "model";
	private static final String PLATFORM_ATTR = "platform";
	private static final String PLATFORM_VERSION_ATTR = "platformVersion";
	private static final String BROWSER_ATTR = "browser";
    
	/**
	 * This is consulted only when a description element carries an xsdProvider attribute, in order
	 * to resolve external schema types and elements.
	 */
	private final XsdService xsdService;
    
	public XsdDocumentFactory(XsdService xsdService) {
		this.xsdService = xsdService;
	}
    
	public Document createXsdDocument(String id, Element descr) throws RTXException {
		try {
			String nsUri = descr.valueOf("@nsURI");
            XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder(id, defaultIfEmpty(nsUri, "urn:" + descr.valueOf("@id")));
            XsdElementBuilder rootBuilder;
            if (isBlank(nsUri)) {
                rootBuilder = xsdDocBuilder.add(XsdObjectType.COMPLEX_TYPE);
            } else {
                rootBuilder = xsdDocBuilder.add(XsdObjectType.ELEMENT);
            }
            rootBuilder.setName(descr.valueOf("@name"));
            // configure may register schema imports on xsdDocBuilder while it types fragments, so
            // build must run only after it returns.
            configure(descr, rootBuilder, xsdDocBuilder);
            return xsdDocBuilder.build();
		} catch (Exception e) {
			throw new RTXException("Unable to create XSD document for:" + descr, e);
		}
	}
    
	/**
	 * The namespace is "urn:" followed by the class id. The five complex types are added in the
	 * order written, and the List and Details types refer to the domain type by its logic class
	 * name within this same document.
	 */
	public Document createXsdDocument(String id, ClassModel classModel, RTXManager rtx) throws RTXException {
		try {
            XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder(id, "urn:" + classModel.getId());
			//Domain class complex type
		    createDomainClassComplexType(classModel, xsdDocBuilder, rtx);
			//Domain class createOrUpdate complex type
		    createDomainClassCreateOrUpdateComplexType(classModel, xsdDocBuilder, rtx);
		    //Details complex type
			createDetailsComplexType(classModel, xsdDocBuilder, rtx);
			//List complex type			
			createListComplexType(classModel, xsdDocBuilder, rtx);
			//Oids complex type
			createOidsComplexType(classModel, xsdDocBuilder, rtx);
            return xsdDocBuilder.build();
		} catch (Exception e) {
			throw new RTXException("Unable to create XSD document for:" + classModel, e);
		}
	}
	
	/**
	 * Produces "<Name>Oids": one or more objectIds followed by a timestamp. A composite key (more
	 * than one key attribute) is carried as STRING. Otherwise the single key's type is mapped. A
	 * class with no key attributes fails at get(0), and the caller wraps that failure in an
	 * RTXException.
	 */
	private void createOidsComplexType(ClassModel classModel, XsdDocumentBuilder docBuilder, RTXManager rtx) {
		XsdElementBuilder oidsTypeBuilder = docBuilder.add(XsdObjectType.COMPLEX_TYPE);
		oidsTypeBuilder.setName(classModel.getLogicClassName() + "Oids");
		// The builder is reassigned to the sequence so that every later add lands inside it rather
		// than on the complex type.
		oidsTypeBuilder = oidsTypeBuilder.add(XsdObjectType.SEQUENCE);
		List<AttributeModel> classKeyAttributes = classModel.getKeyAttributes();
		XsdBaseType keyType = classKeyAttributes.size() > 1 ? XsdBaseType.STRING : XsdBaseType.getByWebMlType(classKeyAttributes.get(0).getType().typeName);
		XsdElementBuilder objectIdsBuilder = oidsTypeBuilder.add(XsdObjectType.ELEMENT);
		objectIdsBuilder.setName(OBJECT_IDS_FIELD_NAME);
		objectIdsBuilder.setType(keyType);
		// The upper bound -1 is the value this class uses for many-valued members; compare
		// Cardinality.MULTIPLE in addRoleElement. So objectIds may repeat, with at least one
		// required.
		objectIdsBuilder.setCardinality(1, -1);
		addTimestampElement(oidsTypeBuilder);
	}

	/**
	 * For logic class "Order", this produces "OrderList" holding one or more data elements of type
	 * "Order", then a checksum integer and a timestamp, in that order.
	 */
	private void createListComplexType(ClassModel classModel, XsdDocumentBuilder docBuilder, RTXManager rtx) {
		XsdElementBuilder complexTypeBuilder = docBuilder.add(XsdObjectType.COMPLEX_TYPE);
		complexTypeBuilder.setName(classModel.getLogicClassName() + "List");
		complexTypeBuilder = complexTypeBuilder.add(XsdObjectType.SEQUENCE);
		XsdElementBuilder dClassBuilder = complexTypeBuilder.add(XsdObjectType.ELEMENT);
		dClassBuilder.setName(DATA_FIELD_NAME);
		dClassBuilder.setCardinality(1, -1);
		// The type is given as a plain name, so it resolves to the complex type that
		// createDomainClassComplexType added under the same name.
		dClassBuilder.setType(classModel.getLogicClassName());
		XsdElementBuilder checksumBuilder = complexTypeBuilder.add(XsdObjectType.ELEMENT);
		checksumBuilder.setName(CHECKSUM_FIELD_NAME);
		// No cardinality is set on checksum or timestamp, so whatever default the element builder
		// applies is used for both.
		checksumBuilder.setType(XsdBaseType.INTEGER);
		XsdElementBuilder timestampBuilder = complexTypeBuilder.add(XsdObjectType.ELEMENT);
		timestampBuilder.setName(TIMESTAMP_FIELD_NAME);
		timestampBuilder.setType(XsdBaseType.DATETIME);
	}
	
	/**
	 * Builds the same shape as the List type without the checksum element. The timestamp is added
	 * inline here, with the same name and type that addTimestampElement gives.
	 */
	private void createDetailsComplexType(ClassModel classModel, XsdDocumentBuilder docBuilder, RTXManager rtx) {
		XsdElementBuilder complexTypeBuilder = docBuilder.add(XsdObjectType.COMPLEX_TYPE);
		complexTypeBuilder.setName(classModel.getLogicClassName() + "Details");
		complexTypeBuilder = complexTypeBuilder.add(XsdObjectType.SEQUENCE);
		XsdElementBuilder dClassBuilder = complexTypeBuilder.add(XsdObjectType.ELEMENT);
		dClassBuilder.setName(DATA_FIELD_NAME);
		dClassBuilder.setCardinality(1, -1);
		dClassBuilder.setType(classModel.getLogicClassName());
		XsdElementBuilder timestampBuilder = complexTypeBuilder.add(XsdObjectType.ELEMENT);
		timestampBuilder.setName(TIMESTAMP_FIELD_NAME);
		timestampBuilder.setType(XsdBaseType.DATETIME);
	}

    /**
     * Both the namespace and the root name combine the class with resultType. For logic class
     * "User" and result type "LoginRequest", the root complex type is "UserLoginRequest" in
     * namespace "urn:" plus the class id plus "LoginRequest".
     */
    public Document createUserServicesXsdDocument(String id, ClassModel userClassModel, String resultType, RTXManager rtx) throws RTXException {
        try {
            XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder(id, "urn:" + userClassModel.getId() + resultType);
            XsdElementBuilder rootBuilder = xsdDocBuilder.add(XsdObjectType.COMPLEX_TYPE);
            rootBuilder.setName(userClassModel.getLogicClassName() + resultType);
            configureUserService(userClassModel, rootBuilder, xsdDocBuilder, resultType, rtx);
            return xsdDocBuilder.build();
        } catch (Exception e) {
            throw new RTXException("Unable to create XSD document for:" + userClassModel, e);
        }
    }

    /**
     * Produces a fixed schema with no model input: complex type FilesUploadResponse containing
     * exactly one string blobId.
     */
    public Document createFileServiceXsdDocument(String id, RTXManager rtx) throws RTXException {
        try {
            XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder(id, "urn:filesupload");
            XsdElementBuilder rootBuilder = xsdDocBuilder.add(XsdObjectType.COMPLEX_TYPE);
            rootBuilder.setName("FilesUploadResponse");
            // add returns the new child builder, so this chain yields the element sitting inside
            // the sequence, not the sequence itself.
            XsdElementBuilder uploadResponse = rootBuilder.add(XsdObjectType.SEQUENCE).add(XsdObjectType.ELEMENT);
            uploadResponse.setName("blobId");
            uploadResponse.setCardinality(1, 1);
            uploadResponse.setType(XsdBaseType.STRING);
            return xsdDocBuilder.build();
        } catch (Exception e) {
            throw new RTXException("Unable to create XSD document for the file upload response", e);
        }
    }

	/**
	 * Produces the read shape of the class. Each attribute becomes an optional element (0..1),
	 * followed by the readable, non-derived outgoing roles as key references. Attributes appear in
	 * the order returned by getAttributes.
	 */
	private void createDomainClassComplexType(ClassModel classModel, XsdDocumentBuilder docBuilder, RTXManager rtx) throws Exception {
	    // The permission model comes from the web-service registry bound to this RTXManager, and
	    // it drives every inclusion decision below.
	    DataServicesModel dsModel = WSService.get(rtx).getDataServicesModel();
	    List<AttributeModel> attributes = classModel.getAttributes();
	    int minCard;
        int maxCard;
        XsdElementBuilder elementBuilder;
	    XsdElementBuilder dClassBuilder = docBuilder.add(XsdObjectType.COMPLEX_TYPE);
	    dClassBuilder.setName(classModel.getLogicClassName());
	    dClassBuilder = dClassBuilder.add(XsdObjectType.SEQUENCE);
	    XsdElementBuilder parentBuilder = dClassBuilder;
	    for (AttributeModel attributeModel : attributes) {
	        // A key attribute is kept even when no role may read it, because clients need it to
	        // identify the object. Any other attribute that no role may read is left out.
	        if (!dsModel.isOperationAllowedForAnyRole(classModel, attributeModel, Operation.READ) && !attributeModel.isKey()) {
	            continue;
	        }
	        String name = attributeModel.getPropertyName();
	        // The bounds are reset on every pass, so each attribute is declared 0..1 whatever came
	        // before it.
	        minCard = 0;
            maxCard = 1;
	        elementBuilder = parentBuilder.add(XsdObjectType.ELEMENT);
            elementBuilder.setName(name);
            elementBuilder.setCardinality(minCard, maxCard);
            configureTypeOrRef(attributeModel, elementBuilder, docBuilder);
	    }
	    for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
	        if (dsModel.isOperationAllowedForAnyRole(classModel, roleModel, Operation.READ) && !roleModel.isDerived()) {
	            // false selects the read form: one element typed by the target key, repeatable
	            // when the role is many-valued.
	            addRoleElement(roleModel, parentBuilder, false);
	        }
	    }
    }

	/**
	 * Produces "<Name>CreateOrUpdate", the writable subset of attributes. It omits key attributes,
	 * derived and complex-derived attributes, the two timestamp special ids, and unreadable
	 * attributes. Roles use the request form with added and removed lists.
	 */
	private void createDomainClassCreateOrUpdateComplexType(ClassModel classModel, XsdDocumentBuilder docBuilder, RTXManager rtx) throws Exception {
	    DataServicesModel dsModel = WSService.get(rtx).getDataServicesModel();
	    List<AttributeModel> attributes = classModel.getAttributes();
	    int minCard;
	    int maxCard;
	    XsdElementBuilder elementBuilder;
	    XsdElementBuilder dClassBuilder = docBuilder.add(XsdObjectType.COMPLEX_TYPE);
	    dClassBuilder.setName(classModel.getLogicClassName() + "CreateOrUpdate");
	    dClassBuilder = dClassBuilder.add(XsdObjectType.SEQUENCE);
	    XsdElementBuilder parentBuilder = dClassBuilder;
	    for (AttributeModel attributeModel : attributes) {
	        // Keys and the createTimestamp/updateTimestamp values are never accepted from a client
	        // in this type, so they are filtered out here along with derived values.
	        if ((!dsModel.isOperationAllowedForAnyRole(classModel, attributeModel, Operation.READ) && !attributeModel.isKey())
	                || attributeModel.isDerived()
	                || attributeModel.isComplexDerived()
	                || "createTimestamp".equals(attributeModel.getSpecialId())
	                || "updateTimestamp".equals(attributeModel.getSpecialId())
	                || attributeModel.isKey()) {
	            continue;
	        }
	        String name = attributeModel.getPropertyName();
	        minCard = 0;
	        maxCard = 1;
	        elementBuilder = parentBuilder.add(XsdObjectType.ELEMENT);
	        elementBuilder.setName(name);
	        elementBuilder.setCardinality(minCard, maxCard);
	        configureTypeOrRef(attributeModel, elementBuilder, docBuilder);
	    }
	    for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
            if (dsModel.isOperationAllowedForAnyRole(classModel, roleModel, Operation.READ) && !roleModel.isDerived()) {
                // true selects the request form, so a client sends changes to the association
                // rather than its whole content.
                addRoleElement(roleModel, parentBuilder, true);
            }
        }
	}

    /**
     * If the node is an element, it first gets an anonymous complex type, because a sequence can
     * only sit inside a complex type. The sequence is added before dispatch, so an unmatched
     * resultType leaves it empty.
     */
    private void configureUserService(ClassModel userClassModel, XsdElementBuilder nodeBuilder, XsdDocumentBuilder docBuilder, String resultType, RTXManager rtx) throws RTXException {
        if (XsdObjectType.ELEMENT == nodeBuilder.getObjectType()) {
            nodeBuilder = nodeBuilder.add(XsdObjectType.COMPLEX_TYPE);
        }
        nodeBuilder = nodeBuilder.add(XsdObjectType.SEQUENCE);
        UserServicesModel usModel = WSService.get(rtx).getUserServicesModel();
        // The registration and update responses share one builder, so both list the same readable
        // attributes.
        if (USER_LOGIN_REQUEST.equals(resultType)) {
            buildUserLoginRequest(userClassModel, nodeBuilder, docBuilder, usModel);
        } else if (USER_LOGIN_RESPONSE.equals(resultType)) {
            buildUserLoginResponse(userClassModel, nodeBuilder, docBuilder, rtx);
        } else if (USER_REGISTRATION_RESPONSE.equals(resultType) || USER_UPDATE_RESPONSE.equals(resultType)) {
            buildRegistrationOrUpdateResponse(userClassModel, docBuilder, nodeBuilder, rtx);
        } else if (USER_UPDATE_REQUEST.equals(resultType)) {
            buildUserUpdateRequest(userClassModel, nodeBuilder, docBuilder, usModel);
        } else if (USER_REGISTRATION_REQUEST.equals(resultType)) {
            buildUserRegistrationRequest(userClassModel, nodeBuilder, docBuilder, usModel);
        }
    }

    /**
     * Produces username and password, typed from the "userName" and "password" attributes. These
     * are followed by a data element whose readable attributes are each required exactly once.
     */
    private void buildUserRegistrationRequest(ClassModel userClassModel, XsdElementBuilder nodeBuilder, XsdDocumentBuilder docBuilder, UserServicesModel usModel) throws RTXException {
        XsdBaseType type = XsdBaseType.getByWebMlType(userClassModel.getAttributeModel("userName").getType().typeName);
        // add returns the new element builder and the setters return a builder too, which is what
        // lets these calls be chained on one line.
        nodeBuilder.add(XsdObjectType.ELEMENT).setName("username").setType(type);
        type = XsdBaseType.getByWebMlType(userClassModel.getAttributeModel("password").getType().typeName);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName("password").setType(type);
        nodeBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
        nodeBuilder.setName("data");
        nodeBuilder = nodeBuilder.add(XsdObjectType.COMPLEX_TYPE).add(XsdObjectType.SEQUENCE);
        for (AttributeModel attributeModel : userClassModel.getAttributes()) {
            // userName is skipped because it is already carried as the username element. Password
            // is not skipped, so it appears again inside data when it is readable.
            if (!usModel.isReadAllowed(attributeModel) || "userName".equals(attributeModel.getId())) {
                continue;
            }
            String name = attributeModel.getPropertyName();
            int minCard = 1;
            int maxCard = 1;
            XsdElementBuilder elementBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
            elementBuilder.setName(name);
            elementBuilder.setCardinality(minCard, maxCard);
            configureTypeOrRef(attributeModel, elementBuilder, docBuilder);
        }
    }

    /**
     * Both password fields are optional and take the type mapped from the "password" attribute.
     * Unlike registration, data here also includes userName when it is readable.
     */
    private void buildUserUpdateRequest(ClassModel userClassModel, XsdElementBuilder nodeBuilder, XsdDocumentBuilder docBuilder, UserServicesModel usModel) throws RTXException {
        XsdBaseType type = XsdBaseType.getByWebMlType(userClassModel.getAttributeModel("password").getType().typeName);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName("oldPassword").setCardinality(0, 1).setType(type);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName("newPassword").setCardinality(0, 1).setType(type);
        nodeBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
        nodeBuilder.setName("data");
        nodeBuilder = nodeBuilder.add(XsdObjectType.COMPLEX_TYPE).add(XsdObjectType.SEQUENCE);
        for (AttributeModel attributeModel : userClassModel.getAttributes()) {
            if (!usModel.isReadAllowed(attributeModel)) {
                continue;
            }
            String name = attributeModel.getPropertyName();
            int minCard = 1;
            int maxCard = 1;
            XsdElementBuilder elementBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
            elementBuilder.setName(name);
            elementBuilder.setCardinality(minCard, maxCard);
            configureTypeOrRef(attributeModel, elementBuilder, docBuilder);
        }
    }

    /**
     * Produces username and password, then an optional device element with six optional children.
     */
    private void buildUserLoginRequest(ClassModel userClassModel, XsdElementBuilder nodeBuilder, XsdDocumentBuilder docBuilder, UserServicesModel usModel) throws RTXException {
        XsdBaseType type = XsdBaseType.getByWebMlType(userClassModel.getAttributeModel("userName").getType().typeName);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName("username").setType(type);
        type = XsdBaseType.getByWebMlType(userClassModel.getAttributeModel("password").getType().typeName);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName("password").setType(type);
        // By this point, type holds the mapping of the password attribute, because it was
        // reassigned just above. Every device child below therefore gets that type.
        nodeBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
        nodeBuilder.setName("device").setCardinality(0, 1);
        nodeBuilder = nodeBuilder.add(XsdObjectType.COMPLEX_TYPE).add(XsdObjectType.SEQUENCE);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName("deviceId").setCardinality(0, 1).setType(type);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName("notificationDeviceId").setCardinality(0, 1).setType(type);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName(PLATFORM_ATTR).setCardinality(0, 1).setType(type);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName(MODEL_ATTR).setCardinality(0, 1).setType(type);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName(PLATFORM_VERSION_ATTR).setCardinality(0, 1).setType(type);
        nodeBuilder.add(XsdObjectType.ELEMENT).setName(BROWSER_ATTR).setCardinality(0, 1).setType(type);
    }

    /**
     * The response starts with token and then userOID, each required once. Next come the readable
     * user attributes, then a repeated roles element.
     */
    private void buildUserLoginResponse(ClassModel userClassModel, XsdElementBuilder nodeBuilder, XsdDocumentBuilder docBuilder, RTXManager rtx) throws RTXException {
        UserServicesModel usModel = WSService.get(rtx).getUserServicesModel();
        AttributeModel userOidAttribute = userClassModel.getAttributeModel("userOID");
        AttributeModel tokenAttribute = userClassModel.getAttributeModel("token");
        XsdElementBuilder tokenElement = nodeBuilder.add(XsdObjectType.ELEMENT);
        // The element is named by the attribute id here, whereas the loop below names elements by
        // property name. The two can differ in the generated schema.
        tokenElement.setName(tokenAttribute.getId());
        tokenElement.setCardinality(1, 1);
        configureTypeOrRef(tokenAttribute, tokenElement, docBuilder);
        XsdElementBuilder userOidElement = nodeBuilder.add(XsdObjectType.ELEMENT);
        userOidElement.setName(userOidAttribute.getId());
        userOidElement.setCardinality(1, 1);
        configureTypeOrRef(userOidAttribute, userOidElement, docBuilder);
        for (AttributeModel attributeModel : userClassModel.getAttributes()) {
            if (!usModel.isReadAllowed(attributeModel)) {
                continue;
            }
            String name = attributeModel.getPropertyName();
            int minCard = 1;
            int maxCard = 1;
            XsdElementBuilder elementBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
            elementBuilder.setName(name);
            elementBuilder.setCardinality(minCard, maxCard);
            configureTypeOrRef(attributeModel, elementBuilder, docBuilder);
        }
        // The roles element is typed from the roleName attribute of the class that the "User2Role"
        // association points to in the domain model.
        addRoleNamesElement(rtx.getModelService().getDomainModel().getAssociationRoleModel("User2Role"), nodeBuilder);
    }

    /**
     * Emits each readable user attribute as a required 1..1 element, with no wrapper and no extra
     * fields.
     */
    private void buildRegistrationOrUpdateResponse(ClassModel userClassModel, XsdDocumentBuilder docBuilder, XsdElementBuilder nodeBuilder, RTXManager rtx) throws RTXException {
        UserServicesModel usModel = WSService.get(rtx).getUserServicesModel();
        for (AttributeModel attributeModel : userClassModel.getAttributes()) {
            if (!usModel.isReadAllowed(attributeModel)) {
                continue;
            }
            String name = attributeModel.getPropertyName();
            int minCard = 1;
            int maxCard = 1;
            XsdElementBuilder elementBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
            elementBuilder.setName(name);
            elementBuilder.setCardinality(minCard, maxCard);
            configureTypeOrRef(attributeModel, elementBuilder, docBuilder);
        }
    }

    /**
     * Adds a repeated "roles" element (1..-1), typed from the target class's roleName attribute,
     * so at least one role name is required.
     */
    private void addRoleNamesElement(AssociationRoleModel roleModel, XsdElementBuilder elementBuilder) {
        ClassModel roleClassModel = roleModel.getTargetClassModel();
        AttributeModel roleNameAttributeModel = roleClassModel.getAttributeModel("roleName");
        XsdBaseType baseType = XsdBaseType.getByWebMlType(roleNameAttributeModel.getType().typeName);
        elementBuilder.add(XsdObjectType.ELEMENT).setName("roles").setType(baseType).setCardinality(1, -1);
    }

	/**
	 * The key type follows the same rule as the Oids type. A composite key becomes STRING;
	 * otherwise the single key attribute's type is mapped. A target class with no key attributes
	 * fails at get(0).
	 */
	private void addRoleElement(AssociationRoleModel roleModel, XsdElementBuilder parentBuilder, boolean request) {
	    ClassModel targetClassModel = roleModel.getTargetClassModel();
	    List<AttributeModel> targetKeyAttributes = targetClassModel.getKeyAttributes();
	    XsdBaseType type = targetKeyAttributes.size() > 1 ? XsdBaseType.STRING : XsdBaseType.getByWebMlType(targetKeyAttributes.get(0).getType().typeName);
        // Request form is an optional wrapper holding "added" and "removed" lists of target keys,
        // each declared 0..-1 so that either list may be left out.
        if (request) {
            XsdElementBuilder elementBuilder = parentBuilder.add(XsdObjectType.ELEMENT);
            elementBuilder.setName(roleModel.getPropertyName());
            elementBuilder.setCardinality(0, 1);
            elementBuilder = elementBuilder.add(XsdObjectType.COMPLEX_TYPE).add(XsdObjectType.SEQUENCE);
            XsdElementBuilder addedBuilder = elementBuilder.add(XsdObjectType.ELEMENT);
            addedBuilder.setName(ADDED_FIELD_NAME);
            addedBuilder.setCardinality(0, -1);
            addedBuilder.setType(type);
            XsdElementBuilder removedBuilder = elementBuilder.add(XsdObjectType.ELEMENT);
            removedBuilder.setName(REMOVED_FIELD_NAME);
            removedBuilder.setCardinality(0, -1);
            removedBuilder.setType(type);
        } else {
            XsdElementBuilder elementBuilder = parentBuilder.add(XsdObjectType.ELEMENT);
            // In the read form, a MULTIPLE role becomes a repeated key element (0..-1). Any other
            // maximum gives 0..1. Either way the element may be absent.
            if (Cardinality.MULTIPLE.equals(roleModel.getMaxCard())) {
                elementBuilder.setCardinality(0, -1);
            } else {
                elementBuilder.setCardinality(0, 1);
            }
            elementBuilder.setName(roleModel.getPropertyName());
            elementBuilder.setType(type);
        }
    }

    /**
     * Appends an unbounded-by-default timestamp of DATETIME type. Only the Oids type uses this
     * helper.
     */
    private void addTimestampElement(XsdElementBuilder parentBuilder) {
        XsdElementBuilder timestampBuilder = parentBuilder.add(XsdObjectType.ELEMENT);
        timestampBuilder.setName(TIMESTAMP_FIELD_NAME);
        timestampBuilder.setType(XsdBaseType.DATETIME);
    }
    
    /**
     * Works recursively over the description tree. When the node has fragment children, each child
     * becomes an element in a sequence: leaf fragments are typed directly, and fragments with
     * their own fragment children recurse. A node with no fragments is typed itself.
     */
    private void configure(Element descr, XsdElementBuilder nodeBuilder, XsdDocumentBuilder docBuilder) throws RTXException {
		List<Element> fragments = getFragments(descr);
		if (!fragments.isEmpty()) {
            // An element cannot hold a sequence directly, so it first gets an anonymous complex
            // type. A node that is already a complex type takes the sequence itself.
            if (XsdObjectType.ELEMENT == nodeBuilder.getObjectType()) {
                nodeBuilder = nodeBuilder.add(XsdObjectType.COMPLEX_TYPE);
            }
            nodeBuilder = nodeBuilder.add(XsdObjectType.SEQUENCE);
			for (Element fragment : fragments) {
				String name = fragment.valueOf("@name");
				// A missing or non-numeric bound falls back to 1. For example, minCard="0" with no
				// maxCard gives 0..1, and minCard="abc" gives 1..1.
				int minCard = NumberUtils.toInt(fragment.valueOf("@minCard"), 1);
				int maxCard = NumberUtils.toInt(fragment.valueOf("@maxCard"), 1);
                XsdElementBuilder elementBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
                elementBuilder.setName(name);
                elementBuilder.setCardinality(minCard, maxCard);
				if (getFragments(fragment).isEmpty()) {
					configureTypeOrRef(fragment, elementBuilder, docBuilder);
				} else {
					configure(fragment, elementBuilder, docBuilder);
				}
			}
		} else {
		    configureTypeOrRef(descr, nodeBuilder, docBuilder);
		}
	}
	
    /**
     * A BLOB maps to STRING. Any other type is mapped by name, and STRING is used when the mapping
     * returns null, so every attribute ends up with some type.
     */
    private void configureTypeOrRef(AttributeModel attributeModel, XsdElementBuilder elementBuilder, XsdDocumentBuilder docBuilder) throws RTXException {
        Type attributeType = attributeModel.getType();
        if (Type.BLOB == attributeType) {
            elementBuilder.setType(XsdBaseType.STRING);
        } else {
            XsdBaseType baseType = XsdBaseType.getByWebMlType(attributeModel.getType().typeName);
            if (baseType != null) {
                elementBuilder.setType(baseType);
            } else {
                elementBuilder.setType(XsdBaseType.STRING);
            }
        }
    }

	/**
	 * The resolved xsdType string is split into an object kind, taken from its suffix, and a bare
	 * name. When a provider id is present, the name is resolved in that provider's schemas and
	 * imported. Without one, simple types map to base types. A description with no fragments gets
	 * STRING or ANYTYPE, depending on its element name.
	 */
	private void configureTypeOrRef(Element descr, XsdElementBuilder elementBuilder, XsdDocumentBuilder docBuilder) throws RTXException {
        String xsdProviderId = descr.valueOf("@xsdProvider");
		String xsdType = computeXsdObject(descr);
        XsdObjectType objectType = XsdObjectType.getBySuffix(xsdType);
        xsdType = XsdObjectType.removeSuffix(xsdType);
        if (!isBlank(xsdProviderId)) {
            XsdProvider xsdProvider = xsdService.getXsdProviderById(xsdProviderId);
            // When the provider id is unknown, the member degrades to STRING rather than failing
            // the whole document.
            if (xsdProvider == null) {
            	elementBuilder.setType(XsdBaseType.STRING);
            } else if (XsdObjectType.ELEMENT == objectType) {
                // QName.valueOf accepts either "{namespace}local" or a bare local name, so xsdType
                // may carry its namespace in that form.
                XmlSchemaElement xmlSchemaElement = xsdProvider.getXmlSchemas().getElementByQName(QName.valueOf(xsdType));
                XmlSchema xmlSchema = xsdProvider.getXmlSchema(xmlSchemaElement);
                // The leading "schemas" is stripped from the source URI, and the remainder is used
                // as the import location.
                String location = removeStart(xmlSchema.getSourceURI(), "schemas"); 
                // addImport returns the prefix under which the imported namespace is bound, and
                // that prefix qualifies the reference below.
                String prefix = docBuilder.addImport(xmlSchema.getTargetNamespace(), location);
                if (!isBlank(prefix)) {
                	elementBuilder.setRef(prefix + ":" + xmlSchemaElement.getName());
                } else {
                	elementBuilder.setRef("_fake_:" + xmlSchemaElement.getName());
                }
                // The name is cleared because a local XSD element that uses ref must not also
                // carry a name; the referenced element supplies it.
                elementBuilder.setName(null);
            } else {            	
                // Any kind other than ELEMENT is looked up as a schema type and set as the
                // element's type, so the name set by the caller is kept.
                XmlSchemaType xmlSchemaType = xsdProvider.getXmlSchemas().getTypeByQName(QName.valueOf(xsdType));
                XmlSchema xmlSchema = xsdProvider.getXmlSchema(xmlSchemaType);
                String location = removeStart(xmlSchema.getSourceURI(), "schemas"); 
                String prefix = docBuilder.addImport(xmlSchema.getTargetNamespace(), location);
                if (!isBlank(prefix)) {
                    elementBuilder.setType(prefix + ":" +  xmlSchemaType.getName());
                } else {
                    elementBuilder.setType("_fake_:" +  xmlSchemaType.getName()); 
                }
            }
    	} else if (XsdObjectType.SIMPLE_TYPE == objectType) {
    		// An unknown simple-type name maps to STRING instead of leaving the element untyped.
    		XsdBaseType baseType = XsdBaseType.getByName(xsdType);
    		if (baseType != null) {
    			elementBuilder.setType(baseType);
    		} else {
    			elementBuilder.setType(XsdBaseType.STRING);
    		}
        } else if (getFragments(descr).isEmpty()) {
      		if ("SimpleParameterFragment".equals(descr.getName())) {
      			elementBuilder.setType(XsdBaseType.STRING);
      		} else {
      			elementBuilder.setType(XsdBaseType.ANYTYPE);
      		}
        }

	}

	/**
	 * Returns the direct children named SimpleParameterFragment or ComplexParameterFragment, in
	 * document order. Other children are ignored, and the result is an empty new list when there
	 * are none.
	 */
	private static List<Element> getFragments(Element descr) {
		List<Element> fragments = new ArrayList<>();
		for (Iterator<?> iterator = descr.elementIterator(); iterator.hasNext();) {
			Element element = (Element) iterator.next();
			if (!"SimpleParameterFragment".equals(element.getName())
					&& !"ComplexParameterFragment".equals(element.getName())) {
				continue;
			}
			fragments.add(element);
		}
		return fragments;
	}
	
	private static String computeXsdObject(Element descr) {
		String xsdObject = descr.valueOf("@xsdType");
		if (isBlank(xsdObject)) {
			if ("SimpleParameterFragment".equals(descr.getName())) {
				return XsdBaseType.STRING.toString();				
			}
			if ("ComplexParameterFragment".equals(descr.getName())) {
				return XsdBaseType.ANYTYPE.toString();
			}
		}
		return xsdObject;
	}
}
