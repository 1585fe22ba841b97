/*
 * Copies a value from some source into a target parameter map, and optionally into a session
 * parameter. The source can be another link parameter, a configured constant, a session entry, or
 * a property of a unit's bean or service. The static create factory reads an XML element and picks
 * one of four subclasses: sourceLinkParam wins over value, value over sourceSessionParam, and the
 * unit form is the fallback. Each subclass implements the five phase hooks (link, post-link, form,
 * page, operation), some as no-ops. They all write through updateParameter and
 * updateSessionParameter, which share a set of already-updated session parameters kept in the
 * local context.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

abstract class LinkPropagation {

  protected final RTXService service;

  protected final RTXManager rtx;

  protected final String targetParam;

  private final boolean save;

  private final String targetSessionParam;

  private final boolean append;

  protected LinkPropagation(String targetParam, boolean save,
      String targetSessionParam, boolean append, RTXService service) {
    this.targetParam = targetParam;
    this.save = save;
    // An empty targetSessionParam attribute becomes null, so it counts as no session target and
    // updateSessionParameter returns false.
    this.targetSessionParam = StringUtils.defaultIfEmpty(targetSessionParam, null);
    this.append = append;
    this.service = service;
    this.rtx = service.getManager();
  }

  /**
   * The attribute checks run in a fixed order, so an element with both sourceLinkParam and value
   * builds a PassingLinkPropagation. sourceUnit and sourceParam default to "", so the unit form
   * never receives null names from here.
   */
  public static LinkPropagation create(Element elem, RTXService service) {
    String sourceUnit = elem.attributeValue("sourceUnit", "");
    String sourceParam = elem.attributeValue("sourceParam", "");
    String sourceSessionParam = elem.attributeValue("sourceSessionParam");
    String sourceLinkParam = elem.attributeValue("sourceLinkParam");
    // A value attribute that is present selects the constant form even when it is empty, because
    // only a missing attribute yields null.
    String value = elem.attributeValue("value", null);
    String targetParam = elem.attributeValue("targetParam", "");
    // save and append are true only for the exact text "true"; any other text, or a missing
    // attribute, means false.
    boolean save = "true".equals(elem.attributeValue("save"));
    String targetSessionParam = elem.attributeValue("targetSessionParam");
    boolean append = "true".equals(elem.attributeValue("append"));
    if (sourceLinkParam != null) {
      return new PassingLinkPropagation(sourceLinkParam, targetParam,
          save, targetSessionParam, append, service);
    } else if (value != null) {
      return new ConstantLinkPropagation(value, targetParam, save,
          targetSessionParam, append, service);
    } else if (sourceSessionParam != null) {
      return new SessionLinkPropagation(sourceSessionParam, targetParam,
          save, targetSessionParam, append, service);
    } else {
      return new UnitLinkPropagation(sourceUnit, sourceParam, targetParam,
          save, targetSessionParam, append, service);
    }
  }

  public abstract void propagate(Map pageContext, Map targetParams,
      String[] positionIndices);

  public abstract void postPropagate(Map localContext, Map sessionContext);

  public abstract void propagateForm(RTXFormBean formBean, Map targetParams);

  public abstract void propagatePage(Map pageContext, Map sessionContext);

  public abstract void propagateOperation(Map operationContext,
      Map sessionContext, Object resultBean);

  /**
   * With save on and a local context given, the old local value of targetParam is copied to
   * targetParam + ".prev" in the target map, or "$$NULL$$" when there was none. propagateForm
   * passes a null local context, so it never writes a backup. The value itself is always put, even
   * when it is null.
   */
  protected final void updateParameter(Object value, Map targetContext, Map localContext) {
    if (save && localContext != null) {
      Object prevValue = localContext.get(targetParam);
      if (prevValue != null) {
        targetContext.put(targetParam + ".prev", prevValue);
      } else {
        targetContext.put(targetParam + ".prev", "$$NULL$$");
      }
    }
    targetContext.put(targetParam, value);
  }

  /**
   * Update session param
   * @return false if no target session parameter is configured
   */
  protected final boolean updateSessionParameter(Object value,
      Map localContext, Map sessionContext, boolean preserveLastUpdatedValue,
      boolean denyNextUpdates) {
    if (targetSessionParam == null) {
      return false;
    }
    // The set under UPDATED_SESSION_PARAMS lives in the local context and is created lazily, only
    // when one of the two flags is set. Calls with both flags false never read or grow it.
    Set updatedSessionParams;
    if (preserveLastUpdatedValue || denyNextUpdates) {
      Set set = (Set) localContext.get("com.cyderex.rtx.UPDATED_SESSION_PARAMS");
      if (set == null) {
        localContext.put("com.cyderex.rtx.UPDATED_SESSION_PARAMS", set = new HashSet());
      }
      updatedSessionParams = set;
    }
    else {
      updatedSessionParams = null;
    }
    boolean previouslyUpdated = updatedSessionParams != null
        && updatedSessionParams.contains(targetSessionParam);
    // Two post-propagations with (true, true) that target the same session parameter behave like
    // this: the first writes and records the name, and the second finds it recorded and returns
    // true without writing. The first value therefore wins.
    if (preserveLastUpdatedValue && previouslyUpdated) {
      return true;
    }
    setSessionParamValue(targetSessionParam, append, value, sessionContext);
    // Only denyNextUpdates records the name. A call with preserve only (true, false) writes but
    // leaves later preserving calls free to overwrite.
    if (!previouslyUpdated && denyNextUpdates && updatedSessionParams != null) {
      updatedSessionParams.add(targetSessionParam);
    }
    return true;
  }

  /**
   * A null value skips the debug adapter entirely. Otherwise whatever the active WebDebugAdapter
   * returns for this target replaces the value.
   */
  protected final Object capturePropagatedValue(Object value, Map localContext) {
    if (value == null) {
      return null;
    }
    WebDebugAdapter debugAdapter = WebDebugAdapter.getActiveInstance();
    return debugAdapter.propagatedParameter(targetParam, value, localContext, null);
  }

  public String toString() {
    // For example, target "id" with save, session "sel" and append gives "id(save) + sel(append)".
    String s = targetParam + (save ? "(save)" : "");
    if (targetSessionParam != null) {
      s += " + " + targetSessionParam + (append ? "(append)" : "");
    }
    return s;
  }

  static final class PassingLinkPropagation extends LinkPropagation {

    private final String sourceLinkParam;

    PassingLinkPropagation(String sourceLinkParam, String targetParam,
        boolean save, String targetSessionParam, boolean append,
        RTXService service) {
      super(targetParam, save, targetSessionParam, append, service);
      this.sourceLinkParam = sourceLinkParam;
    }

    /**
     * A missing source value leaves targetParams untouched, so no ".prev" entry is written either.
     */
    public void propagate(Map pageContext, Map targetParams, String[] positionIndices) {
      Object value = pageContext.get(sourceLinkParam);
      if (value != null) {
        updateParameter(value, targetParams, pageContext);
      }
    }

    /**
     * This moves the target value from the local context into the session. After a successful
     * session write, the local entry is dropped unless the IN_OPERATION flag is Boolean.TRUE. When
     * no session target is configured, the local entry stays.
     */
    public void postPropagate(Map localContext, Map sessionContext) {
      Object value = localContext.get(targetParam);
      if (value != null) {
        boolean sessionUpdated = updateSessionParameter(value, localContext,
            sessionContext, true, true);
        if (sessionUpdated) {
          if (!Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
            localContext.remove(targetParam);
          }
        }
      }
    }

    public void propagateForm(RTXFormBean formBean, Map targetParams) {
    }

    public void propagatePage(Map pageContext, Map sessionContext) {
      // An existing page value wins, so a page parameter already set by an earlier step is never
      // replaced.
      if (pageContext.get(targetParam) != null) {
        return;
      }
      Object value = pageContext.get(sourceLinkParam);
      if (value != null) {
        // The page context is both target and local context here. The guard above ensures there
        // was no previous value, so with save on ".prev" is always "$$NULL$$".
        updateParameter(value, pageContext, pageContext);
        boolean sessionUpdated = updateSessionParameter(value, pageContext,
            sessionContext, true, true);
        if (sessionUpdated) {
          // The page entry survives only when no session target is configured; otherwise the value
          // lives in the session alone.
          pageContext.remove(targetParam);
        }
      }
    }

    public void propagateOperation(Map operationContext, Map sessionContext,
        Object resultBean) {
      Object value = operationContext.get(sourceLinkParam);
      value = capturePropagatedValue(value, operationContext);
      if (value != null) {
        updateParameter(value, operationContext, operationContext);
        // The target is registered with the operation's LoopHandler only when a value was found.
        LoopHandler.get(operationContext).registerParameter(targetParam);
        // Operations pass (false, false), so they always write the session value and never mark it
        // as preserved.
        updateSessionParameter(value, operationContext, sessionContext, false, false);
      }
    }

    public String toString() {
      return sourceLinkParam + " -> " + super.toString();
    }
  }

  static final class ConstantLinkPropagation extends LinkPropagation {

    /**
     * The negative lookarounds split only on a lone '|'. For "a|b||c" the parts are "a" and
     * "b||c", and unescaping turns these into "a" and "b|c".
     */
    private static final Pattern ARRAY_SPLIT_PATTERN = Pattern.compile(
        "(?<!\\|)\\|(?!\\|)"); // a single | separates elements, || is an escaped |
    private static final Pattern ARRAY_ELEMENT_UNESCAPE_PATTERN = Pattern.compile(
        "\\|(\\|)");

    /**
     * Holds a String for a single element, a String[] for several, or null when splitting leaves
     * no elements (for example a value of just "|").
     */
    public final Object value;

    ConstantLinkPropagation(String value, String targetParam, boolean save,
        String targetSessionParam, boolean append, RTXService service) {
      super(targetParam, save, targetSessionParam, append, service);
      String[] valueArray = ARRAY_SPLIT_PATTERN.split(value);
      for (int i = 0; i < valueArray.length; i++) {
        valueArray[i] = ARRAY_ELEMENT_UNESCAPE_PATTERN.matcher(valueArray[i]).replaceAll("$1");
      }
      if (valueArray.length > 1) {
        this.value = valueArray;
      } else {
        this.value = (valueArray.length == 1) ? valueArray[0] : null;
      }
    }

    public void propagate(Map pageContext, Map targetParams, String[] positionIndices) {
      // Unlike the other forms, the constant is written even when it is null.
      updateParameter(value, targetParams, pageContext);
    }

    public void postPropagate(Map localContext, Map sessionContext) {
      Object value = localContext.get(targetParam);
      if (value != null) {
        boolean sessionUpdated = updateSessionParameter(value, localContext,
            sessionContext, true, true);
        if (sessionUpdated) {
          if (!Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
            localContext.remove(targetParam);
          }
        }
      }
    }

    public void propagateForm(RTXFormBean formBean, Map targetParams) {
    }

    public void propagatePage(Map pageContext, Map sessionContext) {
      if (pageContext.get(targetParam) != null) {
        return;
      }
      updateParameter(value, pageContext, pageContext);
      // denyNextUpdates is false here, so a constant written at page time does not block later
      // preserving session updates from overwriting it.
      boolean sessionUpdated = updateSessionParameter(value, pageContext,
          sessionContext, true, false);
      if (sessionUpdated) {
        pageContext.remove(targetParam);
      }
    }

    public void propagateOperation(Map operationContext, Map sessionContext,
        Object resultBean) {
      Object gatheredValue = value;
      gatheredValue = capturePropagatedValue(gatheredValue, operationContext);
      // The captured value is written and sent to the session even if the debug adapter returned
      // null.
      updateParameter(gatheredValue, operationContext, operationContext);
      LoopHandler.get(operationContext).registerParameter(targetParam);
      updateSessionParameter(gatheredValue, operationContext, sessionContext, false, false);
    }

    public String toString() {
      return value + " -> " + super.toString();
    }
  }

  static final class SessionLinkPropagation extends LinkPropagation {

    private final String sourceSessionParam;

    SessionLinkPropagation(String sourceSessionParam, String targetParam,
        boolean save, String targetSessionParam, boolean append,
        RTXService service) {
      super(targetParam, save, targetSessionParam, append, service);
      this.sourceSessionParam = sourceSessionParam;
    }

    /**
     * A session source feeds only the page, post-link and operation phases.
     */
    public void propagate(Map pageContext, Map targetParams, String[] positionIndices) {
    }

    public void postPropagate(Map localContext, Map sessionContext) {
      Object value = null;
      try {
        // Any lookup failure is logged and treated as no value.
        value = getSessionParamValue(sourceSessionParam, sessionContext, rtx);
      } catch (Throwable t) {
        service.logError("Error in post-propagation", t);
      }
      if (value != null) {
        boolean sessionUpdated = updateSessionParameter(value, localContext,
            sessionContext, true, true);
        if (sessionUpdated) {
          // The target entry is removed from the local context even though this class never put it
          // there in this phase.
          if (!Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
            localContext.remove(targetParam);
          }
        }
      }
    }

    public void propagateForm(RTXFormBean formBean, Map targetParams) {
    }

    public void propagatePage(Map pageContext, Map sessionContext) {
      if (pageContext.get(targetParam) != null) {
        return;
      }
      Object value = null;
      try {
        value = getSessionParamValue(sourceSessionParam, sessionContext, rtx);
      } catch (Throwable t) {
        this.service.logError("Error in page propagation", t);
      }
      value = capturePropagatedValue(value, pageContext);
      // Unlike the page hooks of the other forms, the target is written even when the session
      // value is null, which puts a null entry in the page context.
      updateParameter(value, pageContext, pageContext);
      if (value != null) {
        boolean sessionUpdated = updateSessionParameter(value, pageContext,
            sessionContext, true, true);
        if (sessionUpdated) {
          pageContext.remove(targetParam);
        }
      }
    }

    public void propagateOperation(Map operationContext, Map sessionContext,
        Object resultBean) {
      Object value = null;
      try {
        value = getSessionParamValue(sourceSessionParam, sessionContext, rtx);
      } catch (Throwable t) {
        this.service.logError("Error in operation propagation", t);
      }
      value = capturePropagatedValue(value, operationContext);
      // The operation context always gets the target entry; the session is updated only for a
      // non-null value.
      updateParameter(value, operationContext, operationContext);
      if (value != null) {
        updateSessionParameter(value, operationContext, sessionContext, false, false);
      }
    }

    public String toString() {
      return "session." + sourceSessionParam + " -> " + super.toString();
    }
  }

  static final class UnitLinkPropagation extends LinkPropagation {

    private final String sourceUnit;

    private final String originalSourceParam;

    private final String sourceParam;

    /**
     * Counts "[]" placeholders in the untransformed name, for example 1 for "items[].name".
     * propagate needs at least that many position indices.
     */
    private final int squareBracketCount;

    UnitLinkPropagation(String sourceUnit, String sourceParam,
        String targetParam, boolean save, String targetSessionParam,
        boolean append, RTXService service) {
      super(targetParam, save, targetSessionParam, append, service);
      ModelService modelService;
      try {
        // Failure to obtain the model service aborts construction with an unchecked exception.
        modelService = service.getManager().getModelService();
      } catch (Throwable e) {
        throw new RuntimeException("Error retrieving model service", e);
      }
      this.sourceUnit = sourceUnit;
      this.originalSourceParam = sourceParam;
      // The name is passed through the model service's transformation; the untransformed name is
      // kept in originalSourceParam as a fallback.
      this.sourceParam = modelService.getTransformedParameterName((sourceParam));
      this.squareBracketCount = StringUtils.countMatches(sourceParam, "[]");
    }

    public void propagate(Map pageContext, Map targetParams, String[] positionIndices) {
      Object unitBean = pageContext.get(sourceUnit);
      if (unitBean == null) {
        return; // no bean for the source unit
      }
      if (squareBracketCount > 0
          && (positionIndices == null || positionIndices.length < squareBracketCount)) {
        return; // not enough position indices for the indexed parameter
      }
      Object value = null;
      try {
        // Failures with the transformed name are silent. The fallback below is the only one that
        // logs.
        value = LinkPropagation.getBeanProperty(sourceParam, squareBracketCount,
            positionIndices, unitBean);
      } catch (Throwable e) {
      }
      // When the transformed name gives no value, the untransformed name is tried against the
      // same bean.
      if (value == null && originalSourceParam != null) {
        try {
          value = LinkPropagation.getBeanProperty(originalSourceParam, squareBracketCount,
              positionIndices, unitBean);
        } catch (Throwable e2) {
          this.service.logError("Error in normal propagation", e2);
        }
      }
      if (value != null) {
        updateParameter(value, targetParams, pageContext);
      }
    }

    public void postPropagate(Map localContext, Map sessionContext) {
      Object value = localContext.get(targetParam);
      if (value != null) {
        boolean sessionUpdated = updateSessionParameter(value, localContext,
            sessionContext, true, true);
        if (sessionUpdated) {
          if (!Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
            localContext.remove(targetParam);
          }
        }
      }
    }

    /**
     * Only form unit services take part. A dynamic form unit also needs to be form based and to
     * treat sourceParam as a form-based parameter. The transformed name is used, and a null field
     * value is still written.
     */
    public void propagateForm(RTXFormBean formBean, Map targetParams) {
      try {
        RTXContentUnitService unitService = rtx.getContentUnitService(sourceUnit);
        if (unitService instanceof RTXFormUnitService) {
          if (unitService instanceof RTXDynamicFormUnitService
              && (!((RTXDynamicFormUnitService) unitService).isFormBased()
                  || !((RTXDynamicFormUnitService) unitService).isFormBasedParameter(sourceParam))) {
            return;
          }
          Object value = ((RTXFormUnitService) unitService).getFieldValue(formBean, sourceParam);
          updateParameter(value, targetParams, null);
        }
      } catch (Throwable e) {
        this.service.logError("Error in form propagation", e);
      }
    }

    public void propagatePage(Map pageContext, Map sessionContext) {
      if (pageContext.get(targetParam) != null) {
        return;
      }
      Object value = null;
      try {
        // The unit name is pushed before the lookup and popped in finally, so the thread-local
        // stack stays balanced even when computing the value throws.
        ThreadLocalContext.pushService(sourceUnit);
        RTXContentUnitService service = rtx
            .getContentUnitService(sourceUnit);
        // The page phase asks the unit service with the untransformed name, not the transformed
        // one.
        value = service.computeParameterValue(
            originalSourceParam, pageContext, sessionContext);
      } catch (Throwable t) {
        this.service.logError("Error in page propagation", t);
      } finally {
        ThreadLocalContext.popService();
      }
      value = capturePropagatedValue(value, pageContext);
      // Collections become Object[] so that append mode in setSessionParamValue merges them
      // element by element.
      if (value instanceof Collection) {
        value = ((Collection) value).toArray();
      }
      if (value != null) {
        updateParameter(value, pageContext, pageContext);
        boolean sessionUpdated = updateSessionParameter(value, pageContext,
            sessionContext, true, true);
        if (sessionUpdated) {
          pageContext.remove(targetParam);
        }
      }
    }

    public void propagateOperation(Map operationContext, Map sessionContext,
        Object resultBean) {
      Object value = null;
      try { // search transformed parameter name first
        // The dotted-path reader is used without position indices, so "[]" placeholders are not
        // filled in here.
        value = LinkPropagation.getBeanProperty(resultBean, sourceParam);
      } catch (Throwable e) {
      }
      if (value == null && originalSourceParam != null) {
        try { // fallback to original parameter name
          value = LinkPropagation.getBeanProperty(resultBean, originalSourceParam);
        } catch (Throwable e) {
          this.service.logError("Error in operation propagation", e);
        }
      }
      value = capturePropagatedValue(value, operationContext);
      if (value != null) {
        // ObjectUtils.NULL is a marker that clears the target to null. It skips both the loop
        // registration and the session update.
        if (ObjectUtils.NULL == value) {
          updateParameter(null, operationContext, operationContext);
        } else {
          updateParameter(value, operationContext, operationContext);
          LoopHandler.get(operationContext).registerParameter(targetParam);
          updateSessionParameter(value, operationContext, sessionContext, false, false);
        }
      }
    }

    public String toString() {
      return sourceUnit + "." + sourceParam + " -> "
          + super.toString();
    }
  }

  static Object getSessionParamValue(String paramName, Map sessionContext, RTXManager rtx) throws RTXException {
    // This reserved name reads the model service's running profiles instead of a session entry.
    if ("RunningProfileCtxParam".equals(paramName)) {
      return rtx.getModelService().getRunningProfiles();
    } else {
      return sessionContext.get(paramName);
    }
  }

  /**
   * Append mode puts the new values first, then each old value not already present, skipping nulls
   * inside arrays. For example, old ["b","c"] plus new "a" gives ["a","b","c"]. A merge that
   * leaves exactly one value stores it as a scalar, while non-append mode simply overwrites.
   */
  private static void setSessionParamValue(String paramName,
      boolean appendMode, Object value, Map sessionContext) {
    if (appendMode) {
      List newValues = new ArrayList();
      Set newValueSet = new HashSet();
      if (value instanceof Object[]) {
        Object[] values = (Object[]) value;
        for (int j = 0; j < values.length; j++) {
          if (values[j] != null) {
            newValues.add(values[j]);
            newValueSet.add(values[j]);
          }
        }
      } else {
        newValues.add(value);
        newValueSet.add(value);
      }
      Object oldValue = sessionContext.get(paramName);
      if (oldValue instanceof Object[]) {
        Object[] oldValues = (Object[]) oldValue;
        for (int j = 0; j < oldValues.length; j++) {
          if (oldValues[j] != null && !newValueSet.contains(oldValues[j])) {
            newValues.add(oldValues[j]);
            newValueSet.add(oldValues[j]);
          }
        }
      } else if (oldValue != null && !newValueSet.contains(oldValue)) {
        newValues.add(oldValue);
        newValueSet.add(oldValue);
      }
      if (newValues.size() == 1) {
        value = newValues.get(0);
      } else {
        value = newValues.toArray();
      }
    }
    sessionContext.put(paramName, value);
  }

  private static Object getBeanProperty(String propName, int squareBracketCount,
      String[] positionIndices, Object unitBean) {
    try {
      for (int i = 0; i < squareBracketCount; i++) {
        // Each "[]" is filled in order: "rows[].cells[].v" with indices ["2","5"] becomes
        // "rows[2].cells[5].v".
        propName = StringUtils.replaceOnce(propName, "[]", '[' + positionIndices[i] + ']');
      }
      return getBeanProperty(unitBean, propName.toString());
    } catch (Exception e) {
      return null;
    }
  }

  static Object getBeanProperty(Object bean, String propName)
      throws Exception {
    // StringUtils.split drops empty tokens, so "a..b" walks the same path as "a.b". A null in the
    // middle of the path ends the walk with null.
    String[] props = StringUtils.split(propName, ".");
    for (int i = 0; i < props.length; ++i) {
      if (bean == null) {
        return null;
      }
      String prop = props[i];
      if (prop.indexOf("(") >= 0) {
        bean = PropertyUtils.getMappedProperty(bean, prop);
      } else if (prop.indexOf("[") >= 0) {
        // For a Map, the key is the text before "[" and the element is picked with
        // CollectionUtils.get. An index that does not parse as a number becomes 0 through
        // NumberUtils.toInt.
        if (bean instanceof Map) {
          bean = ((Map) bean).get(StringUtils.substringBefore(prop, "["));
          int index = NumberUtils.toInt(StringUtils.substringBetween(
              prop, "[", "]"));
          bean = CollectionUtils.get(bean, index);
        } else {
          bean = PropertyUtils.getIndexedProperty(bean, prop);
        }
      } else {
        bean = PropertyUtils.getProperty(bean, prop);
      }
    }
    return bean;
  }

  static Object getBeanProperty(String propName, String[] positionIndices, Object unitBean) throws RTXException {
    // Counts the "[]" placeholders in the given name itself before delegating.
    return getBeanProperty(propName, StringUtils.countMatches(propName, "[]"), positionIndices, unitBean);
  }
}
