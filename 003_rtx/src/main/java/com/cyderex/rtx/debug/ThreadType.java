/*
 * Lists the kinds of thread the debugger can report, each with a short code that is its protocol
 * form and is also what toString returns. The commons-lang Enum registry keeps the constants in
 * declaration order, which values() and the debug profile expose. NATIVE_THREAD is the type
 * StackBalanceAdapter uses when a context is pushed before any thread was begun.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IThreadType;

import java.util.List;

final class ThreadType extends org.apache.commons.lang.enums.Enum implements
        IThreadType {

    // /////////////////////////////////////////////////////////////////////////
    // Enumeration Values

    public static final ThreadType NATIVE_THREAD = new ThreadType(
            "NATIVE_THREAD", "ntiv");

    public static final ThreadType SCHEDULED_TASK = new ThreadType(
            "SCHEDULED_TASK", "sched");

    public static final ThreadType HTTP_REQUEST = new ThreadType(
            "HTTP_REQUEST", "http");

    // /////////////////////////////////////////////////////////////////////////
    // Implementation

    private static final long serialVersionUID = -872150830658165203L;

    private final String code;

    private ThreadType(String name, String code) {
        super(name);
        this.code = code;
    }

    // /////////////////////////////////////////////////////////////////////////
    // IThreadType Implementation

    public String name() {
        return getName();
    }

    public String getProtocolCode() {
        return this.code;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Object Overrides

    public String toString() {
        return getProtocolCode();
    }

    static List values() {
        return getEnumList(ThreadType.class);
    }

}
