/*
 * Reads an optional user-services descriptor element into a fixed configuration: the user class, a
 * token lifetime, which of the login, register and update operations are enabled, an attribute
 * filter, assigned roles and exposed association-role names. WSService builds it only when its
 * descriptor has a UserServicesModel child. The read and write checks combine the attribute filter
 * with five attributes that are never readable or writable. Every set is wrapped unmodifiable and
 * no field changes after construction.
 */
package com.cyderex.rtx.ws;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.RoleModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The user service model.
 * 
 */
public final class UserServicesModel {

    /** The user class. */
    private final ClassModel userClass;

    /** The token duration. */
    private final long tokenDuration;

    /** Is login operation allowed. */
    private final boolean loginAllowed;

    /** Is register operation allowed. */
    private final boolean registrationAllowed;

    /** Is update operation allowed. */
    private final boolean updateAllowed;

    /** User attribute filter. */
    private final Set<AttributeModel> userAttributes;

    /** Assigned user roles . */
    private final Set<RoleModel> assignedRoles;

    /** Unmodifiable attributes. */
    private final Set<AttributeModel> unmodifiableAttributes;

    /** Names of enabled Association Roles. */
    private final Set<String> associationRoles;

    /**
     * Instantiates a new user services model.
     * 
     * @param descr
     *            the descriptor
     * @param domainModel
     *            the domain model
     * @param wsService
     *            the web services service
     * @throws RTXException
     */
    UserServicesModel(Element descr, DomainModel domainModel, WSService wsService) throws RTXException {
        // A null descriptor takes the else branch: every flag false, token duration -1 and every
        // set empty.
        if (descr != null) {
            this.userClass = domainModel.getClassModel(descr.attributeValue("userClass"));
            // The attribute is read as minutes and stored as milliseconds, e.g. "30" gives 1800000
            // and "0" gives 0, while a missing, non-numeric or negative value gives -1.
            long duration = NumberUtils.toLong(descr.attributeValue("tokenDuration"), -1);
            this.tokenDuration = duration >= 0 ? (duration *= 60000) : -1;

            // Operations are pipe-separated, e.g. "login|update" enables login and update but not
            // register; defaultString turns a missing attribute into "", which splits to nothing,
            // so all three flags are false.
            Set<String> operations = new HashSet<String>(Arrays.asList(StringUtils.split(StringUtils.defaultString(descr.attributeValue("operations")), "|")));
            this.loginAllowed = operations.contains("login");
            this.registrationAllowed = operations.contains("register");
            this.updateAllowed = operations.contains("update");

            Set<AttributeModel> attributes = new HashSet<AttributeModel>();
            // StringUtils.split drops empty tokens, so "a||b" looks up only a and b; each lookup
            // result is added as returned.
            for (String attrId : StringUtils.split(StringUtils.defaultString(descr.attributeValue("attributes")), "|")) {
                attributes.add(domainModel.getAttributeModel(attrId));
            }
            String exportedAssociations = descr.attributeValue("associationRoles");
            Set<String> tempExportedAssociationRoles = Sets.newHashSet();
            // Unlike the other lists this one is space-separated, and Splitter keeps empty tokens,
            // so "a  b" yields "a", "" and "b".
            if (!StringUtils.isEmpty(exportedAssociations)) {
                tempExportedAssociationRoles = Sets.newHashSet(Splitter.on(" ").split(exportedAssociations));
            }
            this.associationRoles = Collections.unmodifiableSet(tempExportedAssociationRoles);
            Set<AttributeModel> tempUnmodifiableAttributes = new HashSet<AttributeModel>();
            // These five ids form the set that isReadAllowed and isWriteAllowed always refuse.
            tempUnmodifiableAttributes.add(domainModel.getAttributeModel("token"));
            tempUnmodifiableAttributes.add(domainModel.getAttributeModel("tokenExpirationDate"));
            tempUnmodifiableAttributes.add(domainModel.getAttributeModel("userOID"));

            tempUnmodifiableAttributes.add(domainModel.getAttributeModel("secretKey"));
            tempUnmodifiableAttributes.add(domainModel.getAttributeModel("password"));
            // An empty filter must stay empty, because the checks treat an empty filter as
            // allowing every attribute, and adding these five would make it restrictive.
            if (!attributes.isEmpty())
            // if not empty, re-include the unmodifiable attributes
            {
                attributes.addAll(tempUnmodifiableAttributes);
            }
            this.userAttributes = Collections.unmodifiableSet(attributes);

            this.unmodifiableAttributes = Collections.unmodifiableSet(tempUnmodifiableAttributes);
            Set<RoleModel> tempRoles = new HashSet<RoleModel>();
            ModelService ms = wsService.getManager().getModelService();
            // Role ids the model service does not know are skipped, so the set holds only resolved
            // roles.
            for (String roleId : StringUtils.split(StringUtils.defaultString(descr.attributeValue("assignedRoles")), "|")) {
                RoleModel roleModel = ms.getRoleModelById(roleId);
                if (roleModel != null) {
                    tempRoles.add(roleModel);
                }
            }
            this.assignedRoles = Collections.unmodifiableSet(tempRoles);
        } else {
            this.userClass = null;
            this.tokenDuration = -1;
            this.updateAllowed = false;
            this.registrationAllowed = false;
            this.loginAllowed = false;
            this.userAttributes = Collections.unmodifiableSet(new HashSet<AttributeModel>());
            this.assignedRoles = Collections.unmodifiableSet(new HashSet<RoleModel>());
            this.unmodifiableAttributes = Collections.unmodifiableSet(new HashSet<AttributeModel>());
            this.associationRoles = Collections.unmodifiableSet(new HashSet<String>());
        }
    }

    public ClassModel getUserClass() {
        return this.userClass;
    }

    public boolean isLoginAllowed() {
        return this.loginAllowed;
    }

    public boolean isRegistrationAllowed() {
        return this.registrationAllowed;
    }

    public boolean isUpdateAllowed() {
        return this.updateAllowed;
    }

    /**
     * Milliseconds, or -1 when no valid duration was configured.
     */
    public long getTokenDuration() {
        return this.tokenDuration;
    }

    public Set<String> getAssociationRoles() {
        return this.associationRoles;
    }

    /**
     * Checks if an attribute can be read.
     * 
     * @param attr
     *            the attribute
     * @return true, if attribute is read allowed
     */
    public boolean isReadAllowed(AttributeModel attr) {
        // The filter passes when it is empty, lists the attribute, or the id is "userName", which
        // bypasses a non-empty filter; the protected five fail even when listed. With filter
        // {email}: email and userName pass, phone fails, password fails.
        if ((this.userAttributes.isEmpty() || this.userAttributes.contains(attr) || attr.getId().equals("userName")) && !this.unmodifiableAttributes.contains(attr)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if an attribute can be wrote.
     * 
     * @param attr
     *            the attribute
     * @return true, if attribute is write allowed
     */
    public boolean isWriteAllowed(AttributeModel attr) {
        // Uses exactly the same condition as isReadAllowed, so an attribute is writable if and
        // only if it is readable.
        if ((this.userAttributes.isEmpty() || this.userAttributes.contains(attr) || attr.getId().equals("userName")) && !this.unmodifiableAttributes.contains(attr)) {
            return true;
        }
        return false;
    }

    public Set<RoleModel> getAssignedRoles() {
        return this.assignedRoles;
    }

    @Override
    public String toString() {
        // Only the scalar settings are printed; the attribute, role and association-role sets are
        // left out.
        final StringBuilder sb = new StringBuilder("UserServices{");
        sb.append("userClass:").append(this.userClass).append(", ");
        sb.append("tokenDuration:").append(this.tokenDuration).append(", ");
        sb.append("loginAllowed:").append(this.loginAllowed).append(", ");
        sb.append("registerAllowed:").append(this.registrationAllowed).append(", ");
        sb.append("updateAllowed:").append(this.updateAllowed);
        sb.append('}');
        return sb.toString();
    }
}
