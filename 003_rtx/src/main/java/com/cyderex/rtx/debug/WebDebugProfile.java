/*
 * Provides the one shared debug profile for the web runtime, listing the thread types, location
 * types, location steps and variable types the debugger understands. Thread, location and step
 * lists come from their enumerations on each call. The variable types are merged once at class
 * load into an unmodifiable list, with the generic types first and the web-specific types after.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.GenericVariableType;
import com.cyderex.debug.profile.IDebugProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

final class WebDebugProfile implements IDebugProfile {

    // ///////////////////////////////////////////////////////////////////////
    // Implementation

    static final WebDebugProfile INSTANCE = new WebDebugProfile();
    
    static final List VARIABLE_TYPES;
    static {
        List l = new ArrayList();
        CollectionUtils.addAll(l, GenericVariableType.values());
        CollectionUtils.addAll(l, WebVariableType.values());
        VARIABLE_TYPES = Collections.unmodifiableList(l);
    }

    private WebDebugProfile() {
        // NOP
    }

    // ///////////////////////////////////////////////////////////////////////
    // IDebugProfile Implementation

    public Collection getThreadTypes() {
        return ThreadType.values();
    }

    public Collection getLocationTypes() {
        return LocationType.values();
    }

    public Collection getLocationSteps() {
        return LocationStep.values();
    }

    public Collection getVariableTypes() {
        return VARIABLE_TYPES;
    }

}
