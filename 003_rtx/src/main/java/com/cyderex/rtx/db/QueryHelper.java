/*
 * Builds Hibernate queries from query XML and copies their result rows into beans or maps.
 * parseWhereClause scans the text of a Where element into a list of WhereFragment objects, linking
 * each parametric fragment to its QueryInput element. expandHQLQuery then asks the resulting Where
 * and Having objects to expand themselves. They write into one shared parameter map, and the
 * expanded text replaces the Where and Having child elements of the query XML before the
 * parameters are bound. list, iterate and firstResult run a query and treat a null query as having
 * no results. The queryOutputTo methods copy row values by QueryOutput name, and updateBLOBData
 * fills in BLOB data for the selected BLOB references.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModelService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.iterators.EmptyListIterator;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.dom4j.Node;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class QueryHelper {
  private QueryHelper() {
  }

  /**
   * Single-pass character scanner: "{[inputId] text}" is a parametric fragment, "[ ... ]" groups
   * fragments into one composite, and everything else is text. For "a = 1 [and {[p1] x = :p}]" it
   * yields Text("a = 1 ") followed by a composite holding Text("and ") and the p1 fragment. A null
   * element gives an empty Where with no default policy.
   */
  public static final Where parseWhereClause( Element whereXml, List queryInputs,
      RTXService service ) throws RTXException {
    if ( whereXml == null ) {
      return new Where(Collections.EMPTY_LIST, null, false);
    }

    // QueryInputs are indexed by id; if two share an id, the later one wins.
    Map queryInputs_ = new HashMap(queryInputs.size());
    Iterator it = queryInputs.iterator();
    while ( it.hasNext() ) {
      Element ipXml = (Element)it.next();
      queryInputs_.put(ipXml.attributeValue("id"), ipXml);
    }

    List fragments = new ArrayList();
    BufferedReader reader =
        new BufferedReader(new StringReader(whereXml.getText()));
    StringBuffer textBuf = new StringBuffer();
    boolean inParam = false;
    try {
      WhereFragment.CompositeFragment compositeFragment = null;
      for ( int c; (c = reader.read()) != -1; ) {
        WhereFragment fragment = null;
        // Braces are recognised only outside a parameter, and square brackets only outside braces,
        // so the "[id]" inside braces stays in the buffer for createParametricFragment.
        if ( c == '{' && !inParam ) {
          inParam = true;
          // Text before the brace becomes a fragment only if it is non-empty; it joins the open
          // composite if there is one.
          if ( !textBuf.toString().equals("") ) {
            fragment = new WhereFragment.Text(textBuf.toString());
          }
          textBuf.setLength(0);
        }
        else if ( c == '}' && inParam ) {
          inParam = false;
          fragment =
              createParametricFragment(textBuf.toString(), queryInputs_,
                  service);
          textBuf.setLength(0);
        }
        else if ( c == '[' && !inParam ) {
          if ( compositeFragment != null ) {
            RTXException e =
                new RTXException(new StringBuffer().append(
                    "Composite fragment not terminated before '[': ").append(
                    textBuf.toString()).toString());
            service.logError("Could not parse <Where> clause", e);
            throw e;
          }
          if ( !textBuf.toString().equals("") ) {
            fragments.add(new WhereFragment.Text(textBuf.toString()));
          }
          compositeFragment = new WhereFragment.CompositeFragment();
          textBuf.setLength(0);
        }
        else if ( c == ']' && !inParam ) {
          if ( !textBuf.toString().equals("") ) {
            compositeFragment.addFragment(new WhereFragment.Text(textBuf
                .toString()));
          }
          fragment = compositeFragment;
          compositeFragment = null;
          textBuf.setLength(0);
        }
        else {
          textBuf.append((char)c);
        }
        // Fragments created while a composite is open go into that composite, not into the
        // top-level list.
        if ( fragment != null ) {
          if ( compositeFragment != null ) {
            compositeFragment.addFragment(fragment);
          }
          else {
            fragments.add(fragment);
          }
        }
      }
      if ( compositeFragment != null ) {
        RTXException e =
            new RTXException(new StringBuffer().append(
                "Composite fragment not terminated: ").append(
                textBuf.toString()).toString());
        service.logError("Could not parse <Where> clause", e);
        throw e;
      }
    }
    catch ( IOException e ) {
      service.logError("Could not parse <Where> clause", e);
      throw new RTXException(e);
    }
    // An unclosed '{' is reported only after the whole text has been read.
    if ( inParam ) {
      RTXException e =
          new RTXException(new StringBuffer().append(
              "Parameteric fragment not terminated: ").append(
              textBuf.toString()).toString());
      service.logError("Could not parse <Where> clause", e);
      throw e;
    }
    // Text after the last marker becomes a final plain fragment.
    if ( !textBuf.toString().equals("") ) {
      fragments.add(new WhereFragment.Text(textBuf.toString()));
    }
    // Passes the defaultPolicy attribute as is; allImplied is true only for the exact value
    // "true".
    return new Where(fragments, whereXml
        .attributeValue("defaultPolicy"), "true"
        .equals(whereXml.attributeValue("allImplied")));
  }

  /**
   * Convenience overload with no text expander.
   */
  public static final Query expandHQLQuery( Element queryXml, Where where,
      Session session, Map localEnvironment, Map globalEnvironment,
      RTXService service ) {
    return expandHQLQuery(
        queryXml, where, session, localEnvironment, globalEnvironment, null, service);
  }

  /**
   * Convenience overload with no Having clause.
   */
  public static final Query expandHQLQuery( Element queryXml, Where where,
      Session session, Map localEnvironment, Map globalEnvironment,
      IQueryTextExpander expander, RTXService service ) {
    return expandHQLQuery(
        queryXml, where, null, session, localEnvironment, globalEnvironment, expander, service);
  }

  /**
   * Where and Having expand into the same hqlEnvironment, so their parameter names share one
   * namespace. If either expansion returns null, no query is built and null is returned; list,
   * iterate and firstResult treat that as no results.
   */
  public static final Query expandHQLQuery( Element queryXml, Where where,
      Where having, Session session, Map localEnvironment,
      Map globalEnvironment, IQueryTextExpander expander, RTXService service ) {
    Map hqlEnvironment = new HashMap();

    String whereSQL = "";
    String havingSQL = "";
    HibernateService hbService;
    boolean proceed = true;

    if ( where != null ) {
      // The HibernateService is looked up from the session factory; if the lookup throws, the
      // expansion receives null.
      hbService = getHibernateService(session, service);
      whereSQL =
          where.expand(hqlEnvironment, hbService, localEnvironment, globalEnvironment);
      proceed &= (whereSQL != null);
    }
    // Having is not expanded if the Where expansion has already stopped the query.
    if ( having != null && proceed ) {
      hbService = getHibernateService(session, service);
      havingSQL =
          having.expand(hqlEnvironment, hbService, localEnvironment, globalEnvironment);
      proceed &= (havingSQL != null);
    }
    if ( !proceed ) {
      // Before returning null, debug logging lists the parameters collected so far, to show why
      // expansion stopped.
      if ( service.getLog().isDebugEnabled() ) {
        Iterator it = hqlEnvironment.entrySet().iterator();
        while ( it.hasNext() ) {
          Map.Entry entry = (Map.Entry)it.next();
          LogHelper.logDebug(new StringBuffer().append("Query parameter ").append(
              entry.getKey()).append("=").toString(), entry.getValue(), service);
        }
        return null;
      }
      else {
        return null;
      }
    }

    StringBuffer queryBuf = new StringBuffer();
    // Only direct children are visited. Text nodes are copied, through the expander if there is
    // one, while Where and Having elements become " where ..." and " having ...", but only when
    // their expansion is not blank. For example, "select x from E" + <Where/> + " order by x" with
    // where text "x.a = :p" becomes "select x from E where x.a = :p order by x".
    for ( Iterator it = queryXml.nodeIterator(); it.hasNext(); ) {
      Node n = (Node)it.next();
      if ( n.getNodeType() == Node.TEXT_NODE ) {
        queryBuf.append(expander != null ? expander.expand(n.getText()) : n.getText());
      }
      else if ( n.getNodeType() == Node.ELEMENT_NODE ) {
        if ( "Where".equals(n.getName()) ) {
          if ( !whereSQL.trim().equals("") ) {
            queryBuf.append(" where ");
            queryBuf.append(whereSQL);
          }
        }
        else if ( "Having".equals(n.getName()) ) {
          if ( !havingSQL.trim().equals("") ) {
            queryBuf.append(" having ");
            queryBuf.append(havingSQL);
          }
        }
      }
    }

    if ( service.getLog().isDebugEnabled() ) {
      if ( expander != null ) {
        service.logDebug(new StringBuffer().append(
            "Query Text Expander: ").append(expander).toString());
      }
      service.logDebug(new StringBuffer().append("Expanded query: ").append(
          queryBuf.toString()).toString());
    }

    Query hQuery = session.createQuery(queryBuf.toString());
    Iterator it = hqlEnvironment.entrySet().iterator();
    while ( it.hasNext() ) {
      Map.Entry entry = (Map.Entry)it.next();
      String name = (String)entry.getKey();
      Object value = entry.getValue();
      // Array values come from list-style expansions and are bound with setParameterList so
      // Hibernate expands them into a value list; all other values bind as a single value.
      if ( value instanceof Object[] ) {
        hQuery.setParameterList(name, (Object[])value);
      }
      else {
        hQuery.setParameter(name, value);
      }
      if ( service.getLog().isDebugEnabled() ) {
        LogHelper.logDebug(
            new StringBuffer().append("Setting parameter: ").append(name)
                .append("=").toString(), value, service);
      }
    }
    return hQuery;
  }

  /**
   * Any Throwable from the lookup is swallowed and turned into null.
   */
  private static HibernateService getHibernateService( Session session,
      RTXService service ) {
    try {
      return HibernateService.getBySessionFactory(session.getSessionFactory(),
          service);
    }
    catch ( Throwable ignored ) {
      return null;
    }
  }

  /**
   * Fragment text has the form "[id] body": the id between the first '[' and the first ']' selects
   * the QueryInput, and the body is everything after that ']'. For example, "[p1] x.code in (:p)"
   * gives id "p1" and body " x.code in (:p)". expandStyle then picks the fragment class.
   */
  private static WhereFragment createParametricFragment( String fragmentText,
      Map queryInputsMap, RTXService service ) throws RTXException {
    // The text is trimmed only for this check, so leading spaces before '[' are allowed.
    if ( !fragmentText.trim().startsWith("[") ) {
      RTXException e =
          new RTXException(
              new StringBuffer()
                  .append(
                      "Invalid parametric fragment not starting with '[': ")
                  .append(fragmentText.trim())
                  .toString());
      service.logError("Could not create parametric fragment", e);
      throw e;
    }
    int start = fragmentText.indexOf('[');
    int end = fragmentText.indexOf(']');
    if ( end == -1 ) {
      RTXException e =
          new RTXException(new StringBuffer().append(
              "Invalid parametric fragment not starting with \"[..]\": ")
              .append(fragmentText.trim()).toString());
      service.logError("Could not create parametric fragment", e);
      throw e;
    }
    String qInputID = fragmentText.substring(start + 1, end).trim();
    Element qInput = (Element)queryInputsMap.get(qInputID);
    if ( qInput == null ) {
      RTXException e =
          new RTXException(new StringBuffer().append(
              "Could not find <QueryInput> with id=").append(qInputID)
              .toString());
      service.logError("Could not create parametric fragment", e);
      throw e;
    }
    String expandStyle = qInput.attributeValue("expandStyle");
    if ( "in".equals(expandStyle) ) {
      // A param attribute listing several names separated by '|', such as "a|b", selects MultiIn;
      // a single name selects In.
      if ( StringUtils.split(qInput.attributeValue("param"), '|').length > 1 ) {
        return new WhereFragment.MultiIn(fragmentText.substring(end + 1), qInput);
      }
      return new WhereFragment.In(fragmentText.substring(end + 1), qInput, service.getManager());
    }
    else if ( "or".equals(expandStyle) ) {
      return new WhereFragment.AndOr(fragmentText.substring(end + 1), qInput, false);
    }
    else if ( "and".equals(expandStyle) ) {
      return new WhereFragment.AndOr(fragmentText.substring(end + 1), qInput,
          true);
    }
    else if ( "aggregate".equals(expandStyle) ) {
      return new WhereFragment.Aggregate(fragmentText.substring(end + 1), qInput);
    }
    // Unknown or missing expandStyle values fall through to this error.
    RTXException e =
        new RTXException(new StringBuffer().append(
            "Unrecognized expandStyle for <QueryInput id=\"").append(
            qInputID).append("\">: ").append(expandStyle).toString());
    service.logError("Could not create parametric fragment", e);
    throw e;
  }

  /**
   * A null row gives null; otherwise a new beanClass instance is created and filled by the
   * overload below.
   */
  public static final Object queryOutputToBean(
      Object hQueryRow, List qOutputs, Class beanClass, RTXService service) throws RTXException {
    if ( hQueryRow == null ) {
      return null;
    }
    Object bean = BeanHelper.newInstance(beanClass, service);
    queryOutputToBean(hQueryRow, qOutputs, bean, service);
    return bean;
  }

  /**
   * Outputs are matched to columns by position, so the i-th QueryOutput receives row[i], and the
   * row must have at least as many columns as there are outputs. A row that is not an array, as
   * from a single-column select, is given to every output. Map beans get entries keyed by name
   * instead of property setters.
   */
  public static final Object queryOutputToBean(
      Object hQueryRow, List qOutputs, Object bean, RTXService service) throws RTXException {
    if ( bean instanceof Map ) {
      Map result = (Map) bean;
      if ( hQueryRow instanceof Object[] ) {
        Object row[] = (Object[]) hQueryRow;
        for ( int i = 0; i < qOutputs.size(); ++i ) {
          result.put(((Element) qOutputs.get(i)).attributeValue("name"), row[i]);
        }
      }
      else {
        for ( int i = 0; i < qOutputs.size(); ++i ) {
          result.put(((Element) qOutputs.get(i)).attributeValue("name"), hQueryRow);
        }
      }
      return bean;
    }
    if ( hQueryRow instanceof Object[] ) {
      Object row[] = (Object[])hQueryRow;
      for ( int i = 0; i < qOutputs.size(); ++i ) {
        BeanHelper.setBeanProperty(
            bean, ((Element)qOutputs.get(i)).attributeValue("name"), row[i], service);
      }
    }
    else {
      for ( int i = 0; i < qOutputs.size(); ++i ) {
          BeanHelper.setBeanProperty(bean,
              ((Element)qOutputs.get(i)).attributeValue("name"),
              hQueryRow, service);
      }
    }
    return bean;
  }

  /**
   * Fills a new HashMap, then resolves BLOB references into it the same way as for entity beans.
   */
  public static final Map queryOutputToMap(
      Object hQueryRow, List qOutputs, String targetEntityId,
      RTXService service) throws RTXException {
    if (hQueryRow == null) return null;
    Map result = new HashMap();
    queryOutputToBean(hQueryRow, qOutputs, result, service);
    updateBLOBData(result, targetEntityId, qOutputs, service);
    return result;
  }

  /**
   * The bean class is taken from the model's entity class for targetEntityId.
   */
  public static final Object queryOutputToEntityBean(
      Object hQueryRow, List qOutputs, String targetEntityId, RTXService service)
      throws RTXException {
    if ( hQueryRow == null ) {
      return null;
    }
    ModelService ms = service.getManager().getModelService();
    Object bean = BeanHelper.newInstance(ms.getEntityClass(targetEntityId), service);
    queryOutputToBean(hQueryRow, qOutputs, bean, service);
    updateBLOBData(bean, targetEntityId, qOutputs, service);
    return bean;
  }

  /**
   * Output names are taken from the name attribute of Element entries or from toString of any
   * other entry, so both QueryOutput elements and plain names work.
   */
  public static void updateBLOBData(Object bean,
                                    String targetEntityId,
                                    List qOutputs,
                                    RTXService service) throws RTXException {
    RTXManager mgr = service.getManager();
    ModelService ms = mgr.getModelService();
    Set setQueryOutputs = new HashSet();
    for (Iterator it = qOutputs.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof Element) {
        setQueryOutputs.add(((Element)o).attributeValue("name"));
      }
      else if(o != null) {
        setQueryOutputs.add(o.toString());
      }
    }

    for (Iterator it = ms.getBLOBAttributes(targetEntityId).iterator();
         it.hasNext();) {
      String blobAttributeId = (String) it.next();
      String blobPropName =
        ms.getAttributeFieldName(blobAttributeId);
      String blobRefPropName =
        ms.getBLOBRefFieldName(blobAttributeId);

      // skip BLOBs which are not selected in the query
      if (!setQueryOutputs.contains(blobRefPropName)) continue;

      // The BLOB reference field holds the id used to look up the BLOB data; a blank id leaves the
      // BLOB property untouched.
      String blobId =
        BeanHelper.asString(BeanHelper.getBeanProperty(bean,
                                                       blobRefPropName,
                                                       service));

      // if BLOB extra information is available, add info to query output
      if (!StringUtils.isBlank(blobId)) {
        RTXBLOBData data = null;
        // BLOBs stored in the database also need the entity's key values, and every key field must
        // be among the selected outputs. If one is missing, the loop stops and data stays null.
        if ("database".equals(
              ms.getAttributeProperty(
                blobAttributeId, "storageType"))) {
          Map keyValues = new HashMap();
          boolean allKeysAvailable = true;
          for (Iterator it2 =
             ms.getKeyAttributeIds(targetEntityId).iterator();
           it2.hasNext();) {
            String keyId = (String) it2.next();
            String keyProp = ms.getAttributeFieldName(keyId);
            if (!setQueryOutputs.contains(keyProp)) {
              allKeysAvailable = false;
              break;
            }
            keyValues.put(keyId, BeanHelper.getBeanProperty(bean,
                                                            keyProp,
                                                            service));
          }

          if (allKeysAvailable) {
            data = BLOBHelper.getRTXBLOBData(blobId, blobAttributeId,
                                                   keyValues,
                                                   mgr);
          }
        }
        else {
          data = BLOBHelper.getRTXBLOBData(blobId, mgr);
        }

        // The property is set even when data is null, for example when a database-stored BLOB
        // lacked a selected key.
        BeanHelper.setBeanProperty(bean, blobPropName, data, service);
      }
    }
  }

  /**
   * A limit of -1 means no limit; a null query gives the shared immutable empty list.
   */
  public static List list( Query hibQuery, int maxResults ) {
    if ( hibQuery != null ) {
      if ( maxResults != -1 ) {
        hibQuery.setMaxResults(maxResults);
      }
      return hibQuery.list();
    }
    else {
      return Collections.EMPTY_LIST;
    }
  }

  public static Iterator iterate( Query hibQuery ) {
    return iterate(hibQuery, -1);
  }

  /**
   * Returns Hibernate's iterator only when it has at least one element; otherwise, and for a null
   * query, it returns the shared empty iterator.
   */
  public static Iterator iterate( Query hibQuery, int maxResults ) {
    if ( hibQuery != null ) {
      if ( maxResults != -1 ) {
        hibQuery.setMaxResults(maxResults);
      }
      Iterator hIterator =
          // SQL queries are listed instead of iterated
          hibQuery instanceof SQLQuery ? hibQuery.list().iterator()
              : hibQuery.iterate();
      if ( hIterator != null ) {
        if ( hIterator.hasNext() ) {
          return hIterator;
        }
      }
    }
    return EmptyListIterator.INSTANCE;
  }

  /**
   * Setting the maximum to 1 changes the query object itself, so the limit stays in effect if the
   * same Query is reused.
   */
  public static Object firstResult( Query hibQuery ) {
    if ( hibQuery != null ) {
      hibQuery.setMaxResults(1);
      List result = hibQuery.list();
      if (result.isEmpty()) {
        return null;
      } else {
        return result.get(0);
      }
    }
    return null;
  }
}
