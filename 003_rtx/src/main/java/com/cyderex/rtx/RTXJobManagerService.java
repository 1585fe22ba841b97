/*
 * Runtime service that schedules and cancels runtime jobs, starting either from a job model or
 * from an explicit job id, class and description key. Jobs are grouped under a group name, and a
 * default group name is available. The service also receives session and user lifecycle events,
 * namely session creation, session about to be destroyed, login and about to log out, each with a
 * context map.
 */
package com.cyderex.rtx;

import java.util.Map;

public interface RTXJobManagerService extends RTXService {
  public static final String RTX_KEY = "_job.manager";

  public String getDefaultGroupName();
  public RTXJobModel getJobModel(String jobId);
  
  public String scheduleRuntimeJob(RTXJobModel jobModel, String group, Map jobContext) throws RTXException;
  
  public String scheduleRuntimeJob(String jobId, String group, Class jobClass, String descriptionKey, Map jobContext) throws RTXException;

  public boolean cancelRuntimeJob(String group, String jobId) throws RTXException;

  public boolean cancelRuntimeJob(String jobId) throws RTXException;

  /**
   * Returns an int, unlike the single-job cancel methods, which return a boolean.
   */
  public int cancelRuntimeJobs(String group) throws RTXException;
  
  public void sessionCreate(Map context)  throws RTXException;

	public void sessionAboutToDestroy(Map context)  throws RTXException;
	
	public void userLogin(Map context)  throws RTXException;
	
	public void userAboutToLogout(Map context) throws RTXException;
}
