/*
 * Lists the variable type codes that web values report to the debugger, built on the commons-lang
 * Enum, so each constant is registered under its code as its name. getProtocolCode and toString
 * both return that code, and name() returns the same string through the Enum name. getValidValues
 * returns null for every constant.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IVariableType;

import java.util.List;
import java.util.SortedSet;

final class WebVariableType extends org.apache.commons.lang.enums.Enum implements IVariableType {

    public static final WebVariableType HTTP_REQUEST =
            new WebVariableType("httpreq");
    public static final WebVariableType SESSION_CONTEXT =
            new WebVariableType("sctx");
    public static final WebVariableType CONTEXT      =
            new WebVariableType("lctx");
    public static final WebVariableType UNIT_INPUTS =
            new WebVariableType("uinputs");
    public static final WebVariableType UNIT_RESULTS =
            new WebVariableType("uresults");
    public static final WebVariableType UNIT_BEAN    =
            new WebVariableType("ubean");
    public static final WebVariableType BLOB    =
            new WebVariableType("blob");
    public static final WebVariableType XML    =
            new WebVariableType("xml");

    private static final long serialVersionUID = -2549462402048292864L;
    
    
    private final String code;
    
    
    private WebVariableType(String code) {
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
        return null;
    }

    public String toString() {
        return getProtocolCode();
    }

    /**
     * Copies the registered constants into an array, in the order the Enum registry lists them.
     */
    static WebVariableType[] values() {
        List l = getEnumList(WebVariableType.class);
        return (WebVariableType[]) l.toArray(new WebVariableType[l.size()]);
    }

}
