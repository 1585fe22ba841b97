package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Startable;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.io.InputStream;
import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang.time.DateUtils;
import org.dom4j.Element;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.CascadingClassLoadHelper;
import org.quartz.xml.XMLSchedulingDataProcessor;

/**
 * The Quartz job manager service. This manager takes care of loading schedulers
 * needed for jobs, of scheduling and cancelling run-time jobs and of starting
 * session-triggered jobs.
 * 
 */
public class QuartzJobManagerService extends AbstractService implements
		JobManagerService, UncollectableService, Startable {

	/**
	 * Counts total attempts at processing a scheduler descriptor, not extra retries after the
	 * first.
	 */
	private static final int MAX_RETRY_COUNT = 5;

	private Map<String, Scheduler> schedulers;
	private final String defGroupName;
	private volatile boolean schedulersInitialized = false;
	private StartThread startThread;
	private Map<String, JobService> jobServices;
	private Map<String, MutableLong> jobCounters;
	private Map<Triggers.SessionTrigger, JobService> sessionTriggers;
	private JobServiceExecutor jobExecutor;

	/**
	 * Collects the job services referenced by the descriptor and their
	 * session triggers.
	 * 
	 * @param config
	 *            the service descriptor containing the <code>Job</code>
	 *            references
	 */
	public QuartzJobManagerService(String id, RTXManager parent, Element config)
			throws RTXException {
		super(id, parent, config);
		// A missing or empty GroupName falls back to "DEFAULT", which also switches off the group
		// cleanup in initScheduler.
		this.defGroupName = StringUtils.defaultIfEmpty(
				DescriptorHelper.getChildValue(config, "GroupName", false,
						this), "DEFAULT");
		this.schedulers = new HashMap<String, Scheduler>();
		Map<String, JobService> tempJobServicesByIds = new HashMap<String, JobService>();
		Map<Triggers.SessionTrigger, JobService> tempSessionTriggers = new HashMap<Triggers.SessionTrigger, JobService>();
		for (Iterator<?> iterator = config.selectNodes("Job").iterator(); iterator
				.hasNext();) {
			Element jobRef = (Element) iterator.next();
			// A reference that cannot be resolved or is not a JobService aborts construction,
			// naming the job in the message.
			try {
				JobService jobService = (JobService) parent.getService(jobRef
						.valueOf("@id"));
				tempJobServicesByIds.put(jobService.getId(), jobService);
				for (Triggers.SessionTrigger st : jobService.getSessionTriggers()) {
					tempSessionTriggers.put(st, jobService);
				}
			} catch (Exception e) {
				throw new RTXException("Unable to locate service for job "
						+ jobRef.valueOf("@name") + "[id:"
						+ jobRef.valueOf("@id") + "]", e);
			}
		}
		// Both maps are read-only after construction. jobServices is keyed by each service's own
		// id, and an equal session trigger met twice keeps the later job service.
		this.jobServices = Collections.unmodifiableMap(tempJobServicesByIds);
		this.sessionTriggers = Collections
				.unmodifiableMap(tempSessionTriggers);
		this.jobCounters = new HashMap<String, MutableLong>();
		this.jobExecutor = new JobServiceExecutor(this);
	}

	/**
	 * Gets the default group of jobs. Default group is used when scheduling run
	 * time jobs.
	 * 
	 * @return the default jobs group name
	 */
	public String getDefaultGroupName() {
		return this.defGroupName;
	}

	/**
	 * Returns the job service with the given identifier.
	 * 
	 * @param id
	 *            the job identifier
	 * @return the job service
	 */
	public JobService getJobService(String id) {
		// An unknown id raises InvalidParameterException instead of returning null.
		if (!this.jobServices.containsKey(id))
			throw new InvalidParameterException("Invalid job identifier '" + id
					+ "'");
		return this.jobServices.get(id);
	}

	/**
	 * Gets all the schedulers used by this manager service.
	 * 
	 * @return a list of schedulers
	 * @throws RTXException
	 */
	public List<Scheduler> getSchedulers() throws RTXException {
		initSchedulers();
		// Returns a read-only snapshot, so later changes to the map are not reflected.
		List<Scheduler> schedulerList = new ArrayList<Scheduler>();
		schedulerList.addAll(this.schedulers.values());
		return Collections.unmodifiableList(schedulerList);
	}

	/**
	 * Starts all the used schedulers.
	 */
	public void start() throws RTXException {
		try {
			initSchedulers();

			for (Map.Entry<String, Scheduler> entry : schedulers.entrySet()) {
				Scheduler scheduler = entry.getValue();
				// Schedulers that are already running are left alone, so a retry only starts the
				// ones that failed before.
				if (scheduler != null && !scheduler.isStarted())
					try {
						scheduler.start();
					} catch (Exception e) {
						try {
							scheduler.shutdown();
						} catch (Throwable t) {
							// no op...
						}
						throw new RTXException(
								"Unable to start scheduler '" + entry.getKey()
										+ "'", e);
					}
			}
		} catch (Exception e) {
			// Any failure, including a failed init, starts one background retry thread. Later
			// failures, including those raised from inside that thread, never create a second one.
			if (this.startThread == null) {
				this.startThread = new StartThread();
				this.startThread.start();
			}
			throw new RTXException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Scheduler initialization
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Retrieves the schedulers and initializes existing jobs for the used
	 * schedulers.
	 * 
	 * @throws RTXException
	 */
	private void initSchedulers() throws RTXException {
		// The volatile flag is set only after doInitSchedulers succeeds. A failed init leaves it
		// false, so the next call tries again.
		if (!this.schedulersInitialized) {
			synchronized (this) {
				if (!this.schedulersInitialized) {
					doInitSchedulers();
					this.schedulersInitialized = true;
				}
			}
		}
	}

	/**
	 * Performs the init for the schedulers.
	 * 
	 * @throws RTXException
	 *             if the schedulers cannot be retrieved from the schedulers
	 *             services or if the schedulers initialization fails.
	 */
	private void doInitSchedulers() throws RTXException {
		String modelId = getManager().getModelService().getModelId();
		// Several job services naming the same scheduler id share one scheduler, and only
		// schedulers not yet in the map are initialized.
		Set<String> schedulersToInitialize = new HashSet<String>();
		for (JobService jobService : this.jobServices.values()) {
			if (schedulers.containsKey(jobService.getSchedulerId()))
				continue;
			schedulersToInitialize.add(jobService.getSchedulerId());
			QuartzJobSchedulerService schedulerService = QuartzJobSchedulerService
					.get(jobService.getSchedulerId(), getManager());
			schedulers.put(jobService.getSchedulerId(),
					schedulerService.getScheduler(modelId));
		}
		// "_job.scheduler" is always added; it holds the jobs scheduled by class rather than by
		// job service.
		if (!schedulers.containsKey("_job.scheduler")) {
			QuartzJobSchedulerService schedulerService = QuartzJobSchedulerService
					.get("_job.scheduler", getManager());
			schedulers.put("_job.scheduler", schedulerService.getScheduler(modelId));
			schedulersToInitialize.add("_job.scheduler");
		}
		Set<String> initializedSchedulers = new HashSet<String>();
		for (String schedulerId : schedulersToInitialize) {
			Scheduler scheduler = schedulers.get(schedulerId);
			if (scheduler != null) {
				try {
					initScheduler(schedulerId, scheduler);
					initializedSchedulers.add(schedulerId);
				} catch (Exception e) {
					try {
						scheduler.shutdown();
					} catch (Throwable t) {
						// do nothing just try to wipe clean
					}
					schedulers.remove(schedulerId);
					schedulersToInitialize.removeAll(initializedSchedulers);
					schedulers.keySet().removeAll(schedulersToInitialize);
					throw new RTXException("Unable to init scheduler '"
							+ schedulerId + "'", e);
				}
			}
		}
	}

	/**
	 * Initializes a scheduler, applying to it the scheduler context and
	 * loading the configured jobs.
	 * 
	 * @throws Exception
	 *             in case of jobs loading failure
	 */
	private void initScheduler(String schedulerId, Scheduler scheduler)
			throws Exception {
		// put the executor inside the system scheduler context and a
		// self reference to the scheduler manager
		scheduler.getContext().put(
				"com.cyderex.rtx.JOB_SERVICE_EXECUTOR", jobExecutor);

		scheduler.getContext().put("_job.manager", this);

		// The helper must be initialized before the processor uses it to load job classes.
		CascadingClassLoadHelper classLoaderHelper = new CascadingClassLoadHelper();
		classLoaderHelper.initialize();
		XMLSchedulingDataProcessor processor = new XMLSchedulingDataProcessor(
				classLoaderHelper);

		InputStream input = null;
		try {
			// lookup for a scheduler descriptor (fixed location based on
			// scheduler ID)
			input = getManager().getResourceStream(
					"WEB-INF/descr/" + schedulerId + ".xml");
			// run it through scheduling process
			if (input != null) {
				// parse jobs data by hand in order to resolve properties
				String content = IOUtils.toString(input);
				Properties props = new Properties();
				// Configuration variables feed ${NAME} placeholders in the descriptor. GROUP_NAME
				// falls back to the configured default group unless a variable already supplies
				// it.
				Map<?, ?> vars = getManager().getConfiguration()
						.getVariables();
				for (Iterator<?> iterator = vars.keySet().iterator(); iterator
						.hasNext();) {
					String key = BeanHelper.asString(iterator.next());
					props.setProperty(key, BeanHelper.asString(vars.get(key)));
				}
				if (!props.containsKey("GROUP_NAME"))
					props.setProperty("GROUP_NAME", this.defGroupName);
				StrSubstitutor sub = new StrSubstitutor(props);
				content = sub.replace(content);
				
				// schedule jobs from descriptor, retrying up to 5 times when
				// the trigger's job is not found (cluster race condition)
				boolean jobsScheduled = false;
				int retry = 0;
				JobPersistenceException exc = null;
				// At most MAX_RETRY_COUNT attempts are made, and only the "trigger does not exist"
				// persistence error is retried. Each failure sleeps 100 ms, so five failures cost
				// about 0.5 s before the last exception is rethrown.
				while(!jobsScheduled && retry < MAX_RETRY_COUNT) {
					try {
						// A fresh stream is built from the substituted text on every attempt,
						// because a failed attempt has already consumed the previous one.
						processor.processStreamAndScheduleJobs(IOUtils
								.toInputStream(content), schedulerId + ".xml",
								scheduler);
						jobsScheduled = true;
					} catch (JobPersistenceException e) {
						// workaround to avoid a race condition when multiple 
						// nodes in the cluster are scheduling/re-scheduling jobs...
						if(StringUtils.defaultString(e.getMessage()).indexOf("referenced by the trigger does not exist") != -1) {
							logDebug("Starting scheduler failed because the trigger does not exist. This is likely due to a race condition between multiple instances in the cluster.  Will try to reschedule jobs instead.");  
							exc = e;
							retry++;
							Thread.sleep(100);
						} else {
							throw e;
						}
					}
				}
				// exc stays null only if MAX_RETRY_COUNT allows no attempt at all.
				if(!jobsScheduled) {
					if(exc == null)
						throw new RTXException("No jobs has been scheduled");
					throw exc;
				}
				
			}
		} finally {
			// closeQuietly also accepts a null stream, which covers the case where no descriptor
			// was found.
			IOUtils.closeQuietly(input);
		}

		// cleanup jobs associated with the default group if no longer
		// configured...
		if (!"DEFAULT".equals(defGroupName)) {
			// Only runs when a custom group is configured. Jobs in that group are checked against
			// the configured job services, so a service that was removed from the descriptor also
			// loses its persisted jobs.
			for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(defGroupName))) {
				String jobName = jobKey.getName();
				// A name holding "_$_" after its first character comes from createUniqueJobName,
				// and the part before it is the job service id. For example, "mailJob_$_3"
				// resolves to the service "mailJob".
				boolean manuallyScheduled = jobName != null
						&& jobName.indexOf("_$_") > 0;
				if (manuallyScheduled)
					jobName = StringUtils.substringBefore(jobName, "_$_");
				JobService jobService = this.jobServices
						.get(jobName);
				if (jobService == null) {
					scheduler.deleteJob(jobKey);
				} else {
					// Only descriptor jobs have their triggers pruned. A trigger whose name is not
					// among the service's simple trigger ids is unscheduled, while jobs scheduled
					// at run time keep every trigger.
					if (!manuallyScheduled) {
						// maybe trigger has been changed
						Set<String> triggerIds = new HashSet<String>();
						for (Triggers.SimpleTrigger trigger : jobService
								.getSimpleTriggers())
							triggerIds.add(trigger.id);
						for (Trigger trigger : scheduler.getTriggersOfJob(jobKey)) {
							if (!triggerIds.contains(trigger.getKey().getName())) {
								scheduler.unscheduleJob(trigger.getKey());
							}
						}
					}
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Run-time triggered job management
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds a run-time job to the scheduler of the job service.
	 * 
	 * @param jobId
	 *            the job id
	 * @param expression
	 *            the cron expression that models the job scheduling
	 * @return a job id made using the group name and name
	 * @throws RTXException
	 *             in case of scheduling failure
	 */
	public String scheduleRuntimeJob(String jobId, String expression,
			Map parameters) throws RTXException {
		// Uses the schedulers filled by initSchedulers; a job whose scheduler is missing fails in
		// createUniqueJobName with RTXException.
		JobService jobService = this.jobServices.get(jobId);
		Scheduler scheduler = this.schedulers.get(jobService
				.getSchedulerId());
		JobKey jobKey = new JobKey(createUniqueJobName(jobService), defGroupName);
		String triggerName = createUniqueTriggerName(jobKey.getName(), jobKey.getGroup(),
				scheduler);
		TriggerKey triggerKey = new TriggerKey(triggerName, jobKey.getGroup());
		scheduleJob(jobKey, QuartzJob.class, jobService.getName(), triggerKey,
				expression, parameters, scheduler);
		// The job name part is what cancelRuntimeJob expects; it is also stored as "jobInstanceId"
		// in the job data.
		return jobKey.toString();
	}

	/**
	 * Schedules a non-ws job. The job is added to the default scheduler.
	 * 
	 * @param jobName
	 *            the job name
	 * @param groupName
	 *            the job group name
	 * @param jobClass
	 *            the job class (must be a Quartz job)
	 * @param cronExpression
	 *            the cron expression of the job
	 * @param parameters
	 *            the job parameters
	 * 
	 * @return the jobId composed by a combination of job name and group name
	 * @throws RTXException
	 *             if a failure occurs (then check cause)
	 */
	public String scheduleRuntimeJob(String jobName, String groupName,
			Class jobClass, String cronExpression, Map parameters)
			throws RTXException {
		JobKey jobKey = new JobKey(jobName, groupName);
		// The trigger reuses the job name and group, so a second call with the same name fails in
		// Quartz and is wrapped in RTXException.
		TriggerKey triggerKey = new TriggerKey(jobName, groupName);
		Scheduler scheduler = this.schedulers.get("_job.scheduler");
		scheduleJob(jobKey, jobClass, jobName, triggerKey, cronExpression,
				parameters, scheduler);
		return jobKey.toString();

	}

	private void scheduleJob(JobKey jobKey,
			Class<? extends Job> jobClass, String description,
			TriggerKey triggerKey, String cronExpression, Map parameters,
			Scheduler scheduler) throws RTXException {
		try {
			org.quartz.JobDetail job = org.quartz.JobBuilder.newJob(jobClass).withIdentity(jobKey)
					.withDescription(description).build();
			// Caller parameters go in first, so the reserved keys written below always overwrite a
			// parameter of the same name.
			if (parameters != null) {
				if (getLog().isTraceEnabled()) {
					Iterator<?> iterator = parameters.keySet().iterator();
					while (iterator.hasNext()) {
						Object key = iterator.next();
						logTrace("Job Parameter: " + key + "="
								+ parameters.get(key));
					}
				}
				Iterator<?> iterator = parameters.keySet().iterator();
				while (iterator.hasNext()) {
					Object key = iterator.next();
					job.getJobDataMap().put(BeanHelper.asString(key),
							parameters.get(key));
				}
			}
			// force job instance names and the model id into the data map
			job.getJobDataMap().put("jobInstanceId", jobKey.getName());
			job.getJobDataMap().put("jobInstanceGroup", jobKey.getGroup());
			job.getJobDataMap().put("jobInstanceFullId", jobKey.toString());
			job.getJobDataMap().put("modelId",
					getManager().getModelService().getModelId());
			Trigger trigger = null;
			// Recognised forms are "NOW"; "TS_" followed by a Timestamp.valueOf text such as
			// "2000-01-01 10:00:00"; and "IN_<minutes>", where "IN_15" starts 15 minutes from now.
			// Any other value is parsed as a Quartz cron expression, and a parse failure is
			// wrapped by the outer catch.
			if ("NOW".equals(cronExpression)) {
				trigger = org.quartz.TriggerBuilder.newTrigger().withIdentity(triggerKey).startNow()
						.build();
			} else if (cronExpression.startsWith("TS_")) {
				Timestamp ts = Timestamp.valueOf(cronExpression.substring("TS_".length()));
				trigger = org.quartz.TriggerBuilder.newTrigger()
						.withIdentity(triggerKey)
						.startAt(ts)
						.withSchedule(
								org.quartz.SimpleScheduleBuilder.simpleSchedule()
										.withMisfireHandlingInstructionFireNow())
						.build();
			} else if (cronExpression.startsWith("IN_")) {
				int minutes = NumberUtils.toInt(cronExpression.substring(3));
				Date date = DateUtils.addMinutes(new Date(), minutes);
				trigger = org.quartz.TriggerBuilder.newTrigger().withIdentity(triggerKey).startAt(date)
						.build();
			} else if (cronExpression.startsWith("everyXSeconds")) {
				// The "+ 1" skips exactly one separator character, so "everyXSeconds_30" repeats
				// every 30 seconds. A number that cannot be parsed becomes 0.
				int seconds = NumberUtils.toInt(cronExpression.substring("everyXSeconds"
						.length() + 1), 0);
				trigger = org.quartz.TriggerBuilder.newTrigger()
						.withIdentity(triggerKey)
						.withSchedule(org.quartz.SimpleScheduleBuilder.simpleSchedule()
								.withIntervalInSeconds(seconds)
								.repeatForever()).build();
			} else if (cronExpression.startsWith("everyXMinutes")) {
				int minutes = NumberUtils.toInt(cronExpression.substring("everyXMinutes"
						.length() + 1), 0);
				trigger = org.quartz.TriggerBuilder.newTrigger()
						.withIdentity(triggerKey)
						.withSchedule(org.quartz.SimpleScheduleBuilder.simpleSchedule()
								.withIntervalInMinutes(minutes)
								.repeatForever()).build();
			} else if (cronExpression.startsWith("everyXHours")) {
				int hours = NumberUtils.toInt(cronExpression.substring("everyXHours"
						.length() + 1), 0);
				trigger = org.quartz.TriggerBuilder.newTrigger()
						.withIdentity(triggerKey)
						.withSchedule(org.quartz.SimpleScheduleBuilder
								.simpleSchedule().withIntervalInHours(hours)
								.repeatForever()).build();
			} else {
				trigger = org.quartz.TriggerBuilder.newTrigger().withIdentity(triggerKey)
						.withSchedule(org.quartz.CronScheduleBuilder.cronSchedule(cronExpression)).build();
			}
			if (getLog().isDebugEnabled()) {
				logDebug("[" + this.getId() + "]Adding job " + jobKey
						+ " to the Quartz scheduler");
			}
			boolean added = false;
			try {
				scheduler.scheduleJob(job, trigger);
				added = true;
				if (getLog().isDebugEnabled()) {
					logDebug("[" + this.getId() + "]Scheduling job " + jobKey
							+ " using trigger (" + "cronExpression:"
							+ cronExpression + ")");
				}
			} catch (SchedulerException e) {
				if (added) {
					try {
						scheduler.deleteJob(jobKey);
					} catch (SchedulerException e2) {
					}
				}
				throw new RTXException("Unable to schedule job '" + jobKey
						+ "' using cron expression '" + cronExpression + "'", e);
			}
		} catch (Exception e) {
			throw new RTXException("An error occurred scheduling job '"
					+ jobKey + "'", e);
		}
	}

	/**
	 * Cancels a previously added run-time job of the default group.
	 * 
	 * @param jobInstanceId
	 *            run-time job id
	 * @return true if found (and removed)
	 * @throws RTXException
	 *             in case of cancel failure
	 */
	public boolean cancelRuntimeJob(String jobInstanceId) throws RTXException {
		return cancelRuntimeJob(jobInstanceId, this.defGroupName);
	}

	/**
	 * Cancels a previously added run-time job.
	 * 
	 * @param jobInstanceId
	 *            run-time job id
	 * @param groupName
	 *            the job group name
	 * @return true if found (and removed)
	 * @throws RTXException
	 *             in case of cancel failure
	 */
	public boolean cancelRuntimeJob(String jobInstanceId, String groupName)
			throws RTXException {
		initSchedulers();
		try {
			// Stops at the first scheduler that deleted the job and returns false when none had
			// it. HashMap order decides which scheduler is asked first.
			for (Scheduler scheduler : schedulers.values()) {
				if (scheduler.deleteJob(new JobKey(jobInstanceId, groupName))) {
					return true;
				}
			}
			return false;
		} catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}

	/**
	 * Cancels all runtime jobs for a job instance group.
	 * 
	 * @param groupName
	 *            the group name
	 * @return the number of cancelled jobs
	 * @throws RTXException
	 *             in case of cancel failure
	 */
	public int cancelRuntimeJobs(String groupName) throws RTXException {
		initSchedulers();
		int count = 0;
		try {
			for (Scheduler scheduler : schedulers.values()) {
				for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(groupName))) {
					// Only jobs that deleteJob reports as removed are counted.
					if (scheduler.deleteJob(key)) {
						count++;
					}
				}
			}
			return count;
		} catch (SchedulerException e) {
			throw new RTXException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Session triggered job management
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Called by the container when a new session is created.
	 */
	public void sessionCreate(SessionContext sessionContext)
			throws RTXException {
		handleSessionTriggeredJobs("onSessionCreate", sessionContext);
	}

	/**
	 * Called by the container when a session is going to be destroyed.
	 */
	public void sessionAboutToDestroy(SessionContext sessionContext)
			throws RTXException {
		handleSessionTriggeredJobs("onSessionDestroy", sessionContext);
	}

	/**
	 * Called by the container when his security mechanism gains some secured
	 * resource (i.e.: UserID and/or GroupID).
	 */
	public void userLogin(SessionContext sessionContext) throws RTXException {
		handleSessionTriggeredJobs("onUserLogin", sessionContext);
	}

	/**
	 * Called by the container when his security mechanism looses some secured
	 * resource (i.e.: UserID and/or GroupID).
	 */
	public void userAboutToLogout(SessionContext sessionContext)
			throws RTXException {
		handleSessionTriggeredJobs("onUserLogout", sessionContext);
	}

	/**
	 * Handles the session triggered jobs. Session triggered jobs are executed
	 * immediately.
	 * 
	 * @param policy
	 *            the policy of the triggering condition
	 * @param sessionContext
	 *            the session that has initiated the session triggering event
	 * @throws RTXException
	 *             in case of execution error
	 */
	private void handleSessionTriggeredJobs(String policy,
			final SessionContext sessionContext) throws RTXException {
		logDebug("[" + this.getId()
				+ "]Scheduling session triggered jobs for '" + policy
				+ "' policy");
		// execute synchronous jobs first
		for (Iterator<Map.Entry<Triggers.SessionTrigger, JobService>> iterator = this.sessionTriggers
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Triggers.SessionTrigger, JobService> entry = iterator.next();
			// skip non-synchronous jobs
			if (!entry.getKey().synchronous)
				continue;
			// filter by type
			if (!policy.equals(entry.getKey().policy))
				continue;
			JobService jobService = entry.getValue();
			final JobDataMap jobDataMap = new JobDataMap();
			jobDataMap.put("sessionContext", sessionContext);
			this.jobExecutor.executeJob(jobService, jobDataMap);
		}
		// now fire asynchronous jobs as daemon threads
		for (Map.Entry<Triggers.SessionTrigger, JobService> entry : this.sessionTriggers
				.entrySet()) {
			// skip synchronous jobs (already executed)
			if (entry.getKey().synchronous)
				continue;
			// filter by type
			if (!policy.equals(entry.getKey().policy))
				continue;
			final JobService jobService = entry.getValue();
			final JobDataMap jobDataMap = new JobDataMap();
			jobDataMap.put("sessionContext", sessionContext);
			// Each asynchronous job gets its own daemon thread, so it never blocks JVM exit. Its
			// failures are only logged and never reach the caller.
			Thread jobThread = new Thread() {
				public void run() {
					try {
						QuartzJobManagerService.this.jobExecutor
								.executeJobNewThread(jobService, jobDataMap);
					} catch (Exception e) {
						logError("Unable to execute the session triggered job '"
								+ jobService.getId()
								+ "["
								+ QuartzJobManagerService.this.defGroupName
								+ "]'", e);
					}
				}
			};
			jobThread.setDaemon(true);
			jobThread.start();
		}
	}

	/**
	 * Generates a unique job name for the given job.
	 * 
	 * @param jobService
	 *            the job service
	 * @return a unique job name based on the job ID
	 * @throws RTXException
	 *             in case of unique name generation failure
	 */
	private synchronized String createUniqueJobName(JobService jobService)
			throws RTXException {
		String jobId = jobService.getId();
		try {
			logDebug("[" + this.getId() + "]Computing a unique name for the job=" + jobId);
			MutableLong count = jobCounters.get(jobId);
			if (count == null) {
				count = new MutableLong(1);
				jobCounters.put(jobId, count);
			}
			String name = jobId + "_$_" + count.longValue();
			Scheduler scheduler = schedulers.get(jobService
					.getSchedulerId());
			if (scheduler == null) {
				throw new IllegalArgumentException(
						"Unable to locate scheduler (maybe has not been initialized correctly, check logs) for job-model: "
								+ jobService);
			}
			// Probes the scheduler so that names already persisted, for instance from before a
			// restart when the in-memory counter is back at 1, are skipped.
			while (scheduler.getJobDetail(new JobKey(name, defGroupName)) != null) {
				count.increment();
				name = jobId + "_$_" + count.longValue();
			}
			// The counter is moved past the returned name so the next call starts after it. With
			// the counter at 1 and "_$_1" and "_$_2" taken, the method returns "_$_3" and leaves
			// the counter at 4.
			count.increment();
			logDebug("[" + this.getId() + "]Job name=" + name);
			return name;
		} catch (Exception e) {
			throw new RTXException("Unable to compute unique job name for job '"
					+ jobId + "'", e);
		}
	}

	/**
	 * Generates a unique trigger name (per group) for manually scheduled jobs.
	 * 
	 * @param jobName
	 *            the job name
	 * @param groupName
	 *            the group name
	 * @param scheduler
	 *            the scheduler
	 * @return a unique trigger name per group
	 * @throws RTXException
	 *             in case of unique name generation failure
	 */
	private String createUniqueTriggerName(String jobName, String groupName,
			Scheduler scheduler) throws RTXException {
		try {
			// The bare name "trigger.<job>" is used when free, otherwise "_$_1", "_$_2" and so on
			// are appended. For example, with "trigger.x" and "trigger.x_$_1" taken, the result is
			// "trigger.x_$_2".
			String triggerName = "trigger." + jobName;
			if (scheduler.getTrigger(new TriggerKey(triggerName, groupName)) == null)
				return triggerName;
			int index = 1;
			String suffixedTriggerName = triggerName + "_$_" + index;
			while (scheduler.getTrigger(new TriggerKey(suffixedTriggerName, groupName)) != null) {
				index++;
				suffixedTriggerName = triggerName + "_$_" + index;
			}
			return suffixedTriggerName;
		} catch (Exception e) {
			throw new RTXException(
					"Unable to compute unique trigger name for job '"
							+ groupName + "." + jobName + "'", e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Disposable interface
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Disposes this job manager by stopping the start thread and shutting down
	 * the used schedulers.
	 */
	public void dispose() {
		try {
			// The retry thread is stopped first so it does not start schedulers while they are
			// being shut down.
			if (startThread != null) {
				startThread.setRun(false);
			}
			if (schedulers != null) {
				Iterator<Map.Entry<String, Scheduler>> iterator = schedulers.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, Scheduler> entry = iterator.next();
					// Each scheduler is removed after shutdown, with a 500 ms pause before the
					// next one.
					entry.getValue().shutdown();
					iterator.remove();
					try{
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						//nothing
					}
				}
			}
		} catch (SchedulerException e) {
			logError("Quartz Scheduler failed to shutdown cleanly", e);
		}
	}

	private final class StartThread extends Thread {

		private static final int DEFAULT_INTERVAL = 60000;

		private volatile boolean run = true;

		private int interval;

		public StartThread() {
			// The interval is in milliseconds and defaults to one minute.
			this.interval = getManager().getConfiguration()
					.getIntProperty("quartzStartCheckInterval",
							DEFAULT_INTERVAL);
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			// Sleeps first, so the first retry comes one interval after the failure. Exceptions
			// and interrupts are swallowed, and the loop ends only after a successful start or
			// setRun(false).
			while (run) {
				try {
					Thread.sleep(this.interval);
					// Checked again after sleeping so that a dispose during the sleep prevents a
					// restart.
					if (run) {
						QuartzJobManagerService.this.start();
						run = false;
					}
				} catch (InterruptedException e) {
				} catch (Exception e) {
				}
			}
		}

		/**
		 * @param run
		 *            the run to set
		 */
		public void setRun(boolean run) {
			this.run = run;
		}
	}

}
