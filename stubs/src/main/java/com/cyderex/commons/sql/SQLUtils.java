/*
 * Stand-in for the maker's commons library (com.cyderex.commons.sql.SQLUtils), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.sql;

import java.sql.Connection;

/**
 * JDBC clean-up calls for finally blocks: they accept null and never throw.
 */
public final class SQLUtils {

	private SQLUtils() {
	}

	/**
	 * Closes a result set, statement or connection, ignoring null and any failure.
	 */
	public static void closeQuietly(AutoCloseable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (Exception e) {
				// ignored: the caller is already cleaning up
			}
		}
	}

	/**
	 * Rolls the connection back, ignoring null and any failure.
	 */
	public static void safeRollback(Connection connection) {
		if (connection != null) {
			try {
				connection.rollback();
			} catch (Exception e) {
				// ignored: the caller is already handling an error
			}
		}
	}
}
