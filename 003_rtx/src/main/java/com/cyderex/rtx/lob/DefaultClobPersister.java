/*
 * Builds a Hibernate Clob from the value's reader and its length, and sets that Clob on the bean
 * property; a null value becomes an empty reader of length 0. All the work happens in updateField,
 * so postUpdateField has nothing left to do.
 */
package com.cyderex.rtx.lob;

import com.cyderex.rtx.RTXClobPersister;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;

import org.hibernate.Hibernate;
import org.hibernate.Session;

public class DefaultClobPersister extends AbstractLobPersister implements
    RTXClobPersister {
  public void updateField(Object bean, String fieldName, Object value,
      Session session, RTXService service) throws RTXException {
    init(bean, fieldName, value);
    Reader reader = getReader();
    if (reader == null) {
      reader = new StringReader("");
    }
    Clob clob = null;
    // A null session creates a detached Clob; otherwise the session's own LOB creation is used.
    if (session == null) {
      clob = Hibernate.createClob(reader, getLength());
    }
    else {
      clob = Hibernate.createClob(reader, getLength(), session);
    }
    BeanHelper.setBeanProperty(bean, fieldName, clob, service);
  }

  public void postUpdateField(Session session, RTXService service)
      throws RTXException {
  }
}
