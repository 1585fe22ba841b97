/*
 * Builds row filters from XML condition elements and evaluates them. create reads a dom4j element
 * into a ConditionInfo and picks a private subclass by element name. evaluate then tests one bean
 * against request parameters in a local context map and returns TRUE, FALSE or MISSING_REQUIRED.
 * Parameter names come from the condition id: the id alone for attribute conditions, and
 * id.attributeId for key and relationship conditions. getParameters and getImpliedParameters
 * expose the same names. Key and relationship conditions compare key properties as strings against
 * each indexed parameter value. Relationship conditions follow role links through
 * VirtualEntityTable instances built from the session context, and attribute conditions hand each
 * comparison to a BeanAcceptor.
 */
package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class Condition {

    /**
     * Result codes returned by evaluate; MISSING_REQUIRED means a non-implied condition found no
     * parameter value to test.
     */
    public static final int TRUE = 1;

    public static final int FALSE = 2;

    public static final int MISSING_REQUIRED = 3;

    /**
     * Values of the impliedOperator attribute that fix the result when an implied condition has no
     * value.
     */
    public static final String IF_NULL_TRUE = "IFNULLTRUE";

    public static final String IF_NULL_FALSE = "IFNULLFALSE";

    /**
     * Predicates that test a property on its own and take no comparison value, so an attribute
     * condition using one declares no parameters.
     */
    public static final String[] UNARY_PREDICATES = { "null", "notNull",
        "empty", "notEmpty" };

    /**
     * ignoreCase is honoured only for these predicates; for lt, gt and the unary ones it is forced
     * to false in ConditionInfo.
     */
    public static final String[] CASE_AWARE_PREDICATES = { "beginsWith", "contains",
        "endsWith", "eq", "notBeginsWith", "notContains",
        "notEndsWith", "neq" };

    /**
     * Both a parameter name and the prefix of key parameter names such as "c1.orderId".
     */
    protected String id;

    protected RTXService service;

    protected ModelService modelService;

    /**
     * True when the parent element combines its children with "and", or when the element has no
     * parent.
     */
    protected boolean andConditions;

    /**
     * An implied condition may run without a value and falls back to impliedOperator instead of
     * reporting MISSING_REQUIRED.
     */
    protected boolean implied;

    protected String impliedOperator;

    /**
     * The subclasses here declare their own private keyAttrIds, which hide this field inside their
     * code.
     */
    protected List keyAttrIds;

    /**
     * Filled by each subclass constructor; the base constructor does not set it.
     */
    protected List paramNames;

    /**
     * Matches the bean's key attributes against indexed parameter values; "in" succeeds when any
     * value tuple equals the key, and any other predicate succeeds when none does.
     */
    private static final class KeyCondition extends Condition {

        private List keyAttrIds;

        private boolean inPredicate;

        public KeyCondition(ConditionInfo info, String entityId,
                RTXService service) throws RTXException {
            super(info, service);
            // A null id list is replaced by an empty list, which yields no parameter names;
            // evaluate then always sees zero values.
            keyAttrIds = modelService.getKeyAttributeIds(entityId);
            if (keyAttrIds == null) {
                keyAttrIds = Collections.EMPTY_LIST;
            }
            inPredicate = info.predicate.equals("in");
            paramNames = new ArrayList(keyAttrIds.size());
            for (Iterator i = keyAttrIds.iterator(); i.hasNext();) {
                // Key "orderId" under condition id "c1" yields parameter "c1.orderId".
                paramNames.add(new StringBuffer(String.valueOf(id)).append('.').append(
                    i.next()).toString());
            }
        }

        public int evaluate(Object obj, Map localContext, Map sessionContext)
                throws RTXException {
            // The tuple count is the longest parameter. With "c1.orderId" holding 3 values and
            // "c1.line" holding 1, three tuples are tried, and the missing line entries read as
            // null.
            int valueCount = 0;
            for (Iterator i = paramNames.iterator(); i.hasNext();) {
                valueCount = Math.max(valueCount, BeanHelper.getLengthAsArray(localContext.get(
                    i.next())));
            }
            // With no values, a required condition reports MISSING_REQUIRED. An implied one uses
            // its operator or else the value that leaves the parent unchanged: TRUE under "and",
            // FALSE under "or".
            if (valueCount == 0) {
                if (!implied)
                    return MISSING_REQUIRED;
                if (IF_NULL_TRUE.equals(impliedOperator))
                    return TRUE;
                if (IF_NULL_FALSE.equals(impliedOperator))
                    return FALSE;
                return andConditions ? TRUE : FALSE;
            }
            List keyFieldNames = modelService.toFieldNames(keyAttrIds);
            // Properties that throw on access are left out of the map, so a tuple that names them
            // can never match.
            Set beanProps = getBeanPropertiesAsString(obj, keyFieldNames,
                service).entrySet();
            for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                Map key = new HashMap();
                // The tuple maps bean field names to parameter strings. Comparing entry sets means
                // every key field must be equal as a string, and a null parameter matches only a
                // null property.
                for (int j = 0; j < keyAttrIds.size(); ++j) {
                    String paramName = new StringBuffer(String.valueOf(id)).append(
                        '.').append(keyAttrIds.get(j)).toString();
                    String beanPropName = modelService.getAttributeFieldName(
                        (String) keyAttrIds.get(j));
                    key.put(beanPropName, getParameterAsString(paramName,
                        valueIndex, localContext));
                }
                // The first matching tuple decides: TRUE for "in", FALSE for the negated form.
                if (inPredicate && beanProps.containsAll(key.entrySet()))
                    return TRUE;
                if (!inPredicate && beanProps.containsAll(key.entrySet()))
                    return FALSE;
            }
            // No tuple matched, so "in" fails and the negated predicate holds.
            return inPredicate ? FALSE : TRUE;
        }
    }

    /**
     * Holds when the bean is connected through one role to a source row whose key matches a
     * parameter tuple; the source entity and its key attributes come from the role's "source"
     * property.
     */
    private static final class RelationshipRoleCondition extends Condition {

        private List keyAttrIds;

        private boolean inPredicate;

        private String sourceEntityId;

        private String roleId;

        public RelationshipRoleCondition(ConditionInfo info, RTXService service)
                throws RTXException {
            super(info, service);
            inPredicate = info.predicate.equals("in");
            roleId = info.role;
            // Parameters are keyed by the source entity's key attributes, not by the evaluated
            // entity.
            sourceEntityId = modelService.getRoleProperty(roleId, "source");
            keyAttrIds = modelService.getKeyAttributeIds(sourceEntityId);
            if (keyAttrIds == null) {
                keyAttrIds = Collections.EMPTY_LIST;
            }
            paramNames = new ArrayList(keyAttrIds.size());
            for (Iterator i = keyAttrIds.iterator(); i.hasNext();) {
                paramNames.add(new StringBuffer(String.valueOf(id)).append('.').append(
                    i.next()).toString());
            }
        }

        public int evaluate(Object obj, Map localContext, Map sessionContext)
                throws RTXException {
            // Counts values exactly as KeyCondition does, rebuilding each name from keyAttrIds
            // instead of reading paramNames.
            int valueCount = 0;
            for (Iterator i = keyAttrIds.iterator(); i.hasNext();) {
                String paramName = new StringBuffer(String.valueOf(id)).append('.').append(
                    i.next()).toString();
                valueCount = Math.max(valueCount, BeanHelper.getLengthAsArray(localContext.get(
                    paramName)));
            }
            if (valueCount == 0) {
                if (!implied)
                    return MISSING_REQUIRED;
                if (IF_NULL_TRUE.equals(impliedOperator))
                    return TRUE;
                if (IF_NULL_FALSE.equals(impliedOperator))
                    return FALSE;
                return andConditions ? TRUE : FALSE;
            }
            List keyFieldNames = modelService.toFieldNames(keyAttrIds);
            // The source table is built per call from the session context.
            VirtualEntityTable sourceTable = new VirtualEntityTable(
                sourceEntityId, sessionContext, service);
            Object object = sourceTable.getLock();
            // The lock is held across both the row scan and the connection lookups, so the rows
            // cannot change between selecting and following them.
            synchronized (object) {
                List sourceRows = sourceTable.getRows();
                List selectedSourceRows = new ArrayList(sourceRows.size());
                for (Iterator it = sourceRows.iterator(); it.hasNext();) {
                    Object sourceRow = it.next();
                    Set beanProps = getBeanPropertiesAsString(sourceRow,
                        keyFieldNames, service).entrySet();
                    // A row is added once for each tuple it matches, so it can appear more than
                    // once in the selection.
                    for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                        Map key = new HashMap();
                        for (int j = 0; j < keyAttrIds.size(); ++j) {
                            String paramName = new StringBuffer(String.valueOf(id)).append(
                                '.').append(keyAttrIds.get(j)).toString();
                            String beanPropName = modelService.getAttributeFieldName(
                                (String) keyAttrIds.get(j));
                            key.put(beanPropName, getParameterAsString(
                                paramName, valueIndex, localContext));
                        }
                        if (beanProps.containsAll(key.entrySet())) {
                            selectedSourceRows.add(sourceRow);
                        }
                    }
                }
                // For "in", TRUE as soon as one selected source row links to obj through the role;
                // with no selected rows, the result is FALSE.
                if (inPredicate) {
                    for (Iterator it = selectedSourceRows.iterator(); it.hasNext();) {
                        Object sourceRow = it.next();
                        if (sourceTable.getConnectedObjects(sourceRow,
                            roleId).contains(obj))
                            return TRUE;
                    }
                    return FALSE;
                }
                // For the negated predicate, any link from a selected row makes the result FALSE.
                for (Iterator it = selectedSourceRows.iterator(); it.hasNext();) {
                    Object sourceRow = it.next();
                    if (sourceTable.getConnectedObjects(sourceRow,
                        roleId).contains(obj))
                        return FALSE;
                }
                return TRUE;
            }
        }
    }

    /**
     * Like RelationshipRoleCondition, but the role attribute is a dot-separated chain. Key tuples
     * select rows of the first role's source entity, and obj must be reachable from one of those
     * rows by following every role in turn.
     */
    private static final class RelationshipRoleChainCondition extends Condition {

        private List keyAttrIds;

        private boolean inPredicate;

        private String sourceEntityId;

        private String[] roleIds;

        public RelationshipRoleChainCondition(ConditionInfo info,
                RTXService service) throws RTXException {
            super(info, service);
            inPredicate = info.predicate.equals("in");
            // Role "a.b" gives roleIds ["a","b"]; create sends only roles containing a dot here,
            // so the array has at least one element.
            roleIds = StringUtils.split(info.role, ".");
            sourceEntityId = modelService.getRoleProperty(roleIds[0], "source");
            keyAttrIds = modelService.getKeyAttributeIds(sourceEntityId);
            if (keyAttrIds == null) {
                keyAttrIds = Collections.EMPTY_LIST;
            }
            paramNames = new ArrayList(keyAttrIds.size());
            for (Iterator i = keyAttrIds.iterator(); i.hasNext();) {
                paramNames.add(new StringBuffer(String.valueOf(id)).append('.').append(
                    i.next()).toString());
            }
        }

        public int evaluate(Object obj, Map localContext, Map sessionContext)
                throws RTXException {
            int valueCount = 0;
            for (Iterator i = keyAttrIds.iterator(); i.hasNext();) {
                String paramName = new StringBuffer(String.valueOf(id)).append('.').append(
                    i.next()).toString();
                valueCount = Math.max(valueCount, BeanHelper.getLengthAsArray(localContext.get(
                    paramName)));
            }
            if (valueCount == 0) {
                if (!implied)
                    return MISSING_REQUIRED;
                if (IF_NULL_TRUE.equals(impliedOperator))
                    return TRUE;
                if (IF_NULL_FALSE.equals(impliedOperator))
                    return FALSE;
                return andConditions ? TRUE : FALSE;
            }
            List keyFieldNames = modelService.toFieldNames(keyAttrIds);
            VirtualEntityTable sourceTable = new VirtualEntityTable(
                sourceEntityId, sessionContext, service);
            List sourceRows = null;
            Object object = sourceTable.getLock();
            // Only the copy of the row list is made under the lock. The scan and the recursive
            // lookups, which open further tables, run on that snapshot without holding it.
            synchronized (object) {
                sourceRows = new ArrayList(sourceTable.getRows());
            }
            List selectedSourceRows = new ArrayList(sourceRows.size());
            for (Iterator it = sourceRows.iterator(); it.hasNext();) {
                Object sourceRow = it.next();
                Set beanProps = getBeanPropertiesAsString(sourceRow,
                    keyFieldNames, service).entrySet();
                // Tuples are built and matched exactly as in the single-role condition.
                for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                    Map key = new HashMap();
                    for (int j = 0; j < keyAttrIds.size(); ++j) {
                        String paramName = new StringBuffer(String.valueOf(id)).append(
                            '.').append(keyAttrIds.get(j)).toString();
                        String beanPropName = modelService.getAttributeFieldName(
                            (String) keyAttrIds.get(j));
                        key.put(beanPropName, getParameterAsString(paramName,
                            valueIndex, localContext));
                    }
                    if (beanProps.containsAll(key.entrySet())) {
                        selectedSourceRows.add(sourceRow);
                    }
                }
            }
            // Connection is tested through the whole chain from index 0, not through the first
            // role alone.
            if (inPredicate) {
                for (Iterator it = selectedSourceRows.iterator(); it.hasNext();) {
                    Object sourceRow = it.next();
                    if (getConnectedObjects(sourceRow, 0, localContext,
                        sessionContext).contains(obj))
                        return TRUE;
                }
                return FALSE;
            }
            for (Iterator it = selectedSourceRows.iterator(); it.hasNext();) {
                Object sourceRow = it.next();
                if (getConnectedObjects(sourceRow, 0, localContext,
                    sessionContext).contains(obj))
                    return FALSE;
            }
            return TRUE;
        }

        /**
         * Returns every object reached from sourceObject by following roleIds from roleIndex to
         * the end. Each step opens a table for that role's source entity. Steps before the last
         * take the union of the recursive results, so for ["a","b"] the result is all b-links of
         * all a-links.
         */
        private Set getConnectedObjects(Object sourceObject, int roleIndex,
                Map localContext, Map sessionContext) throws RTXException {
            String roleId = roleIds[roleIndex];
            String roleSourceEntity = modelService.getRoleProperty(roleId,
                "source");
            VirtualEntityTable sourceTable = new VirtualEntityTable(
                roleSourceEntity, sessionContext, service);
            Set connectedObjects = sourceTable.getConnectedObjects(sourceObject,
                roleId);
            // The last role returns the table's set directly; earlier steps collect into a new
            // HashSet.
            if (roleIndex == roleIds.length - 1) {
                return connectedObjects;
            } else {
                Set result = new HashSet();
                roleIndex += 1;
                for (Iterator iter = connectedObjects.iterator(); iter.hasNext();) {
                    Object connectedObject = iter.next();
                    result.addAll(getConnectedObjects(connectedObject, roleIndex,
                        localContext, sessionContext));
                }
                return result;
            }
        }

    }

    /**
     * Tests named attributes with a comparison predicate. The value comes from the constant
     * "value" attribute, split on '|', or else from the parameter named by the id. TRUE when any
     * attribute's acceptor accepts.
     */
    private static final class AttributesCondition extends Condition {

        private String entityId;

        private boolean unaryPredicate;

        /**
         * Taken from the "and" booleanOperator on this element and passed unchanged to every
         * acceptor.
         */
        private boolean andValues;

        private String constValue;

        private List acceptors;

        /**
         * Role-chain prefixes of dotted attribute ids; when any exist, acceptors test the
         * connected beans instead of obj.
         */
        private Set roleChains;

        public AttributesCondition(ConditionInfo info, String entityId,
                RTXService service) throws RTXException {
            super(info, service);
            this.entityId = entityId;
            String predicate = info.predicate;
            boolean ignoreCase = info.ignoreCase;
            unaryPredicate = info.unaryPredicate;
            andValues = info.booleanOperator.equals("and");
            constValue = info.value;
            // A constant value or a unary predicate needs no parameter, so none is declared and
            // implied is forced off.
            if (!constValue.equals("") || unaryPredicate) {
                paramNames = Collections.EMPTY_LIST;
                implied = false;
            } else {
                paramNames = new ArrayList(1);
                paramNames.add(id);
            }
            String[] attrIds = info.attrIds;
            acceptors = new ArrayList(attrIds.length);
            roleChains = new HashSet(2);
            for (int i = 0; i < attrIds.length; ++i) {
                // "a.b.price" adds chain "a.b" and keeps "price". The info's attrIds array is
                // rewritten in place.
                if (attrIds[i].indexOf(".") != -1) {
                    roleChains.add(StringUtils.substringBeforeLast(attrIds[i],
                        "."));
                    attrIds[i] = StringUtils.substringAfterLast(attrIds[i], ".");
                }
                String fieldName = modelService.getAttributeFieldName(
                    attrIds[i]);
                String type = modelService.getAttributeProperty(attrIds[i],
                    "type");
                // One acceptor per attribute, chosen by predicate. The not-forms wrap the positive
                // acceptor in NegateBeanAcceptor, and an unknown predicate aborts construction
                // with RTXException.
                if ("eq".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.Eq(fieldName, type, ignoreCase));
                } else if ("neq".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.Neq(fieldName, type, ignoreCase));
                } else if ("lt".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.Lt(fieldName, type));
                } else if ("lteq".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.Lteq(fieldName, type));
                } else if ("gt".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.Gt(fieldName, type));
                } else if ("gteq".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.Gteq(fieldName, type));
                } else if ("beginsWith".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.BeginsWith(fieldName,
                            ignoreCase));
                } else if ("notBeginsWith".equals(predicate)) {
                    acceptors.add(new Condition.NegateBeanAcceptor(
                        new BeanAcceptor.BeginsWith(fieldName,
                            ignoreCase)));
                } else if ("endsWith".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.EndsWith(fieldName,
                            ignoreCase));
                } else if ("notEndsWith".equals(predicate)) {
                    acceptors.add( new Condition.NegateBeanAcceptor(
                        new BeanAcceptor.EndsWith(fieldName, ignoreCase)));
                } else if ("contains".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.Contains(fieldName,
                            ignoreCase));
                } else if ("notContains".equals(predicate)) {
                    acceptors.add(new Condition.NegateBeanAcceptor(
                        new BeanAcceptor.Contains(fieldName,
                            ignoreCase)));
                } else if ("null".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.IsNull(fieldName));
                } else if ("notNull".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.IsNotNull(fieldName));
                } else if ("empty".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.IsEmpty(fieldName));
                } else if ("notEmpty".equals(predicate)) {
                    acceptors.add( new BeanAcceptor.IsNotEmpty(fieldName));
                } else {
                    throw new RTXException((new StringBuffer(
                        "Unsupported predicate: ")).append(predicate).toString());
                }
            }
        }

        public int evaluate(Object obj, Map localContext, Map sessionContext)
                throws RTXException {
            // Constant "x||y" becomes ["x","","y"], because empty tokens between separators are
            // kept.
            Object value = StringUtils.splitPreserveAllTokens(constValue, '|');
            // The parameter value replaces the constant only when no constant was set. An empty or
            // null value takes the same fallback path as the key conditions.
            if (constValue.equals("") && !unaryPredicate) {
                value = localContext.get(id);
                String stringValue = BeanHelper.asString(value);
                if (StringUtils.isEmpty(stringValue)) {
                    if (!implied)
                        return MISSING_REQUIRED;
                    if (IF_NULL_TRUE.equals(impliedOperator))
                        return TRUE;
                    if (IF_NULL_FALSE.equals(impliedOperator))
                        return FALSE;
                    return andConditions ? TRUE : FALSE;
                }
            }
            // Without role chains, the acceptors test obj itself.
            if (roleChains.isEmpty()) {
                for (Iterator i = acceptors.iterator(); i.hasNext();) {
                    BeanAcceptor acceptor = (BeanAcceptor) i.next();
                    if (acceptor.accept(obj, value, andValues))
                        return TRUE;
                }
            } else {
                // With role chains, the table for this entity collects the beans reachable from
                // obj through each chain into one set. Only those beans are tested, and obj itself
                // is not.
                VirtualEntityTable vt = new VirtualEntityTable(entityId,
                    sessionContext, service);
                Set reachableBeans = new HashSet();
                for (Iterator iterator = roleChains.iterator(); iterator.hasNext();) {
                    String roleChain = (String) iterator.next();
                    reachableBeans.addAll(vt.getConnectedObjects(obj, roleChain));
                }
                for (Iterator iterator1 = reachableBeans.iterator(); iterator1.hasNext();) {
                    Object extBean = iterator1.next();
                    for (Iterator i = acceptors.iterator(); i.hasNext();) {
                        BeanAcceptor acceptor = (BeanAcceptor) i.next();
                        if (acceptor.accept(extBean, value, andValues))
                            return TRUE;
                    }
                }
            }
            // Reached when no acceptor accepted on any tested bean, including when no beans were
            // reachable.
            return FALSE;
        }
    }

    /**
     * Snapshot of a condition element's attributes, with defaults applied. Missing attributes
     * become empty strings, and implied and ignoreCase become false.
     */
    private static final class ConditionInfo {

        public final String type;

        public final String id;

        public final String predicate;

        public final boolean unaryPredicate;

        public final boolean ignoreCase;

        public final String role;

        public boolean andConditions;

        public final boolean implied;

        public final String impliedOperator;

        public final String booleanOperator;

        public final String value;

        public final String[] attrIds;

        public ConditionInfo(Element elem) {
            type = elem.getName();
            id = elem.attributeValue("id", "");
            predicate = elem.attributeValue("predicate", "");
            unaryPredicate = ArrayUtils.contains(UNARY_PREDICATES, predicate);
            ignoreCase = !unaryPredicate && ArrayUtils.contains(CASE_AWARE_PREDICATES, predicate) && "true".equals(
                elem.attributeValue("ignoreCase"));
            role = elem.attributeValue("role", "");
            // The parent's booleanOperator sets andConditions, while this element's own
            // booleanOperator is kept separately and decides how values combine.
            andConditions = (elem.getParent() != null) ? "and".equals(
                elem.getParent().attributeValue("booleanOperator")) : true;
            implied = "true".equals(elem.attributeValue("implied"));
            impliedOperator = elem.attributeValue("impliedOperator", "");
            booleanOperator = elem.attributeValue("booleanOperator", "");
            value = elem.attributeValue("value", "");
            // Attribute ids are space-separated; StringUtils.split drops empty tokens, so extra
            // spaces add no entries.
            attrIds = StringUtils.split(elem.attributeValue("attributes", ""),
                    ' ');
        }

    }

    /**
     * Chooses the subclass by the element's tag name and returns null for any other tag. A dotted
     * role selects the chain variant.
     */
    public static final Condition create(Element elem, String entityId,
            RTXService service) throws RTXException {
        ConditionInfo info = new ConditionInfo(elem);
        if ("KeyCondition".equals(info.type))
            return new KeyCondition(info, entityId, service);
        if ("AttributesCondition".equals(info.type))
            return new AttributesCondition(info, entityId, service);
        if ("RelationshipRoleCondition".equals(info.type)) {
            if (info.role.indexOf(".") != -1) {
                return new RelationshipRoleChainCondition(info, service);
            }
            return new RelationshipRoleCondition(info, service);
        }
        return null;
    }

    /**
     * Copies the shared settings only; each subclass must set paramNames, or getParameters returns
     * null.
     */
    public Condition(ConditionInfo info, RTXService service) throws RTXException {
        id = info.id;
        this.service = service;
        // The model service is fetched once here and used by every subclass for key ids, field
        // names and role properties.
        modelService = service.getManager().getModelService();
        andConditions = info.andConditions;
        implied = info.implied;
        impliedOperator = info.impliedOperator;
    }

    /**
     * Lists the parameters callers may leave out; a non-implied condition reports none even though
     * it has parameters.
     */
    public List getImpliedParameters() {
        return implied ? paramNames : Collections.EMPTY_LIST;
    }

    public boolean isImplied() {
        return implied;
    }

    public List getParameters() {
        return paramNames;
    }

    public abstract int evaluate(Object obj, Map localContext, Map sessionContext)
            throws RTXException;

    /**
     * Reads the value at index from the parameter. A scalar counts as a one-element array, so it
     * is returned only for index 0. An index past the end, a null element or a missing parameter
     * gives null.
     */
    protected String getParameterAsString(String paramName, int index,
            Map localContext) {
        Object value = localContext.get(paramName);
        if (value == null)
            return null;
        if (!(value instanceof Object[])) {
            if (index == 0)
                return value.toString();
            else
                return null;
        }
        Object[] values = (Object[]) value;
        if (index < values.length && values[index] != null)
            return values[index].toString();
        return null;
    }

    /**
     * Reads each field through BeanUtils.getProperty as a string. Fields that fail with access,
     * invocation or missing-method errors are skipped rather than stored as null.
     */
    protected Map getBeanPropertiesAsString(Object bean, List fieldNames,
            RTXService service) {
        Map map = new HashMap();
        Iterator i = fieldNames.iterator();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
            try {
                map.put(fieldName, BeanUtils.getProperty(bean, fieldName));
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            } catch (NoSuchMethodException ignore) {
            }
        }
        return map;
    }
    

    /**
     * Inverts the wrapped acceptor. The inner acceptor applies andValues first and the combined
     * result is negated; each value is not negated separately.
     */
    public class NegateBeanAcceptor implements BeanAcceptor {

        private BeanAcceptor beanAcceptor;

        public NegateBeanAcceptor(BeanAcceptor beanAcceptor) {
            this.beanAcceptor = beanAcceptor;
        }

        public boolean accept(Object bean, Object value, boolean andValues) {
            return !beanAcceptor.accept(bean, value, andValues);
        }
    }

}
