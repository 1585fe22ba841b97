/*
 * Hibernate string type that keeps column values passed through DESUnicodeCryptUtils: set encrypts
 * the property value before the parent StringType binds it, and get decrypts what the parent reads
 * back.
 */
package com.cyderex.rtx.hibernate;

import com.cyderex.rtx.core.DESUnicodeCryptUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.type.StringType;

public class DESUnicodeStringType extends StringType {

	
	private static final long serialVersionUID = 6924361984909953945L;

	@Override
	public Object get(ResultSet rs, String name) throws SQLException {
		String encryptedString = (String) super.get(rs, name);
		return DESUnicodeCryptUtils.decrypt(encryptedString);
	}
	@Override
	public void set(PreparedStatement st, Object value, int index)
			throws SQLException {
		// The value is cast to String, so a property of another type fails here.
		String encryptedString = DESUnicodeCryptUtils.encrypt((String) value);
		super.set(st, encryptedString, index);
	}

}
