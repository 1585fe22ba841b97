/*
 * Holds shared helpers for services built on AbstractService. It turns XML sort elements into a
 * chain of SortAttribute comparators, reads pipe-separated distinct field names from a descriptor,
 * and drops list entries whose values for those fields repeat.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class AbstractVDBService extends AbstractService {

    public AbstractVDBService(String id, RTXManager mgr, Element descr) {
        super(id, mgr, descr);
    }
    
    /**
     * Returns null rather than an empty chain when there is nothing to sort on, so callers must
     * check before sorting. The chain asks each SortAttribute in list order until one returns
     * non-zero, so the first element is the primary key.
     */
    public Comparator createComparator(List sortAtts) throws RTXException {
        if (sortAtts == null || sortAtts.isEmpty()) {
            return null;
        }
        
        ComparatorChain compChain = new ComparatorChain();
        for(Iterator i = sortAtts.iterator(); i.hasNext();) {
            Element sortAttr = (Element) i.next();
            compChain.addComparator(new SortAttribute(sortAttr, this));
        }
        
        return compChain;
    }

    /**
     * Wraps the single SortAttribute in a chain so that both overloads return the same comparator
     * type.
     */
    public Comparator createComparator(Element sortAtt) throws RTXException {
        if (sortAtt == null) {
            return null;
        }
        
        ComparatorChain compChain = new ComparatorChain();
        compChain.addComparator(new SortAttribute(sortAtt, this));
        
        return compChain;
    }

    
    protected List getDistinctFieldNames(Element descr) {
        Element distinctFields = descr.element("DistinctFields");
        if(distinctFields == null) {
            return null;
        }
        // StringUtils.split drops empty tokens, so "name||city" gives [name, city].
        return Arrays.asList(StringUtils.split(distinctFields.getText(), "|"));
    }
    
    /**
     * Keeps the first bean for each combination of the named property values and removes later
     * ones in place, so data must support Iterator.remove.
     */
    protected void removeDuplicates(List data, List distinctFieldNames) throws RTXException {
        Set foundValues = new HashSet();
        for(Iterator i = data.iterator(); i.hasNext();) {
            Object bean = i.next();
            List value = BeanHelper.getBeanProperties(bean, distinctFieldNames, this);
            if(foundValues.contains(value)) {
                i.remove();
            } else {
                foundValues.add(value);
            }
        }
    }
}
