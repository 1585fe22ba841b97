/*
 * Reads stored BLOBs with plain JDBC on the Hibernate session's connection instead of HQL, and
 * inherits updateField from DefaultBlobPersister. write and getLength both resolve the
 * "<dbId>.hibernate" service and look up the entity's Hibernate mapping by
 * "<package>.<entityName>". They then reuse the session from the BLOB data's active DBTransaction,
 * or open a fresh session without starting a transaction. getQueryStatement turns the mapping into
 * a SQL select of the BLOB column filtered by the key columns, and returns the statement and
 * result set as a Pair that the caller closes. When the driver's getBlob is unsupported, both
 * methods fall back to the raw binary stream.
 */
package com.cyderex.rtx.lob;

import com.cyderex.commons.sql.SQLUtils;
import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.type.Type;

public class JDBCBlobPersister extends DefaultBlobPersister implements
    RTXLobPersister {
  /**
   * Debug output uses the category Hibernate uses for its own SQL, so these statements appear
   * alongside Hibernate's when that logging is enabled.
   */
  private Log sqlLog = LogFactory.getLog("org.hibernate.SQL");
  /**
   * This static cache is separate from the parent's and is filled on first use here.
   */
  static Class hibernateServiceClass;

  public void write(RTXBLOBData blobData, OutputStream outStream,
      RTXService service) throws Throwable {
    // Null data writes nothing.
    if (blobData == null) {
      return;
    }
    RTXManager mgr = service.getManager();
    ModelService ms = mgr.getModelService();
    String attrId = blobData.getAttributeId();
    String entityId = ms.getEntityId(attrId);
    String dbId = ms.getDatabaseId(entityId);
    String serviceName = new StringBuffer(String.valueOf(dbId)).append(
        ".hibernate").toString();
    Class serviceClass = hibernateServiceClass;
    if (serviceClass == null) {
      try {
        serviceClass = Class.forName("com.cyderex.rtx.db.HibernateService");
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      hibernateServiceClass = serviceClass;
    }
    HibernateService hbService = (HibernateService) mgr.getService(serviceName,
        serviceClass);
    // The mapping name joins package and entity name; for example, package "app.model" and entity
    // "Doc" give "app.model.Doc".
    PersistentClass entityMapping = hbService.getEntityMappingByName(new StringBuffer(String.valueOf(ms.getPackageName(entityId))).append(".").append(ms.getAttributeProperty(attrId, "entityName")).toString());
    Dialect dialect = hbService.getDialect();
    boolean inTransaction = false;
    Session hbSession = null;
    InputStream in = null;
    BufferedOutputStream bof = null;
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      hbSession = getSession(blobData);
      inTransaction = hbSession != null;
      // Unlike the parent class, no transaction is begun on the opened session; the statement runs
      // directly on the session's connection.
      if (hbSession == null) {
        SessionFactory hbSessionFactory = hbService.getSessionFactory();
        hbSession = hbSessionFactory.openSession();
      }
      conn = hbSession.connection();
      Pair pair = getQueryStatement(blobData, entityMapping, dialect, conn,
          hbSession, service);
      ps = (PreparedStatement) pair.first;
      rs = (ResultSet) pair.second;
      // When no row matches, the method returns without writing anything.
      boolean hasNext = rs.next();
      if (! hasNext) {
        return;
      }
      // Drivers that throw UnsupportedOperationException from getBlob are read through
      // getBinaryStream on the same column instead.
      try {
        Blob blob = rs.getBlob(1);
        if (blob != null) {
          in = blob.getBinaryStream();
        }
      }
      catch (UnsupportedOperationException e) {
        in = rs.getBinaryStream(1);
      }
      if (in != null) {
        bof = new BufferedOutputStream(outStream);
        // Uses the same chunked copy as the parent: 8192-byte reads, with a flush after each
        // write.
        byte[] buff = new byte[8192];
        int read = in.read(buff);
        while (read != -1) {
          bof.write(buff, 0, read);
          read = in.read(buff);
          bof.flush();
        }
        return;
      }
    }
    finally {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(bof);
      SQLUtils.closeQuietly(rs);
      SQLUtils.closeQuietly(ps);
      // Only a session opened here is closed; a reused session stays with the owner of its
      // transaction.
      if (! inTransaction) {
        try {
          hbSession.close();
        }
        catch (Throwable e) {
        }
      }
    }
  }

  /**
   * Returns -1 for null data, for no matching row, or for a null Blob.
   */
  public long getLength(RTXBLOBData blobData, RTXService service)
      throws Throwable {
    if (blobData == null) {
      return -1;
    }
    RTXManager mgr = service.getManager();
    ModelService ms = mgr.getModelService();
    String attrId = blobData.getAttributeId();
    String entityId = ms.getEntityId(attrId);
    String dbId = ms.getDatabaseId(entityId);
    String serviceName = new StringBuffer(String.valueOf(dbId)).append(
        ".hibernate").toString();
    Class serviceClass = hibernateServiceClass;
    if (serviceClass == null) {
      try {
        serviceClass = Class.forName("com.cyderex.rtx.db.HibernateService");
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      hibernateServiceClass = serviceClass;
    }
    HibernateService hbService = (HibernateService) mgr.getService(serviceName,
        serviceClass);
    PersistentClass entityMapping = hbService.getEntityMappingByName(new StringBuffer(String.valueOf(ms.getPackageName(entityId))).append(".").append(ms.getAttributeProperty(attrId, "entityName")).toString());
    Dialect dialect = hbService.getDialect();
    boolean inTransaction = false;
    Session hbSession = null;
    InputStream in = null;
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      hbSession = getSession(blobData);
      inTransaction = hbSession != null;
      if (hbSession == null) {
        SessionFactory hbSessionFactory = hbService.getSessionFactory();
        hbSession = hbSessionFactory.openSession();
      }
      conn = hbSession.connection();
      Pair pair = getQueryStatement(blobData, entityMapping, dialect, conn,
          hbSession, service);
      ps = (PreparedStatement) pair.first;
      rs = (ResultSet) pair.second;
      boolean hasNext = rs.next();
      if (! hasNext) {
        return -1;
      }
      try {
        Blob blob = rs.getBlob(1);
        if (blob == null) {
          return -1;
        }
        return blob.length();
      }
      catch (UnsupportedOperationException e) {
        in = rs.getBinaryStream(1);
        // Without Blob support, the length is found by reading the whole stream and summing the
        // chunk sizes; for example, 20000 bytes arrive as 8192 + 8192 + 3616.
        long length = 0;
        byte[] buff = new byte[8192];
        int read = in.read(buff);
        while (read != -1) {
          length += read;
          read = in.read(buff);
        }
        return length;
      }
    }
    finally {
      IOUtils.closeQuietly(in);
      SQLUtils.closeQuietly(rs);
      SQLUtils.closeQuietly(ps);
      if (! inTransaction) {
        // Here the session's connection is also closed explicitly before the session, but only
        // when this method opened the session.
        SQLUtils.closeQuietly(conn);
        try {
          hbSession.close();
        }
        catch (Throwable e) {
        }
      }
    }
  }

  /**
   * Works from Hibernate's mapping rather than HQL, so table, schema and column names are the
   * physical ones, quoted for the dialect.
   */
  private Pair getQueryStatement(RTXBLOBData blobData,
      PersistentClass entityMapping, Dialect dialect, Connection conn,
      Session session, RTXService service) throws Throwable {
    ModelService ms = service.getManager().getModelService();
    String attrId = blobData.getAttributeId();
    Map keyValues = blobData.getKeyValues();
    // Calculate the blob attribute mapping.
    String blobField = ms.getBLOBBinaryFieldName(attrId);
    Property blobProperty = entityMapping.getProperty(blobField);
    // Only the first column of each property is used, so a multi-column property is matched on its
    // first column.
    Column blobColumn = (Column) blobProperty.getColumnIterator().next();
    // Build the select query.
    StringBuffer buf = new StringBuffer(new StringBuffer("select A1.").append(
        blobColumn.getQuotedName(dialect)).toString());
    buf.append(new StringBuffer(" from ").append(getQualifiedTable(entityMapping, dialect)).append(" A1").toString());
    buf.append(" where (");
    // LinkedMap keeps the order in which keys are written into the SQL, so parameter positions 1,
    // 2, and so on line up with the ? markers.
    LinkedMap keyProps = new LinkedMap();
    for (Iterator iter = keyValues.keySet().iterator(); iter.hasNext();) {
      String attr = (String) iter.next();
      Property keyProperty = entityMapping.getProperty(ms.getAttributeFieldName(attr));
      Column keyColumn = (Column) keyProperty.getColumnIterator().next();
      buf.append(new StringBuffer("A1.").append(
          keyColumn.getQuotedName(dialect)).append(" = ? ").toString());
      if (iter.hasNext()) {
        buf.append(" and ");
      }
      keyProps.put(attr, keyProperty);
    }
    buf.append(')');
    String sql = buf.toString();
    sqlLog.debug(new StringBuffer("Hibernate : ").append(sql).toString());
    PreparedStatement ps = conn.prepareStatement(sql);
    // If binding or execution fails, the statement is closed before the exception is rethrown,
    // because the caller never receives the statement.
    try {
    // Set query parameters.
    int pos = 1;
    for (Iterator iter = keyProps.entrySet().iterator(); iter.hasNext(); pos++) {
      Map.Entry entry = (Map.Entry) iter.next();
      String attr = (String) entry.getKey();
      Property keyProperty = (Property) entry.getValue();
      String value = ObjectUtils.toString(keyValues.get(attr));
      Type propertyType = keyProperty.getType();
      Class javaClass = propertyType.getReturnedClass();
      Object typedValue = ConvertUtils.convert(value, javaClass);
      // Each key string is converted to the property's mapped Java class and bound through the
      // Hibernate type, so that type's own JDBC conversion applies; the session must be a
      // SessionImplementor for this cast.
      propertyType.nullSafeSet(ps, typedValue, pos, (SessionImplementor) session);
    }
    // Execute query
    ResultSet rs = ps.executeQuery();
    return new Pair(ps, rs);
    }
    catch (Throwable e) {
      SQLUtils.closeQuietly(ps);
      throw e;
    }
  }

  private String getQualifiedTable(PersistentClass entityMapping,
      Dialect dialect) {
    String schema = entityMapping.getTable().getSchema();
    // Without a schema, the quoted table name is used alone; otherwise the result is the quoted
    // schema, a dot, and the quoted table name.
    if (StringUtils.isEmpty(schema)) {
      return entityMapping.getTable().getQuotedName(dialect);
    }
    return new StringBuffer(String.valueOf(
        entityMapping.getTable().getQuotedSchema(dialect))).append(".").append(
        entityMapping.getTable().getQuotedName(dialect)).toString();
  }
}
