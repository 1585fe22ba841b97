/*
 * Wraps a DBCP `DelegatingConnection` so that metadata is built over the innermost raw connection,
 * while close only closes the direct delegate and then marks this wrapper closed.
 */
package com.cyderex.rtx.hibernate;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.DelegatingDatabaseMetaData;

public class SafeDelegatingConnection extends DelegatingConnection
{

   public SafeDelegatingConnection(DelegatingConnection delegatingConnection)
   {
      super(delegatingConnection);
   }

   @Override
   public DatabaseMetaData getMetaData() throws SQLException
   {
      checkOpen();
      try
      {
         DelegatingDatabaseMetaData delegatingDatabaseMetaData = new DelegatingDatabaseMetaData(
               this,
               getInnermostDelegate().getMetaData());
         // Takes the new metadata wrapper off this connection's trace list, so the connection does
         // not keep a reference to each one it hands out.
         removeTrace(delegatingDatabaseMetaData);
         return delegatingDatabaseMetaData;
      }
      catch (SQLException e)
      {
         handleException(e);
         return null;
      }
   }

   @Override
   public void close() throws SQLException
   {
      // Clearing the delegate after closing means a second close does nothing more than set the
      // closed flag again.
      if (getDelegate() != null)
      {
         getDelegate().close();
         setDelegate(null);
      }
      _closed = true;
   }

}
