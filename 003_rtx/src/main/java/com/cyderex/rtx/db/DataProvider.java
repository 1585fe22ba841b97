/*
 * Builds a read-only query over one entity from a descriptor element, then runs it through
 * Hibernate and returns rows as maps keyed by output name, or as entity beans when the descriptor
 * declares no outputs. The constructor sorts Input children into where and having groups, builds
 * Output records, attaches per-output transformers, and parses the Where, Having and Count clauses
 * once. Every later call reuses these fixed parts with the caller's local and session context
 * maps. getQuery expands the HQL and installs a result transformer that rebuilds each tuple in
 * output order, and toMap then pairs that array with the outputs by position. Blob values are
 * fetched through BLOBHelper, keyed by the entity's key values when the blob is stored in the
 * database.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.ResultTransformer;

public class DataProvider {

  private final RTXService service;
  private final HibernateService hbService;
  private final ModelService ms;
  private final String entityId;
  /**
   * Output records in descriptor order; outputIds and outputNames hold the same entries' id and
   * name at the same positions.
   */
  private final List outputs;
  private final List outputIds;
  private final List outputNames;
  private final Element hql;
  /**
   * Parsed where and having clauses, null when the HQL element or the clause is absent.
   */
  private final Where where;
  private final Where having;
  /**
   * Optional Count element; when it is null, getCount falls back to running the main query.
   */
  private final Element countHql;
  private final Where countWhere;

  public DataProvider(Element queryElement, RTXService service)
      throws RTXException {
    this.service = service;
    entityId = queryElement.valueOf("@entity");
    ms = this.service.getManager().getModelService();
    hbService = HibernateService.get(ms.getDatabaseId(entityId), this.service);
    // The constructor fails at once, so a built provider always has a Hibernate service.
    if (hbService == null) {
      String databaseId = ms.getDatabaseId(entityId);
      String entityName = ms.getEntityProperty(entityId, "name");
      String entityRef = new StringBuffer(String.valueOf(entityName)).append("[id:").append(entityId).append("]").toString();
      // The cause message tells whether the entity names no database at all or names one that did
      // not resolve to a service.
      HibernateException hbE = databaseId == null 
          ? new HibernateException(new StringBuffer("Missing database for entity '").append(entityRef).append("'").toString())
          : new HibernateException(new StringBuffer("Invalid database '").append(databaseId).append("' for entity '").append(entityRef).append("'").toString());
      throw new RTXException(new StringBuffer("Unable to retrieve the Hibernate service for entity '").append(entityRef).append("'").toString(), hbE);
    }
    

    List whereInputs = new java.util.ArrayList();
    List havingInputs = new java.util.ArrayList();
    Iterator i = DescriptorHelper.getChildren(queryElement, "Input", false, service).iterator();
    while (i.hasNext()) {
      Element input = (Element) i.next();
      // Only the exact value "true" routes an input to the having group; a missing or other value
      // sends it to where.
      if ("true".equals(input.attributeValue("having"))) {
        havingInputs.add(input);
      } else {
        whereInputs.add(input);
      }
    }
    
    List tempOutputs = new java.util.ArrayList();
    List tempIds = new java.util.ArrayList();
    List tempNames = new java.util.ArrayList();
    
    com.cyderex.rtx.RTXManager rtx = service.getManager();
    ModelService ms = rtx.getModelService();
    Iterator i1 = DescriptorHelper.getChildren(queryElement, "Output", false, service).iterator();
    while (i1.hasNext()) {
      Output output = new Output((Element)i1.next(), ms);
      tempOutputs.add(output);
      tempIds.add(output.id);
      tempNames.add(output.name);
    }
    
    outputs = Collections.unmodifiableList(tempOutputs);
    outputIds = Collections.unmodifiableList(tempIds);
    outputNames = Collections.unmodifiableList(tempNames);
    // Transformers are attached in a second pass because their constructors receive the finished
    // outputs list; the BLOB transformer scans it for key outputs.
    Iterator i2 = outputs.iterator();
    while (i2.hasNext()) {
      Output output = (Output) i2.next();
      // Outputs with no resolved attribute get no transformer, even when marked as blob.
      if (output.attributeId == null) continue;
      String tClassName = ms.getAttributeProperty(output.attributeId, "transformerClass");
      // A configured transformerClass takes precedence over the blob flag.
      if (!StringUtils.isBlank(tClassName)) {
        try {
          Class tClazz = Class.forName(tClassName);
          // The class needs a public constructor taking (Output, List, RTXManager); any failure
          // other than a missing class is reported as a creation failure.
          OutputTransformer tObject = (OutputTransformer) tClazz 
              .getConstructor(new Class[] {Output.class, List.class, RTXManager.class})
                  .newInstance(new Object[] {output, outputs, rtx});
          output.setTransfomer(tObject);
        } catch (ClassNotFoundException e) {
          String exceptionMessage = new StringBuffer("Unable to find transformer class for output '").append(output.id).append("'").toString();
          throw new RTXException(exceptionMessage, e);
        } catch (Exception e) {
          String exceptionMessage = new StringBuffer("Unable to create transformer instance for output '").append(output.id).append("'").toString();
          throw new RTXException(exceptionMessage, e);
        } 
      } else if (output.blob) {
        output.setTransfomer(new BLOBOutputTransformer(output, outputs, rtx));
      } 
    } 
    
    
    Where tempWhere = null;
    Where tempHaving = null;
    hql = (Element) queryElement.selectSingleNode("HQL");
    if (hql != null) {
      Element where = (Element) hql.selectSingleNode("Where");
      if (where != null) {
        // Where and Count clauses are both parsed against the where inputs; only Having uses the
        // having inputs.
        tempWhere = QueryHelper.parseWhereClause(where, whereInputs, service);
      }
      Element having = (Element) hql.selectSingleNode("Having");
      if (having != null) {
        tempHaving = QueryHelper.parseWhereClause(having, havingInputs, service);
      }
    }
    where = tempWhere;
    having = tempHaving;
    // The temporaries are cleared so the count clause never inherits the main where clause; with
    // no Count Where, countWhere stays null.
    tempHaving = null;
    tempWhere = null;
    countHql = (Element) queryElement.selectSingleNode("Count");
    if (countHql != null) {
      Element where = (Element) countHql.selectSingleNode("Where");
      if (where != null) {
        tempWhere = QueryHelper.parseWhereClause(where, whereInputs, service);
      }
    }
    countWhere = tempWhere;
    
    
    
    
  }
  
  public String getEntityId() {
    return entityId;
  }

  public HibernateService getHibernateService() {
    return hbService;
  }
  
  /**
   * Returns a new set holding the parameters of the where and having clauses, with duplicates
   * merged.
   */
  public java.util.Set getParameters() {
    java.util.Set parameters = new java.util.HashSet();
    if (where != null) {
      parameters.addAll(where.getParameters());
    }
    if (having != null) {
      parameters.addAll(having.getParameters());
    }
    return parameters;
  }

  public List getOutputs() {
    return outputs;
  }

  public List getOutputIds() {
    return outputIds;
  }

  public List getOutputNames() {
    return outputNames;
  }
  
  /**
   * True only when a where clause exists and its empty policy applies, and the having clause is
   * either absent or also applies; for example, where applies but having does not gives false.
   */
  public boolean isEmptyPolicyApplicable(Map localContext, Map sessionContext) {
    if (having != null && !having.isEmptyPolicyApplicable(localContext, sessionContext)) {
      return false;
    }
    if (where != null && where.isEmptyPolicyApplicable(localContext, sessionContext)) {
      return true;
    }
    return false;
  }
  
  /**
   * The query may come back null from expansion; when it does not, each call installs a fresh
   * transformer bound to these context maps.
   */
  public Query getQuery(Session hbSession, Map localContext, Map sessionContext) throws RTXException {
    IQueryTextExpander textExpander = getQueryTextExpander(localContext, sessionContext);
    Query query = QueryHelper.expandHQLQuery(hql, where, having, hbSession, 
        localContext, sessionContext, textExpander, service);
    if (query != null) query.setResultTransformer( new QueryResultTransformer(outputs, localContext, sessionContext) );
    return query;
  }

  public Query getCountQuery(Session hbSession, Map localContext, Map sessionContext) throws RTXException {
    if (countHql == null) return null;
    IQueryTextExpander textExpander = getQueryTextExpander(localContext, sessionContext);
    return QueryHelper.expandHQLQuery(countHql, countWhere, hbSession, 
    		localContext, sessionContext, textExpander, service);
  }
  
  
  
  /**
   * Subclasses may override this to supply an expander; the default null is passed straight to
   * query expansion.
   */
  protected IQueryTextExpander getQueryTextExpander(Map localContext, Map sessionContext) throws RTXException {
    return null;
  }
  
  public List list(Session hbSession, Map localContext, Map sessionContext)
      throws RTXException {
    // Passes -1, which is not positive, so no maximum is set on the entity path.
    return list(hbSession, -1, localContext, sessionContext);
  }

  public List list(Session hbSession, int maxResults, Map localContext, Map sessionContext)
      throws RTXException {
    Query query = getQuery(hbSession, localContext, sessionContext);
    if (query == null) return Collections.EMPTY_LIST;
    // With no outputs the query yields whole entities, so the rows are returned as beans and not
    // as maps.
    if (outputs.isEmpty()) {
      if (maxResults > 0) {
        query.setMaxResults(maxResults);
      }
      return entityList(query);
    }
    // Rows here have already been shaped by the result transformer into one value per output,
    // which toMap pairs by position.
    List queryResult = QueryHelper.list(query, maxResults);
    List data = new java.util.ArrayList(queryResult.size());
    Iterator i = queryResult.iterator();
    while (i.hasNext()) {
      data.add( toMap(i.next()) );
    }
    return data; 
  }
  
  private static List entityList(Query query) {
    if (query == null) {
      return Collections.EMPTY_LIST;
    }
    List result = new ArrayList();
    Iterator iter=query.iterate();
    while (iter.hasNext()) {
      // Rows that BeanHelper turns into null are dropped, so the list can be shorter than the
      // query result.
      Object obj = BeanHelper.asObject(iter.next());
      if (obj != null)
        result.add(obj);
    }
    return result;
  }

  public Map firstResult(Session hbSession, Map localContext, Map sessionContext) throws RTXException {
    // An empty result gives null, because toMap returns null for a null row.
    return toMap( QueryHelper.firstResult( getQuery(hbSession, localContext, sessionContext) ) );
  }

  public Iterator iterate(Session hbSession, Map localContext, Map sessionContext)
      throws RTXException {
    return iterate(hbSession, -1, localContext, sessionContext);
  }

  public Iterator iterate(Session hbSession, int maxResults, Map localContext, Map sessionContext)
      throws RTXException {
    Query query = getQuery(hbSession, localContext, sessionContext);
    if (query == null) return org.apache.commons.collections.iterators.EmptyListIterator.INSTANCE;
    if (maxResults > 0) {
      query.setMaxResults(maxResults);
    }
    return new QueryIterator(query);
  }
  
  /**
   * Maps rows lazily as they are read; the checked exception from toMap is wrapped because
   * Iterator.next cannot throw it.
   */
  private class QueryIterator implements Iterator {
    final Iterator iterator;
    QueryIterator(Query query) {
      iterator = query.iterate();
    }
    public boolean hasNext() {
      return iterator.hasNext();
    }
    public Object next() {
      try {
        return toMap(iterator.next());
      } catch (RTXException e) {
        throw new RuntimeException(e);
      }
    }
    public void remove() {
      iterator.remove();
    }
  }

  public Object firstEntityBean(Session hbSession, Map localContext, Map sessionContext) throws RTXException {
    if (!outputs.isEmpty()) {
      // Unchecked so the method signature stays unchanged; with outputs, rows are tuples and not
      // entity beans.
      throw new UnsupportedOperationException("Entity bean fetching is not available in the presence of outputs.");
    }
    Object entityBean = BeanHelper.asObject( QueryHelper.firstResult( getQuery(hbSession, localContext, sessionContext) ) );
    // Forces the bean out of its Hibernate proxy state and fills its BLOB fields before it is
    // returned.
    initializeEntityBean(entityId, entityBean, service);
    return entityBean;
  }

  public Iterator beanIterate(Session hbSession, Map localContext, Map sessionContext)
      throws RTXException {
    Query query = getQuery(hbSession, localContext, sessionContext);
    if (query == null) return org.apache.commons.collections.iterators.EmptyListIterator.INSTANCE;
    return new EntityBeansIterator(query);
  }

  /**
   * Same lazy pattern as QueryIterator, but each row is initialized as an entity bean instead of
   * mapped.
   */
  private class EntityBeansIterator implements Iterator {
    final Iterator iterator;
    EntityBeansIterator(Query query) {
      iterator = query.iterate();
    }
    public boolean hasNext() {
      return iterator.hasNext();
    }
    public Object next() {
      try {
        Object entityBean = BeanHelper.asObject(iterator.next());
        initializeEntityBean(entityId, entityBean, service);
        return entityBean;
      } catch (RTXException e) {
        throw new RuntimeException(e);
      }
    }
    public void remove() {
      iterator.remove();
    }
  }

  public long getCount(Session hbSession, Map localContext, Map sessionContext)
      throws RTXException {
    // Without a Count element the full main result is loaded just to take its size.
    if (countHql == null) return QueryHelper.list( getQuery(hbSession, localContext, sessionContext), -1).size();
    Query query = getCountQuery(hbSession, localContext, sessionContext);
    if (query != null) {
      Object obj = QueryHelper.firstResult(query);
      // Returns -1 when the count query is null or its first value is not a Number.
      if (obj instanceof Number) return ((Number)obj).longValue();
      return -1;
    }
    return -1;
  }

  /**
   * An array row maps by position, so outputs [a, b] and row {1, 2} give {a=1, b=2}; a non-array
   * row maps the same single object under every output name. useId adds the id as a second key,
   * and duplicate names keep the later output's value.
   */
  public Map toMap(Object resultRow) throws RTXException {
    if (resultRow == null) return null;
    Map rowMap = new HashMap();
    if ( resultRow.getClass().isArray() ) {
      Object[] objects = (Object[]) resultRow;
      // The row must have at least as many slots as there are outputs, or an
      // ArrayIndexOutOfBoundsException is thrown.
      for (int i = 0; i < outputs.size(); i++) {
        Output output = (Output) outputs.get(i);
        rowMap.put(output.name, objects[i]);
        if (output.useId) rowMap.put(output.id, objects[i]);
      }
    } else {
      Iterator i = outputs.iterator();
      while (i.hasNext()) {
        Output output = (Output) i.next();
        rowMap.put(output.name, resultRow);
        if (output.useId) rowMap.put(output.id, resultRow);
      }
    }
    return rowMap;
  }

  /**
   * Holds the context maps only for the query's lifetime; they are transient, so a serialized copy
   * loses them.
   */
  private static final class  QueryResultTransformer implements ResultTransformer{
    private static final long  serialVersionUID = 1L;
    private final transient List outputs;
    private final transient Map localContext;
    private final transient Map sessionContext;
    
    public QueryResultTransformer(List outputs, Map localContext, Map sessionContext)
        throws RTXException {
      this.outputs = outputs;
      this.localContext = localContext;
      this.sessionContext = sessionContext;
    }
    
    /**
     * With no outputs, the raw tuple passes through. Otherwise slot i comes from output i: the
     * transformer value if one is set, else tuple[output.index]. Results go into a new array, so
     * the tuple is never written into.
     */
    public Object transformTuple(Object[] tuple, String[] aliases) {
      if (outputs.isEmpty())
        return tuple;
      Object[] result = new Object[outputs.size()];
      int index = 0;
      Iterator iterator = outputs.iterator();
      while (iterator.hasNext()) {
        Output output = (Output) iterator.next();
        if (output.getTransfomer() != null) {
          try {
            result[index++] = output.getTransfomer().getValue(tuple, localContext, sessionContext);
          } catch (RTXException e) {
            // ResultTransformer methods cannot throw checked exceptions, so the failure is
            // rethrown unchecked, naming the output as name[id].
            throw new RuntimeException(new StringBuffer("Unable to transform output value for '").append(output).append("'").toString(), e);
          }
        } else {
          // An output with no index attribute has index -1, which throws here unless a transformer
          // is set.
          result[index++] = tuple[output.index];
        }
      }
      return result;
    }

    public List transformList(List collection) {
      // Rows are left as they are; all shaping happens per tuple.
      return collection;
    }
  }
  
  /**
   * Turns a blob reference in a tuple into blob data, looked up by reference name alone or, for
   * database storage, together with the row's key values.
   */
  private static final class BLOBOutputTransformer extends OutputTransformer {
    private final boolean dbBlob;
    private final Output[] keyOutputs;
    private final boolean useRefColumn;
    private final String defBlobName;

    BLOBOutputTransformer(Output output, List outputs, com.cyderex.rtx.RTXManager rtx) throws RTXException {
      super(output, outputs, rtx);
      ModelService ms = rtx.getModelService();
      dbBlob = "database".equals( ms.getAttributeProperty(output.attributeId, "storageType") );
      String tempDefBlobName = null;
      if (dbBlob) {
        List tempKeyOutputs = new java.util.ArrayList();
        // Without a prefix it uses the entity's own key outputs whose names contain no '_'; with a
        // prefix it uses foreign key outputs directly under it, so prefix "order_" accepts
        // "order_id" (rest "id") but rejects "order_line_id" (rest "line_id").
        if (output.namePrefix == null) {
          Iterator i = outputs.iterator();
          while (i.hasNext()) {
            Output keyOutput = (Output) i.next();
            if (keyOutput.key && keyOutput.namePrefix == null && keyOutput.name.indexOf('_') == -1) {
              tempKeyOutputs.add(keyOutput);
            }
          }
        } else {
          Iterator i = outputs.iterator();
          while (i.hasNext()) {
            Output keyOutput = (Output) i.next();
            if (keyOutput.fkKey && keyOutput.name.startsWith(output.namePrefix) && keyOutput.name.substring(output.namePrefix.length()).indexOf('_') == -1) {
              tempKeyOutputs.add(keyOutput);
            }
          }
        }
        keyOutputs = (Output[]) tempKeyOutputs.toArray(new Output[0]);
        // With useRefColumn the blob name is read from this output's column in each row; otherwise
        // every row uses the fixed defBlobName, or the attribute name when that is empty.
        useRefColumn = "true".equals( ms.getAttributeProperty(output.attributeId, "useRefColumn") );
        if (!useRefColumn) {
          tempDefBlobName = StringUtils.defaultIfEmpty(ms.getAttributeProperty(output.attributeId, "defBlobName"), ms.getAttributeProperty(output.attributeId, "name"));
        }
      } else {
        keyOutputs = null;
        // Non-database storage always reads the blob name from the column.
        useRefColumn = true;
      }
      defBlobName = tempDefBlobName;
    }

    protected Object getValue(Object[] tuple, Map localContext, Map sessionContext) throws RTXException {
      String blobName = useRefColumn ? BeanHelper.asString( tuple[output.index] ) : defBlobName;
      // A blank blob name yields null without any lookup.
      if ( StringUtils.isBlank(blobName) ) return null;
      if (dbBlob) {
        Map keyValues = new HashMap();
        for (int i = 0; i < keyOutputs.length; i++) {
          Object keyValue = tuple[ keyOutputs[i].index ];
          // Any null key value means the row cannot identify a blob, so null is returned.
          if (keyValue == null) {
            return null;
          }
          // Keys are attribute ids and values are strings; initializeEntityBean instead passes the
          // raw bean property values.
          keyValues.put(keyOutputs[i].attributeId, keyValue.toString());
        }
        return BLOBHelper.getRTXBLOBData(blobName, output.attributeId, keyValues, rtx);
      } else {
        return BLOBHelper.getRTXBLOBData(blobName, rtx);
      }
    }    
  }

  
  /**
   * One output column of the query; all fields are fixed at construction except the transformer,
   * which the provider sets afterwards.
   */
  public static final class Output {
    public final String id;
    public final String name;
    public final int index;
    public final String attributeId;
    public final boolean key;
    public final boolean fkKey;
    public final String namePrefix;
    private final boolean blob;
    private final boolean useId;
    private OutputTransformer transfomer;

    Output(Element element, ModelService ms) throws RTXException {
      id = element.attributeValue("id");
      
      String tempName = element.attributeValue("name");
      if ( org.apache.commons.lang.StringUtils.isBlank(tempName) ) {
        // Without an explicit name, the model's field name for the id is used, joined with '_'.
        tempName = ms.getFieldName(id, "_");
      }
      name = tempName;
      
      // Missing or non-numeric index values become -1.
      index = org.apache.commons.lang.math.NumberUtils.toInt( element.attributeValue("index"), -1);
      useId = "true".equals( element.attributeValue("useId") );
      blob = "true".equals( element.attributeValue("blob") );
      
      String tempId = StringUtils.defaultIfEmpty( StringUtils.substringAfter(id, "_"), id);
      // The attribute is looked up by the text after the last '$', or by the whole id when there
      // is no '$' or nothing follows it; "x$y$z" gives "z".
      tempId = StringUtils.defaultIfEmpty( StringUtils.substringAfterLast(id, "$"), id);
      
      // An empty target id is stored as null, which marks the output as not tied to any attribute.
      attributeId = StringUtils.defaultIfEmpty(getTargetAttribute(tempId, ms), null);
      // A direct key is a key attribute reached with no import path on the output id and no '_' or
      // '$' in it.
      key = attributeId != null 
            && "true".equals( ms.getAttributeProperty(attributeId, "key") )
            && StringUtils.isBlank( ms.getAttributeProperty(id, "importPath") )
            && !StringUtils.containsAny(id, "_$");
      // A foreign key output resolves to a key attribute but fails the direct key test, for
      // example through an import path.
      fkKey = !key && (attributeId != null) && "true".equals( ms.getAttributeProperty(attributeId, "key") );
      namePrefix = StringUtils.defaultIfEmpty( element.attributeValue("namePrefix"), null);
    }
    
    // Follows import paths recursively down to the attribute that actually holds the value.
    private static String getTargetAttribute(String attrId, ModelService ms) {
      String importPath = ms.getAttributeProperty(attrId, "importPath");
      if (!StringUtils.isBlank(importPath)) {
        // Each step continues from the last dotted segment, so "customer.address.zip" continues
        // with "zip", until an attribute has no import path.
        return getTargetAttribute(StringUtils.substringAfterLast(importPath, "."), ms);
      }
      return attrId;
    }

    public void setTransfomer(OutputTransformer transfomer) {
      this.transfomer = transfomer;
    }

    public OutputTransformer getTransfomer() {
      return transfomer;
    }
    
    /**
     * Used in transformer error messages as name[id].
     */
    public String toString() {
      return new StringBuffer(String.valueOf(name)).append("[").append(id).append("]").toString();
    }
 
  }
  
  
  
  
  
  
  /**
   * Forces Hibernate to initialize the bean, then fills each BLOB attribute's field with blob data
   * found through its reference field. Attributes whose reference is blank are skipped and their
   * field is left unchanged.
   */
  public static void initializeEntityBean(String entityId, Object bean, RTXService service) throws RTXException {
    org.hibernate.Hibernate.initialize(bean);
    com.cyderex.rtx.core.ModelService ms = service.getManager().getModelService();
    java.util.List attributes = ms.getBLOBAttributes(entityId);
    Iterator iter = attributes.iterator();
    while (iter.hasNext()) {
      String attrId = (String) iter.next();
      String fieldName = ms.getAttributeFieldName(attrId);
      String refFieldName = ms.getBLOBRefFieldName(attrId);
      if ("true".equals(ms.getAttributeProperty(attrId, "derived"))) {
        // A derived attribute keeps its reference on a nested bean, so field "photo" with
        // reference "photoRef" reads "photoBean.photoRef".
        refFieldName = new StringBuffer(String.valueOf(ms.getAttributeFieldName(attrId))).append("Bean.").append(refFieldName).toString();
      }
      String blobRef = BeanHelper.asString( BeanHelper.getBeanProperty(bean, refFieldName, service) );
      if (StringUtils.isBlank(blobRef)) {
        continue;
      }
      RTXBLOBData blobData = null;
      if ("database".equals(ms.getAttributeProperty(attrId, "storageType"))) {
        Map keyValues = new HashMap();
        boolean keyValuesOk = true;
        Iterator iterator = ms.getKeyAttributeIds(entityId).iterator();
        while (iterator.hasNext()) {
          String keyattr = (String) iterator.next();
          String keyFieldName = ms.getAttributeFieldName(keyattr);
          // The key values are taken from the bean for every key attribute of the entity.
          keyValues.put(keyattr, BeanHelper.getBeanProperty(bean, keyFieldName, service));
        }
        if (keyValuesOk) blobData = BLOBHelper.getRTXBLOBData(blobRef, attrId, keyValues, service.getManager());
      } else {
        blobData = BLOBHelper.getRTXBLOBData(blobRef, service.getManager());
      }
      BeanHelper.setBeanProperty(bean, fieldName, blobData, service);
    }
  }
  
  
  
}
