package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.actions.ActionResultBean;
import com.cyderex.rtx.actions.DefaultActionService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Default implementation of a {@link JobService}.
 * @see DefaultActionService
 */
public class DefaultJobService extends DefaultActionService implements JobService {

	private final String schedulerId;
	private final String initJobId;
	private final List<Triggers.SimpleTrigger> simpleTriggers;
	private final List<Triggers.SessionTrigger> sessionTriggers;
	
	/**
	 * Constructor
	 * @param id
	 * 			The id of the job service
	 * @param rtx
	 * 			The RTX component
	 * @param descr
	 * 			The service descriptor
	 * @throws RTXException
	 */
	public DefaultJobService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		schedulerId = DescriptorHelper.getChildValue(descr, "Scheduler", true, this);
		initJobId = DescriptorHelper.getChildAttribute(descr, "InitJob", "id", true, this);
		List<Triggers.SimpleTrigger> tmpSimpleTriggers = new ArrayList<Triggers.SimpleTrigger>();
		List<Triggers.SessionTrigger> tmpSessionTriggers = new ArrayList<Triggers.SessionTrigger>();
		// Each child of Triggers becomes one trigger. Session triggers go to their own list. Every
		// other result is cast to SimpleTrigger, so any other Trigger type fails here with
		// ClassCastException.
		for (Element triggerElm: (List<Element>) descr.selectNodes("Triggers/*")) {
			Triggers.Trigger trigger = Triggers.createTrigger(triggerElm);
			if (trigger instanceof Triggers.SessionTrigger)
				tmpSessionTriggers.add((Triggers.SessionTrigger) trigger);
			else
				tmpSimpleTriggers.add((Triggers.SimpleTrigger) trigger);
		}
		// The lists are wrapped read-only, so the getters can return them without callers changing
		// the trigger set.
		simpleTriggers = Collections.unmodifiableList(tmpSimpleTriggers);
		sessionTriggers = Collections.unmodifiableList(tmpSessionTriggers);
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.actions.DefaultActionService#getActionType()
	 */
	@Override
	protected String getActionType() {
		return "Job";
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.actions.DefaultActionService#getInputPortTag()
	 */
	@Override
	protected String getInputPortTag() {
		return "InitJob";
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.jobs.JobService#getInitJobId()
	 */
	public String getInitJobId() {
		return initJobId;
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.rtx.jobs.JobService#getSchedulerId()
	 */
	public String getSchedulerId() {
		return schedulerId;
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.rtx.jobs.JobService#getSimpleTriggers()
	 */
	public List<Triggers.SimpleTrigger> getSimpleTriggers() {
		return simpleTriggers;
	}
	
	/* (non-Javadoc)
	 * @see com.cyderex.rtx.jobs.JobService#getSessionTriggers()
	 */	
	public List<Triggers.SessionTrigger> getSessionTriggers() {
		return sessionTriggers;
	}
	
	/**
	 * Override of the {@link ActionService#execute(NavigationContext)} method. This operation
	 * is not intended to be executed and throws an <code>UnsupportedOperationException</code>.
	 */
	public ActionResultBean execute(NavigationContext context) throws RTXException {
		// Jobs run only through executeJob, which enters through the InitJob port.
		throw new UnsupportedOperationException("Job services are not intended to be executed directly.");
	}

	/**
	 * Override of the {@link ActionService#execute(String, NavigationContext)} method. This operation
	 * is not intended to be executed and throws an <code>UnsupportedOperationException</code>. 
	 */
	public ActionResultBean execute(String inputPort, NavigationContext context)
			throws RTXException {
		throw new UnsupportedOperationException("Job services are not intended to be executed directly.");
	}
	
	/**
	 * Override of the {@link JobService#executeJob(NavigationContext)} method. The operation performs
	 * the expected job execution executing the initJob.
	 * 
	 * @see JobService#executeJob(NavigationContext)
	 * @see ActionService#execute(NavigationContext)
	 */
	public void executeJob(NavigationContext context) throws RTXException {
		// Runs the inherited action execution from the InitJob port. An "error" result is only
		// logged and not thrown, so the caller sees a normal return.
		ActionResultBean result = super.execute(getInitJobId(), context);
		if (result != null && "error".equals(result.getResultCode())) {
			logError(
				"An error occurred executing the job " + getName() + "[id:" + getId() + "] (" + result.getExecutionHistory() + ")", 
				result.getException()
			);
		}
	}
	
	/**
	 * Does nothing on purpose, so a job's output parameters are never propagated.
	 */
	@Override
	protected void propagateOutputParameters(OperationService service,
			Object inputBean, boolean followStaticRegulars,
			ActionResultBean result) throws RTXException {
		// NOP
	}
	
	@Override
	public String toString() {
		return getName() + "[" + getId() + "]" 
				+ "[initJob:" + initJobId + "]"
				+ "[schedulerId:" + schedulerId + "]";
	}

	
}
