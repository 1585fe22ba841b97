/*
 * Converts a bean's new LOB value into the stream, reader and length that Hibernate LOB factories
 * expect, and holds the bean, field name and value a persister is working on. Subclasses call init
 * at the start of their updateField and then use these helpers; the four-argument updateField
 * passes a null session, so each subclass decides between session-bound and detached LOB creation.
 * streamSet collects streams opened during an update so that closeStreams can release them all
 * later in one pass. getSession lets readers reuse a Hibernate session only when the data's
 * transaction is a DBTransaction whose Hibernate transaction is active.
 */
package com.cyderex.rtx.lob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.DBTransaction;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;

public abstract class AbstractLobPersister implements RTXLobPersister {
  protected String fieldName;
  protected Object bean;
  protected Object value;
  /**
   * Streams added by subclasses stay open until closeStreams runs; only InputStream instances may
   * be added, because closeStreams casts each element.
   */
  protected Set streamSet = new HashSet();

  /**
   * Must run before getInputStream, getReader or getLength, because all three read the stored
   * value.
   */
  protected final void init(Object bean, String fieldName, Object value) {
    this.fieldName = fieldName;
    this.bean = bean;
    this.value = value;
  }

  public void updateField(Object bean, String fieldName, Object value,
      Session session, RTXService service) throws RTXException {
  }

  public final void updateField(Object bean, String fieldName, Object value,
      RTXService service) throws RTXException {
    updateField(bean, fieldName, value, null, service);
  }

  public abstract void postUpdateField(Session session, RTXService service)
      throws RTXException;

  public void closeStreams() {
    for (Iterator iter = streamSet.iterator(); iter.hasNext();) {
      InputStream inStream = (InputStream) iter.next();
      IOUtils.closeQuietly(inStream);
    }
    // Clearing the set after closing lets the same persister be reused without closing any stream
    // twice.
    streamSet.clear();
  }

  protected InputStream getInputStream() throws RTXException {
    if (value == null) {
      return null;
    }
    if (value instanceof RTXBLOBData) {
      // A new file stream is opened on each call, so the caller owns it and must close it.
      return ((RTXBLOBData) value).openFileInputStream();
    }
    else {
      // Any other value is stored as its toString text; for example, the Integer 42 becomes the
      // bytes of "42".
      return IOUtils.toInputStream(value.toString());
    }
  }

  protected Reader getReader() throws RTXException {
    if (value == null) {
      return null;
    }
    if (value instanceof RTXBLOBData) {
      return new InputStreamReader(((RTXBLOBData) value)
          .openFileInputStream());
    }
    else {
      return new StringReader(value.toString());
    }
  }

  protected int getLength() throws RTXException {
    if (value instanceof RTXBLOBData) {
      // Negative lengths are clamped to 0, and the cast truncates lengths beyond int range.
      return (int) Math.max(0L, ((RTXBLOBData) value).getLength());
    }
    else {
      String stringValue = BeanHelper.asString(value);
      // A null value yields 0, which matches the empty stream or reader that subclasses substitute
      // for it.
      return stringValue != null ? stringValue.length() : 0;
    }
  }

  protected Session getSession(RTXBLOBData blobData) {
    RTXTransaction transaction = blobData.getTransaction();
    // If any piece is missing (a non-DB transaction, no session, or no active Hibernate
    // transaction), the method returns null, and callers then open their own session.
    if (! (transaction instanceof DBTransaction)) {
      return null;
    }
    DBTransaction dbTransaction = (DBTransaction) transaction;
    Session session = dbTransaction.getSession();
    if (session == null) {
      return null;
    }
    Transaction hbTransaction = session.getTransaction();
    if (hbTransaction == null || !hbTransaction.isActive()) {
      return null;
    }
    return session;
  }
}
