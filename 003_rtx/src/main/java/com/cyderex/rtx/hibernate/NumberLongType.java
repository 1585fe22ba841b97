/*
 * Binds any `Number` value, not only `Long`, to a statement parameter by converting it with
 * `longValue()`.
 */
package com.cyderex.rtx.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.type.LongType;

public class NumberLongType extends LongType
{

   private static final long serialVersionUID = 1L;

   @Override
   public void set(PreparedStatement st, Object value, int index) throws SQLException
   {
      st.setLong(index, ((Number) value).longValue());
   }

}
