/*
 * Stores a CLOB value as a plain string property instead of a LOB. Every occurrence of "CLOB" is
 * removed from the field name; for example, "bodyCLOB" becomes "body", and the value's string form
 * is set on that field.
 */
package com.cyderex.rtx.lob;

import com.cyderex.rtx.RTXClobPersister;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class FakeClobPersister extends AbstractLobPersister implements
    RTXClobPersister {
  public void updateField(Object bean, String fieldName, Object value,
      Session session, RTXService service) throws RTXException {
    // The stripped name is what init records, so later uses of fieldName refer to the plain string
    // property.
    fieldName = StringUtils.remove(fieldName, "CLOB");
    init(bean, fieldName, value);
    BeanHelper.setBeanProperty(bean, fieldName, BeanHelper.asString(value),
        service);
  }

  public void postUpdateField(Session session, RTXService service)
      throws RTXException {
  }
}
