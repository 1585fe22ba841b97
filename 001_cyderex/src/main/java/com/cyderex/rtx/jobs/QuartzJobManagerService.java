/*
 * Runs Quartz jobs for job models read from a descriptor. The constructor parses the Job and
 * SessionTrigger elements into lookup maps. The schedulers are created lazily and only once, by
 * the double-checked initSchedulers, the first time start, getSchedulers or the cancel methods
 * need them. Each new scheduler gets the shared executor and this manager in its context, loads
 * its own XML job file with variables filled in, and has stale jobs and triggers in the configured
 * group removed. Runtime jobs get unique names built from the job id plus a counter, and the kind
 * of trigger depends on the prefix of the schedule string. Session and login events run the
 * matching jobs through the shared executor, and a failed start is retried on a background thread.
 */
package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXAutoLoadService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXJobModel;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;

import java.io.InputStream;
import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.CascadingClassLoadHelper;
import org.quartz.xml.XMLSchedulingDataProcessor;

public class QuartzJobManagerService extends AbstractDBService implements
		RTXJobManagerService, RTXUncollectableService, RTXAutoLoadService {

	/**
	 * Upper bound on attempts in initScheduler when the XML processor fails because a trigger
	 * references a job that does not exist.
	 */
	private static final int MAX_RETRY_COUNT = 5;

	/**
	 * Keyed by scheduler id. doInitSchedulers fills this map, and dispose empties it. When
	 * initialization fails, entries are removed so that a later call recreates them.
	 */
	private Map<String, Scheduler> schedulers;

	/**
	 * Group for runtime jobs and the default for the GROUP_NAME variable. The value "DEFAULT" also
	 * turns off the pruning in initScheduler.
	 */
	private final String defGroupName;

	/**
	 * Volatile so that the unlocked first check in initSchedulers sees a value that another thread
	 * set under the lock.
	 */
	private volatile boolean schedulersInitialized = false;

	private StartThread startThread;

	/**
	 * Keyed by the id attribute. A later Job element with the same id replaces the earlier one.
	 */
	private Map<String, JobModel> jobModelsByIds;

	/**
	 * Next counter suffix for each job id, read and advanced only inside the synchronized
	 * createUniqueJobName.
	 */
	private Map<String, MutableLong> jobCountsByIds;

	/**
	 * Kept in descriptor order. handleSessionTriggeredJobs scans this list twice for each event.
	 */
	private List<SessionTriggerInfo> sessionTriggers;

	private WRJobExecutor jobExecutor;

	public QuartzJobManagerService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// A missing or empty GroupName child falls back to "DEFAULT".
		defGroupName = StringUtils.defaultIfEmpty(DescriptorHelper
				.getChildValue(descr, "GroupName", false, this), "DEFAULT");
		schedulers = new HashMap<String, Scheduler>();
		jobModelsByIds = new HashMap<String, JobModel>();
		for (Iterator<?> iterator = descr.elementIterator("Job"); iterator
				.hasNext();) {
			JobModel jobModel = new JobModel((Element) iterator.next());
			jobModelsByIds.put(jobModel.getId(), jobModel);
		}

		jobCountsByIds = new HashMap<String, MutableLong>();
		sessionTriggers = new ArrayList<SessionTriggerInfo>();
		for (Iterator<?> iterator = descr.elementIterator("SessionTrigger"); iterator
				.hasNext();)
			sessionTriggers.add(new SessionTriggerInfo((Element) iterator
					.next()));

		// The same executor runs session-triggered jobs and is placed in every scheduler's
		// context.
		jobExecutor = new WRJobExecutor(this);
	}

	public String getDefaultGroupName() {
		return defGroupName;
	}

	/**
	 * Throws for an unknown id instead of returning null.
	 */
	public RTXJobModel getJobModel(String id) {
		if (!jobModelsByIds.containsKey(id))
			throw new InvalidParameterException(
					(new StringBuilder())
							.append("Invalid CydeRex job model identifier '")
							.append(id).append("'").toString());
		else
			return (RTXJobModel) jobModelsByIds.get(id);
	}

	/**
	 * Returns a read-only copy, so later changes to the map do not show in the returned list.
	 */
	public List<Scheduler> getSchedulers() throws RTXException {
		initSchedulers();
		List<Scheduler> schedulerList = new ArrayList<Scheduler>();
		schedulerList.addAll(schedulers.values());
		return Collections.unmodifiableList(schedulerList);
	}

	/**
	 * Starts each initialized scheduler that is not already running. A scheduler that fails to
	 * start is shut down first. Any failure, including one during initialization, starts the retry
	 * thread once and is still rethrown to the caller.
	 */
	public void start() throws RTXException {
		try {
			initSchedulers();
			for (Iterator<Map.Entry<String, Scheduler>> iterator = schedulers
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Scheduler> entry = iterator.next();
				Scheduler scheduler = entry.getValue();
				if (scheduler != null && !scheduler.isStarted())
					try {
						scheduler.start();
					} catch (Exception e) {
						try {
							scheduler.shutdown();
						} catch (Throwable t) {
						}
						throw new RTXException(
								(new StringBuilder())
										.append("Unable to start scheduler '")
										.append(entry.getKey())
										.append("'").toString(), e);
					}
			}

		} catch (Exception e) {
			// Only one retry thread is ever created, so failures of start called from that thread
			// do not spawn more threads.
			if (startThread == null) {
				startThread = new StartThread();
				startThread.start();
			}
			throw new RTXException(e);
		}
	}

	/**
	 * If doInitSchedulers throws, the flag stays false and the next call tries again.
	 */
	private void initSchedulers() throws RTXException {
		if (schedulersInitialized)
			return;
		synchronized (this) {
			if (!schedulersInitialized) {
				doInitSchedulers();
				schedulersInitialized = true;
			}
		}
	}

	private void doInitSchedulers() throws RTXException {
		// Every scheduler instance is obtained for the current model id.
		String modelId = getManager().getModelService().getModelId();
		Set<String> schedulersToInitialize = new HashSet<String>();
		Iterator<JobModel> iterator = jobModelsByIds.values().iterator();
		// Collects each distinct scheduler id named by a job model that is not yet in the map. On
		// a retry after a failure, only the removed schedulers are created again.
		do {
			if (!iterator.hasNext())
				break;
			JobModel jobModel = iterator.next();
			if (!schedulers.containsKey(jobModel.getSchedulerId())) {
				schedulersToInitialize.add(jobModel.getSchedulerId());
				QuartzJobSchedulerService schedulerService = QuartzJobSchedulerService
						.get(jobModel.getSchedulerId(), getManager());
				schedulers.put(jobModel.getSchedulerId(), schedulerService
						.getScheduler(modelId));
			}
		} while (true);
		// "_job.scheduler" is always present, because it is the JobModel default and the scheduler
		// used by the name-and-class overload of scheduleRuntimeJob.
		if (!schedulers.containsKey("_job.scheduler")) {
			QuartzJobSchedulerService schedulerService = QuartzJobSchedulerService
					.get("_job.scheduler", getManager());
			schedulers.put("_job.scheduler", schedulerService
					.getScheduler(modelId));
			schedulersToInitialize.add("_job.scheduler");
		}
		// The ids come from a HashSet, so the order in which schedulers are initialized is
		// unspecified.
		Iterator<String> schedulerIds = schedulersToInitialize.iterator();
		do {
			if (!schedulerIds.hasNext())
				break;
			String schedulerId = schedulerIds.next();
			Scheduler scheduler = schedulers.get(schedulerId);
			if (scheduler != null)
				try {
					initScheduler(schedulerId, scheduler);
				} catch (Exception e) {
					try {
						scheduler.shutdown();
					} catch (Throwable t) {
					}
					// The failed scheduler and those not yet initialized are removed so that a
					// later initialization creates them again.
					schedulers.remove(schedulerId);
					while (schedulerIds.hasNext())
						schedulers.remove(schedulerIds.next());
					throw new RTXException(
							(new StringBuilder())
									.append("Unable to init scheduler '")
									.append(schedulerId).append("'")
									.toString(), e);
				}
		} while (true);
	}

	/**
	 * Loads WEB-INF/descr/<schedulerId>.xml if the manager can find it, fills in its variables and
	 * passes it to Quartz's XML processor. Then, unless the group is "DEFAULT", it prunes that
	 * group against the job models.
	 */
	private void initScheduler(String schedulerId, Scheduler scheduler)
			throws Exception {
		// These context entries let running jobs reach the executor and this manager.
		scheduler.getContext().put("com.cyderex.rtx.JOB_EXECUTOR", jobExecutor);
		scheduler.getContext().put("_job.manager", this);
		// XMLSchedulingDataProcessor needs a class-load helper to resolve the job classes named in
		// the XML.
		CascadingClassLoadHelper classLoaderHelper = new CascadingClassLoadHelper();
		classLoaderHelper.initialize();
		XMLSchedulingDataProcessor processor = new XMLSchedulingDataProcessor(
				classLoaderHelper);
		InputStream input = null;
		try {
			input = getManager().getResourceStream(
					(new StringBuilder()).append("WEB-INF/descr/").append(
							schedulerId).append(".xml").toString());
			if (input != null) {
				String content = IOUtils.toString(input);
				Properties props = new Properties();
				// Manager variables are copied as strings. An explicit GROUP_NAME variable takes
				// precedence over the default group.
				Map<?, ?> vars = getManager().getVariableProperties();
				for (Iterator<?> varNames = vars.keySet().iterator(); varNames
						.hasNext();) {
					String key = BeanHelper.asString(varNames.next());
					props.setProperty(key, BeanHelper.asString(vars.get(key)));
				}
				if (!props.containsKey("GROUP_NAME"))
					props.setProperty("GROUP_NAME", defGroupName);
				// Replaces ${name} placeholders. For example, ${GROUP_NAME} becomes the group
				// name, and placeholders with no matching variable are left unchanged.
				StrSubstitutor sub = new StrSubstitutor(props);
				content = sub.replace(content);
				boolean jobsScheduled = false;
				int retry = 0;
				JobPersistenceException exc = null;
				// Only a JobPersistenceException whose message contains "referenced by the trigger
				// does not exist" is retried, with a 100 ms pause, for at most 5 attempts. Any
				// other exception ends the loop at once, and after the last attempt the saved
				// exception is thrown.
				while (!jobsScheduled && retry < MAX_RETRY_COUNT) {
					try {
						// A fresh stream is built from the content on each attempt, because a
						// stream can be read only once.
						processor.processStreamAndScheduleJobs(IOUtils
								.toInputStream(content), (new StringBuilder())
								.append(schedulerId).append(".xml").toString(),
								scheduler);
						jobsScheduled = true;
					} catch (JobPersistenceException e) {
						if (StringUtils.defaultString(e.getMessage()).indexOf(
								"referenced by the trigger does not exist") != -1) {
							logDebug("Starting scheduler failed because the trigger does not exist. This is likely due to a race condition between multiple instances in the cluster.  Will try to reschedule jobs instead.");
							exc = e;
							retry++;
							Thread.sleep(100);
						} else {
							throw e;
						}
					}
				}
				if (!jobsScheduled) {
					throw exc;
				}
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		if ("DEFAULT".equals(defGroupName))
			return;
		// Remove jobs no longer in the model and triggers no longer bound to them
		nextJob: for (Iterator<JobKey> keys = scheduler.getJobKeys(
				GroupMatcher.jobGroupEquals(defGroupName)).iterator(); keys
				.hasNext();) {
			// A name with "_$_" after its first character is a runtime instance from
			// createUniqueJobName, and its prefix is the model id. For example, "report_$_3" maps
			// to model "report".
			JobKey jobKey = keys.next();
			String jobName = jobKey.getName();
			boolean manuallyScheduled = jobName != null
					&& jobName.indexOf("_$_") > 0;
			if (manuallyScheduled)
				jobName = StringUtils.substringBefore(jobName, "_$_");
			JobModel jobModel = jobModelsByIds.get(jobName);
			// Jobs whose model id is not in the descriptor are deleted.
			if (jobModel == null) {
				scheduler.deleteJob(jobKey);
				continue;
			}
			// Runtime instances are kept without checking their triggers.
			if (manuallyScheduled)
				continue;
			// Unschedules each trigger of a model job whose name is not in that model's triggers
			// attribute, then moves to the next job.
			Iterator<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey)
					.iterator();
			do {
				if (!triggers.hasNext())
					continue nextJob;
				org.quartz.Trigger trigger = triggers.next();
				if (!jobModel.triggerIds.contains(trigger.getKey().getName()))
					scheduler.unscheduleJob(trigger.getKey());
			} while (true);
		}

	}

	/**
	 * Uses the model's scheduler, a unique job name in the default group, a unique trigger name
	 * derived from it, and QuartzJob as the job class. Returns JobKey.toString, which Quartz
	 * formats as group.name, for example "DEFAULT.report_$_1".
	 */
	public String scheduleRuntimeJob(RTXJobModel jobModel,
			String cronExpression, Map parameters) throws RTXException {
		Scheduler scheduler = schedulers.get(jobModel
				.getSchedulerId());
		JobKey jobKey = new JobKey(createUniqueJobName(jobModel), defGroupName);
		String triggerName = createUniqueTriggerName(jobKey.getName(), jobKey
				.getGroup(), scheduler);
		TriggerKey triggerKey = new TriggerKey(triggerName, jobKey.getGroup());
		scheduleJob(jobKey, com.cyderex.rtx.jobs.QuartzJob.class, jobModel
				.getName(), triggerKey, cronExpression, parameters, scheduler);
		return jobKey.toString();
	}

	/**
	 * Job and trigger both use the given name and group and always go to "_job.scheduler". Names
	 * are not made unique here, so scheduling a key that already exists fails inside Quartz and is
	 * wrapped.
	 */
	public String scheduleRuntimeJob(String jobName, String groupName,
			Class jobClass, String cronExpression, Map paramsMap)
			throws RTXException {
		JobKey jobKey = new JobKey(jobName, groupName);
		TriggerKey triggerKey = new TriggerKey(jobName, groupName);
		Scheduler scheduler = schedulers.get("_job.scheduler");
		scheduleJob(jobKey, jobClass, jobName, triggerKey, cronExpression,
				paramsMap, scheduler);
		return jobKey.toString();
	}

	/**
	 * Builds the JobDetail, copies the parameters into its data map with string keys, adds
	 * identity entries, and chooses a trigger from the schedule string.
	 */
	private void scheduleJob(JobKey jobKey,
			Class<? extends Job> jobClass, String description,
			TriggerKey triggerKey, String cronExpression, Map paramsMap,
			Scheduler scheduler) throws RTXException {
		try {
			JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobKey)
					.withDescription(description).build();
			if (paramsMap != null) {
				if (getLog().isTraceEnabled()) {
					Iterator<?> iterator = paramsMap.keySet().iterator();
					while (iterator.hasNext()) {
						Object key = iterator.next();
						logTrace((new StringBuilder()).append("Job Parameter: ")
								.append(key).append("=").append(
										paramsMap.get(key)).toString());
					}
				}
				for (Iterator<?> iterator = paramsMap.keySet().iterator(); iterator
						.hasNext();) {
					Object key = iterator.next();
					job.getJobDataMap().put(BeanHelper.asString(key),
							paramsMap.get(key));
				}
			}
			// These entries are written after the caller's parameters, so they replace any
			// parameters with the same keys.
			job.getJobDataMap().put("jobInstanceId", jobKey.getName());
			job.getJobDataMap().put("jobInstanceGroup", jobKey.getGroup());
			job.getJobDataMap().put("jobInstanceFullId", jobKey.toString());
			job.getJobDataMap().put("modelId",
					getManager().getModelService().getModelId());
			// "NOW" fires once immediately. "TS_" followed by a java.sql.Timestamp text fires once
			// at that time, and at once if that time was missed. "IN_15" fires once 15 minutes
			// from now. Anything that matches no prefix is parsed as a cron expression. A null
			// string fails at startsWith, and the error is wrapped.
			Trigger trigger = null;
			if ("NOW".equals(cronExpression))
				trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
						.startNow().build();
			else if (cronExpression.startsWith("TS_")) {
				Timestamp ts = Timestamp.valueOf(cronExpression
						.substring("TS_".length()));
				trigger = TriggerBuilder
						.newTrigger()
						.withIdentity(triggerKey)
						.startAt(ts)
						.withSchedule(
								SimpleScheduleBuilder.simpleSchedule()
										.withMisfireHandlingInstructionFireNow())
						.build();
			} else if (cronExpression.startsWith("IN_")) {
				// Skips the three characters "IN_". Text that is not a number gives 0 minutes, so
				// the job starts now.
				int minutes = NumberUtils.toInt(cronExpression.substring(3));
				Date date = DateUtils.addMinutes(new Date(), minutes);
				trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
						.startAt(date).build();
			} else if (cronExpression.startsWith("everyXSeconds")) {
				// The +1 skips one separator character after the keyword, so "everyXSeconds:30"
				// repeats every 30 seconds forever. Text that is not a number gives 0, and a bare
				// keyword makes substring throw.
				int interval = NumberUtils.toInt(cronExpression
						.substring("everyXSeconds".length() + 1), 0);
				trigger = TriggerBuilder
						.newTrigger()
						.withIdentity(triggerKey)
						.withSchedule(
								SimpleScheduleBuilder.simpleSchedule()
										.withIntervalInSeconds(interval)
										.repeatForever()).build();
			} else if (cronExpression.startsWith("everyXMinutes")) {
				int interval = NumberUtils.toInt(cronExpression
						.substring("everyXMinutes".length() + 1), 0);
				trigger = TriggerBuilder
						.newTrigger()
						.withIdentity(triggerKey)
						.withSchedule(
								SimpleScheduleBuilder.simpleSchedule()
										.withIntervalInMinutes(interval)
										.repeatForever()).build();
			} else if (cronExpression.startsWith("everyXHours")) {
				int interval = NumberUtils.toInt(cronExpression
						.substring("everyXHours".length() + 1), 0);
				trigger = TriggerBuilder
						.newTrigger()
						.withIdentity(triggerKey)
						.withSchedule(
								SimpleScheduleBuilder.simpleSchedule()
										.withIntervalInHours(interval)
										.repeatForever()).build();
			} else {
				trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
						.withSchedule(
						CronScheduleBuilder.cronSchedule(cronExpression))
						.build();
			}

			if (getLog().isDebugEnabled())
				logDebug((new StringBuilder()).append("[").append(getId())
						.append("]Adding job ").append(jobKey).append(
								" to the Quartz scheduler").toString());
			boolean added = false;
			try {
				// The job and its trigger are stored in one call. A failure here is wrapped with
				// the schedule string and then wrapped again by the outer catch.
				scheduler.scheduleJob(job, trigger);
				added = true;
			} catch (SchedulerException e) {
				if (added)
					try {
						scheduler.deleteJob(jobKey);
					} catch (SchedulerException e1) {
					}
				throw new RTXException((new StringBuilder()).append(
						"Unable to schedule job '").append(jobKey).append(
						"' using cron expression '").append(cronExpression)
						.append("'").toString(), e);
			}
			if (getLog().isDebugEnabled())
				logDebug((new StringBuilder()).append("[").append(getId())
						.append("]Scheduling job ").append(jobKey).append(
								" using trigger (cronExpression:").append(
								cronExpression).append(")").toString());
		} catch (Exception e) {
			throw new RTXException((new StringBuilder()).append(
					"An error occurred scheduling job '").append(jobKey)
					.append("'").toString(), e);
		}
	}

	/**
	 * Looks in the configured default group.
	 */
	public boolean cancelRuntimeJob(String jobInstanceId) throws RTXException {
		return cancelRuntimeJob(jobInstanceId, defGroupName);
	}

	/**
	 * Tries each scheduler in turn and stops at the first one that deletes the key. In Quartz,
	 * deleting a job also removes its triggers. Returns false if no scheduler had the job.
	 */
	public boolean cancelRuntimeJob(String jobInstanceId, String groupName)
			throws RTXException {
		initSchedulers();
		try {
			Iterator iterator = schedulers.values().iterator();
			Scheduler scheduler;
			do {
				if (!iterator.hasNext())
					break;
				scheduler = (Scheduler) iterator.next();
				if (scheduler.deleteJob(new JobKey(jobInstanceId, groupName)))
					return true;
			} while (true);
		} catch (SchedulerException e) {
			throw new RTXException(e);
		}
		return false;
	}

	/**
	 * Deletes every job in the group on every scheduler and returns how many deletions succeeded.
	 */
	public int cancelRuntimeJobs(String groupName) throws RTXException {
		initSchedulers();
		int count = 0;
		try {
			for (Iterator<Scheduler> iterator = schedulers.values().iterator(); iterator
					.hasNext();) {
				Scheduler scheduler = iterator.next();
				Iterator<JobKey> keys = scheduler.getJobKeys(
						GroupMatcher.jobGroupEquals(groupName)).iterator();
				while (keys.hasNext()) {
					JobKey key = keys.next();
					if (scheduler.deleteJob(key))
						count++;
				}
			}

		} catch (SchedulerException e) {
			throw new RTXException(e);
		}
		return count;
	}

	/**
	 * Each event method passes a fixed policy name, which is compared with the policy attribute of
	 * each SessionTrigger.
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
	 * Runs two passes so that every synchronous job runs first, in descriptor order on the calling
	 * thread, with exceptions passed to the caller. The asynchronous jobs start after that. Each
	 * job gets a new JobDataMap that holds only the session context.
	 */
	private void handleSessionTriggeredJobs(String policy, Map sessionContext)
			throws RTXException {
		logDebug((new StringBuilder()).append("[").append(getId()).append(
				"]Scheduling session triggered jobs for '").append(policy)
				.append("' policy").toString());
		Iterator iterator = sessionTriggers.iterator();
		do {
			if (!iterator.hasNext())
				break;
			SessionTriggerInfo sessionTrigger = (SessionTriggerInfo) iterator
					.next();
			if (sessionTrigger.synchronous
					&& policy.equals(sessionTrigger.policy)) {
				JobModel jobModel = jobModelsByIds
						.get(sessionTrigger.jobId);
				JobDataMap jobDataMap = new JobDataMap();
				jobDataMap.put("sessionContext", sessionContext);
				jobExecutor.executeJob(jobModel, jobDataMap);
			}
		} while (true);
		for (Iterator asyncTriggers = sessionTriggers.iterator(); asyncTriggers
				.hasNext();) {
			SessionTriggerInfo sessionTrigger = (SessionTriggerInfo) asyncTriggers
					.next();
			if (!sessionTrigger.synchronous
					&& policy.equals(sessionTrigger.policy)) {
				// These are final so the anonymous thread below can capture them.
				final JobModel jobModel = jobModelsByIds
						.get(sessionTrigger.jobId);
				final JobDataMap jobDataMap = new JobDataMap();
				jobDataMap.put("sessionContext", sessionContext);
				Thread jobThread = new Thread() {
					public void run() {
						try {
							jobExecutor.executeJobNewThread(jobModel,
									jobDataMap);
						} catch (Exception e) {
							// Errors from an asynchronous job are logged here and never reach the
							// event caller.
							logError(
									(new StringBuilder())
											.append(
													"Unable to execute the session triggered job '")
											.append(jobModel.getId())
											.append("[").append(defGroupName)
											.append("]'").toString(), e);
						}
					}
				};
				// A daemon thread does not keep the JVM running.
				jobThread.setDaemon(true);
				jobThread.start();
			}
		}

	}

	/**
	 * Synchronized so that concurrent calls cannot be handed the same counter. Starting at the
	 * stored counter, which is 1 on first use, it skips names that already exist in the scheduler
	 * and then moves the counter past the returned name. For example, if the counter is 1 and
	 * "report_$_1" exists, it returns "report_$_2" and stores 3.
	 */
	private synchronized String createUniqueJobName(RTXJobModel jobModel)
			throws RTXException {
		String jobId = jobModel.getId();
		try {
			logDebug((new StringBuilder()).append("[").append(getId()).append(
					"]Computing a unique name for the job=").append(jobId)
					.toString());
			MutableLong count = jobCountsByIds.get(jobId);
			if (count == null) {
				count = new MutableLong(1L);
				jobCountsByIds.put(jobId, count);
			}
			String name = (new StringBuilder()).append(jobId).append("_$_")
					.append(count.longValue()).toString();
			Scheduler scheduler = schedulers.get(jobModel
					.getSchedulerId());
			// A model whose scheduler is not in the map ends up here, and the exception is
			// rewrapped as an RTXException below.
			if (scheduler == null)
				throw new IllegalArgumentException(
						(new StringBuilder())
								.append(
										"Unable to locate scheduler (maybe has not been initialized correctly, check logs) for job-model: ")
								.append(jobModel).toString());
			for (; scheduler.getJobDetail(new JobKey(name, defGroupName)) != null; name = (new StringBuilder()).append(
					jobId).append("_$_").append(count.longValue()).toString())
				count.increment();

			count.increment();
			logDebug((new StringBuilder()).append("[").append(getId()).append(
					"]Job name=").append(name).toString());
			return name;
		} catch (Exception e) {
			throw new RTXException(
					(new StringBuilder())
							.append("Unable to compute unique job name for job '")
							.append(jobId).append("'").toString(), e);
		}
	}

	/**
	 * Returns "trigger.<jobName>" if that name is free. Otherwise it appends "_$_1", "_$_2" and so
	 * on until a free name is found. For example, if both the base name and "_$_1" are taken, it
	 * returns the base name plus "_$_2".
	 */
	private String createUniqueTriggerName(String jobName, String groupName,
			Scheduler scheduler) throws RTXException {
		try {
			String triggerName = (new StringBuilder()).append("trigger.")
					.append(jobName).toString();
			if (scheduler.getTrigger(new TriggerKey(triggerName, groupName)) == null)
				return triggerName;
			int index = 1;
			String suffixedTriggerName;
			for (suffixedTriggerName = (new StringBuilder()).append(
					triggerName).append("_$_").append(index).toString(); scheduler
					.getTrigger(new TriggerKey(suffixedTriggerName, groupName)) != null; suffixedTriggerName = (new StringBuilder())
					.append(triggerName).append("_$_").append(index).toString())
				index++;

			return suffixedTriggerName;
		} catch (Exception e) {
			throw new RTXException(
					(new StringBuilder())
							.append(
									"Unable to compute unique trigger name for job '")
							.append(groupName).append(".").append(jobName)
							.append("'").toString(), e);
		}
	}

	/**
	 * Stops the retry thread, then shuts down and removes each scheduler with a 500 ms pause
	 * between them. A SchedulerException ends the loop, and the error is logged.
	 */
	public void dispose() {
		try {
			if (startThread != null)
				startThread.setRun(false);
			if (schedulers != null) {
				Iterator<Map.Entry<String, Scheduler>> iterator = schedulers.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Scheduler> entry = iterator.next();
					entry.getValue().shutdown();
					iterator.remove();
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
					}
				} 
			}
		} catch (SchedulerException se) {
			logError("Quartz Scheduler failed to shutdown cleanly", se);
		}
	}

	/**
	 * Waits quartzStartCheckInterval milliseconds (60000 by default) at the lowest priority, then
	 * calls start. It stops after a successful start or after setRun(false), and it ignores
	 * exceptions so that it can try again.
	 */
	private final class StartThread extends Thread {

		private static final int DEFAULT_INTERVAL = 60000;
		private int interval;
		/**
		 * Volatile so that a setRun(false) from dispose is seen by the running thread.
		 */
		private volatile boolean run;

		public StartThread() {
			run = true;
			interval = getManager().getConfiguration().getIntProperty(
					"quartzStartCheckInterval", DEFAULT_INTERVAL);
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			while (run) {
				try {
					sleep(interval);
					// Checked again after the sleep, so a dispose during the wait prevents another
					// start.
					if (run) {
						QuartzJobManagerService.this.start();
						run = false;
					}
				} catch (InterruptedException ie) {
				} catch (Exception e) {
				}
			}
		}

		public void setRun(boolean run) {
			this.run = run;
		}
	}

	/**
	 * Read-only view of one Job element. A missing id or name becomes an empty string, an empty
	 * initJobUnit becomes null, and a missing scheduler becomes "_job.scheduler".
	 */
	private static final class JobModel implements RTXJobModel {

		private final String id;

		private final String name;

		private final String initJobUnitId;

		private final Set<String> triggerIds;

		private final String schedulerId;

		public JobModel(Element elem) {
			id = elem.attributeValue("id", "");
			name = elem.attributeValue("name", "");
			initJobUnitId = StringUtils.defaultIfEmpty(elem
					.attributeValue("initJobUnit"), null);
			// Splits on whitespace, so "t1 t2" becomes {t1, t2} and a missing attribute gives an
			// empty set.
			triggerIds = Collections.unmodifiableSet(new HashSet<String>(Arrays
					.asList(StringUtils.split(elem.attributeValue("triggers",
							"")))));
			schedulerId = elem.attributeValue("scheduler", "_job.scheduler");
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getInitJobUnitId() {
			return initJobUnitId;
		}

		public String getSchedulerId() {
			return schedulerId;
		}

		public String toString() {
			return (new StringBuilder()).append(name).append("[").append(id)
					.append("]").append("[initJobUnit:").append(initJobUnitId)
					.append("]").append("[schedulerId:").append(schedulerId)
					.append("]").toString();
		}
	}

	/**
	 * Attributes are read as they are, so a missing one is null. A trigger with a null policy
	 * never matches, because equals(null) is false.
	 */
	private class SessionTriggerInfo {
		private final String id;

		private final String name;

		private final String jobId;

		private final String policy;

		private final boolean synchronous;

		public SessionTriggerInfo(Element triggerElement) {
			id = triggerElement.attributeValue("id");
			name = triggerElement.attributeValue("name");
			jobId = triggerElement.attributeValue("jobId");
			policy = triggerElement.attributeValue("policy");
			// True only for the exact text "true"; any other value or a missing attribute makes
			// the trigger asynchronous.
			synchronous = "true".equals(triggerElement.attributeValue("synchronous"));
		}

		public String toString() {
			return (new StringBuilder()).append(name).append("[").append(id)
					.append("]").append("[jobId:").append(jobId).append("]")
					.append("[policy:").append(policy).append("]").append(
							"[synchronous:").append(synchronous).append("]")
					.toString();
		}
	}
}
