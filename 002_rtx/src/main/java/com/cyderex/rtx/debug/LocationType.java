/*
 * Defines the location kinds as a commons-lang Enum that implements ILocationType. Each constant
 * is built from one to three StepGroups. The constructor sorts the groups, flattens their steps
 * into one sorted list and maps each step to its group, and the getters return these unmodifiable
 * views. toString yields the short protocol code.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.ILocationStep;
import com.cyderex.debug.profile.ILocationStepGroup;
import com.cyderex.debug.profile.ILocationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.enums.Enum;

public final class LocationType extends Enum implements ILocationType {
    private static final long serialVersionUID = -6511195764420705463L;

    public static final LocationType PAGE = new LocationType("PAGE", "page",
            StepGroup.PAGE_EXECUTE, StepGroup.PAGE_RESULT);

    public static final LocationType JOB = new LocationType("JOB", "job",
            StepGroup.EXECUTE, StepGroup.RESULT);

    public static final LocationType OPERATION = new LocationType("OPERATION",
            "operation", StepGroup.EXECUTE, StepGroup.RESULT);

    public static final LocationType VIEW_COMPONENT = new LocationType(
            "VIEW_COMPONENT", "viewcomp", StepGroup.EXECUTE, StepGroup.RESULT);

    public static final LocationType OPERATION_MODULE = new LocationType(
            "OPERATION_MODULE", "opmod", StepGroup.EXECUTE, StepGroup.RESULT);

    public static final LocationType LINK = new LocationType("LINK", "link",
            StepGroup.EXECUTE, StepGroup.LINK_PROPAGATION, StepGroup.RESULT);

    private final String code;

    private final List groups;

    private final Map groupsByStep;

    private final List steps;

    /**
     * The one-, two- and three-group constructors only wrap their arguments in an array for the
     * main constructor.
     */
    private LocationType(String name, String code, StepGroup group1) {
        this(name, code, new StepGroup[] { group1 });
    }

    private LocationType(String name, String code, StepGroup group1,
            StepGroup group2) {
        this(name, code, new StepGroup[] { group1, group2 });
    }

    private LocationType(String name, String code, StepGroup group1,
            StepGroup group2, StepGroup group3) {
        this(name, code, new StepGroup[] { group1, group2, group3 });
    }

    private LocationType(String name, String code, StepGroup[] groups) {
        super(name);
        this.code = code;
        // Arrays.asList is backed by the array, so sorting the list also reorders groups, and the
        // loop below walks the groups in sorted order.
        List groupsList = Arrays.asList(groups);
        Collections.sort(groupsList);
        this.groups = Collections.unmodifiableList(groupsList);
        Map groupsByStepMap = new HashMap();
        List stepsList = new ArrayList();
        for (int i = 0; i < groups.length; i++) {
            ILocationStepGroup group = groups[i];
            for (Iterator iter = group.getSteps().iterator(); iter.hasNext();) {
                ILocationStep step = (ILocationStep) iter.next();
                stepsList.add(step);
                // If one step appeared in two groups, the group met later would overwrite the
                // earlier mapping, and the step would appear twice in the steps list.
                groupsByStepMap.put(step, group);
            }
        }
        // Steps are re-sorted by their own ordering, so the list does not follow group boundaries.
        Collections.sort(stepsList);
        this.steps = Collections.unmodifiableList(stepsList);
        this.groupsByStep = Collections.unmodifiableMap(groupsByStepMap);
    }

    /**
     * Alias for {@link #getName()}.
     *
     * @return The name of this enum constant.
     */
    public String name() {
        return getName();
    }

    public String getProtocolCode() {
        return code;
    }

    public List getSteps() {
        return steps;
    }

    public List getStepGroups() {
        return groups;
    }

    /**
     * A null step throws NullPointerException, and a step from none of this type's groups yields
     * null.
     */
    public ILocationStepGroup getStepGroup(ILocationStep step) {
        if (step == null) {
            throw new NullPointerException("step");
        }
        return (ILocationStepGroup) groupsByStep.get(step);
    }

    public String toString() {
        return getProtocolCode();
    }

    static List values() {
        return getEnumList(LocationType.class);
    }
}
