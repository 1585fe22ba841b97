/*
 * Saves BLOB fields in two phases: updateField stores an empty BLOB so the row can be inserted or
 * updated, and postUpdateField, called afterwards with the session, refreshes the bean and streams
 * the value into the BLOB read back from the row. The empty BLOB comes from Hibernate when a
 * session is available; otherwise it comes from calling empty_lob on oracle.sql.BLOB by
 * reflection, so the Oracle driver is needed only on that path.
 */
package com.cyderex.rtx.lob;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Blob;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.engine.jdbc.WrappedBlob;

public class OracleBlobPersister extends DefaultBlobPersister implements
    RTXLobPersister {
  public void updateField(Object bean, String fieldName, Object value,
      Session session, RTXService service) throws RTXException {
    init(bean, fieldName, value);
    BeanHelper.setBeanProperty(bean, fieldName, getEmptyBlob(session), service);
  }

  public void postUpdateField(Session session, RTXService service)
      throws RTXException {
    // A null value resets the field to an empty BLOB and updates the bean; this path calls the
    // session directly, so the session must not be null.
    InputStream inStream = getInputStream();
    if (inStream == null) {
      BeanHelper.setBeanProperty(bean, fieldName, getEmptyBlob(session),
          service);
      session.update(bean);
      return;
    }
    try {
      // The refresh reloads the row, so the property holds the BLOB read from the database rather
      // than the placeholder set in updateField.
      session.refresh(bean);
      Object blob = BeanHelper.getBeanProperty(bean, fieldName, service);
      // Hibernate's wrapper is removed so that the driver's own BLOB object is the one asked for
      // binaryOutputStream.
      if (blob instanceof WrappedBlob) {
        blob = ((WrappedBlob) blob).getWrappedBlob();
      }
      // binaryOutputStream is read as a bean property, that is, through a getBinaryOutputStream
      // method on the BLOB object.
      OutputStream outStream = (OutputStream) BeanHelper.getBeanProperty(blob,
          "binaryOutputStream", service);
      byte[] buffer = new byte[2048];
      // If no output stream is obtained, nothing is written.
      if (outStream != null) {
        int length = - 1;
        try {
          while ((length = inStream.read(buffer)) != - 1) {
            outStream.write(buffer, 0, length);
          }
        }
        catch (Throwable e) {
          throw new RTXException(e);
        }
        finally {
          // The flush runs even after a failed copy, before both streams are closed.
          session.flush();
          IOUtils.closeQuietly(outStream);
          IOUtils.closeQuietly(inStream);
        }
      }
    }
    finally {
      IOUtils.closeQuietly(inStream);
    }
  }

  private Blob getEmptyBlob(Session session) throws RTXException {
    if (session != null) {
      try {
        return Hibernate.createBlob(null, session);
      }
      catch (Throwable e) {
        try {
          return getEmptyBlob();
        }
        catch (Exception e1) {
          throw new RTXException("Unable to create the empty BLOB", e);
        }
      }
    }
    else {
      return getEmptyBlob();
    }
  }

  private Blob getEmptyBlob() throws RTXException {
    try {
      // Loads oracle.sql.BLOB by name at run time and calls its static no-argument empty_lob; any
      // failure, including a missing driver class, becomes an RTXException.
      Class oracleBLOB = Class.forName("oracle.sql.BLOB");
      Method emptyLobMethod = oracleBLOB.getMethod("empty_lob",
          ArrayUtils.EMPTY_CLASS_ARRAY);
      return (Blob) emptyLobMethod.invoke(null, ArrayUtils.EMPTY_OBJECT_ARRAY);
    }
    catch (Throwable e) {
      throw new RTXException("Unable to invoke 'oracle.sql.Blob.empty_lob()'");
    }
  }
}
