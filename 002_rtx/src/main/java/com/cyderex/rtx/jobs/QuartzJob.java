/*
 * A Quartz job that turns the fired job's key name into a job service id. It copies the merged job
 * data, plus the key's name, group and full form, into a new map. It then runs the service through
 * the JobServiceExecutor held in the scheduler context.
 */
package com.cyderex.rtx.jobs;

import com.cyderex.commons.base.SafeThreadLocal;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;

public class QuartzJob implements Job {

	public static final String JOB_COUNT_SEPARATOR = "_$_";

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			JobKey jobKey =  context.getJobDetail().getKey();
			String jobId = jobKey.getName();
			// A key name may carry a suffix after the separator. "report_$_2" maps to service id
			// "report", while the full name is still stored as jobInstanceId.
			if (jobId.indexOf(JOB_COUNT_SEPARATOR)!=-1){
				jobId = StringUtils.substringBefore(jobId, JOB_COUNT_SEPARATOR);
			}	
			JobServiceExecutor executor = (JobServiceExecutor) context.getScheduler().getContext().get(JobServiceExecutor.CONTEXT_KEY);
			JobService jobService = executor.getJobManager().getJobService(jobId);
			Map<Object, Object> jobData = new HashMap<Object, Object>(context.getMergedJobDataMap());
			jobData.put("jobInstanceId", jobKey.getName());
			jobData.put("jobInstanceGroup", jobKey.getGroup());	
			jobData.put("jobInstanceFullId", jobKey.toString());
			jobData.put("CLEAR_SESSION", Boolean.TRUE);
			executor.executeJobNewThread(jobService, jobData);
		} catch (Throwable t) {
			// Any Throwable, errors included, is rethrown to Quartz as a JobExecutionException.
			throw new JobExecutionException(t);
		} finally {
			// Runs after both success and failure.
			SafeThreadLocal.cleanupCurrentThread();
		}
	}
	
}
