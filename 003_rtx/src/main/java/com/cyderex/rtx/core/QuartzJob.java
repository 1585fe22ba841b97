/*
 * Quartz job that hands every firing to a QuartzService. It takes the service from the scheduler
 * context and passes it the job's id and merged data map.
 */
package com.cyderex.rtx.core;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class QuartzJob implements Job {
    public static final String JOB_COUNT_SEPARATOR = "_$_";

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {

            String jobId = context.getJobDetail().getName();
            // A job name such as "report_$_3" becomes "report", so several numbered scheduler jobs
            // map to one logical job id.
            if (jobId.indexOf(JOB_COUNT_SEPARATOR) != -1) {
                jobId = StringUtils.substringBefore(jobId, JOB_COUNT_SEPARATOR);
            }
            QuartzService quartzService = (QuartzService) context.getScheduler()
                    .getContext()
                    .get("com.cyderex.rtx.QUARTZ_SERVICE");
            quartzService.executeJob(jobId, context.getMergedJobDataMap());
        } catch (Throwable e) {
            throw new JobExecutionException(e);
        }
    }

}
