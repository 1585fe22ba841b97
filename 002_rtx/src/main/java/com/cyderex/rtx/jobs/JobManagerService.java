package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.SessionContext;

import java.io.Serializable;
import java.util.Map;

/**
 * Manages the job services and the jobs scheduled at runtime. It is registered in the RTXManager
 * context under RTX_KEY.
 */
public interface JobManagerService extends Service {
	/**
	 * The name of the job manager service to be used as a key for the corresponding job
	 * manager instance in the <code>RTXManager</code> context.
	 */
	public static final String RTX_KEY = "_job.manager";
	
	public String getDefaultGroupName();
	
	/**
	 * Returns the job service corresponding to the provided id if any. 
	 * Returns <code>null</code> if none of the project job services match the specified id
	 * 
	 * @param jobId
	 * 			The job service id.
	 * @return
	 * 			The job service matching the provided id or <code>null</code>
	 * 
	 * @see JobService
	 */
	public JobService getJobService(String jobId);

	/**
	 * @see #scheduleRuntimeJob(String, String, Class, String, Map)
	 */
	public String scheduleRuntimeJob(final String jobId, final String cronExpr, final Map<String, Serializable> params) throws RTXException;

	/**
	 * Full form of the three-argument overload, with an explicit job class and group name.
	 */
	public String scheduleRuntimeJob(String jobId, String cronExpr, Class<?> jobClass, String groupName, Map<String, Serializable> params) throws RTXException;

	public boolean cancelRuntimeJob(String jobName) throws RTXException;
	
	public boolean cancelRuntimeJob(String jobName, String groupName) throws RTXException;

	/**
	 * Takes a job service id, not a job name. One id can map to several job names, because
	 * QuartzJob strips a JOB_COUNT_SEPARATOR suffix. That is why this returns a count.
	 */
	public int cancelRuntimeJobs(String jobId) throws RTXException;
	
	/**
	 * The job manager service method invoked when a new session is created. This allows the job
	 * service object to perform all the required initialization and setup operations for
	 * the newly created session.
	 * 
	 * @param session
	 * 			The newly created session.
	 * 
	 * @throws RTXException
	 * 			Thrown if some error occurs during the session creation and initialization
	 */
	public void sessionCreate(SessionContext session) throws RTXException;
	
	/**
	 * The job manager service method invoked when a session is about to be destroyed. This allows the job
	 * service object to perform all the required clean-up operations.
	 * 
	 * @param session
	 * 			The session about to be destroyed
	 * 
	 * @throws RTXException
	 * 			Thrown if some error occurs during the session clean-up
	 */
	public void sessionAboutToDestroy(SessionContext session) throws RTXException;
	
	/**
	 * The job manager service method invoked when a user log in.
	 * 
	 * @param session
	 * 			The session manager.
	 * 
	 * @throws RTXException
	 * 			Thrown if some error occurs during the login processing
	 */
	public void userLogin(SessionContext session) throws RTXException;

	/**
	 * The job manager service method invoked when a user is about to log out.
	 * 
	 * @param session
	 * 			The session manager.
	 * 
	 * @throws RTXException
	 * 			Thrown if some error occurs during the logout processing
	 */
	public void userAboutToLogout(SessionContext session) throws RTXException;
}
