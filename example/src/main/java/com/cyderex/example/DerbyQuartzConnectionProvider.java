package com.cyderex.example;

import com.cyderex.rtx.jobs.QuartzConnectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;

/**
 * The example's Quartz connection pool (descr/_job.scheduler.descr): the runtime's c3p0 pool,
 * which on its start creates the tables of the Quartz job store in the database, when QRTZ_LOCKS
 * is missing, with the Derby script that Quartz ships (its comment lines dropped, its statements
 * split at ';').
 */
public class DerbyQuartzConnectionProvider extends QuartzConnectionProvider {

	public static final String TABLES_SCRIPT = "org/quartz/impl/jdbcjobstore/tables_derby.sql";

	public void initialize() throws SQLException {
		super.initialize();
		Connection connection = getConnection();
		try {
			if (connection.getMetaData().getTables(null, null, "QRTZ_LOCKS", null).next())
				return;
			InputStream in = QuartzConnectionProvider.class.getClassLoader().getResourceAsStream(TABLES_SCRIPT);
			String script = IOUtils.toString(in, "UTF-8").replaceAll("(?m)^\\s*--.*$", "");
			in.close();
			Statement statement = connection.createStatement();
			for (String sql : script.split(";")) {
				if (sql.trim().length() > 0)
					statement.execute(sql);
			}
			statement.close();
		} catch (IOException e) {
			throw new SQLException("Unable to read " + TABLES_SCRIPT, e);
		} finally {
			connection.close();
		}
	}
}
