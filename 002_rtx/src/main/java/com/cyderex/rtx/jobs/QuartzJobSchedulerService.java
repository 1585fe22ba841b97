package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ServiceDataProvider;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.datasource.HibernateService;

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
 * Allows to configure the Quartz scheduler framework.
 * Configurable properties are taken from RTX's {@link HibernateService}
 * configuration or from the following service descriptor:
 * 
 * <pre>
 * {@code
 * <JobScheduler id="SAMPLE_SCHEDULER">
 *   <Database>[HIBERNATE_SERVICE_ID]</Database>
 *   <Property name="PROPERTY_NAME" value="PROPERTY_VALUE" />
 *   ...more properties...  
 * </JobScheduler>
 * }
 * </pre>
 * 
 * The <em>Database</em> element is optional. If not present, make sure the JDBCJobStore
 * (either standalone or clustered) is not used by the Quartz scheduler.
 */
public final class QuartzJobSchedulerService
  extends AbstractService
  implements ServiceDataProvider, UncollectableService {
  
  public static final String DEFAULT= "_job.scheduler";

  public final Properties factoryProperties;

  /**
   * Returns App scope scheduler service instance indicated by the scheduler identifier.
   * 
   * @param schedulerId scheduler identifier.
   * @param rtx {@link RTXManager} instance.
   * @return Scheduler scheduler service instance.
   * 
   * @throws RTXException if an error occurs.
   */
  public static QuartzJobSchedulerService get(String schedulerId, RTXManager rtx) throws RTXException {
    // Throws ClassCastException if the service registered under this id is of another type.
    return (QuartzJobSchedulerService)rtx.getService(schedulerId);
  }

  /**
   * Construct a {@link QuartzJobSchedulerService} instance.
   *  
   * @param id service identifier.
   * @param rtx {@link RTXManager} instance.
   * @param descr service descriptor
   * @throws RTXException if an error occurs.
   */
  public QuartzJobSchedulerService(String id, RTXManager rtx, Element descr) throws RTXException {
    super(id, rtx, descr);

    // merge hibernate properties and scheduler specific properties
    Properties properties= new Properties();
    String dbId= getDescriptor().valueOf("Database");
    // valueOf returns "" when there is no Database element. In that case no dataSource properties
    // are added at all.
    if(!dbId.equals("")) {
      HibernateService hbService= (HibernateService)DataSourceService.get(dbId, this);
      // A JNDI datasource and direct connection settings are mutually exclusive. All keys are
      // scoped by dbId, so dbId "db1" gives "org.quartz.dataSource.db1.jndiURL".
      if (!StringUtils.isEmpty(hbService.getConfigProperty(
          "connection.datasource"))) {
        copyFromHibernateProperty(hbService, "connection.datasource", properties,
            //org.quartz.dataSource.myDS.jndiURL = comma separated URLs 
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".jndiURL").toString());
        copyFromHibernateProperty(hbService, "hibernate.jndi.java.naming.factory.initial",
            properties, 
            //org.quartz.dataSource.myDS.java.naming.factory.initial
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".java.naming.factory.initial").toString());
        copyFromHibernateProperty(hbService, "hibernate.jndi.java.naming.provider.url", properties,
            //org.quartz.dataSource.myDS.java.naming.provider.url
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".java.naming.provider.url").toString());
        copyFromHibernateProperty(hbService, "hibernate.jndi.java.naming.security.principal", properties,
            //org.quartz.dataSource.myDS.java.naming.security.principal
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".java.naming.security.principal").toString());
        copyFromHibernateProperty(hbService, "hibernate.jndi.java.naming.security.credentials", properties,
            //org.quartz.dataSource.myDS.java.naming.security.credentials
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
            .append(".java.naming.security.credentials").toString());
      } else {
        //org.quartz.dataSource.myDS.driver
        copyFromHibernateProperty(hbService, "connection.driver_class", properties,
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".driver").toString());
        //org.quartz.dataSource.myDS.URL
        copyFromHibernateProperty(hbService, "connection.url", properties,
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".URL").toString());
        //org.quartz.dataSource.myDS.user
        copyFromHibernateProperty(hbService, "connection.username", properties,
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".user").toString());
        //org.quartz.dataSource.myDS.password
        copyFromHibernateProperty(hbService, "connection.password", properties,
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".password").toString());
        // Pool sizing is copied only in the direct-connection branch, because the JNDI branch
        // leaves pooling to the looked-up datasource.
        copyFromHibernateProperty(hbService, "c3p0.max_size", properties,
            //org.quartz.dataSource.myDS.maxConnections
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".maxConnections").toString());
        copyFromHibernateProperty(hbService, "c3p0.idle_test_period", properties,
            //org.quartz.dataSource.myDS.idleTestPeriod
            new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
              .append(".idleTestPeriod").toString());
        //org.quartz.dataSource.myDS.connectionProvider.class
        properties.setProperty(new StringBuilder().append(StdSchedulerFactory.PROP_DATASOURCE_PREFIX).append(".").append(dbId)
            .append(".connectionProvider.class").toString(), 
            QuartzConnectionProvider.class.getName());
      }
    }
  
    // Copy declared "Property" settings
    for(Iterator<?> i = getDescriptor().elementIterator("Property"); i.hasNext();) {
      // Declared properties are applied after the Hibernate-derived ones, so a Property with the
      // same key overrides them. For duplicate names the last one wins, and a missing name
      // attribute stores the key "".
      Element elem= (Element)i.next();
      properties.setProperty(elem.attributeValue("name", ""),
          elem.attributeValue("value", ""));
    }
    
    // The property listing is built only when debug logging is on, which avoids formatting it on
    // every construction.
    if(getLog().isDebugEnabled()) {
      logDebug("[" + getId() + "]Quartz properties:");
      StringWriter sw= new StringWriter();
      properties.list(new PrintWriter(sw, true));
      logDebug("[" + getId() + "]" + sw.toString());
    }
    factoryProperties= properties;
  }
  
  /**
   * Returns the scheduler instance, optionally specified by its name,
   * creating it if it does not exist yet.
   * 
   * @param name scheduler name.
   * @return {@link Scheduler} instance.
   * 
   * @throws RTXException if an error occurs.
   */
  public Scheduler getScheduler(String name) throws RTXException {
    // scheduler name is prefixed with the service identifier
    String schedulerId= new StringBuilder().append(getId()).append(StringUtils.defaultIfEmpty(name, "")).toString();
    // The name is appended to the service id with no separator. For example, service
    // "SAMPLE_SCHEDULER" and name "Reports" give "SAMPLE_SCHEDULERReports", and a null or empty
    // name gives just the service id.
    Scheduler scheduler= SchedulerRepository.getInstance().lookup(schedulerId);
    // create exclusive scheduler
    if(scheduler == null) {
      // Synchronizing on the shared repository stops two threads from both creating a scheduler
      // with the same name. The lookup is repeated inside the lock because another thread may have
      // registered it after the first check.
      synchronized (SchedulerRepository.getInstance()) {
        scheduler= SchedulerRepository.getInstance().lookup(schedulerId);
        if(scheduler == null) {
          try {
            // factoryProperties only serves as defaults here, so setting the instance name on this
            // wrapper never changes the shared properties used by later calls.
            Properties props= new Properties(factoryProperties);
            props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, schedulerId);
            scheduler= new StdSchedulerFactory(props).getScheduler();
          } catch (Exception e) {
            // Any failure from the factory, checked or unchecked, is reported as an RTXException.
            throw new RTXException("Unable to create the Quartz scheduler", e);
          }  
        }
      }
    }
    return scheduler;
  }

  /**
   * Null or empty Hibernate values are skipped, so the Quartz key stays unset rather than being
   * set to "".
   */
  private static void copyFromHibernateProperty(HibernateService hbService, 
      String hbName, Properties quartzProps, String quartzName) {
    String value= hbService.getConfigProperty(hbName);
    if(!StringUtils.isEmpty(value)) {
      quartzProps.setProperty(quartzName, value);
    }
  }
}
