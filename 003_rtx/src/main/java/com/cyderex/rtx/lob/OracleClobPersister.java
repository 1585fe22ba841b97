/*
 * Writes a CLOB bean property in two phases around a Hibernate save. updateField passes bean,
 * field and value to the inherited init and puts an empty CLOB on the bean, from
 * Hibernate.createClob or else from oracle.sql.CLOB.empty_lob() found by reflection.
 * postUpdateField, called once the row has been saved and flushed, reloads the bean and streams
 * the reader's characters into the loaded CLOB, so updateField must run first on the same
 * instance.
 */
package com.cyderex.rtx.lob;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Clob;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.engine.jdbc.WrappedClob;

public class OracleClobPersister extends DefaultClobPersister implements RTXLobPersister {
    /*
     * (non-Javadoc)
     * @see com.cyderex.rtx.RTXLobPersister#updateField(java.lang.Object, java.lang.String, java.lang.Object, org.hibernate.Session, com.cyderex.rtx.RTXService)
     */
    public void updateField(Object bean, String fieldName, Object value, Session session, RTXService service) throws RTXException {
        init(bean, fieldName, value);
        BeanHelper.setBeanProperty(bean, fieldName, getEmptyClob(session), service);
    }

    /*
     * (non-Javadoc)
     * @see com.cyderex.rtx.RTXLobPersister#postUpdateField(org.hibernate.Session, com.cyderex.rtx.RTXService)
     */
    public void postUpdateField(Session session, RTXService service) throws RTXException {
        Reader reader = getReader();
        // A null reader means there is nothing to write, so the row keeps its empty CLOB.
        if (reader == null) {
            return;
        }
        try {
            // Refresh reloads the bean from the database, so the CLOB read next belongs to the
            // saved row rather than the empty placeholder set in updateField.
            session.refresh(bean);
            Object clob = BeanHelper.getBeanProperty(bean, fieldName, service);
            if (clob instanceof WrappedClob) {
                // The character stream is taken from the driver's own CLOB, so Hibernate's wrapper
                // is removed first.
                clob = ((WrappedClob)clob).getWrappedClob();
            }

            Writer writer = (Writer)BeanHelper.getBeanProperty(clob, "characterOutputStream",
                                                               service);
            char[] buffer = new char[2048];
            if (writer != null) {
                int length = -1;
                try {
                    // Copies in chunks of up to 2048 chars: a 5000-char message is written as
                    // 2048, 2048 and 904.
                    while ((length = reader.read(buffer)) != -1)
                        writer.write(buffer, 0, length);
                } catch (Throwable t) {
                    throw new RTXException(t);
                } finally {
                    session.flush();
                    IOUtils.closeQuietly(reader);
                    IOUtils.closeQuietly(writer);
                }
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    private Clob getEmptyClob(Session session) throws RTXException {
        if (session != null) {
            try {
                // On any failure here the reflective Oracle path is tried, and the first failure
                // is reported only if that also fails.
                return Hibernate.createClob((String)null, session);
            } catch (Throwable t1) {
                try {
                    return getEmptyClob();
                } catch (Exception e) {
                    throw new RTXException("Unable to create the empty CLOB", t1);
                }
            }
        }
        return getEmptyClob();
    }

    private Clob getEmptyClob() throws RTXException {
        try {
            // Loading the class by name means the Oracle driver is needed only at run time; a
            // missing class or method surfaces as an RTXException.
            Class oracleCLOB = Class.forName("oracle.sql.CLOB");
            Method emptyLobMethod = oracleCLOB.getMethod("empty_lob", ArrayUtils.EMPTY_CLASS_ARRAY);
            return (Clob)emptyLobMethod.invoke(null, ArrayUtils.EMPTY_OBJECT_ARRAY);
        } catch (Throwable t) {
            throw new RTXException("Unable to invoke 'oracle.sql.Clob.empty_lob()'", t);
        }
    }
}
