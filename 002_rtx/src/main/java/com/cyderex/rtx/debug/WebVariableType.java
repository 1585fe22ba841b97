/*
 * Defines the fixed set of debugger variable types for web objects, built on the commons-lang Enum
 * base. Each constant's short code serves as its enum name, protocol code and string form.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IVariableType;

import java.util.List;
import java.util.SortedSet;

final class WebVariableType
    extends org.apache.commons.lang.enums.Enum 
    implements IVariableType {
    
    public static final WebVariableType HTTP_REQUEST =
        new WebVariableType("httpreq");
    public static final WebVariableType SESSION_CONTEXT =
        new WebVariableType("sctx");
    public static final WebVariableType CONTEXT = new WebVariableType("lctx");
    public static final WebVariableType COMPONENT_INPUTS =
        new WebVariableType("uinputs");
    public static final WebVariableType COMPONENT_RESULTS =
        new WebVariableType("uresults");
    public static final WebVariableType COMPONENT_BEAN = 
        new WebVariableType("ubean");
    public static final WebVariableType BLOB = new WebVariableType("blob");
    public static final WebVariableType XML = new WebVariableType("xml");
    
    private static final long serialVersionUID = -2549462402048292864L;
    private final String code;
    
    private WebVariableType(String code) {
        // The code is passed as the enum name, so name(), getName(), getProtocolCode() and
        // toString() all return it.
        super(code);
        this.code = code;
    }
    
    public String name() {
        return getName();
    }
    
    public String getProtocolCode() {
        return code;
    }
    
    public SortedSet getValidValues() {
        // Returns null for every constant.
        return null;
    }
    
    public String toString() {
        return getProtocolCode();
    }

    static WebVariableType[] values() {
        // Copies the constants registered for this class into a typed array.
        List l = getEnumList(WebVariableType.class);
        return (WebVariableType[]) l.toArray(new WebVariableType[l.size()]);
    }
}
