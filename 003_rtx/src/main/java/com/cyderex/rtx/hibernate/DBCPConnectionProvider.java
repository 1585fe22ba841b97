package com.cyderex.rtx.hibernate;

import com.cyderex.rtx.RTXException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.BasicDataSourceFactory;
import org.apache.commons.dbcp.DelegatingConnection;
import org.hibernate.HibernateException;
import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.util.PropertiesHelper;

/**
 * Hands out DBCP pooled connections: Hibernate connection provider (connection.provider_class)
 * over the hibernate.connection.* settings. A volatile database (cyderex.database.duration
 * "volatile") takes its connections from the VolatileDatabaseProvider of the database named by
 * the session factory name, e.g. &lt;session-factory name="vdb"&gt; in vdb.hibernate.cfg.xml.
 */
public class DBCPConnectionProvider implements ConnectionProvider {

	private final Properties dbcpProperties = new Properties();
	private BasicDataSource dataSource;
	private String dbId;

	public void configure(Properties props) throws HibernateException {
		String[] names = { Environment.DRIVER, "driverClassName", Environment.URL, "url", Environment.USER, "username", Environment.PASS, "password" };
		for (int i = 0; i < names.length; i += 2) {
			if (props.getProperty(names[i]) != null) {
				dbcpProperties.setProperty(names[i + 1], props.getProperty(names[i]));
			}
		}
		dbcpProperties.setProperty("defaultAutoCommit", String.valueOf(PropertiesHelper.getBoolean(Environment.AUTOCOMMIT, props)));
		if ("volatile".equals(props.getProperty("cyderex.database.duration"))) {
			dbId = props.getProperty(Environment.SESSION_FACTORY_NAME);
			return;
		}
		try {
			dataSource = (BasicDataSource) BasicDataSourceFactory.createDataSource(dbcpProperties);
		} catch (Exception e) {
			throw new HibernateException("Unable to create the DBCP data source", e);
		}
	}

	public Connection getConnection() throws SQLException {
		if (dataSource != null) {
			return getSafeConnection(dataSource);
		}
		try {
			// the instance of the application, or of the current session in session scope
			return VolatileDatabaseProvider.get(dbId).getInstance().getConnection(dbcpProperties);
		} catch (RTXException e) {
			throw new SQLException("Unable to locate the volatile database '" + dbId + "'", e);
		}
	}

	public void closeConnection(Connection conn) throws SQLException {
		conn.close();
	}

	public void close() throws HibernateException {
		try {
			if (dataSource != null) {
				dataSource.close();
			}
		} catch (SQLException e) {
			throw new HibernateException(e);
		}
	}

	public boolean supportsAggressiveRelease() {
		return false;
	}

	/**
	 * A pooled connection wrapped in a SafeDelegatingConnection: closing it twice returns it to
	 * the pool once, and its metadata does not keep a reference to it.
	 */
	public static Connection getSafeConnection(BasicDataSource dataSource) throws SQLException {
		return new SafeDelegatingConnection((DelegatingConnection) dataSource.getConnection());
	}
}
