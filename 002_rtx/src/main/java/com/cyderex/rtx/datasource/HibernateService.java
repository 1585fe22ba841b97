/*
 * Service for a database data source backed by Hibernate. The constructor builds a
 * HibernateDataSource, or a volatile variant whose database reference is kept in the application
 * context or the current session context, depending on the model's duration. It then starts a
 * Derby network server when the connection URL names one. dispose releases the data source and
 * stops that server again, and the other accessors delegate to the data source.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.hibernate.vdb.VolatileDatabaseReference;
import com.cyderex.data.hibernate.vdb.VolatileDatabaseReferenceLocator;
import com.cyderex.data.hibernate.vdb.VolatileHibernateDataSource;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.Duration;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ThreadLocalContext;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

public class HibernateService extends DataSourceService {

	private HibernateDataSource dataSource;

	public HibernateService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		// The model is looked up by this service's own id, matching how DataSourceService.get
		// fetches the service.
		DataSourceModel dataSourceModel = rtx.getModelService().getDomainModel().getDataSourceModel(id);
		try {
			// Any failure while building the data source, errors included, is wrapped in
			// RTXException, and no service is created.
			if (dataSourceModel.getDuration().isVolatile()) {
				this.dataSource = new VolatileHibernateDataSource(dataSourceModel, getVolatileDatabaseReferenceLocator(dataSourceModel));
			} else {
				this.dataSource = new HibernateDataSource(dataSourceModel);
			}
		} catch (Throwable t) {
			throw new RTXException("Unable to initialize the data-source", t);
		}
		// Missing Derby classes raise NoClassDefFoundError, which is ignored; other startup
		// failures are logged and the service is still created.
		try {
			startDatabase(dataSource.getConfig());
		} catch (NoClassDefFoundError e) {
			// derby classes not available
		} catch (Exception e) {
			logError("Unable to start embedded database", e);
		}
	}

	@Override
	public HibernateDataSource getDataSource() {
		return dataSource;
	}

	private VolatileDatabaseReferenceLocator getVolatileDatabaseReferenceLocator(DataSourceModel dataSourceModel) {
		// Only these two volatile durations are handled. The constructor calls this method only
		// for volatile models, and any other volatile duration throws.
		if (Duration.VOLATILE_APPLICATION == dataSourceModel.getDuration()) {
			return new ApplicationVDBRefLocator(getId(), getManager());
		} else if (Duration.VOLATILE_SESSION == dataSourceModel.getDuration()) {
			return new SessionVDBRefLocator(getId());
		} else {
			throw new UnsupportedOperationException("Unsupported volatile duration " + dataSourceModel.getDuration());
		}
	}

	public SessionFactory getSessionFactory() {
		return dataSource.getSessionFactory();
	}

	private void startDatabase(Configuration config) throws Exception {
		String url = config.getProperty("connection.url");
		if (!StringUtils.isEmpty(url) && url.startsWith("jdbc:derby://")) {
			DerbyHelper.startDerby(config);
			// Give the DB network engine time to start
			Thread.sleep(2000);
			// Verify connection
			for (int i = 0; i < 10; i++) {
				try {
					verifyConnection();
					return;
				} catch (Exception e) {
					Thread.sleep(1000);
				}
			}
		} 
	}

	private void stopDatabase(Configuration config) throws Exception {
		String url = config.getProperty("connection.url");
		if (!StringUtils.isEmpty(url) && url.startsWith("jdbc:derby://")) {
			DerbyHelper.stopDerby(config);
		}
	}

	public String getConfigProperty(String propertyName) {
		return dataSource.getConfig().getProperty(propertyName);
	}

	public Dialect getDialect() {
		return dataSource.getDialect();
	}

	public boolean isVolatileDatabase() {
		return dataSource.getDataSourceModel().getDuration().isVolatile();
	}

	@Override
	public void dispose() {
		// The data source is disposed before its server is stopped; exceptions are logged, not
		// thrown.
		try {
			dataSource.dispose();
			stopDatabase(dataSource.getConfig());
		} catch (Exception e) {
			logError("Unable to dispose the Hibernate service " + getId(), e);
		}
	}

	/**
	 * Opening and then closing a session shows that the factory can reach the database; a failure
	 * to close is ignored because the open has already succeeded.
	 */
	public void verifyConnection() throws RTXException {
		Session session = null;
		try {
			SessionFactory sessionFactory = getSessionFactory();
			session = sessionFactory.openSession();
		} catch (Exception e) {
			throw new RTXException("Unable to verify database '" + getId() + "' connection", e);
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Keeps the reference in the application context under the VDB_REF key plus the data-source
	 * id, so one volatile database is shared across the application.
	 */
	private static class ApplicationVDBRefLocator implements VolatileDatabaseReferenceLocator {

		private final String dataSourceId;
		private final RTXManager rtx;
	
		private ApplicationVDBRefLocator(String dataSourceId, RTXManager rtx) {
			this.dataSourceId = dataSourceId;
			this.rtx = rtx;
		}
	
		public VolatileDatabaseReference get() {
			return (VolatileDatabaseReference) rtx.getApplicationContext().get("com.cyderex.data.VDB_REF." + dataSourceId);
		}
	
		public void register(VolatileDatabaseReference vdbRef) {
			rtx.getApplicationContext().set("com.cyderex.data.VDB_REF." + dataSourceId, vdbRef);
		}
	}

	/**
	 * Keeps the reference in the session context of the calling thread, so get and register need
	 * ThreadLocalContext.setSessionContext to have run on that thread; each session gets its own
	 * reference.
	 */
	private static class SessionVDBRefLocator implements VolatileDatabaseReferenceLocator {

		private final String dataSourceId;
	
		private SessionVDBRefLocator(String dataSourceId) {
			this.dataSourceId = dataSourceId;
		}
	
		public VolatileDatabaseReference get() {
			return (VolatileDatabaseReference) ThreadLocalContext.getSessionContext().get("com.cyderex.data.VDB_REF." + dataSourceId);
		}
	
		public void register(VolatileDatabaseReference vdbRef) {
			ThreadLocalContext.getSessionContext().set("com.cyderex.data.VDB_REF." + dataSourceId, vdbRef);
		}
	}

}
