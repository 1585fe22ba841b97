/*
 * Runs a Quartz scheduler for the RTX manager and executes the jobs declared in this service's
 * descriptor as chains of operation units. The constructor reads the Job and SessionTrigger
 * elements; initScheduler then builds Quartz properties from a Hibernate database configuration
 * and Property elements, loads the jobs file, removes jobs and triggers the descriptor no longer
 * lists, and starts the scheduler, handing failures to a StartThread that retries start(). The
 * scheduleRuntimeJob variants add one-off or recurring jobs under unique names, which the cancel
 * and get methods take back as job instance ids. executeJob and the session hooks run a job's
 * units one after another, following the link chosen by each unit's result code inside a
 * TransactionHelper.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.NDC;
import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.CascadingClassLoadHelper;
import org.quartz.xml.JobSchedulingDataProcessor;

public class QuartzService
	extends AbstractDBService
	implements RTXUncollectableService {
	public final static String RTX_KEY = "_quartz";
	/**
	 * Quartz group for descriptor jobs and for runtime jobs scheduled by job id; stale-job cleanup
	 * in initScheduler runs only when this is not "DEFAULT".
	 */
	final String jobGroupName;
	private Scheduler scheduler;
	/**
	 * Set in initScheduler's finally block, so a failed start also counts as initialized; only
	 * start() clears it, which is how StartThread gets a new attempt.
	 */
	private boolean schedulerInitialized = false;
	private StartThread startThread;
	/**
	 * Maps each Job element's id attribute to its JobInfo; a later element with the same id
	 * replaces an earlier one.
	 */
	private Map jobInfosByIds;
	/**
	 * Per job id MutableLong counters used by createUniqueJobName, guarded by that method's lock.
	 */
	private Map jobCountsByIds;
	/**
	 * SessionTriggerInfo entries in descriptor order, scanned on every session or login event.
	 */
	private List sessionTriggers;
	public QuartzService(String id, RTXManager mgr, Element descr)
		throws RTXException {
		super(id, mgr, descr);
		// An empty or absent JobGroupName child falls back to Quartz's "DEFAULT" group.
		jobGroupName =
			StringUtils.defaultIfEmpty(
				DescriptorHelper.getChildValue(descr, "JobGroupName", false, this),
				"DEFAULT");
		jobInfosByIds = new HashMap();
		for (Iterator iter = descr.elementIterator("Job"); iter.hasNext();) {
			JobInfo info = new JobInfo((Element)iter.next());
			jobInfosByIds.put(info.id, info);
		}
		jobCountsByIds = new HashMap();
		sessionTriggers = new ArrayList();
		for (Iterator iter = descr.elementIterator("SessionTrigger"); iter.hasNext();) {
			sessionTriggers.add(new SessionTriggerInfo((Element)iter.next()));
		}
	}
	/**
	 * Lazily starts the scheduler on first use; after a failed start this may return null until
	 * StartThread succeeds.
	 */
	public Scheduler getScheduler() throws RTXException {
		initScheduler();
		return scheduler;
	}
	/**
	 * Clearing the flag forces initScheduler to rebuild the scheduler; with no Job elements the
	 * scheduler is left to be created lazily by a later call.
	 */
	public synchronized void start() throws RTXException {
		schedulerInitialized = false;
		List jobs = getDescriptor().elements("Job");
		if (jobs.isEmpty()) {
			return;
		}
		initScheduler();
	}
	/**
	 * Synchronized with start() so only one thread builds the scheduler; the early return makes
	 * repeat calls cheap once the flag is set.
	 */
	private synchronized void initScheduler() throws RTXException {
		if (schedulerInitialized) {
			return;
		}
		try {
			Properties props = new Properties();
			// Database names a HibernateService whose connection settings are copied into Quartz
			// data source keys, e.g. id "main" gives org.quartz.dataSource.main.URL.
			String databaseId = getDescriptor().valueOf("Database");
			if (!databaseId.equals("")) {
				HibernateService hService =
					HibernateService.get(databaseId, this);
				// A configured connection.datasource means a JNDI data source, so the JNDI URL and
				// naming environment are copied; otherwise the JDBC driver settings are copied.
				if (!StringUtils.isEmpty(
					hService.getConfigProperty(
						"connection.datasource"))) {
					copyFromHibernateProperty(
						hService,
						"connection.datasource",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".jndiURL").toString());
					copyFromHibernateProperty(
						hService,
						"hibernate.jndi.java.naming.factory.initial",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".java.naming.factory.initial").toString());
					copyFromHibernateProperty(
						hService,
						"hibernate.jndi.java.naming.provider.url",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".java.naming.provider.url").toString());
					copyFromHibernateProperty(
						hService,
						"hibernate.jndi.java.naming.security.principal",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".java.naming.security.principal").toString());
					copyFromHibernateProperty(
						hService,
						"hibernate.jndi.java.naming.security.credentials",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".java.naming.security.credentials").toString());
				}
				else {
					copyFromHibernateProperty(
						hService,
						"connection.driver_class",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".driver").toString());
					copyFromHibernateProperty(
						hService,
						"connection.url",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".URL").toString());
					copyFromHibernateProperty(
						hService,
						"connection.username",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".user").toString());
					copyFromHibernateProperty(
						hService,
						"connection.password",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".password").toString());
					// connection.pool_size becomes the Quartz maxConnections limit for this data
					// source.
					copyFromHibernateProperty(
						hService,
						"connection.pool_size",
						props,
						new StringBuffer("org.quartz.dataSource.").append(
							databaseId).append(
							".maxConnections").toString());
				}
			}
			// Property elements are applied after the Hibernate values, so a name given here
			// overrides a copied key; missing attributes become empty strings.
			for (Iterator iter = getDescriptor().elementIterator("Property");
				iter.hasNext();
				) {
				Element e = (Element)iter.next();
				props.setProperty(
					e.attributeValue("name", ""),
					e.attributeValue("value", ""));
			}
			if (getLog().isDebugEnabled()) {
				logDebug(
					new StringBuffer("[").append(getId()).append("]").append(
						"Starting Quartz with the following properties:")
						.toString());
				// passwords and credentials are masked in the logged copy
				Properties loggedProps = new Properties();
				// The copy lets the masking below leave the properties handed to Quartz untouched.
				loggedProps.putAll(props);
				for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
					String key = String.valueOf(iter.next());
					if (key.endsWith(".password") || key.endsWith(".credentials")) {
						loggedProps.setProperty(key, "****");
					}
				}
				StringWriter sw = new StringWriter();
				loggedProps.list(new PrintWriter(sw, true));
				logDebug(
					new StringBuffer("[").append(getId()).append("]").append(
						sw.toString()).toString());
			}
			// StdSchedulerFactory reads the whole Quartz configuration from props.
			SchedulerFactory schedulerFactory = new StdSchedulerFactory(props);
			scheduler = schedulerFactory.getScheduler();
			// Places this service in the scheduler context under that key, where running jobs can
			// look it up.
			scheduler.getContext().put("com.cyderex.rtx.QUARTZ_SERVICE", this);
			// Loads and schedules the jobs file before cleanup, so the pass below sees both stored
			// jobs and newly loaded ones.
			processAndScheduleJobs(scheduler);
			if (!"DEFAULT".equals(jobGroupName)) {
				String[] jobNames = scheduler.getJobNames(jobGroupName);
				for (int i = 0; i < jobNames.length; ++i) {
					String jobId = jobNames[i];
					// Runtime job names have the form id_$_n (see createUniqueJobName); the marker
					// must come after at least one character, so "report_$_3" maps back to job id
					// "report".
					boolean runtime =
						jobId != null && jobId.indexOf("_$_") > 0;
					if (runtime) {
						jobId = StringUtils.substringBefore(jobId, "_$_");
					}
					JobInfo jobInfo = (JobInfo)jobInfosByIds.get(jobId);
					// A stored job whose id has no Job element in the descriptor is deleted
					// together with its triggers.
					if (jobInfo == null) {
						scheduler.deleteJob(jobNames[i], jobGroupName);
					}
					else if (!runtime) {
						// For descriptor jobs, triggers whose names are not in the Job element's
						// triggers attribute are unscheduled; runtime jobs keep all their
						// triggers.
						Trigger[] triggers =
							scheduler.getTriggersOfJob(
								jobNames[i],
								jobGroupName);
						for (int j = 0; j < triggers.length; ++j) {
							if (!jobInfo.getTriggerIds().contains(
								triggers[j].getName())) {
								scheduler.unscheduleJob(
									triggers[j].getName(),
									jobGroupName);
							}
						}
					}
				}
			}
			scheduler.start();
		}
		catch (Exception e) {
			// A half-built scheduler is shut down and dropped so later calls do not use it; errors
			// during that shutdown are ignored.
			if (scheduler != null) {
				try {
					scheduler.shutdown();
				}
				catch (Throwable t) {
				}
				scheduler = null;
			}
			// Only one retry thread is created; when StartThread's own start() call fails,
			// startThread is already set and no second thread starts.
			if (startThread == null) {
				startThread = new StartThread(this);
				startThread.start();
			}
			throw new RTXException(e);
		}
		finally {
			schedulerInitialized = true;
		}
	}
	/**
	 * Empty or null Hibernate values are skipped, so Quartz falls back to its own default for that
	 * key.
	 */
	private void copyFromHibernateProperty(
		HibernateService service,
		String propName,
		Properties props,
		String newPropName) {
		String value = service.getConfigProperty(propName);
		if (!StringUtils.isEmpty(value)) {
			props.setProperty(newPropName, value);
		}
	}
	/**
	 * Reads WEB-INF/descr/_quartz.jobs.xml, replaces ${...} placeholders with the manager's
	 * variable properties, and schedules every job it declares; the stream is closed even on
	 * failure.
	 */
	public void processAndScheduleJobs(Scheduler sched) throws Exception {
		InputStream is = null;
		try {
			CascadingClassLoadHelper cch = new CascadingClassLoadHelper();
			cch.initialize();
			// The two false flags turn off XML validation and schema validation of the jobs
			// document.
			JobSchedulingDataProcessor jsdp =
				new JobSchedulingDataProcessor(cch, false, false);
			is = getManager().getResourceStream("WEB-INF/descr/_quartz.jobs.xml");
			String jobs = IOUtils.toString(is);
			StrSubstitutor ss =
				new StrSubstitutor(getManager().getVariableProperties());
			jobs = ss.replace(jobs);
			jsdp.processStream(IOUtils.toInputStream(jobs), "");
			Map scheduledJobs = jsdp.getScheduledJobs();
			// The true flag overwrites jobs and triggers already stored under the same names.
			jsdp.scheduleJobs(scheduledJobs, sched, true);
		}
		finally {
			IOUtils.closeQuietly(is);
		}
	}
	/**
	 * Schedules a new QuartzJob instance for a descriptor job id and returns its generated name,
	 * the id that cancelRuntimeJob, getJobDetail and getTriggers take later; the scheduler must
	 * already be running.
	 */
	public String scheduleRuntimeJob(
		String jobId,
		String cronExpression,
		Map inputParams)
		throws RTXException {
		boolean success = false;
		String jobName = null;
		try {
			JobInfo jobInfo = (JobInfo)jobInfosByIds.get(jobId);
			// Each call gets a fresh name such as "report_$_1", so the same job id can be
			// scheduled many times at once.
			jobName = createUniqueJobName(jobId);
			JobDetail jobDetail =
				new JobDetail(jobName, jobGroupName, QuartzJob.class);
			jobDetail.setDescription(jobInfo.name);
			// Caller parameters go into the job data first, then jobInstanceId is added, so a
			// caller key of that name is overwritten.
			jobDetail.getJobDataMap().putAll(inputParams);
			jobDetail.getJobDataMap().put("jobInstanceId", jobName);
			Trigger trigger = null;
			String triggerName =
				createUniqueTriggerName(jobName, jobGroupName);
			// "NOW" fires once immediately; "IN_15" fires once 15 minutes from now, and a
			// non-numeric suffix parses to 0, firing now.
			if ("NOW".equals(cronExpression)) {
				trigger = new SimpleTrigger(triggerName, jobGroupName);
			}
			else if (cronExpression.startsWith("IN_")) {
				int minutes =
					NumberUtils.toInt(cronExpression.substring("IN_".length()));
				Date nextFireTime =
					DateUtils.addMinutes(new Date(), minutes);
				trigger =
					new SimpleTrigger(triggerName, jobGroupName, nextFireTime);
			}
			else if (cronExpression.startsWith("everyXSeconds")) {
				// The everyX forms skip the prefix plus one separator character, so
				// "everyXSeconds_30" repeats every 30 seconds; an unparseable count becomes 0.
				int seconds =
					NumberUtils.toInt(
						cronExpression.substring("everyXSeconds".length() + 1),
						0);
				trigger = TriggerUtils.makeSecondlyTrigger(seconds);
				trigger.setName(triggerName);
				trigger.setGroup(jobGroupName);
			}
			else if (cronExpression.startsWith("everyXMinutes")) {
				int minutes =
					NumberUtils.toInt(
						cronExpression.substring("everyXMinutes".length() + 1),
						0);
				trigger = TriggerUtils.makeMinutelyTrigger(minutes);
				trigger.setName(triggerName);
				trigger.setGroup(jobGroupName);
			}
			else if (cronExpression.startsWith("everyXHours")) {
				int hours =
					NumberUtils.toInt(
						cronExpression.substring("everyXHours".length() + 1),
						0);
				trigger = TriggerUtils.makeHourlyTrigger(hours);
				trigger.setName(triggerName);
				trigger.setGroup(jobGroupName);
			}
			else {
				// Any other string is taken as a Quartz cron expression, and a malformed one
				// raises ParseException, reported below.
				trigger =
					new CronTrigger(triggerName, jobGroupName, cronExpression);
			}
			trigger.setJobName(jobName);
			trigger.setJobGroup(jobGroupName);
			logDebug(
				new StringBuffer("[").append(getId()).append("]").append(
					"Adding job ").append(jobName).append(
					" to the Quartz scheduler").toString());
			// The job is stored before its trigger so scheduleJob(trigger) can refer to it by
			// name; true replaces a job stored under the same name.
			scheduler.addJob(jobDetail, true);
			// Marks that the job is stored, so a failing scheduleJob below leads to deleting it
			// instead of leaving a job with no trigger.
			success = true;
			logDebug(
				new StringBuffer("[").append(getId()).append("]").append(
					"Scheduling job ").append(jobName).append(
					" using trigger.").append(jobName).append(
					" in the Quartz scheduler").toString());
			scheduler.scheduleJob(trigger);
		}
		catch (ParseException e) {
			throw new RTXException(
				new StringBuffer("Error parsing cron expression: ").append(
					cronExpression).toString(),
				e);
		}
		catch (SchedulerException e) {
			if (success) {
				try {
					scheduler.deleteJob(jobName, jobGroupName);
				}
				catch (SchedulerException e1) {
				}
			}
			throw new RTXException(
				new StringBuffer("Unable to schedule job '").append(
					jobId).append(
					"[").append(jobGroupName).append(
					"]' using cron expression '").append(
					cronExpression).append(
					"'").toString(),
				e);
		}
		return jobName;
	}
	/**
	 * Schedules an arbitrary job class to fire once at fireAt; the job and its trigger share
	 * jobName, and an empty group becomes "DEFAULT".
	 */
	public void scheduleRuntimeJob(
		String jobName,
		Class jobClass,
		Timestamp fireAt,
		String group,
		Map jobParams)
		throws RTXException {
		initScheduler();
		boolean success = false;
		group = StringUtils.defaultIfEmpty(group, "DEFAULT");
		try {
			JobDetail jobDetail = new JobDetail(jobName, group, jobClass);
			jobDetail.setDescription(jobName);
			if (jobParams != null) {
				jobDetail.getJobDataMap().putAll(jobParams);
			}
			jobDetail.getJobDataMap().put("jobInstanceId", jobName);
			// Giving the trigger the job's own name means a second call with the same name and
			// group fails in scheduleJob, after which the job added here is deleted again.
			Trigger trigger = new SimpleTrigger(jobName, group, fireAt);
			trigger.setJobName(jobName);
			trigger.setJobGroup(group);
			logDebug(
				new StringBuffer("[").append(getId()).append("]").append(
					"Adding job ").append(jobName).append(
					" to the Quartz scheduler").toString());
			scheduler.addJob(jobDetail, true);
			success = true;
			logDebug(
				new StringBuffer("[").append(getId()).append("]").append(
					"Scheduling job ").append(jobName).append(
					" using trigger.").append(jobName).append(
					" in the Quartz scheduler").toString());
			scheduler.scheduleJob(trigger);
		}
		catch (SchedulerException e) {
			if (success) {
				try {
					scheduler.deleteJob(jobName, group);
				}
				catch (SchedulerException e1) {
				}
			}
			throw new RTXException(
				new StringBuffer("Unable to schedule job '").append(
					jobName).append(
					"[").append(group).append(
					"]' at the timestamp '").append(
					fireAt).append(
					"'").toString(),
				e);
		}
	}
	/**
	 * Same as the descriptor-job variant but for any job class and group, with names taken as
	 * given rather than made unique; the "IN_" delay form is not recognised here and falls through
	 * to cron parsing.
	 */
	public void scheduleRuntimeJob(
		String jobName,
		Class jobClass,
		String cronExpression,
		String group,
		Map jobParams)
		throws RTXException {
		initScheduler();
		boolean success = false;
		group = StringUtils.defaultIfEmpty(group, "DEFAULT");
		try {
			JobDetail jobDetail = new JobDetail(jobName, group, jobClass);
			jobDetail.setDescription(jobName);
			if (jobParams != null) {
				jobDetail.getJobDataMap().putAll(jobParams);
			}
			jobDetail.getJobDataMap().put("jobInstanceId", jobName);
			Trigger trigger = null;
			if ("NOW".equals(cronExpression)) {
				trigger = new SimpleTrigger(jobName, group);
			}
			else if (cronExpression.startsWith("everyXSeconds")) {
				int seconds =
					NumberUtils.toInt(
						cronExpression.substring("everyXSeconds".length() + 1),
						0);
				trigger = TriggerUtils.makeSecondlyTrigger(seconds);
				trigger.setName(jobName);
				trigger.setGroup(group);
			}
			else if (cronExpression.startsWith("everyXMinutes")) {
				int minutes =
					NumberUtils.toInt(
						cronExpression.substring("everyXMinutes".length() + 1),
						0);
				trigger = TriggerUtils.makeMinutelyTrigger(minutes);
				trigger.setName(jobName);
				trigger.setGroup(group);
			}
			else if (cronExpression.startsWith("everyXHours")) {
				int hours =
					NumberUtils.toInt(
						cronExpression.substring("everyXHours".length() + 1),
						0);
				trigger = TriggerUtils.makeHourlyTrigger(hours);
				trigger.setName(jobName);
				trigger.setGroup(group);
			}
			else {
				trigger = new CronTrigger(jobName, group, cronExpression);
			}
			trigger.setJobName(jobName);
			trigger.setJobGroup(group);
			logDebug(
				new StringBuffer("[").append(getId()).append("]").append(
					"Adding job ").append(jobName).append(
					" to the Quartz scheduler").toString());
			scheduler.addJob(jobDetail, true);
			success = true;
			logDebug(
				new StringBuffer("[").append(getId()).append("]").append(
					"Scheduling job ").append(jobName).append(
					" using trigger.").append(jobName).append(
					" in the Quartz scheduler").toString());
			scheduler.scheduleJob(trigger);
		}
		catch (ParseException e) {
			throw new RTXException(
				new StringBuffer("Error parsing cron expression: ").append(
					cronExpression).toString(),
				e);
		}
		catch (SchedulerException e) {
			if (success) {
				try {
					scheduler.deleteJob(jobName, group);
				}
				catch (SchedulerException e1) {
				}
			}
			throw new RTXException(
				new StringBuffer("Unable to schedule job '").append(
					jobName).append(
					"[").append(group).append(
					"]' using cron expression '").append(
					cronExpression).append(
					"'").toString(),
				e);
		}
	}
	/**
	 * Deleting the job also removes its triggers in Quartz; the id must be a name returned by the
	 * first scheduleRuntimeJob, in this service's group.
	 */
	public void cancelRuntimeJob(String jobInstanceId) throws RTXException {
		initScheduler();
		try {
			scheduler.deleteJob(jobInstanceId, jobGroupName);
		}
		catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}
	/**
	 * Returns null when no job with that instance id exists in this service's group.
	 */
	public JobDetail getJobDetail(String jobInstanceId) throws RTXException {
		initScheduler();
		try {
			return scheduler.getJobDetail(jobInstanceId, jobGroupName);
		}
		catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}
	public Trigger[] getTriggers(String jobInstanceId) throws RTXException {
		initScheduler();
		try {
			return scheduler.getTriggersOfJob(jobInstanceId, jobGroupName);
		}
		catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}
	/**
	 * Variant for jobs scheduled in another group through the class-based scheduleRuntimeJob
	 * methods.
	 */
	public void cancelRuntimeJob(String jobInstanceId, String group)
		throws RTXException {
		initScheduler();
		try {
			scheduler.deleteJob(jobInstanceId, group);
		}
		catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}
	/**
	 * Removes every job in the group, one delete per name; an exception stops the loop and leaves
	 * later jobs in place.
	 */
	public void cancelRuntimeJobs(String group) throws RTXException {
		initScheduler();
		try {
			String[] jobInstanceIds = scheduler.getJobNames(group);
			for (int i = 0; i < jobInstanceIds.length; i++) {
				scheduler.deleteJob(jobInstanceIds[i], group);
			}
		}
		catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}
	/**
	 * Each session hook passes a policy name matched against the policy attribute of the
	 * SessionTrigger elements.
	 */
	public void sessionCreate(Map sessionContext) throws RTXException {
		handleSessionTriggeredJobs("onSessionCreate", sessionContext);
	}
	public void sessionAboutToDestroy(Map sessionContext) throws RTXException {
		handleSessionTriggeredJobs("onSessionDestroy", sessionContext);
	}
	public void userLogin(Map sessionContext) throws RTXException {
		handleSessionTriggeredJobs("onUserLogin", sessionContext);
	}
	public void userAboutToLogout(Map sessionContext) throws RTXException {
		handleSessionTriggeredJobs("onUserLogout", sessionContext);
	}
	/**
	 * Synchronous triggers for the policy all run first, in the caller's thread; only then are
	 * asynchronous ones started, so a failing synchronous job stops the rest by throwing.
	 */
	private void handleSessionTriggeredJobs(String policy, Map sessionContext)
		throws RTXException {
		logDebug(
			new StringBuffer("[").append(getId()).append("]").append(
				"Scheduling session triggered jobs for '").append(
				policy).append(
				"' policy").toString());
		for (Iterator iter = sessionTriggers.iterator(); iter.hasNext();) {
			SessionTriggerInfo sessionTriggerInfo =
				(SessionTriggerInfo)iter.next();
			if (sessionTriggerInfo.synchronous) {
				final JobInfo jobInfo =
					(JobInfo)jobInfosByIds.get(sessionTriggerInfo.jobId);
				if (policy.equals(sessionTriggerInfo.policy)) {
					JobDataMap dataMap = new JobDataMap();
					dataMap.put("sessionContext", sessionContext);
					// doExecuteJob is used directly so the caller's thread-local context is kept;
					// virtual files are left in place.
					doExecuteJob(jobInfo.id, dataMap, false);
				}
			}
		}
		// Each asynchronous trigger gets its own daemon thread, which does not keep the JVM alive;
		// its failures are only logged.
		for (Iterator iter = sessionTriggers.iterator(); iter.hasNext();) {
			SessionTriggerInfo sessionTriggerInfo =
				(SessionTriggerInfo)iter.next();
			if (!sessionTriggerInfo.synchronous
				&& policy.equals(sessionTriggerInfo.policy)) {
				final JobInfo jobInfo =
					(JobInfo)jobInfosByIds.get(sessionTriggerInfo.jobId);
				final JobDataMap dataMap = new JobDataMap();
				dataMap.put("sessionContext", sessionContext);
				Thread t = new Thread() {
					public void run() {
						try {
							// executeJob gives the new thread a fresh thread-local context and
							// session id, which a bare thread would lack.
							executeJob(jobInfo.id, dataMap, false);
						}
						catch (Exception e) {
							logError(
								new StringBuffer(
									"Unable to execute the session triggered job '").append(
									jobInfo.id).append(
									"[").append(
									jobGroupName).append(
									"]'").toString(),
								e);
						}
					}
				};
				t.setDaemon(true);
				t.start();
			}
		}
	}
	/**
	 * Synchronized so two callers cannot take the same counter value for one job id.
	 */
	private synchronized String createUniqueJobName(String jobId)
		throws SchedulerException {
		logDebug(
			new StringBuffer("[").append(getId()).append("]").append(
				"Computing a unique name for the job=").append(
				jobId).toString());
		// The counter starts at 1 and survives between calls, e.g. the first call for "report"
		// returns "report_$_1" and leaves the counter at 2.
		MutableLong c = (MutableLong)jobCountsByIds.get(jobId);
		if (c == null) {
			c = new MutableLong(1);
			jobCountsByIds.put(jobId, c);
		}
		String jobName =
			new StringBuffer(String.valueOf(jobId)).append("_$_").append(
				c.longValue()).toString();
		// Skips names already stored in the scheduler, e.g. jobs persisted from an earlier run: if
		// "report_$_2" exists, the next call returns "report_$_3".
		while (scheduler.getJobDetail(jobName, jobGroupName) != null) {
			c.increment();
			jobName =
				new StringBuffer(String.valueOf(jobId)).append("_$_").append(
					c.longValue()).toString();
		}
		// Moving past the returned value means the next call does not probe a name just handed
		// out.
		c.increment();
		logDebug(
			new StringBuffer("[").append(getId()).append("]").append(
				"Job name=").append(
				jobName).toString());
		return jobName;
	}
	/**
	 * Returns "trigger." plus the suffix when free, otherwise the first free "trigger.x_$_1",
	 * "trigger.x_$_2" and so on.
	 */
	private String createUniqueTriggerName(String suffix, String group)
		throws SchedulerException {
		String triggerName =
			new StringBuffer("trigger.").append(suffix).toString();
		if (scheduler.getTrigger(triggerName, group) == null) {
			return triggerName;
		}

		int count = 1;
		String suffixedTriggerName =
			new StringBuffer(triggerName).append("_$_").append(
				count).toString();
		while (scheduler.getTrigger(suffixedTriggerName, group) != null) {
			++count;
			suffixedTriggerName =
				new StringBuffer(triggerName).append("_$_").append(
					count).toString();
		}
		return suffixedTriggerName;
	}
	/**
	 * Entry point for running a job outside Quartz's timing; virtual files created by the run are
	 * deleted afterwards.
	 */
	public void executeJob(String jobId, JobDataMap dataMap)
		throws RTXException {
		executeJob(jobId, dataMap, true);
	}
	public void executeJob(
		String jobId,
		JobDataMap dataMap,
		boolean removeVirtualFiles)
		throws RTXException {
		// Clearing first drops any values left on this thread, so the job runs with only the
		// values set below.
		ThreadLocalContext.resetValues();
		try {
			// A synthetic session id derived from the job data's hash code identifies the run in
			// thread-local state.
			ThreadLocalContext.setSessionId(
				new StringBuffer("WR_JOB_").append(
					dataMap.hashCode()).toString());
			ThreadLocalContext.pushService(getId());
			ThreadLocalContext.pushService(jobId);
			doExecuteJob(jobId, dataMap, removeVirtualFiles);
		}
		finally {
			// Runs even on failure so the pooled or reused thread does not keep this job's session
			// id or service entries.
			ThreadLocalContext.resetValues();
			ThreadLocalContext.popService();
			ThreadLocalContext.popService();
		}
	}
	/**
	 * Looks up the job, builds a fresh operation context and a session context, runs the start
	 * unit's transaction and parameter steps, then walks the unit chain; any RTXException is
	 * logged, passed to the transaction helper and rethrown.
	 */
	private void doExecuteJob(
		String jobId,
		JobDataMap dataMap,
		boolean removeVirtualFiles)
		throws RTXException {
		// The "WR_JOB" diagnostic context tags every log line of the run; the outer finally pops
		// and removes it.
		NDC.push("WR_JOB");
		try {
			logDebug("Executing job module: " + jobId);
			JobInfo jobInfo = (JobInfo)jobInfosByIds.get(jobId);
			if (jobInfo == null) {
				throw new RTXException(
					"Invalid job identifier: " + jobId);
			}
			
			// Every run gets its own operation context, so nothing leaks between jobs.
			Map operationContext =
				ContextFactory.createNewLocalContext();
			Map sessionContext =
				(Map)dataMap.get("sessionContext");
			// Session-triggered runs pass the real session context; jobs fired by Quartz get a new
			// empty one.
			if (sessionContext == null) {
				sessionContext =
					ContextFactory.createNewSessionContext();
			}
			operationContext.put(
				"com.cyderex.rtx.IN_OPERATION",
				Boolean.TRUE);			
			
			RTXOperationUnitService unitService =
				getInitJobUnitService(jobInfo);
			TransactionHelper transactionHelper = null;
			try {
				operationContext.put(
					"com.cyderex.rtx.IN_OPERATION_MODULE",
					Boolean.TRUE);
				transactionHelper =
					new TransactionHelper(
						operationContext,
						sessionContext,
						getManager());
				// Begins a transaction as required by the start unit's service, with no link id
				// since no link has been followed yet.
				transactionHelper.handleTransactionBeforeExecution(
					null,
					unitService);
				// Job data becomes the bean fed to the start unit's ".params" context service,
				// which fills the initial operation context.
				prepareInitialContext(
					jobInfo,
					dataMap,
					operationContext,
					sessionContext);
				_executeJob(
					jobInfo,
					operationContext,
					sessionContext,
					transactionHelper);
			}
			catch (RTXException e) {
				logError(
					"An error occurred executing operation module",
					e);
				transactionHelper.handleTransactionOnException(e);
				throw e;
			}
			finally {
				// Blobs registered under VIRTUAL_FILES during the run are removed here, including
				// after a failure, unless the caller asked to keep them.
				if (removeVirtualFiles)
					BLOBHelper.deleteVirtualFiles(
					(Set)operationContext.get(
						"com.cyderex.rtx.VIRTUAL_FILES"),
					getLog());
				operationContext.remove(
					"com.cyderex.rtx.IN_OPERATION_MODULE");
			}
			logDebug("Job module " + jobId + " execution done");
		}
		finally {
			NDC.pop();
			NDC.remove();
		}
	}
	/**
	 * Copies the job data map into an ExtendedOperationUnitBean so the start unit's parameter
	 * service reads it like a unit result.
	 */
	private void prepareInitialContext(
		JobInfo jobInfo,
		Map jobDataMap,
		Map localContext,
		Map sessionContext)
		throws RTXException {
		RTXOperationContextService preparationService =
			getInitJobUnitParameterService(jobInfo);
		ExtendedOperationUnitBean unitBean =
			new ExtendedOperationUnitBean();
		if (jobDataMap != null) {
			unitBean.putAll(jobDataMap);
		}
		preparationService.computeNewContext(
			unitBean,
			localContext,
			sessionContext);
	}
	/**
	 * The start unit must be configured on the Job element; without initJobUnit every run fails
	 * here.
	 */
	private RTXOperationUnitService getInitJobUnitService(JobInfo jobInfo)
		throws RTXException {
		if (jobInfo.initJobUnitId == null) {
			throw new RTXException(
				new StringBuffer("Start unit not found for job id=").append(
					jobInfo.id).toString());
		}

		return (RTXOperationUnitService)getManager().getService(
			jobInfo.initJobUnitId);
	}
	/**
	 * Parameter services are registered under the unit id plus ".params", e.g. unit "init" uses
	 * service "init.params".
	 */
	private RTXOperationContextService getInitJobUnitParameterService(
		JobInfo jobInfo)
		throws RTXException {
		if (jobInfo.initJobUnitId == null) {
			throw new RTXException(
				new StringBuffer("Start unit not found for job id=").append(
					jobInfo.id).toString());
		}

		return (RTXOperationContextService)getManager().getService(
			new StringBuffer(String.valueOf(jobInfo.initJobUnitId)).append(
				".params").toString());
	}
	/**
	 * Follows links from the start unit until none is found; each unit's result code picks the
	 * next link, and the web debug adapter is told when the job starts and, even after an error,
	 * when it finishes.
	 */
	private void _executeJob(
		JobInfo jobInfo,
		Map operationContext,
		Map sessionContext,
		TransactionHelper transactionHelper)
		throws RTXException {
		if (jobInfo.initJobUnitId == null) {
			throw new RTXException(
				new StringBuffer("Init job unit not found for job '").append(
					jobInfo).append(
					"'").toString());
		}
		RTXManager manager = getManager();
		WebDebugAdapter webDebugAdapter = WebDebugAdapter.getInstance(manager);
		webDebugAdapter.startedJob(
			jobInfo.id,
			operationContext,
			sessionContext);
		try {
			// The start unit itself is not executed here; the walk begins at its outgoing link for
			// result code "success".
			RTXLinkInfo linkInfo =
				getNextLinkInfo(jobInfo.initJobUnitId, "success");
			while (linkInfo != null) {
				String unitId = linkInfo.getTargetId();
				// The unit id is pushed for the duration of this step and popped in the finally
				// block, keeping the thread-local stack balanced on errors.
				ThreadLocalContext.pushService(unitId);
				try {
					String linkId = linkInfo.getId();
					logDebug(
						new StringBuffer("Executing operation '").append(
							unitId).append(
							"' (link: ").append(
							linkId).append(
							")").toString());
					RTXOperationUnitService unitService =
						manager.getOperationUnitService(unitId);
					RTXOperationContextService preparationService =
						(RTXOperationContextService)manager.getService(
							new StringBuffer(String.valueOf(unitId)).append(
								".params").toString());
					
					// The transaction helper sees the link taken and the unit about to run before
					// its context is prepared.
					transactionHelper.handleTransactionBeforeExecution(linkId, unitService);
					logDebug("Preparing the context before execution of operation: " + unitId);
					
					// precomputeContext fills the operation context with the unit's inputs before
					// execute reads it.
					preparationService.precomputeContext(
						operationContext,
						sessionContext);
					logOperationContext(operationContext);

					logDebug("Executing the operation service for '" + unitId + "'");
					long ts = System.currentTimeMillis();
					Object bean =unitService.execute(operationContext, sessionContext);
					logDebug("(" + (System.currentTimeMillis() - ts) + " ms) Executing");

					// A null bean gives no result code, so there is no way to choose the next link
					// and the run is aborted.
					if (bean == null) {
						RTXException e =new RTXException(
							new StringBuffer("[").append(unitId).append("]").append(
							unitService.getClass()).append(".execute() returned a null bean").toString());
						logError("Unable to determine the next operation unit to execute", e);
						throw e;
					}
					String resultCode = null;					
					// The bean's resultCode property chooses the outgoing link, e.g. "success" or
					// an error code.
					resultCode =(String)BeanHelper.getBeanProperty(bean, "resultCode",this);
					logDebug("Computing the new context after operation '" + getId() + "' execution");
					// Outputs are merged into the context before the resultCode check, so a unit
					// that fails that check still updates the context.
					preparationService.computeNewContext(bean, operationContext, sessionContext);
					logOperationContext(operationContext);
					logDebug("resultCode=" + resultCode);
					if (resultCode == null) {
						RTXException e =new RTXException(
				            new StringBuffer("[").append(unitId).append("]").append(
						    unitService.getClass()).append(".execute() returned a bean with resultCode=null").toString());
						logError("Unable to determine the next operation unit to execute", e);
				 		throw e;
				    }
					// The transaction helper may commit or roll back and can replace the result
					// code used to pick the next link.
					resultCode =transactionHelper.handleTransactionAfterExecution(resultCode,preparationService);
					// A null link ends the loop, which is how a chain finishes normally.
					linkInfo = getNextLinkInfo(unitId, resultCode);
				}
				finally {
					ThreadLocalContext.popService();
				}
			}
		}
		finally {
			webDebugAdapter.finishedJob(jobInfo.id);
		}
	}
	/**
	 * Returns null when the unit has no primary outgoing link for the code or the named link
	 * service is not registered.
	 */
	private RTXLinkInfo getNextLinkInfo(String unitId, String resultCode)
		throws RTXException {
		RTXOperationContextService opHelperSrv =
			getManager().getOperationContextService(unitId);
		String linkId =
			opHelperSrv.getPrimaryOutgoingLink(resultCode);
		if (!StringUtils.isBlank(linkId)
			&& getManager().serviceExists(linkId)) {
			return getManager().getLinkService(linkId).getLinkInfo();
		}
		return null;
	}
	/**
	 * Logs each context entry abbreviated to LOG_ABBREVIATE_WIDTH, only when debug logging is
	 * enabled.
	 */
	private void logOperationContext(Map operationContext) {
		if (getLog().isDebugEnabled()) {
			for (Iterator iter = operationContext.entrySet().iterator();
				iter.hasNext();
				) {
				Map.Entry entry = (Map.Entry)iter.next();
				logDebug(
					new StringBuffer().append(entry.getKey()).append("=").append(
						computeLogMessage(entry.getValue(), RTXConstants.LOG_ABBREVIATE_WIDTH)).toString());
			}
		}
	}
	/**
	 * Stops the retry thread's loop and shuts the scheduler down; shutdown errors are logged, not
	 * thrown.
	 */
	public void dispose() {
		try {
			if (startThread != null) {
				// The retry thread sees the cleared flag only after its current sleep, so it can
				// still call start() once.
				startThread.setRun(false);
			}
			if (scheduler != null) {
				scheduler.shutdown();
				try {
					// The short pause gives Quartz worker threads time to wind down after shutdown
					// returns.
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
				}
			}
		}
		catch (SchedulerException e) {
			logError("Quartz Scheduler failed to shutdown cleanly", e);
		}
	}

	/**
	 * Retries start() in the background after a failed initialization, waiting the configured
	 * interval before each try.
	 */
	private final static class StartThread extends Thread {
		private final static int DEFAULT_INTERVAL = 60000;
		/**
		 * volatile so setRun from dispose is seen by the running loop.
		 */
		private volatile boolean run;
		private int interval;
		final QuartzService quartzService;
		public StartThread(QuartzService quartzService) {
			this.quartzService = quartzService;
			run = true;
			try {
				Properties props =
					quartzService.getManager().getConfigurationProperties();
				// quartzStartCheckInterval is read in milliseconds; a missing or non-numeric value
				// falls back to 60000, one minute.
				interval =
					Integer.parseInt(
						props.getProperty("quartzStartCheckInterval").trim());
			}
			catch (Throwable t) {
				interval = DEFAULT_INTERVAL;
			}
			setPriority(Thread.MIN_PRIORITY);
		}
		public void run() {
			while (run) {
				try {
					// Sleeping first gives the cause of the failed start time to clear before the
					// next attempt.
					Thread.sleep(interval);
					if (run) {
						// run is cleared only after start() returns; a thrown exception skips that
						// line, so the loop tries again after another interval.
						quartzService.start();
						run = false;
					}
				}
				catch (InterruptedException e) {
				}
				catch (Exception e) {
				}
			}
		}
		public void setRun(boolean run) {
			this.run = run;
		}
	}
	/**
	 * Parsed form of one Job element, keyed by id in jobInfosByIds; id and name default to empty
	 * strings.
	 */
	final static class JobInfo {
		final String id;
		private final String name;
		private final String initJobUnitId;
		private final Set triggerIds;
		public JobInfo(Element jobElem) {
			id = jobElem.attributeValue("id", "");
			name = jobElem.attributeValue("name", "");
			// An empty initJobUnit attribute is turned into null so the execution methods report a
			// missing start unit.
			initJobUnitId =
				StringUtils.defaultIfEmpty(
					jobElem.attributeValue("initJobUnit"),
					null);
			// The triggers attribute lists trigger names separated by whitespace, e.g. "t1 t2"
			// gives {t1, t2}; a missing attribute gives an empty set.
			triggerIds = new HashSet(
					Arrays.asList(StringUtils.split(jobElem.attributeValue("triggers", ""))));
		}
		/**
		 * Callers get a read-only view, so the cleanup in initScheduler cannot change the set.
		 */
		public Set getTriggerIds() {
			return SetUtils.unmodifiableSet(triggerIds);
		}
		public String toString() {
			return new StringBuffer(String.valueOf(id)).append("[initJobUnitId:").append(
                   initJobUnitId).append("][triggers:").append(StringUtils.join(triggerIds, " ")).append("]").toString();
		}
	}
	/**
	 * Parsed form of one SessionTrigger element; attributes left out of the element are null.
	 */
	private class SessionTriggerInfo {
		private final String id;
		private final String name;
		private final String jobId;
		private final String policy;
		private final boolean synchronous;
		public SessionTriggerInfo(Element jobElem) {
			id = jobElem.attributeValue("id");
			name = jobElem.attributeValue("name");
			jobId = jobElem.attributeValue("jobId");
			policy = jobElem.attributeValue("policy");
			// Only the exact value "true" makes the trigger synchronous; anything else, including
			// absence, runs it on its own thread.
			synchronous = "true".equals(jobElem.attributeValue("synchronous"));
		}
		public String toString() {
			return new StringBuffer(String.valueOf(name)).append("[").append(id).append("][jobId:").append(
                   jobId).append("][policy:").append(
                   policy).append("][synchronous:").append(
                   synchronous).append("]").toString();
		}
	}
}
