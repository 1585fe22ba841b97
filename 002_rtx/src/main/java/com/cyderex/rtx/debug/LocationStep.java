/*
 * Defines the fixed set of location steps as a commons-lang Enum that implements IDistinctStep.
 * Each step carries a name, a short protocol code and a display description. Steps order by
 * declaration position, and toString yields the protocol code.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.IDistinctStep;

import java.util.List;

import org.apache.commons.lang.enums.Enum;

public final class LocationStep extends Enum implements IDistinctStep {
    private static final long serialVersionUID = -2683060953777926193L;

    public static final LocationStep EXECUTE = new LocationStep("EXECUTE",
            "ex", "Begin");

    public static final LocationStep RESULT = new LocationStep(
            "EXECUTE_RESULT", "re", "End");

    public static final LocationStep REFRESH_FORM = new LocationStep(
            "REFRESH_FORM", "rf", "Begin (form refresh)");

    public static final LocationStep RECOMPUTE = new LocationStep("RECOMPUTE",
            "rc", "Begin (re-execution)");

    public static final LocationStep RECOMPUTE_RESULT = new LocationStep(
            "RECOMPUTE_RESULT", "rcr", "End (re-execution)");

    public static final LocationStep PROPAGATE = new LocationStep("PROPAGATE",
            "ppg", "Propagate");

    private final int ordinal;

    private final String code;

    private final String description;

    private LocationStep(String name, String code, String description) {
        super(name);
        // commons-lang's Enum constructor registers this instance in the class's enum list, so
        // size minus one is its declaration index: EXECUTE is 0, RESULT is 1, and so on through
        // PROPAGATE at 5.
        this.ordinal = getEnumList(getClass()).size() - 1;
        this.code = code;
        // A null description falls back to the name.
        this.description = description != null ? description : name;
    }

    /**
     * Alias for {@link #getName()}.
     *
     * @return The name of this enum constant.
     */
    public String name() {
        // RESULT returns EXECUTE_RESULT here, not its field name.
        return getName();
    }

    public String getProtocolCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int compareTo(Object o) {
        // Anything that is not a LocationStep compares as equal instead of throwing.
        if (!(o instanceof LocationStep)) {
            return 0;
        }
        // Example: RESULT.compareTo(EXECUTE) is 1 - 0 = 1.
        return this.ordinal - ((LocationStep) o).ordinal;
    }

    public String toString() {
        // Returns the protocol code, such as "ex" for EXECUTE, not the enum name.
        return getProtocolCode();
    }

    static List values() {
        return getEnumList(LocationStep.class);
    }
}
