/*
 * Defines a fixed set of step groups, each bundling one or more location steps under a short
 * protocol code and a description, built on the commons-lang Enum registry. Constants register
 * themselves in declaration order, which gives each an ordinal used for sorting, and values()
 * returns that registered list. The page groups widen the plain groups: PAGE_EXECUTE adds form
 * refresh and recompute to EXECUTE, and PAGE_RESULT adds the recompute result to RESULT.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.ILocationStepGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StepGroup extends org.apache.commons.lang.enums.Enum implements
        ILocationStepGroup, Comparable {

    // /////////////////////////////////////////////////////////////////////////
    // Enumeration Values

    public static final StepGroup EXECUTE = new StepGroup("EXECUTE", "ex",
            "Begin of Execution", LocationStep.EXECUTE);

    public static final StepGroup RESULT = new StepGroup("RESULT", "re",
            "End of Execution", LocationStep.RESULT);

    public static final StepGroup PAGE_EXECUTE = new StepGroup("PAGE_EXECUTE",
            "page_ex", "Begin of Execution", new LocationStep[] {
                    LocationStep.EXECUTE, LocationStep.REFRESH_FORM,
                    LocationStep.RECOMPUTE });

    public static final StepGroup PAGE_RESULT = new StepGroup("PAGE_RESULT",
            "page_re", "End of Execution", new LocationStep[] {
                    LocationStep.RESULT, LocationStep.RECOMPUTE_RESULT });

    public static final StepGroup LINK_PROPAGATION = new StepGroup(
            "LINK_PROPAGATION", "link_ppg", "Parameter Propagation",
            new LocationStep[] { LocationStep.PROPAGATE });

    // /////////////////////////////////////////////////////////////////////////
    // Implementation

    private static final long serialVersionUID = 1518235239103112571L;

    /**
     * The Enum superclass constructor registers the constant before field initialisers run, so the
     * list size already counts this one: EXECUTE sees size 1 and gets 0, RESULT gets 1,
     * PAGE_EXECUTE gets 2.
     */
    private final int ordinal = getEnumList(getClass()).size() - 1;

    private final String code;

    private final String description;

    private final Set steps;

    private StepGroup(String name, String code, String description,
            LocationStep step) {
        this(name, code, description, new LocationStep[] { step });
    }

    private StepGroup(String name, String code, String description,
            LocationStep[] steps) {
        super(name);
        this.code = code;
        this.description = description == null ? name : description;
        // Duplicate steps collapse in the set, and the unmodifiable view lets getSteps hand out
        // the field directly.
        Set stepsSet = new HashSet(Arrays.asList(steps));
        this.steps = Collections.unmodifiableSet(stepsSet);
    }

    // /////////////////////////////////////////////////////////////////////////
    // ILocationStepGroup Implementation

    public String name() {
        return getName();
    }

    public String getProtocolCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    public Set getSteps() {
        return this.steps;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Comparable Implementation

    public int compareTo(Object o) {
        // Objects of other types compare as equal rather than raising an error; step groups order
        // by declaration position, so RESULT compared with EXECUTE gives 1 minus 0, which is 1.
        if (!(o instanceof StepGroup)) {
            return 0;
        }
        return ordinal - ((StepGroup) o).ordinal;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Object Overrides

    public String toString() {
        return getProtocolCode();
    }

    static List values() {
        return getEnumList(StepGroup.class);
    }

}
