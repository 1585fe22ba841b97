/*
 * Stores bean values into a java.sql.Blob property through Hibernate, and reads stored BLOBs back
 * either by copying them to an output stream or by reporting their size. updateField wraps the
 * value's input stream in a Hibernate Blob and registers that stream in streamSet, so the caller
 * must call closeStreams after the flush that consumes it. write and getLength follow the same
 * pattern: they reuse the active session from the BLOB data's transaction, or else open a session
 * with its own transaction from the "<dbId>.hibernate" service. They then run getSQLBlob, and they
 * commit and close only a session they opened themselves. getSQLBlob builds an HQL query from the
 * model's attribute metadata and the BLOB data's key values.
 */
package com.cyderex.rtx.lob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBlobPersister;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.lang.ObjectUtils;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DefaultBlobPersister extends AbstractLobPersister implements
    RTXBlobPersister {
  /**
   * Caches the HibernateService class after the first lookup; the field is static and
   * unsynchronized, so concurrent first calls may each resolve it, with the same result.
   */
  static Class hibernateServiceClass;

  public void updateField(Object bean, String fieldName, Object value,
      Session session, RTXService service) throws RTXException {
    init(bean, fieldName, value);
    InputStream inStream = getInputStream();
    // A null value becomes a zero-byte stream, so the Blob is still created, with length 0.
    if (inStream == null) {
      inStream = new NullInputStream(0);
    }
    // The stream is not closed here because the Blob reads it later; closeStreams releases it.
    streamSet.add(inStream);
    try {
      Blob blob = null;
      // Without a session Hibernate creates a detached Blob; with a session, the session's own LOB
      // creation is used.
      if (session == null) {
        blob = Hibernate.createBlob(inStream, getLength());
      }
      else {
        blob = Hibernate.createBlob(inStream, getLength(), session);
      }
      BeanHelper.setBeanProperty(bean, fieldName, blob, service);
    }
    catch (Exception e) {
      // Any failure, including one from setting the bean property, surfaces as an RTXException.
      throw new RTXException(e);
    }
  }

  /**
   * Nothing remains to do after the save, because the Blob was fully built in updateField.
   */
  public void postUpdateField(Session session, RTXService service)
      throws RTXException {
  }

  public void write(RTXBLOBData blobData, OutputStream outStream,
      RTXService service) throws Throwable {
    RTXManager mgr = service.getManager();
    ModelService ms = mgr.getModelService();
    String attrId = blobData.getAttributeId();
    String entityId = ms.getEntityId(attrId);
    String dbId = ms.getDatabaseId(entityId);
    // inTransaction records whether the caller owns the session; the finally block commits and
    // closes only when the caller does not.
    boolean inTransaction = false;
    Session hbSession = null;
    InputStream in = null;
    BufferedOutputStream bof = null;
    try {
      hbSession = getSession(blobData);
      inTransaction = hbSession != null;
      if (hbSession == null) {
        // The service name is the entity's database id followed by ".hibernate"; for example,
        // database id "main" gives "main.hibernate".
        String serviceName = new StringBuffer(String.valueOf(dbId)).append(
            ".hibernate").toString();
        Class serviceClass = hibernateServiceClass;
        if (serviceClass == null) {
          try {
            serviceClass = Class
                .forName("com.cyderex.rtx.db.HibernateService");
          }
          catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
          }
          hibernateServiceClass = serviceClass;
        }
        HibernateService hbService = (HibernateService) mgr.getService(
            serviceName, serviceClass);
        SessionFactory hbSessionFactory = hbService.getSessionFactory();
        hbSession = hbSessionFactory.openSession();
        // The session opened here gets its own transaction, which the finally block commits before
        // closing the session.
        hbSession.beginTransaction();
      }
      Blob blob = getSQLBlob(blobData, hbSession, service);
      // If the row is missing or the result is not a Blob, nothing is written to outStream and the
      // method returns normally.
      if (blob != null) {
        in = blob.getBinaryStream();
        if (in != null) {
          bof = new BufferedOutputStream(outStream);
          // Copies in 8192-byte chunks and flushes after each write, so data reaches outStream as
          // it is read.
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
    }
    finally {
      IOUtils.closeQuietly(in);
      // Closing bof also closes the caller's outStream, because a BufferedOutputStream closes the
      // stream it wraps.
      IOUtils.closeQuietly(bof);
      // Errors from commit and close are swallowed, so they never replace an exception thrown in
      // the try block.
      if (! inTransaction && hbSession != null) {
        try {
          hbSession.getTransaction().commit();
        }
        catch (Throwable e) {
        }
        try {
          hbSession.close();
        }
        catch (Throwable e) {
        }
      }
    }
  }

  /**
   * Returns the stored BLOB's size in bytes, or -1 when no Blob is found; sessions are handled
   * exactly as in write.
   */
  public long getLength(RTXBLOBData blobData, RTXService service)
      throws Throwable {
    RTXManager mgr = service.getManager();
    ModelService ms = mgr.getModelService();
    String attrId = blobData.getAttributeId();
    String entityId = ms.getEntityId(attrId);
    String dbId = ms.getDatabaseId(entityId);
    Session hbSession = null;
    boolean inTransaction = false;
    try {
      hbSession = getSession(blobData);
      inTransaction = hbSession != null;
      if (hbSession == null) {
        String serviceName = new StringBuffer(String.valueOf(dbId)).append(
            ".hibernate").toString();
        Class serviceClass = hibernateServiceClass;
        if (serviceClass == null) {
          try {
            serviceClass = Class
                .forName("com.cyderex.rtx.db.HibernateService");
          }
          catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
          }
          hibernateServiceClass = serviceClass;
        }
        HibernateService hbService = (HibernateService) mgr.getService(
            serviceName, serviceClass);
        SessionFactory hbSessionFactory = hbService.getSessionFactory();
        hbSession = hbSessionFactory.openSession();
        hbSession.beginTransaction();
      }
      Blob blob = getSQLBlob(blobData, hbSession, service);
      if (blob == null) {
        return -1;
      }
      return blob.length();
    }
    finally {
      if (! inTransaction && hbSession != null) {
        try {
          hbSession.getTransaction().commit();
        }
        catch (Throwable e) {
        }
        try {
          hbSession.close();
        }
        catch (Throwable e) {
        }
      }
    }
  }

  /**
   * Builds a query such as "select A1.data from Doc A1 where (A1.id = :docId and A1.ver = :ver)",
   * with one named parameter per key attribute, each named after the attribute id.
   */
  protected Blob getSQLBlob(RTXBLOBData blobData, Session hbSession,
      RTXService service) throws RTXException {
    // Null data yields null, which callers treat as "no BLOB".
    if (blobData == null) {
      return null;
    }
    ModelService ms = service.getManager().getModelService();
    String attrId = blobData.getAttributeId();
    Map keyValues = blobData.getKeyValues();
    StringBuffer buf = new StringBuffer(new StringBuffer("select A1.").append(
        ms.getBLOBBinaryFieldName(attrId)).toString());
    buf.append(new StringBuffer(" from ").append(
        ms.getAttributeProperty(attrId, "entityName")).append(" A1").toString());
    buf.append(" where (");
    for (Iterator iter = keyValues.keySet().iterator(); iter.hasNext();) {
      String attr = (String) iter.next();
      buf.append(new StringBuffer("A1.").append(
          ms.getAttributeFieldName(attr)).append(" = :").append(attr)
          .toString());
      if (iter.hasNext()) {
        buf.append(" and ");
      }
    }
    buf.append(')');
    service.logDebug(buf.toString());
    Query query = hbSession.createQuery(buf.toString());
    for (Iterator iter = keyValues.keySet().iterator(); iter.hasNext();) {
      String attr = (String) iter.next();
      Class javaClass = ms.getAttributeJavaType(attr);
      // Each key value is turned into a string and then converted to the attribute's Java type;
      // for example, "7" becomes Integer 7 when the attribute type is Integer.
      String value = ObjectUtils.toString(keyValues.get(attr));
      Object typedValue = ConvertUtils.convert(value, javaClass);
      query.setParameter(attr, typedValue);
    }
    List result = query.list();
    if (result == null || result.isEmpty()) {
      service.logDebug("No BLOB retrieved !!");
    }
    else {
      // Only the first row is used; any other rows are ignored.
      Object blob = BeanHelper.asObject(result.get(0));
      if (blob instanceof Blob) {
        return (Blob) blob;
      }
      else {
        service.logDebug(new StringBuffer("The retrieved object is not an instance of java.sql.Blob : '").append(blob).append("'").toString());
      }
    }
    return null;
  }
}
