/*
 * Value object pairing a required id with an optional module context id, usable as a map key and
 * serializable. The factory methods are the only way to build one. The factory taking a
 * ModuleContext stores no context id when the context is null or empty, and otherwise stores that
 * context's value for ".".
 */
package com.cyderex.rtx.context;

import com.cyderex.rtx.core.ModuleContext;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * An identifier of an object contextualized by a particular context.
 */
public class ScopedId implements Serializable {

    private static final long serialVersionUID = 7606745998886754687L;
    private final String id;
    private final String moduleContextId;

    private ScopedId(String id, String moduleContextId) {
        // The id is required so that hashCode can call id.hashCode() without a null check; the
        // context id may stay null.
        if(id==null)
            throw new NullPointerException("id");
        this.id = id;
        this.moduleContextId = moduleContextId;
    }
    
    public static ScopedId of(String id) {
        return new ScopedId(id, null);
    }
    
    public static ScopedId of(String id, String moduleContextId) {
        return new ScopedId(id, moduleContextId);
    }
    
    public static ScopedId of(String id, ModuleContext moduleContext) {
        if(moduleContext==null || moduleContext.isEmpty())
            return new ScopedId(id, null);
        return new ScopedId(id, moduleContext.getContextValue("."));
    }
    
    public String getId() {
        return id;
    }
    
    /**
     * @return The unique identifier of the context.
     */
    public String getModuleContextId() {
        return moduleContextId;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        
        if(!(obj instanceof ScopedId))
            return false;
        
        ScopedId that = (ScopedId)obj;
        // ObjectUtils.equals treats two nulls as equal, so two ScopedIds with the same id and no
        // context are equal.
        if(ObjectUtils.equals(id, that.id) &&
            ObjectUtils.equals(moduleContextId, that.moduleContextId) ) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return 31 * id.hashCode() + (moduleContextId != null ? moduleContextId.hashCode() : 0);
    }

    @Override
    public String toString() {
        // The context id is appended after a dot when present: id "a" with context "m1" gives
        // "a.m1", and with no context just "a".
        return 
            new StringBuilder(String.valueOf(id))
                .append( (moduleContextId != null ? 
                            new StringBuilder(".")
                                    .append(moduleContextId)
                                    .toString() : 
                            "") )
                .toString();
    }
    
}
