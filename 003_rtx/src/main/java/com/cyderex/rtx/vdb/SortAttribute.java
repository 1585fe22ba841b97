/*
 * Orders entity rows by one attribute, for use as the comparator passed to `Selector.evaluate`.
 * The attribute id is turned into a field name once, through the model service, and `compare`
 * reads that field from both rows with `BeanHelper`. `doCompare` gives the ascending order, and
 * `compare` negates it for descending. In ascending order null values come after all others; in
 * descending order they come first. A failed property read makes the two rows compare as equal.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.Comparator;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SortAttribute implements Comparator {
  private RTXService service;

  private boolean ascending;
  
  private boolean ignoreCaseOrder;

  private String fieldName;

  public SortAttribute(Element elem, RTXService service) throws RTXException {
    this.service = service;
    
    ascending = !"descending".equals(elem.attributeValue("order"));
    fieldName = service.getManager().getModelService().getAttributeFieldName(elem.attributeValue("attribute", ""));
    // A missing or empty ignoreCase attribute means true; any value other than "true" turns
    // case-insensitive ordering off.
    ignoreCaseOrder = "true".equals(StringUtils.defaultIfEmpty(elem.attributeValue("ignoreCase", ""), "true"));
  }

  public SortAttribute(String attrId, boolean ascending, RTXService service) throws RTXException {
    this(attrId, ascending, true, service);
  }
  
  public SortAttribute(String attrId, boolean ascending, boolean ignoreCaseOrder, RTXService service) throws RTXException {
    this.service = service;
    this.fieldName = service.getManager().getModelService().getAttributeFieldName(attrId);
    this.ascending = ascending;
    this.ignoreCaseOrder = ignoreCaseOrder;
  }

  public int compare(Object obj1, Object obj2) {
    int result = doCompare(obj1, obj2);
    return ascending ? result : -result;
  }
  
  public int doCompare(Object obj1, Object obj2) {
    Object value1 = null;
    Object value2 = null;
    try {
      value1 = BeanHelper.getBeanProperty(obj1, fieldName, service);
      value2 = BeanHelper.getBeanProperty(obj2, fieldName, service);

      if (value1 == null && value2 == null) {
        return 0;
      }
      if (value1 == null) {
        return 1;
      }
      if (value2 == null) {
        return -1;
      }
      
      if (value1 instanceof String) {
        // The second value is compared by its text, so a String against the number 5 compares with
        // "5".
        return ignoreCaseOrder ? ((String)value1).compareToIgnoreCase(ObjectUtils.toString(value2)) : ((String)value1).compareTo(ObjectUtils.toString(value2)); 
      }
      if (value1 instanceof Comparable) {
        return ((Comparable)value1).compareTo(value2); 
      }
      
      String s1 = ObjectUtils.toString(value1);
      String s2 = ObjectUtils.toString(value2);
      // Neither value is Comparable here, so both are ordered by their string forms.
      return ignoreCaseOrder ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
    }
    catch (RTXException e) {
      return 0;
    }
  }

}
