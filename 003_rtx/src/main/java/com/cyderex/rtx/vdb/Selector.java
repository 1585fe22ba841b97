/*
 * Filters the rows of one entity's virtual table using conditions read from a dom4j selector
 * element. The conditions come either from the child elements or from an `expression` attribute
 * that names child elements by id. The constructor builds the conditions and gathers their
 * parameters; `prependAndCondition` can add conditions later. `evaluate` copies and optionally
 * sorts the table rows, then keeps each row that passes the prepended conditions and then the
 * expression, AND or OR test. `evaluate` stops once `maxResults` rows are kept, where -1 means no
 * limit.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class Selector {

  private String entityId;

  private List conditions;
  
  /**
   * Set only by defaultPolicy="empty"; it counts only while every condition is implied.
   */
  private boolean emptyPolicy;
  
  private boolean emptyAlwaysAppliedPolicy;
  
  /**
   * True only for booleanOperator="and"; any other value makes the child conditions OR-ed.
   */
  private boolean andBooleanOperator;
  
  /**
   * Holds the raw attribute until `_initExpressionSelector` rewrites it with COND placeholders.
   */
  private String expression;
  
  private String selectorId;
  
  private List impliedParams;
  
  private List params;
  
  /**
   * Starts true and turns false once any condition, prepended ones included, is not implied.
   */
  private boolean allImplied;
  
  /**
   * Created on first use; every one of these must pass before a row reaches the main test.
   */
  private List prependedConditions;
  
  public Selector(Element selector, String entityId, RTXService service) throws RTXException {
    this.entityId = entityId;
    
    if (selector != null) {
      selectorId = selector.attributeValue("id", "");
      expression = selector.attributeValue("expression", "");
      
      conditions = new ArrayList();
      impliedParams = new ArrayList();
      params = new ArrayList();
      allImplied = true;
      
      // Without an expression, each child element becomes a condition, and elements for which
      // `Condition.create` returns null are dropped.
      if (StringUtils.isBlank(expression)) {
        for (Iterator i = selector.elementIterator(); i.hasNext();) {
          Condition cond = Condition.create((Element) i.next(), entityId, service);
          if (cond != null) {
            conditions.add(cond);
          }
        }
      }
      else {
        _initExpressionSelector(selector, service);
      }
      
      // Both modes fill `conditions` first, so the parameter lists and `allImplied` cover either
      // kind.
      for (Iterator i = conditions.iterator(); i.hasNext();) {
        Condition cond = (Condition) i.next();
        
        impliedParams.addAll(cond.getImpliedParameters());
        params.addAll(cond.getParameters());
        
        if (!cond.isImplied()) {
          allImplied = false;
        }
      }
      
      emptyPolicy = "empty".equals(selector.attributeValue("defaultPolicy"));
      emptyAlwaysAppliedPolicy = "emptyAlwaysApplied".equals(selector.attributeValue("defaultPolicy"));
      andBooleanOperator = "and".equals(selector.attributeValue("booleanOperator"));
    }
    else {
      // A missing selector element gives no conditions, so `evaluate` returns every row up to the
      // limit.
      conditions = Collections.EMPTY_LIST;
      emptyPolicy = false;
      emptyAlwaysAppliedPolicy = false;
      impliedParams = new ArrayList();
      params = Collections.EMPTY_LIST;
      allImplied = false;
    }
  }

  /**
   * Rewrites the expression so each referenced condition id becomes COND0, COND1 and so on, in
   * order of appearance. For example "c1 AND (c2 OR c3)" becomes "COND0 AND (COND1 OR COND2)". The
   * list index then matches the placeholder number. Child elements whose id never appears in the
   * expression get no condition.
   */
  private void _initExpressionSelector(Element selector, RTXService service) throws RTXException {
    Map condMap = new HashMap();
    for (Iterator i = selector.elementIterator(); i.hasNext();) {
      Element cond = (Element) i.next();
      condMap.put(cond.attributeValue("id", ""), cond);
    }

    try {
      StringBuffer buf = new StringBuffer();
      String impliedOperator = null;
      int paramIndex = 0;
      
      // Spaces are returned as ordinary tokens instead of being skipped.
      StreamTokenizer st = new StreamTokenizer(new StringReader(expression));
      st.ordinaryChar(' ');
      while (st.nextToken() != StreamTokenizer.TT_EOF) {
        // Ordinary characters such as brackets and spaces have a positive type and are turned back
        // into text; words come from `sval`.
        String token = st.ttype > 0 ? Character.toString((char) st.ttype) : st.sval;
        if (token != null) {
          // An IFNULL token marks only the next condition id as implied, and is not copied into
          // the rewritten expression.
          if (token.startsWith("IFNULL")) {
            impliedOperator = token;
          }
          else if (condMap.containsKey(token)) {
            Element condElement = (Element) condMap.get(token);
            if (!StringUtils.isBlank(impliedOperator)) {
              // The clone leaves the element in `condMap` untouched, so the same id used again
              // without IFNULL stays unimplied.
              condElement = (Element) condElement.clone();
              condElement.addAttribute("implied", "true");
              condElement.addAttribute("impliedOperator", impliedOperator);
            }
            conditions.add(Condition.create(condElement, entityId, service));
            impliedOperator = null;
            buf.append("COND" + paramIndex++);
          }
          else {
            buf.append(token);
          }
        }
      }
      
      expression = buf.toString().trim();
    }
    catch (Throwable t) {
      throw new RTXException("Unable to parse expression for selector " + selectorId, t);
    }
  }

  /**
   * Prepended conditions add implied parameters but not to `params`, so `getParameters` does not
   * report them.
   */
  public void prependAndCondition(Element element, String entityId, RTXService service) throws RTXException {
    if (prependedConditions == null) {
      prependedConditions = new ArrayList();
    }
    Condition cond = Condition.create(element, entityId, service);
    if (!cond.implied)
      allImplied = false;
    impliedParams.addAll(cond.getImpliedParameters());
    prependedConditions.add(cond);
  }

  public boolean hasConditions() {
    return !conditions.isEmpty();
  }
  
  public List getParameters() {
    return Collections.unmodifiableList(params);
  }
  
  /**
   * "empty" applies only when all conditions are implied; "emptyAlwaysApplied" applies when at
   * least one implied parameter exists. Either way, every implied parameter must then be empty in
   * the local context.
   */
  public boolean isEmptyPolicyApplicable(Map localContext, Map sessionContext) {
    if (emptyPolicy && allImplied) {
      return impliedParametersAllEmpty(localContext);
    }
    else if (emptyAlwaysAppliedPolicy && !impliedParams.isEmpty()) {
      return impliedParametersAllEmpty(localContext);
    }
    return false;
  }

  /**
   * A parameter counts as empty when it is missing, null, a zero-length array, or equal to "". A
   * non-empty array, or any other value, ends the check with false.
   */
  private boolean impliedParametersAllEmpty(Map localContext) {
    for (Iterator i = impliedParams.iterator(); i.hasNext();) {
      Object value = localContext.get(i.next());
      if (value != null) {
        if (value instanceof Object[]) {
          if (((Object[]) value).length > 0) {
            return false;
          }
        }
        else {
          if (!"".equals(value)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  public List evaluate(Map localContext, Map sessionContext, int maxResults, RTXService service) throws RTXException {
    return evaluate(localContext, sessionContext, maxResults, null, service);
  }

  public List evaluate(Map localContext, Map sessionContext, int maxResults, Comparator comparator, RTXService service) throws RTXException {
    VirtualEntityTable table = new VirtualEntityTable(entityId, sessionContext, service);
    List rows = null;
    // The monitor depends on the running Java version: this selector on 1.5, otherwise the table's
    // own lock. The rows are copied so sorting and filtering work on a private list.
    Object lock = SystemUtils.IS_JAVA_1_5 ? (Object)this : table.getLock();
    synchronized (lock) {
      rows = new ArrayList(table.getRows());
    }

    if (comparator != null) {
      Collections.sort(rows, comparator);
    }

    if (conditions.isEmpty() && (prependedConditions == null || prependedConditions.isEmpty())) {
      // With maxResults 3 and 10 rows, the first 3 sorted rows are returned; with 2 rows, all are.
      return (maxResults == -1 || rows.size() < maxResults) ? rows : rows.subList(0, maxResults);
    }
    else if (allImplied && impliedParametersAllEmpty(localContext)) {
      return (maxResults == -1 || rows.size() < maxResults) ? rows : rows.subList(0, maxResults);
    }
    
    List result = new ArrayList(maxResults == -1 ? rows.size() : maxResults);
    // The loop stops as soon as `maxResults` rows are kept, so later rows are never evaluated.
    for (Iterator i = rows.iterator(); i.hasNext() && (result.size() < maxResults || maxResults == -1);) {
      Object row = i.next();
      if (prependedConditions != null) {
        if (!evaluateAndConditions(prependedConditions, row, localContext, sessionContext, service)) {
          continue;
        }
      }
      if (!StringUtils.isBlank(expression)) {
        if (evaluateExpressionCondition(row, localContext, sessionContext, service)) {
          result.add(row);
        }
      }
      else if (andBooleanOperator) {
        if (evaluateAndConditions(conditions, row, localContext, sessionContext, service)) {
          result.add(row);
        }
      }
      else {
        if (evaluateOrConditions(conditions, row, localContext, sessionContext, service)) {
          result.add(row);
        }
      }
    }
    return result;
  }
  
  private boolean evaluateExpressionCondition(Object row, Map localContext, Map sessionContext, RTXService service) throws RTXException {
    if (conditions.isEmpty()) {
      return true;
    }
    
    List conditionResults = new ArrayList();
    for (Iterator i = conditions.iterator(); i.hasNext();) {
      Condition cond = (Condition) i.next();
      int result = cond.evaluate(row, localContext, sessionContext);
      // A result of 3 rejects the row at once, before the expression is built.
      if (result == 3) {
        return false;
      }
      conditionResults.add(result == 1 ? "true" : "false");
    }
    
    try {
      StringBuffer buf = new StringBuffer();
      
      // Spaces are returned as ordinary tokens instead of being skipped.
      StreamTokenizer st = new StreamTokenizer(new StringReader(expression));
      st.ordinaryChar(' ');
      while (st.nextToken() != StreamTokenizer.TT_EOF) {
        String token = st.ttype > 0 ? Character.toString((char) st.ttype) : st.sval;
        if (token != null) {
          // The number after COND indexes `conditionResults`, as set up in
          // `_initExpressionSelector`. Other tokens get a leading space, which
          // `ExpressionEvaluator` strips again.
          if (token.startsWith("COND")) {
            int index = NumberUtils.toInt(token.substring(4));
            buf.append((String) conditionResults.get(index));
          }
          else {
            buf.append(' ');
            buf.append(token);
          }
        }
      }
      
      return ExpressionEvaluator.evalulate(buf.toString());
    }
    catch (Throwable t) {
      throw new RTXException("Unable to evaluate expression for selector " + selectorId, t);
    }
  }

  private boolean evaluateOrConditions(List conds, Object row, Map localContext, Map sessionContext, RTXService service) throws RTXException {
    if (conds.isEmpty()) {
      return true;
    }
    else {
      boolean globalResult = false;
      for (Iterator i = conds.iterator(); i.hasNext();) {
        Condition cond = (Condition) i.next();
        int result = cond.evaluate(row, localContext, sessionContext);
        // No early return on 1, because a later result of 3 must still reject the row.
        if (result == 3) {
          return false;
        }
        if (result == 1) {
          globalResult = true;
        }
      }
      return globalResult;
    }
  }

  private boolean evaluateAndConditions(List conds, Object row, Map localContext, Map sessionContext, RTXService service) throws RTXException {
    if (conds.isEmpty()) {
      return true;
    }
    else {
      for (Iterator i = conds.iterator(); i.hasNext();) {
        Condition cond = (Condition) i.next();
        int result = cond.evaluate(row, localContext, sessionContext);
        if (result == 3) {
          return false;
        }
        // Both 2 and 3 reject the row; any other result lets the check go on to the next
        // condition.
        if (result == 2) {
          return false;
        }
      }
      return true;
    }
  }
}
