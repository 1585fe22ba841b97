package com.cyderex.rtx.hibernate;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.DelegatingConnection;

/**
 * Hands out DBCP pooled connections.
 */
public class DBCPConnectionProvider {

	/**
	 * A pooled connection wrapped in a SafeDelegatingConnection: closing it twice returns it to
	 * the pool once, and its metadata does not keep a reference to it.
	 */
	public static Connection getSafeConnection(BasicDataSource dataSource) throws SQLException {
		return new SafeDelegatingConnection((DelegatingConnection) dataSource.getConnection());
	}
}
