package com.cyderex.rtx.jobs;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

/**
 * Quartz connection provider backed by a c3p0 pool. Quartz populates it through the setters and
 * then calls initialize, which builds the pool.
 */
public class QuartzConnectionProvider implements
		ConnectionProvider {

	public static final String DB_DRIVER = "driver";
	public static final String DB_URL = "URL";
	public static final String DB_USER = "user";
	public static final String DB_PASSWORD = "password";
	public static final String DB_MAX_CONNECTIONS = "maxConnections";
	public static final String DB_VALIDATION_QUERY = "validationQuery";
	public static final int DEFAULT_DB_MAX_CONNECTIONS = 10;
	
	private ComboPooledDataSource datasource;
	
	//Populated by quartz
	private String dbURL;
	private String dbDriver;
	private int maxConnections = DEFAULT_DB_MAX_CONNECTIONS;
	
	//In seconds (i.e. every two hours)
	private int idleTestPeriod = 2*60*60;
	private String dbUser;
	private String dbPassword;
	private String dbValidationQuery;
	
	/**
	 * @param url
	 * 			The database connection URL
	 */
	public void setURL(String url) {
		dbURL = url;
	}

	/**
	 * @param driver
	 * 			The database driver class name
	 */
	public void setDriver(String driver) {
		dbDriver = driver;
	}
	
	/**
	 * @param maxConn
	 * 			The maximum number of connections in the pool
	 */
	public void setMaxConnections(int maxConn) {
		maxConnections = maxConn;
	}
	
	/**
	 * @param period
	 * 			The interval, in seconds, at which idle connections in the pool are tested
	 */
	public void setIdleTestPeriod(int period) {
		idleTestPeriod = period;
	}

	/**
	 * @param user
	 * 			The database user
	 */
	public void setUser(String user) {
		this.dbUser = user;
	}

	/**
	 * @param password
	 * 			The database password
	 */
	public void setPassword(String password) {
		this.dbPassword = password;
	}
	
	/**
	 * @param query
	 * 			The database test query
	 */
	public void setDbValidationQuery(String query) {
		this.dbValidationQuery = query;
	}
	
    /**
     * URL and driver are required and a negative maxConnections is rejected. User, password and
     * validation query may be null.
     */
    private void initializeDataSource() throws SQLException, PropertyVetoException {
		if (dbURL == null)
			throw new SQLException("DBPool could not be created: " + "DB URL cannot be null");
		if (dbDriver == null)
			throw new SQLException("DBPool '" + this.dbURL + "' could not be created: "
					+ "DB driver class name cannot be null!");
		if (maxConnections < 0)
			throw new SQLException("DBPool '" + this.dbURL + "' could not be created: " 
					+ "Max connections must be greater than zero!");

		datasource = new ComboPooledDataSource();
		datasource.setDriverClass(dbDriver);
		datasource.setJdbcUrl(dbURL);
		datasource.setUser(dbUser);
		datasource.setPassword(dbPassword);
		datasource.setMaxPoolSize(maxConnections);
		datasource.setIdleConnectionTestPeriod(idleTestPeriod);
		
		// Without a validation query, c3p0 keeps its own default connection test.
		if (dbValidationQuery!=null){
			datasource.setPreferredTestQuery(dbValidationQuery);
		}
	}
    
    /**
     * Synchronized so that concurrent first calls create only one pool.
     */
    protected synchronized ComboPooledDataSource getDataSource() throws Exception {
		if (datasource == null)
			initializeDataSource();
		return datasource;
	    }
    
    public void initialize() throws SQLException {
		try {
			getDataSource();
		} catch (Exception e) {
			throw new SQLException("Unable to create the quartz connection pool", e);
		}
	}

    public Connection getConnection() throws SQLException {
		try {
			return getDataSource().getConnection();
		} catch (Exception e) {
			// Any failure, missing settings included, reaches Quartz as an SQLException with the
			// cause attached.
			throw new SQLException("Unable to get the quartz connection", e);
		}
	}

	public synchronized void shutdown() throws SQLException {
		// Never creates a pool just to close it.
		if (datasource != null) {
			try {
				getDataSource().close();
			} catch (Exception e) {
				throw new SQLException("Unable to close the data source", e);
			}
		}
	}

}
