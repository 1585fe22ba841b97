/*
 * Runs when Quartz fires a trigger. It strips any count suffix from the job key name to get the
 * base job id, then looks up that job's model through the executor stored in the scheduler
 * context. The model is handed, with a copy of the merged job data plus instance identifiers, to
 * run on a new thread.
 */
package com.cyderex.rtx.jobs;

import com.cyderex.commons.lang.SafeThreadLocal;
import com.cyderex.rtx.RTXJobModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.SchedulerContext;

/**
 * Bridge class that implements the Quartz {@link Job} interface and forwards the execution to the CydeRex job executor
 */
public class QuartzJob implements Job {

	/**
	 * The part of a job key name before the first occurrence of this marker is the job id, so
	 * "report_$_3" maps to "report".
	 */
	public static final String JOB_COUNT_SEPARATOR = "_$_";
	
    public void execute(JobExecutionContext context) throws JobExecutionException {
    	try {
    		JobKey jobKey = context.getJobDetail().getKey();
    		String jobId = jobKey.getName();
    		if (jobId.indexOf(JOB_COUNT_SEPARATOR)!=-1) {
    			jobId = StringUtils.substringBefore(jobId, JOB_COUNT_SEPARATOR);
    		}
            SchedulerContext jobSchedulerContext = context.getScheduler().getContext();
            // The executor must already be stored in the scheduler context under this key; any
            // failure here is rethrown as a JobExecutionException.
            WRJobExecutor jobExecutor = (WRJobExecutor)jobSchedulerContext.get("com.cyderex.rtx.JOB_EXECUTOR"); 
			RTXJobModel jobModel = jobExecutor.getJobManager().getJobModel(jobId);
			
			// A copy, so the added entries stay out of Quartz's own map; jobInstanceId keeps the
			// full name, suffix included.
			Map<Object, Object> jobContext = new HashMap<>(context.getMergedJobDataMap());
			jobContext.put("jobInstanceId", jobKey.getName());
			jobContext.put("jobInstanceGroup", jobKey.getGroup());
			jobContext.put("jobInstanceFullId", jobKey.toString());
			jobContext.put("CLEAR_SESSION", Boolean.TRUE);
			jobExecutor.executeJobNewThread(jobModel, jobContext);
			
		} catch (Throwable e) {
			throw new JobExecutionException(e);
		} finally {
			// Runs after success or failure, so no thread-local state stays on the Quartz worker
			// thread.
			SafeThreadLocal.cleanupCurrentThread();
		}
    }

}
