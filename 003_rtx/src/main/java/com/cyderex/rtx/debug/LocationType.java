/*
 * Defines the kinds of runtime location as a commons-lang enum, each built from one or more step
 * groups whose steps are flattened at construction into a sorted step list and a step-to-group
 * lookup. toString returns the short protocol code each constant carries.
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

    public static final LocationType PAGE = new LocationType(
        "PAGE", "page", StepGroup.PAGE_EXECUTE, StepGroup.PAGE_RESULT);

    public static final LocationType JOB = new LocationType(
        "JOB", "job", StepGroup.EXECUTE, StepGroup.RESULT);

    public static final LocationType OPERATION_UNIT = new LocationType(
        "OPERATION_UNIT", "ounit", StepGroup.EXECUTE, StepGroup.RESULT);

    public static final LocationType CONTENT_UNIT = new LocationType(
        "CONTENT_UNIT", "cunit", StepGroup.EXECUTE, StepGroup.RESULT);

    public static final LocationType OPERATION_MODULE = new LocationType(
        "OPERATION_MODULE", "opmod", new StepGroup[] {
            StepGroup.EXECUTE, StepGroup.RESULT });

    public static final LocationType LINK = new LocationType(
        "LINK", "link", StepGroup.EXECUTE, StepGroup.LINK_PROPAGATION,
        StepGroup.RESULT);

    private final String code;
    private final List groups;
    private final List steps;
    private final Map groupsByStep;

    private LocationType(String name, String code, StepGroup group) {
        this(name, code, new StepGroup[] { group });
    }

    private LocationType(String name, String code, StepGroup group1,
        StepGroup group2) {
        this(name, code, new StepGroup[] { group1, group2 });
    }

    private LocationType(String name, String code, StepGroup group1,
        StepGroup group2, StepGroup group3) {
        this(name, code, new StepGroup[] { group1, group2, group3 });
    }

    /**
     * Arrays.asList is backed by the passed array, so sorting the list reorders that array too,
     * and the loop below walks the groups in sorted order. Sorting needs the groups to be mutually
     * comparable.
     */
    private LocationType(String name, String code, StepGroup[] groups) {
        super(name);
        this.code = code;
        List groupsList = Arrays.asList(groups);
        Collections.sort(groupsList);
        this.groups = Collections.unmodifiableList(groupsList);
        Map groupsByStepMap = new HashMap();
        List stepsList = new ArrayList();
        // When two groups contain the same step, the later group in sorted order overwrites the
        // map entry, while the step list keeps both occurrences.
        for (int i = 0; i < groups.length; i++) {
            ILocationStepGroup group = groups[i];
            Iterator iter = group.getSteps().iterator();
            while (iter.hasNext()) {
                ILocationStep step = (ILocationStep) iter.next();
                stepsList.add(step);
                groupsByStepMap.put(step, group);
            }
        }
        // Steps are sorted as a whole after collection, so their order is the steps' natural order
        // rather than the order of the groups they came from.
        Collections.sort(stepsList);
        this.steps = Collections.unmodifiableList(stepsList);
        this.groupsByStep = Collections.unmodifiableMap(groupsByStepMap);
    }

    public String name() {
        return getName();
    }

    public String getProtocolCode() {
        return this.code;
    }

    public List getSteps() {
        return this.steps;
    }

    public List getStepGroups() {
        return this.groups;
    }

    /**
     * A null step is rejected explicitly; a step belonging to none of this type's groups yields
     * null.
     */
    public ILocationStepGroup getStepGroup(ILocationStep step) {
        if (step == null) {
            throw new NullPointerException("step");
        }
        return (ILocationStepGroup) this.groupsByStep.get(step);
    }

    public String toString() {
        return getProtocolCode();
    }

    /**
     * Returns the declared constants in declaration order, PAGE first and LINK last.
     */
    static List values() {
        return getEnumList(LocationType.class);
    }

}
