/*
 * Builds a Quartz scheduler factory configuration from the service's XML descriptor, then creates
 * named Quartz schedulers from it on demand. The constructor can map the connection settings of a
 * Hibernate service onto a Quartz data source keyed by that service's id. It uses JNDI keys when a
 * datasource name is configured and JDBC driver keys otherwise, then lets descriptor Property
 * elements add or override entries. getScheduler uses the resulting factoryProperties as defaults
 * and caches schedulers in Quartz's process-wide SchedulerRepository by instance name.
 */
package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXServiceDataProvider;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.db.HibernateService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Creates and manages an instance for the Quartz scheduler
 */
public final class QuartzJobSchedulerService extends AbstractService implements RTXServiceDataProvider,
    RTXUncollectableService {

  /**
   * Default job scheduler id.
   */
  public static final String DEFAULT = "_job.scheduler";

  /**
   * @return the job scheduler service instance with the given id
   */
  public static QuartzJobSchedulerService get(final String schedulerId, final RTXManager rtx)
      throws RTXException {
    // The cast throws ClassCastException if the service registered under schedulerId is of another
    // type.
    return (QuartzJobSchedulerService) rtx.getService(schedulerId);
  }

  /** The scheduler factory properties */
  public final Properties factoryProperties;

  /**
   * Creates the Quartz scheduler factory properties
   */
  public QuartzJobSchedulerService(final String id, final RTXManager man, final Element descr)
      throws RTXException {
    super(id, man, descr);
    final Properties quartzProps = new Properties();
    // Use always a single datasource
    final String hbId = this.getDescriptor().valueOf("Database");
    // An empty Database value skips data source configuration, leaving only the descriptor's
    // Property entries.
    if (!hbId.equals("")) {
      final HibernateService hbmng = HibernateService.get(hbId, this);
      // The JNDI branch is chosen when connection.datasource is non-empty; for example, hbId
      // "main" yields the key org.quartz.dataSource.main.jndiURL.
      if (!StringUtils.isEmpty(hbmng.getConfigProperty("connection.datasource"))) {
        copyFromHibernateProperty(hbmng, "connection.datasource", quartzProps,
            "org.quartz.dataSource." + hbId + ".jndiURL");
        copyFromHibernateProperty(hbmng, "hibernate.jndi.java.naming.factory.initial", quartzProps,
            "org.quartz.dataSource." + hbId + ".java.naming.factory.initial");
        copyFromHibernateProperty(hbmng, "hibernate.jndi.java.naming.provider.url",
            quartzProps, "org.quartz.dataSource." + hbId + ".java.naming.provider.url");
        copyFromHibernateProperty(hbmng, "hibernate.jndi.java.naming.security.principal", quartzProps,
            "org.quartz.dataSource." + hbId + ".java.naming.security.principal");
        copyFromHibernateProperty(hbmng, "hibernate.jndi.java.naming.security.credentials", quartzProps,
            "org.quartz.dataSource." + hbId + ".java.naming.security.credentials");
      }
      else {
        // Otherwise JDBC settings are copied one by one, and the connection provider class below
        // is set even if some of these settings are empty.
        copyFromHibernateProperty(hbmng, "connection.driver_class", quartzProps,
            "org.quartz.dataSource." + hbId + ".driver");
        copyFromHibernateProperty(hbmng, "connection.url", quartzProps,
            "org.quartz.dataSource." + hbId + ".URL");
        copyFromHibernateProperty(hbmng, "connection.username", quartzProps,
            "org.quartz.dataSource." + hbId + ".user");
        copyFromHibernateProperty(hbmng, "connection.password", quartzProps,
            "org.quartz.dataSource." + hbId + ".password");
        copyFromHibernateProperty(hbmng, "connection.pool_size", quartzProps,
            "org.quartz.dataSource." + hbId + ".maxConnections");
        quartzProps.setProperty("org.quartz.dataSource." + hbId + ".connectionProvider.class",
            QuartzConnectionProvider.class.getName());
      }
    }
    // Descriptor Property elements are applied after the Hibernate mapping, so a Property with the
    // same name replaces a derived value; a missing name attribute stores the value under the
    // empty key.
    for (final Iterator i = this.getDescriptor().elementIterator("Property"); i.hasNext();) {
      final Element e = (Element) i.next();
      quartzProps.setProperty(e.attributeValue("name", ""), e.attributeValue("value", ""));
    }
    if (this.getLog().isDebugEnabled()) {
      logDebug("[" + this.getId() + "]Quartz properties:");
      final StringWriter sw = new StringWriter();
      quartzProps.list(new PrintWriter(sw, true));
      logDebug("[" + this.getId() + "]" + sw.toString());
    }
    this.factoryProperties = quartzProps;
  }

  /**
   * Creates and returns the Scheduler instance.
   * 
   * @return the Scheduler instance
   * @throws RTXException if it's not possible to create the application scheduler
   */
  public Scheduler getScheduler(final String schedulerId) throws RTXException {
    // The instance name is the service id followed directly by schedulerId; for example,
    // "_job.scheduler" with "reports" gives "_job.schedulerreports", and a null or empty
    // schedulerId gives just the id.
    final String instanceName = this.getId() + StringUtils.defaultIfEmpty(schedulerId, "");
    // Double-checked lookup: the unsynchronized read avoids locking once the scheduler exists, and
    // the second lookup inside the lock stops two threads from both creating a scheduler with the
    // same name.
    Scheduler scheduler = SchedulerRepository.getInstance().lookup(instanceName);
    if (scheduler == null) {
      synchronized (SchedulerRepository.getInstance()) {
        scheduler = SchedulerRepository.getInstance().lookup(instanceName);
        if (scheduler == null) {
          try {
            // factoryProperties is passed as defaults rather than modified, so the instance-name
            // override below affects only this scheduler.
            final Properties props = new Properties(this.factoryProperties);
            // Override the properties, maybe defined in the previous
            // configuration
            props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, instanceName);
            // StdSchedulerFactory registers the new scheduler in SchedulerRepository under the
            // instance name, which the lookups above rely on for later calls.
            scheduler = new StdSchedulerFactory(props).getScheduler();
          }
          catch (final Exception ex) {
            // Any failure, including configuration errors, is wrapped so callers see only
            // RTXException.
            throw new RTXException("Unable to create the Quartz scheduler", ex);
          }
        }
      }
    }
    return scheduler;
  }

  /**
   * Copies a Hibernate setting only when it is non-empty, so absent settings leave Quartz defaults
   * in place instead of writing empty values.
   */
  private static void copyFromHibernateProperty(final HibernateService hbmng,
      final String hibernateName, final Properties quartzProps, final String quartzName) {
    final String value = hbmng.getConfigProperty(hibernateName);
    if (!StringUtils.isEmpty(value)) {
      quartzProps.setProperty(quartzName, value);
    }
  }

  /**
   * @see com.cyderex.rtx.core.AbstractService#dispose()
   */
  public void dispose() {
    // Nothing to do
  }
}
