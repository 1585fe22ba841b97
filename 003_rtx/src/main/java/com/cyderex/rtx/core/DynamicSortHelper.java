/*
 * Keeps the sort attributes declared for one service and turns them, together with the current
 * sort choice, into a sort list for query text, an in-memory row comparator and properties for a
 * bean. Attributes are either static or dynamic, and only dynamic ones can be named in a criteria
 * string such as "price:D|name:A". Per-request state lives in localContext under keys made of the
 * service id, a dot and a property name. computeNewSortCriteria folds a requested attribute into
 * that string, getQueryTextExpander and getRowComparator apply it, and updateSortProperties copies
 * it to a bean. When no criteria are stored, static attributes take precedence over dynamic ones
 * as the default.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.IQueryTextExpander;
import com.cyderex.rtx.vdb.SortAttribute;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.StringUtils;

public class DynamicSortHelper {
  /**
   * Order codes held by each SortAttributeInfo and written after the colon in each id:order pair.
   */
  public static final String DESC_CRITERIA = "D";
  
  public static final String ASC_CRITERIA = "A";
  
  /**
   * Bean property names; every one except sortMask is also used as a localContext key after the
   * "<serviceId>." prefix.
   */
  public static final String SORT_MASK_PROPERTY = "sortMask";
  
  public static final String SORT_ATTRIBUTE_PROPERTY = "sortAttribute";
  
  public static final String SORT_CRITERIA_PROPERTY = "sortCriteria";
  
  public static final String CURRENT_SORTING_PROPERTY = "currentSorting";
  
  public static final String NEW_SORT_ATTRIBUTE_PROPERTY = "newSortAttribute";
  
  /**
   * Placeholder in query text that the expander from getQueryTextExpander replaces with the
   * computed sort list.
   */
  public static final String HQL_QUERY_SORT_CRITERIA_TOKEN = "$$SORT_CRITERIA$$";
  
  /**
   * Static attributes in declaration order; they are used only to build the default sort.
   */
  private List staticSortAttributes = new ArrayList();
  
  /**
   * Dynamic attributes are kept three ways: in order for the default sort, as ids in order for
   * default criteria and sort masks, and by id for lookups from criteria strings. A repeated id
   * appears twice in both lists, but the map keeps only the last one.
   */
  private List dynamicSortAttributes = new ArrayList();
  
  private List dynamicSortAttributeIds = new ArrayList();
  
  private Map dynamicSortAttributeMap = new HashMap();
  
  private RTXService service;
  
  /**
   * Maximum number of id:order pairs kept after a new attribute is applied, where -1 keeps all of
   * them; the default of 1 keeps only the latest choice.
   */
  private int sortAttributesNumber;
  
  public DynamicSortHelper(RTXService service) {
    this.service = service;
    this.sortAttributesNumber = 1;
  }
  
  public void setSortAttributesNumber(int sortAttributesNumber) {
    this.sortAttributesNumber = sortAttributesNumber;
  }
  
  public void addSortAttribute(String id, String sortName, String order, boolean dynamic) {
    addSortAttribute(id, sortName, order, false, dynamic);
  }
  
  /**
   * Order becomes D for any value starting with lowercase "desc" and A for anything else,
   * including null and "DESC". With ignoreCase, the query name becomes, for example, upper(name),
   * while the comparator receives the flag itself.
   */
  public void addSortAttribute(String id, String sortName, String order, boolean ignoreCase, boolean dynamic) {
    if (ignoreCase)
      sortName = (new StringBuffer("upper(")).append(sortName).append(")").toString(); 
    order = (order != null && order.startsWith("desc")) ? DESC_CRITERIA : ASC_CRITERIA;
    SortAttributeInfo sortAttribute = new SortAttributeInfo(id, order, ignoreCase, dynamic, sortName);
    if (dynamic) {
      this.dynamicSortAttributes.add(sortAttribute);
      this.dynamicSortAttributeIds.add(id);
      this.dynamicSortAttributeMap.put(id, sortAttribute);
    } else {
      this.staticSortAttributes.add(sortAttribute);
    } 
  }
  
  /**
   * Returns null when no attribute is declared. Without stored criteria, the text lists the
   * default attributes, e.g. "price desc ,name". With criteria "price:D|name:A" it becomes "price
   * desc, name ", and ids not registered as dynamic are skipped, so criteria made only of unknown
   * ids give an empty replacement. sessionContext is not read.
   */
  public IQueryTextExpander getQueryTextExpander(Map localContext, Map sessionContext) throws RTXException {
    if (this.staticSortAttributes.isEmpty() && this.dynamicSortAttributeIds.isEmpty())
      return null; 
    String sortCriteria = BeanHelper.asString(localContext.get((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(SORT_CRITERIA_PROPERTY).toString()));
    final StringBuffer buf = new StringBuffer();
    if (StringUtils.isBlank(sortCriteria)) {
      List sortAttributes = this.staticSortAttributes.isEmpty() ? this.dynamicSortAttributes : this.staticSortAttributes;
      for (Iterator iter = sortAttributes.iterator(); iter.hasNext(); ) {
        SortAttributeInfo sortAtt = (SortAttributeInfo)iter.next();
        buf.append(sortAtt.sortName);
        if (sortAtt.order.equals(DESC_CRITERIA))
          buf.append(" desc"); 
        if (iter.hasNext())
          buf.append(" ,"); 
      } 
    } else {
      List tempSort = new ArrayList();
      String[] parts = StringUtils.split(sortCriteria, "|");
      for (int i = 0; i < parts.length; i++) {
        String attrId = StringUtils.substringBefore(parts[i], ":");
        String order = StringUtils.substringAfter(parts[i], ":");
        SortAttributeInfo sortAtt = (SortAttributeInfo)this.dynamicSortAttributeMap.get(attrId);
        if (sortAtt != null) {
          String sortPart = (new StringBuffer(String.valueOf(sortAtt.sortName))).append(" ").append(order.equals(DESC_CRITERIA) ? "desc" : "").toString();
          tempSort.add(sortPart);
        } 
      } 
      buf.append(StringUtils.join(tempSort, ", "));
    } 
    // The buffer is captured as a final variable, so every call to expand inserts the same text.
    return new IQueryTextExpander() {
        public String expand(String text) {
          return StringUtils.replace(text, HQL_QUERY_SORT_CRITERIA_TOKEN, buf.toString());
        }
      };
  }
  
  /**
   * Folds the requested newSortAttribute into the stored criteria and writes the result back. When
   * there are no stored criteria and no request, the context is left untouched. When there are no
   * stored criteria but there is a request, it starts from every dynamic attribute in declaration
   * order with its declared order, so even a first request can toggle the leading attribute.
   */
  public void computeNewSortCriteria(Map localContext) {
    if (this.dynamicSortAttributeIds.isEmpty())
      return; 
    String sortCriteria = BeanHelper.asString(localContext.get((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(SORT_CRITERIA_PROPERTY).toString()));
    String newSortAttribute = BeanHelper.asString(localContext.get((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(NEW_SORT_ATTRIBUTE_PROPERTY).toString()));
    // Empty strings become null, so an empty value is treated like an absent one here and when
    // stored.
    sortCriteria = StringUtils.defaultIfEmpty(sortCriteria, null);
    newSortAttribute = StringUtils.defaultIfEmpty(newSortAttribute, null);
    if (StringUtils.isBlank(sortCriteria)) {
      if (StringUtils.isBlank(newSortAttribute))
        return; 
      List criteriaParts = new ArrayList();
      for (Iterator iterator = this.dynamicSortAttributeIds.iterator(); iterator.hasNext(); ) {
        SortAttributeInfo sortAttrInfo = (SortAttributeInfo)this.dynamicSortAttributeMap.get(iterator.next());
        criteriaParts.add((new StringBuffer(String.valueOf(sortAttrInfo.id))).append(":").append(sortAttrInfo.order).toString());
      } 
      sortCriteria = StringUtils.join(criteriaParts, "|");
    } 
    if (!StringUtils.isBlank(newSortAttribute)) {
      // Records which attribute was chosen; updateSortProperties later copies it to the bean.
      localContext.put((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(SORT_ATTRIBUTE_PROPERTY).toString(), newSortAttribute);
      sortCriteria = computeNewSortCriteria(newSortAttribute, sortCriteria, localContext);
    } 
    localContext.put((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(SORT_CRITERIA_PROPERTY).toString(), sortCriteria);
  }
  
  /**
   * Returns the stored criteria, or else builds the default id:order string from the static
   * attributes if there are any, otherwise from the dynamic ones, e.g. "price:D|name:A"; with
   * nothing declared the result is "".
   */
  public String getSortCriteria(Map localContext) {
    String sortCriteria = BeanHelper.asString(localContext.get((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(SORT_CRITERIA_PROPERTY).toString()));
    if (StringUtils.isBlank(sortCriteria)) {
      List sortAttributes = this.staticSortAttributes.isEmpty() ? this.dynamicSortAttributes : this.staticSortAttributes;
      StringBuffer buf = new StringBuffer();
      for (Iterator iter = sortAttributes.iterator(); iter.hasNext(); ) {
        SortAttributeInfo sortAtt = (SortAttributeInfo)iter.next();
        buf.append(sortAtt.id);
        buf.append(':');
        buf.append(sortAtt.order);
        if (iter.hasNext())
          buf.append('|'); 
      } 
      sortCriteria = buf.toString();
    } 
    return sortCriteria;
  }
  
  /* Moves the new sort attribute to the front of the criteria; if it was already first, its order is toggled. */
  private String computeNewSortCriteria(String newSortAttribute, String sortCriteria, Map localContext) {
    // Example with sortAttributesNumber 3 and criteria "a:A|b:D": requesting a, which is already
    // first, gives "a:D|b:D". Requesting b drops the old b pair and puts b at the front with its
    // declared order rather than its previous one. The requested id must be registered as dynamic,
    // because its declared order is read from the map.
    List criteriaParts = new ArrayList();
    if (sortCriteria != null) {
      String[] parts = StringUtils.split(sortCriteria, "|");
      for (int i = 0; i < parts.length; i++) {
        // Matching on "id:" keeps an id that is a prefix of another, such as a and ab, from being
        // confused with it.
        if (parts[i].startsWith((new StringBuffer(String.valueOf(newSortAttribute))).append(":").toString())) {
          if (i == 0) {
            String newSortOrder = StringUtils.substringAfter(parts[0], ":");
            newSortOrder = newSortOrder.equals(DESC_CRITERIA) ? ASC_CRITERIA : DESC_CRITERIA;
            criteriaParts.add(0, (new StringBuffer(String.valueOf(newSortAttribute))).append(":").append(newSortOrder).toString());
          } 
          // Any other occurrence of the requested id is dropped, so the id never appears twice.
          continue;
        } 
        criteriaParts.add(parts[i]);
      } 
    } 
    // If the id was not toggled in place, it was either absent or not first, so it is inserted at
    // the front with its declared order.
    if (criteriaParts.isEmpty() || !((String)criteriaParts.get(0)).startsWith((new StringBuffer(String.valueOf(newSortAttribute))).append(":").toString())) {
      SortAttributeInfo sortAttrInfo = (SortAttributeInfo)this.dynamicSortAttributeMap.get(newSortAttribute);
      criteriaParts.add(0, (new StringBuffer(String.valueOf(newSortAttribute))).append(":").append(sortAttrInfo.order).toString());
    } 
    // Cuts the list to the limit: with the default of 1, "b:D|a:A" becomes "b:D", and a list
    // shorter than the limit is kept whole.
    if (this.sortAttributesNumber != -1 && criteriaParts.size() >= this.sortAttributesNumber)
      criteriaParts = criteriaParts.subList(0, this.sortAttributesNumber); 
    // currentSorting holds only the order code of the leading attribute, for example D.
    String newSortOrder = StringUtils.substringAfter((String)criteriaParts.get(0), ":");
    localContext.put((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(CURRENT_SORTING_PROPERTY).toString(), newSortOrder);
    return StringUtils.join(criteriaParts, "|");
  }
  
  /**
   * Puts into the bean a sortMask that maps id to order code for every dynamic attribute: entries
   * from the criteria come first, then declared orders fill in the rest. It also copies the chosen
   * attribute, the current order and the criteria to the bean, storing empty values as null.
   */
  public void updateSortProperties(Map bean, Map localContext) {
    if (this.dynamicSortAttributeIds.isEmpty())
      return; 
    String sortCriteria = (String)localContext.get((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(SORT_CRITERIA_PROPERTY).toString());
    // An existing mask is reused and updated, so ids left by earlier calls stay in it.
    Map sortMask = (Map)bean.get(SORT_MASK_PROPERTY);
    if (sortMask == null) {
      sortMask = new HashMap();
      bean.put(SORT_MASK_PROPERTY, sortMask);
    } 
    if (sortCriteria != null) {
      String[] parts = StringUtils.split(sortCriteria, "|");
      for (int i = 0; i < parts.length; i++) {
        String attrId = StringUtils.substringBefore(parts[i], ":");
        String order = StringUtils.substringAfter(parts[i], ":");
        // Every id in the criteria is added to the mask, whether it is registered or not.
        sortMask.put(attrId, order);
      } 
    } 
    for (int i = 0; i < this.dynamicSortAttributeIds.size(); i++) {
      String attrId = (String)this.dynamicSortAttributeIds.get(i);
      if (!sortMask.containsKey(attrId))
        sortMask.put(attrId, ((SortAttributeInfo)this.dynamicSortAttributeMap.get(attrId)).order); 
    } 
    String sortAttribute = (String)localContext.get((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(SORT_ATTRIBUTE_PROPERTY).toString());
    String currentSorting = (String)localContext.get((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(CURRENT_SORTING_PROPERTY).toString());
    bean.put(SORT_ATTRIBUTE_PROPERTY, StringUtils.defaultIfEmpty(sortAttribute, null));
    bean.put(CURRENT_SORTING_PROPERTY, StringUtils.defaultIfEmpty(currentSorting, null));
    bean.put(SORT_CRITERIA_PROPERTY, StringUtils.defaultIfEmpty(sortCriteria, null));
    // Clearing the request stops a later computeNewSortCriteria on the same context from applying,
    // and toggling, it a second time.
    localContext.remove((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(NEW_SORT_ATTRIBUTE_PROPERTY).toString());
  }
  
  /**
   * Chains SortAttribute comparators in the same priority order as the query sort list, so earlier
   * attributes decide the order and later ones break ties. Unknown criteria ids are skipped, and
   * null is returned when no comparator was added. sessionContext is not read.
   */
  public Comparator getRowComparator(Map localContext, Map sessionContext) throws RTXException {
    if (this.staticSortAttributes.isEmpty() && this.dynamicSortAttributeIds.isEmpty())
      return null; 
    ComparatorChain comparator = new ComparatorChain();
    String sortCriteria = BeanHelper.asString(localContext.get((new StringBuffer(String.valueOf(this.service.getId()))).append(".").append(SORT_CRITERIA_PROPERTY).toString()));
    if (StringUtils.isBlank(sortCriteria)) {
      List sortAttributes = this.staticSortAttributes.isEmpty() ? this.dynamicSortAttributes : this.staticSortAttributes;
      for (Iterator iter = sortAttributes.iterator(); iter.hasNext(); ) {
        SortAttributeInfo sortAtt = (SortAttributeInfo)iter.next();
        boolean ascending = sortAtt.order.equals(ASC_CRITERIA);
        comparator.addComparator(new SortAttribute(sortAtt.id, ascending, sortAtt.ignoreCase, this.service));
      } 
    } else {
      String[] parts = StringUtils.split(sortCriteria, "|");
      for (int i = 0; i < parts.length; i++) {
        String attrId = StringUtils.substringBefore(parts[i], ":");
        String order = StringUtils.substringAfter(parts[i], ":");
        boolean ascending = order.equals(ASC_CRITERIA);
        SortAttributeInfo sortAtt = (SortAttributeInfo)this.dynamicSortAttributeMap.get(attrId);
        if (sortAtt != null)
          comparator.addComparator(new SortAttribute(sortAtt.id, ascending, sortAtt.ignoreCase, this.service));
      } 
    } 
    return comparator.size() > 0 ? comparator : null;
  }
  
  /**
   * Immutable record of one declared attribute: sortName is the query expression, wrapped in
   * upper(...) when ignoreCase is set, while id is what criteria strings and comparators use.
   */
  private static class SortAttributeInfo {
    public final String id;
    
    public final String order;
    
    public final boolean ignoreCase;
    
    public final boolean dynamic;
    
    public final String sortName;
    
    public SortAttributeInfo(String id, String order, boolean ignoreCase, boolean dynamic, String sortName) {
      this.id = id;
      this.order = order;
      this.ignoreCase = ignoreCase;
      this.dynamic = dynamic;
      this.sortName = sortName;
    }
    
    public String toString() {
      return (new StringBuffer("attr:")).append(this.id).append("|order:").append(this.order).append("|ignoreCase:").append(this.ignoreCase).append("|dynamic:").append(this.dynamic).append("|sortName:").append(this.sortName).toString();
    }
  }
}
