/*
 * Defines the fixed set of debugger step groups as commons-lang enum constants, each carrying a
 * protocol code, a description and an unmodifiable set of the location steps it covers. Each
 * constant records its declaration index as an ordinal, which drives compareTo, and toString
 * yields the protocol code.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.profile.ILocationStepGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.enums.Enum;

/**
 * RTX Step Group enumeration.
 */
public class StepGroup extends Enum implements ILocationStepGroup,
    Comparable

{

  // step groups. WARNING: KEEP ORDER, declaration order defines the ordinals

  /** Maps to &quot;ex&quot; step group */
  public static final StepGroup EXECUTE = new StepGroup("EXECUTE", //
      "ex", //
      "Begin of Execution", //
      LocationStep.EXECUTE);

  /** Maps to &quot;re&quot; step group */
  public static final StepGroup RESULT = new StepGroup("RESULT", //
      "re", //
      "End of Execution", //
      LocationStep.RESULT);

  /**
   * Unlike EXECUTE, this group spans three location steps.
   */
  public static final StepGroup PAGE_EXECUTE = new StepGroup("PAGE_EXECUTE", //
      "page_ex", //
      "Begin of Execution", //
      new LocationStep[] { LocationStep.EXECUTE, LocationStep.REFRESH_FORM,
          LocationStep.RECOMPUTE });

  public static final StepGroup PAGE_RESULT = new StepGroup("PAGE_RESULT", //
      "page_re", //
      "End of Execution", //
      new LocationStep[] { LocationStep.RESULT, LocationStep.RECOMPUTE_RESULT });

  public static final StepGroup LINK_PROPAGATION = new StepGroup(
      "LINK_PROPAGATION", //
      "link_ppg", //
      "Parameter Propagation", //
      new LocationStep[] { LocationStep.PROPAGATE });

  /**
   * Private constructor.
   * 
   */
  private StepGroup(String name, String code, String description,
      LocationStep step) {
    this(name, code, description, new LocationStep[] { step });
  }

  private StepGroup(String name, String code, String description,
      LocationStep[] steps) {
    super(name);

    this.code = code;
    this.description = description != null ? description : name;

    // Steps are copied into a hash set, so duplicates collapse and later changes to the caller's
    // array do not affect the group.
    Set stepsSet = new HashSet(Arrays.asList(steps));
    this.steps = Collections.unmodifiableSet(stepsSet);
  }

  public String name() {
    return getName();
  }

  public String getProtocolCode() {
    return code;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyderex.debug.profile.ILocationStepGroup#getDescription()
   */
  public String getDescription() {
    return description;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyderex.debug.profile.ILocationStepGroup#getSteps()
   */
  public Set getSteps() {
    return steps;
  }

  public int compareTo(Object o) {
    if (!(o instanceof StepGroup)) {
      return 0;
    }
    // Subtracting small non-negative indexes cannot overflow; for example, RESULT (1) against
    // PAGE_RESULT (3) gives -2. Arguments that are not step groups compare as equal.
    return ordinal - ((StepGroup) o).ordinal;
  }

  public String toString() {
    return getProtocolCode();
  }

  static List values() {
    return Enum.getEnumList(StepGroup.class);
  }

  private static final long serialVersionUID = 1518235239103112571L;

  /**
   * The superclass constructor has already added this instance to the class's enum list by the
   * time field initializers run, so size minus one is its declaration index: EXECUTE is 0 through
   * LINK_PROPAGATION at 4.
   */
  private final int ordinal = getEnumList(this.getClass()).size() - 1;

  private final String code;
  private final String description;
  private final Set steps;
}
