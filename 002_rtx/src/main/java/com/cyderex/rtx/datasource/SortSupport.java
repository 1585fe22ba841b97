/*
 * Keeps the static and dynamic sort attributes of one view component and turns them, with
 * request-scoped values keyed by the service id plus a property name, into ORDER BY clauses and
 * bean properties. Sort criteria travel as a string of "id:order" parts joined by "|".
 * computeNewSortCriteria merges the current criteria with a newly chosen attribute and writes back
 * sortCriteria, sortAttribute and currentSorting. computeSortQuery applies the criteria to a
 * SortableQuery, and updateSortProperties copies the values written earlier into a bean. Only
 * dynamic attributes can be reordered by the request; static ones apply only when no criteria are
 * present.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.model.query.Order;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.SortAttribute;
import com.cyderex.data.query.SortableQuery;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SortSupport {
    public static final String SORT_MASK_PROPERTY = "sortMask";

    public static final String SORT_ATTRIBUTE_PROPERTY = "sortAttribute";

    public static final String SORT_CRITERIA_PROPERTY = "sortCriteria";

    public static final String CURRENT_SORTING_PROPERTY = "currentSorting";

    public static final String NEW_SORT_ATTRIBUTE_PROPERTY = "newSortAttribute";

    public static final String HQL_QUERY_SORT_CRITERIA_TOKEN = "$$SORT_CRITERIA$$";

    /**
     * Used, in insertion order, whenever the request carries no sort criteria; they take
     * precedence over the dynamic list.
     */
    private List<SortAttribute> staticSortAttributes = new ArrayList<SortAttribute>();

    private List<SortAttribute> dynamicSortAttributes = new ArrayList<SortAttribute>();

    /**
     * Keeps registration order for building default criteria and the mask. The map gives lookup by
     * id; adding the same id twice lists it twice, but the map holds only the last attribute.
     */
    private List<String> dynamicSortAttributeIds = new ArrayList<String>();

    private Map<String, SortAttribute> dynamicSortAttributeMap = new HashMap<String, SortAttribute>();

    private ViewComponentService service;

    /**
     * Caps how many criteria survive after a new sort attribute is applied, and -1 removes the
     * cap. The default of 1 keeps only the attribute just chosen.
     */
    private int sortAttributesNumber;

    public SortSupport(ViewComponentService service) {
        this.service = service;
        this.sortAttributesNumber = 1;
    }

    public void setSortAttributesNumber(int sortAttributesNumber) {
        this.sortAttributesNumber = sortAttributesNumber;
    }

    /**
     * Same as the four-argument form with case-sensitive sorting.
     */
    public void addSortAttribute(String id, Order order, boolean dynamic) {
        addSortAttribute(id, order, false, dynamic);
    }

    public void addSortAttribute(String id, Order order, boolean ignoreCase,
            boolean dynamic) {
        SortAttribute sortAttribute = new SortAttribute(id, order, ignoreCase);
        if (dynamic) {
            dynamicSortAttributes.add(sortAttribute);
            dynamicSortAttributeIds.add(id);
            dynamicSortAttributeMap.put(id, sortAttribute);
        } else {
            staticSortAttributes.add(sortAttribute);
        }
    }

    public Query computeSortQuery(Query query, NavigationContext context)
            throws RTXException {
        // With nothing registered the original query is returned unwrapped, so no sorting layer is
        // added.
        if (staticSortAttributes.isEmpty() && dynamicSortAttributeIds.isEmpty()) {
            return query;
        }
        SortableQuery sortableQuery = new SortableQuery(query);

        // explicit sort criteria are applied only to dynamic sort attributes
        String sortCriteria = context.getString(service.getId() + "."
                + SORT_CRITERIA_PROPERTY, Scope.REQUEST);

        if (StringUtils.isBlank(sortCriteria)) {
            // ORDER BY static sort attributes, or dynamic ones if there are no static ones
            List<SortAttribute> sortAttributes = staticSortAttributes
                    .isEmpty() ? dynamicSortAttributes : staticSortAttributes;
            for (SortAttribute sortAttribute : sortAttributes) {
                sortableQuery.sortBy(sortAttribute);
            }
        } else {
            // ORDER BY dynamic sort attributes
            String[] parts = StringUtils.split(sortCriteria, "|");
            for (int i = 0; i < parts.length; i++) {
                // Each part is split at its first ':' into an attribute id and an order code.
                // Parts whose id is not a registered dynamic attribute are skipped. The attribute
                // and ignoreCase flag come from the registered attribute, and only the order comes
                // from the request.
                String attrId = StringUtils.substringBefore(parts[i], ":");
                Order order = Order.get(StringUtils.substringAfter(parts[i],
                        ":"));
                SortAttribute sortAttribute = dynamicSortAttributeMap
                        .get(attrId);
                if (sortAttribute != null) {
                    sortableQuery.sortBy(new SortAttribute(
                            sortAttribute.attribute, order,
                            sortAttribute.ignoreCase));
                }
            }
        }
        return sortableQuery;
    }

    public void computeNewSortCriteria(NavigationContext context) {
        // Components without dynamic attributes keep no sort state in the request.
        if (dynamicSortAttributeIds.isEmpty()) {
            return;
        }
        String sortCriteria = context.getString(service.getId() + "."
                + SORT_CRITERIA_PROPERTY, Scope.REQUEST);
        String newSortAttribute = context.getString(service.getId() + "."
                + NEW_SORT_ATTRIBUTE_PROPERTY, Scope.REQUEST);
        // Empty strings become null, and a new attribute that is not registered as dynamic is
        // dropped, so an unknown id never enters the criteria.
        sortCriteria = StringUtils.defaultIfEmpty(sortCriteria, null);
        newSortAttribute = StringUtils.defaultIfEmpty(newSortAttribute, null);
        if (newSortAttribute != null && !dynamicSortAttributeMap.containsKey(newSortAttribute)) {
            newSortAttribute = null;
        }

        // if sort criteria is empty, it is initialized from dynamic attributes
        if (StringUtils.isBlank(sortCriteria)) {
            // Default criteria list every dynamic attribute in registration order, each with its
            // registered order, for example "name:X|date:Y".
            List<String> criteriaParts = new ArrayList<String>();
            for (Iterator<String> iterator = dynamicSortAttributeIds.iterator(); iterator
                    .hasNext();) {
                SortAttribute sortAttribute = dynamicSortAttributeMap
                        .get(iterator.next());
                criteriaParts.add(sortAttribute.attribute + ":"
                        + sortAttribute.order.shortValue);
            }
            sortCriteria = StringUtils.join(criteriaParts, "|");
        }

        // a new "sort criteria" is obtained from "current sort criteria" and
        // "new sort attribute"
        sortCriteria = computeNewSortCriteria(newSortAttribute, sortCriteria,
                context);

        // re-populate "sortAttribute" property
        context.set(service.getId() + "." + SORT_ATTRIBUTE_PROPERTY,
                extractSortAttribute(sortCriteria), Scope.REQUEST);

        // re-populate "sortCriteria" property
        context.set(service.getId() + "." + SORT_CRITERIA_PROPERTY,
                sortCriteria, Scope.REQUEST);
    }

    /**
     * Returns the request criteria as they are, or else rebuilds them in the same "id:order|..."
     * format from the static attributes, or from the dynamic ones when there are no static ones.
     * Nothing is written back to the context.
     */
    public String getSortCriteria(NavigationContext context) {
        String sortCriteria = context.getString(service.getId() + "."
                + SORT_CRITERIA_PROPERTY, Scope.REQUEST);
        if (StringUtils.isBlank(sortCriteria)) {
            // ORDER BY static sort attributes, or dynamic ones if there are no static ones
            List<SortAttribute> sortAttributes = staticSortAttributes
                    .isEmpty() ? dynamicSortAttributes : staticSortAttributes;
            StringBuffer buf = new StringBuffer();
            for (Iterator<SortAttribute> iter = sortAttributes.iterator(); iter
                    .hasNext();) {
                SortAttribute sortAtt = iter.next();
                buf.append(sortAtt.attribute);
                buf.append(':');
                buf.append(sortAtt.order.shortValue);
                if (iter.hasNext())
                    buf.append('|');
            }
            return buf.toString();
        } else {
            return sortCriteria;
        }
    }

    /**
     * Rebuilds the criteria so the new attribute comes first. Example with criteria "a:X|b:Y" and
     * new attribute "b": "a:X" is kept and "b:Y" is dropped, then "b" is inserted first with its
     * registered order, giving ["b:D","a:X"]. With the default cap of 1 this becomes "b:D".
     * Matching on the id plus ':' stops "na" from matching "name:".
     */
    private String computeNewSortCriteria(String newSortAttribute,
            String sortCriteria, NavigationContext context) {
        List<String> criteriaParts = new ArrayList<String>();
        if (sortCriteria != null) {
            String[] parts = StringUtils.split(sortCriteria, "|");
            for (int i = 0; i < parts.length; i++) {
                // newSortAttribute must come as first element in the
                // ordered list of sort criteria:
                // if it is already first, its order is switched;
                // otherwise it is removed here and added later as first
                // element with its default order
                if (newSortAttribute != null
                        && parts[i].startsWith(newSortAttribute + ":")) {
                    // A repeated choice of the leading attribute toggles its order: DESC becomes
                    // ASC, and any other order becomes DESC. The part is added at index 0, which
                    // is its original position.
                    if (i == 0) {
                        // if newSortAttribute is first then its order is switched
                        Order newSortOrder = Order.get(StringUtils.substringAfter(parts[0], ":"));
                        newSortOrder = Order.DESC == newSortOrder ? Order.ASC : Order.DESC;
                        criteriaParts.add(0, newSortAttribute + ":" + newSortOrder.shortValue);
                    }
                } else {
                    criteriaParts.add(parts[i]);
                }
            }
        }
        if (newSortAttribute != null) {
            // since newSortAttribute is not first in list then it is added as first
            if (criteriaParts.isEmpty() || !criteriaParts.get(0).startsWith(newSortAttribute + ":")) {
                SortAttribute sortAttrInfo = dynamicSortAttributeMap.get(newSortAttribute);
                criteriaParts.add(0, newSortAttribute + ":" + sortAttrInfo.order.shortValue);
            }
            // The cap applies only when a new attribute was given, so criteria kept from an
            // earlier request are not shortened.
            if (sortAttributesNumber != -1 && criteriaParts.size() >= sortAttributesNumber) {
                criteriaParts = criteriaParts.subList(0, sortAttributesNumber);
            }
        }
        // currentSorting receives the order code of the first criterion, the part after its first
        // ':'.
        String newSortOrder = StringUtils.substringAfter(criteriaParts.get(0), ":");
        context.set(service.getId() + "." + CURRENT_SORTING_PROPERTY, newSortOrder, Scope.REQUEST);
        return StringUtils.join(criteriaParts, "|");
    }

    /**
     * Gives the id before the first ':' of the first part, or null for null criteria or criteria
     * with no parts.
     */
    private String extractSortAttribute(String sortCriteria) {
        if (sortCriteria == null) {
            return null;
        }
        String[] parts = StringUtils.split(sortCriteria, "|");
        return parts.length > 0 ? StringUtils.substringBefore(parts[0], ":")
                : null;
    }

    /**
     * Updates the beans by populating sorting properties. The placeholders are
     * updated from the request maps. Information in session is not used.
     */
    public void updateSortProperties(Map<Object, Object> bean,
            NavigationContext context) {
        // The bean gets no sort properties unless dynamic attributes exist.
        if (dynamicSortAttributeIds.isEmpty()) {
            return;
        }
        String sortCriteria = context.getString(service.getId() + "."
                + SORT_CRITERIA_PROPERTY, Scope.REQUEST);

        // An existing mask in the bean is reused, so entries from earlier calls stay unless the
        // criteria overwrite them.
        @SuppressWarnings("unchecked")
        Map<String, String> sortMaks = (Map<String, String>) bean.get(SORT_MASK_PROPERTY);
        if (sortMaks == null) {
            sortMaks = new HashMap<String, String>();
            bean.put(SORT_MASK_PROPERTY, sortMaks);
        }
        if (sortCriteria != null) {
            String[] parts = StringUtils.split(sortCriteria, "|");
            for (int i = 0; i < parts.length; i++) {
                String attrId = StringUtils.substringBefore(parts[i], ":");
                String order = StringUtils.substringAfter(parts[i], ":");
                sortMaks.put(attrId, order);
            }
        }
        // Each dynamic attribute missing from the criteria gets the ascending code, so the mask
        // has an order for every dynamic attribute.
        for (int i = 0; i < dynamicSortAttributeIds.size(); i++) {
            String attrId = dynamicSortAttributeIds.get(i);
            if (!sortMaks.containsKey(attrId)) {
                sortMaks.put(attrId, Order.ASC.shortValue);
            }
        }

        String sortAttribute = context.getString(service.getId() + "."
                + SORT_ATTRIBUTE_PROPERTY, Scope.REQUEST);
        String currentSorting = context.getString(service.getId() + "."
                + CURRENT_SORTING_PROPERTY, Scope.REQUEST);
        // Reads sortAttribute and currentSorting as computeNewSortCriteria left them. Empty values
        // are stored in the bean as null.
        bean.put(SORT_ATTRIBUTE_PROPERTY, StringUtils.defaultIfEmpty(
                sortAttribute, null));
        bean.put(CURRENT_SORTING_PROPERTY, StringUtils.defaultIfEmpty(
                currentSorting, null));
        bean.put(SORT_CRITERIA_PROPERTY,
                StringUtils.defaultIfEmpty(sortCriteria, null));
        // Clears the new-attribute key once the bean has been filled.
        context.remove(service.getId() + "." + NEW_SORT_ATTRIBUTE_PROPERTY);
    }
}
