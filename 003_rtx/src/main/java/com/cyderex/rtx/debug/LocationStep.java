/*
 * Defines a fixed set of execution steps as a commons-lang enum, each carrying a short protocol
 * code and a readable description; instances order by declaration, and toString yields the short
 * code.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IDistinctStep;

import java.util.List;

import org.apache.commons.lang.enums.Enum;

public final class LocationStep extends Enum implements IDistinctStep {

    private static final long serialVersionUID = -2683060953777926193L;

    public static final LocationStep EXECUTE = new LocationStep(
        "EXECUTE", "ex", "Begin");

    public static final LocationStep RESULT = new LocationStep(
        "EXECUTE_RESULT", "re", "End");

    public static final LocationStep REFRESH_FORM = new LocationStep(
        "REFRESH_FORM", "rf", "Begin (form refresh)");

    public static final LocationStep RECOMPUTE = new LocationStep(
        "RECOMPUTE", "rc", "Begin (re-execution)");

    public static final LocationStep RECOMPUTE_RESULT = new LocationStep(
        "RECOMPUTE_RESULT", "rcr", "End (re-execution)");

    public static final LocationStep PROPAGATE = new LocationStep(
        "PROPAGATE", "ppg", "Propagate");

    /**
     * Field initializers run after super(name) has registered the instance in its class's enum
     * list, so size minus one is its declaration index: EXECUTE gets 0 and PROPAGATE gets 5.
     */
    private final int ordinal =
        getEnumList(getClass()).size() - 1;

    private final String code;
    private final String description;

    private LocationStep(String name, String code, String description) {
        super(name);
        this.code = code;
        this.description = description != null ? description : name;
    }

    public String name() {
        return getName();
    }

    public String getProtocolCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Compares by declaration index, e.g. RESULT against PROPAGATE gives 1 - 5 = -4; any object
     * that is not a LocationStep compares as equal.
     */
    public int compareTo(Object object) {
        if (!(object instanceof LocationStep)) {
            return 0;
        }
        return this.ordinal - ((LocationStep) object).ordinal;
    }

    public String toString() {
        return getProtocolCode();
    }

    static List values() {
        return getEnumList(LocationStep.class);
    }

}
