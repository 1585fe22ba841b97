package com.cyderex.rtx.jobs;

import com.cyderex.log.Log;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.actions.PortParameter;
import com.cyderex.rtx.context.ContextFactory;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.debug.WebDebugAdapter;

import java.security.InvalidParameterException;
import java.util.Map;

import org.apache.log4j.NDC;

/**
 * Allows job services invocation.
 */
public final class JobServiceExecutor {

	
	/**
	 * The key under which the executor is stored in the scheduler context. QuartzJob looks it up
	 * there.
	 */
	public static final String CONTEXT_KEY = "com.cyderex.rtx.JOB_SERVICE_EXECUTOR";
	/**
	 * Optional jobContext entry holding a SessionContext to reuse instead of creating a new one.
	 */
	public static final String SESSION_CONTEXT_KEY = "sessionContext";

	private final JobManagerService jobManager;
	private final RTXManager rtx;

	protected JobServiceExecutor(final JobManagerService service) {
		jobManager = service;
		rtx = jobManager.getManager();
	}

	/**
	 * @return the jobManager
	 */
	public JobManagerService getJobManager() {
		return jobManager;
	}

	/**
	 * Executes the job service in the current thread with a freshly initialized
	 * thread local context.
	 * 
	 * @param jobService
	 *            The job service.
	 * @param jobContext
	 *            The job context. This may contain a SESSION_CONTEXT_KEY
	 *            object of type SessionContext. This is used to initialize the
	 *            session context of new created session. If not provided a new
	 *            clear session is provided to the running job.
	 * @throws RTXException
	 * 
	 * @see ThreadLocalContext
	 */
	public void executeJobNewThread(JobService jobService, Map<?, ?> jobContext) throws RTXException {
		// jobContext must also be non-null, because its hashCode is read before any other check.
		if (jobService == null)
			throw new InvalidParameterException("Invalid jobService parameter value");
		// Clears the thread local context
		ThreadLocalContext.resetValues();
		try {
			ThreadLocalContext.setRTXManager(rtx);
			// The session id comes from the map's hash, so two job contexts with equal hashes get
			// the same id.
			ThreadLocalContext.setSessionId("WR_JOB_"+jobContext.hashCode());
			// Push the job manager instance corresponding to the current RTX
			// instance
			ThreadLocalContext.pushService(jobManager.getId());
			// Push the job service instance object to be executed
			ThreadLocalContext.pushService(jobService.getId());
			// Sets the necessary context
			ThreadLocalContext.setSessionContext((SessionContext) jobContext.get(SESSION_CONTEXT_KEY));
			// Executes the job service
			doExecuteJob(jobService, jobContext);
		} finally {
			// Clears the thread local context
			ThreadLocalContext.resetValues();
			// Removes the job manager instance
			ThreadLocalContext.popService();
			// Removes the job service instance object
			ThreadLocalContext.popService();
		}
	}

	/**
	 * Starts the job service.
	 * 
	 * @param jobService
	 *            The job service.
	 * @param jobContext
	 *            The job context
	 * @throws RTXException
	 * 
	 * @see ThreadLocalContext
	 */
	public void executeJob(JobService jobService, Map<?, ?> jobContext) throws RTXException {
		// Unlike executeJobNewThread, this leaves the caller's thread-local state as it is.
		if (jobService == null)
			throw new InvalidParameterException("Invalid jobService parameter value");
		doExecuteJob(jobService, jobContext);
	}

	/**
	 * Sets the required context values and executes the job service.
	 * 
	 * @param jobService
	 *            The job service.
	 * @param jobContext
	 *            The job context
	 * @throws RTXException
	 * 
	 * @see ThreadLocalContext
	 */
	private void doExecuteJob(JobService jobService, Map<?, ?> jobContext) throws RTXException {
		WebDebugAdapter debug = WebDebugAdapter.getInstance(rtx);
		// Saved so the finally block can restore the caller's class loader even when the job
		// fails.
		ClassLoader orgClzLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Tags the job's log lines with "WR_JOB". It is popped, and the NDC stack removed, in
			// the finally block.
			NDC.push("WR_JOB");
			// Sets the appropriate class loader into the current thread
			Thread.currentThread().setContextClassLoader(rtx.getConfiguration().getClassLoader());
			if (getLog().isDebugEnabled()) {
				logDebug("Executing job service: " + jobService.getName() + "[id:" + jobService.getId() + "]");
			}
			// Uses the provided session context or creates a new one
			SessionContext session =(SessionContext) jobContext.get(SESSION_CONTEXT_KEY);
			if(session==null)
				session = ContextFactory.createNewSessionContext();
			// Gets the init job for the current job service
			String initJob = jobService.getInitJobId();
			// Sets the input parameters on the output context
			NavigationContext outputContext = DefaultNavigationContext.provideNew(rtx, session);
			// Each init-job port parameter is stored as "<initJob>.<paramId>" in request scope.
			// For example, "ij1" and "x" give "ij1.x". A key missing from jobContext is stored as
			// null.
			for (PortParameter pp : jobService.getPortParameters(initJob)) {
				outputContext.set(initJob + '.' + pp.id, jobContext.get(pp.id), Scope.REQUEST);
			}
			// Marks the request as running inside an operation
			outputContext.set("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE, Scope.REQUEST);
			// Sets the navigation status
			ThreadLocalContext.setNavigationStatus(outputContext.getStatus());
			// finishedJob runs even if the job throws, so debug start and finish calls stay
			// paired.
			try {
				// Start operation debug
				debug.startedJob(jobService.getId(), outputContext);
				// Executes the job service
				jobService.executeJob(outputContext);
			} finally {
				// Finish operation debug
				debug.finishedJob(jobService.getId());
			}
			logDebug("Job module " + jobService.getName() + "[id:" + jobService.getId() + "] execution done");
		} catch (Exception e) {
			String errMsg = "Unable to execute job " + jobService.getName() + "[id:" + jobService.getId() + "]";
			logError(errMsg, e);
			throw new RTXException(errMsg, e);
		} finally {
			// Resets the class loader
			Thread.currentThread().setContextClassLoader(orgClzLoader);
			NDC.pop();
			NDC.remove();
		}
	}

	/**
	 * @return The log object setup for the component providing the jobs this
	 *         executor serves.
	 */
	private Log getLog() {
		return jobManager.getLog();
	}

	/**
	 * Logs an error message.
	 * 
	 * @param message
	 *            Message to be added to the operation logger
	 * @param e
	 *            The exception to be logged (optional).
	 */
	private void logError(final String message, final Exception e) {
		jobManager.logError(message, e);
	}

	/**
	 * Logs a debug message.
	 * 
	 * @param message
	 *            Message to be added to the operation logger
	 */
	private void logDebug(final String message) {
		jobManager.logDebug(message);
	}

}
