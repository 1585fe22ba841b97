package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.actions.ActionService;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;

/**
 * RTX service interface representing a job service.  
 */
public interface JobService extends ActionService {
	
	/**
	 * Returns the implicit init job Id for this service.
	 * 
	 * @return
	 * 			The init job id.
	 */
	public String getInitJobId();
	
	/**
	 * Returns the id of the scheduler managing this job service.
	 * 
	 * @return
	 * 			The id of the scheduler managing this service job.
	 */
	public String getSchedulerId();
	
	/**
	 * Returns the definition of all the simple (i.e. non session associated) triggers associated to this job
	 * service.
	 * 
	 * @return
	 * 			The simple triggers associated to this job service.
	 */
	public List<Triggers.SimpleTrigger> getSimpleTriggers();
	
	/**
	 * Returns the definition of all the session associated (i.e. non simple) triggers associated to this job
	 * service.
	 * 
	 * @return
	 * 			The session triggers associated to this job service.
	 */
	public List<Triggers.SessionTrigger> getSessionTriggers();
	
	/**
	 * This operation is intended to run the corresponding job service.
	 * 
	 * This operation is invoked whenever a corresponding trigger is fired and, with the exception
	 * of the services containing a trigger, this operation is not activated when not appropriate.
	 * An implementation of this service can expect the output context to be already in place before
	 * being ready to be executed.
	 *  
	 * @param context
	 * 			The context of the thread session. This contains all the output parameters coming from
	 * 			the associated triggers.
	 * 
	 * @throws RTXException
	 * 			Thrown if any error occurs during the job service execution.
	 */
	public void executeJob(NavigationContext context) throws RTXException;
	
}
