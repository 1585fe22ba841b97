/*
 * Reports the Quartz status of one job whose name and group are read from the unit's context,
 * keyed by the service id. It looks the job up in each scheduler that the job manager service
 * returns and gathers each trigger's key, description and next fire time into an
 * ExtendedOperationUnitBean. Both execute and computeParameterValue build that bean through
 * createUnitBean. Failures are logged, then either returned as a failed bean inside an operation
 * or rethrown as RTXException.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.jobs.QuartzJobManagerService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

public class JobStatusUnitService extends AbstractService 
        implements RTXOperationUnitService, RTXCachedContentUnitService {
    private QuartzJobManagerService quartzService;

    public JobStatusUnitService(String serviceId, RTXManager manager, Element descriptor) throws RTXException {
        super(serviceId, manager, descriptor);
        // The job manager is looked up once under "_job.manager" and shared by every later call; a
        // service of another type makes the cast fail here, at construction.
        quartzService= (QuartzJobManagerService) manager.getService("_job.manager");
    }

	public Object computeParameterValue(String parameterId, Map pageContext, Map sessionContext) throws RTXException {
		Object unitBean= createUnitBean(pageContext, sessionContext);
		if (unitBean == null)
			return null;
		// A fresh bean is built on each call; triggersSize is absent when no job name was given,
		// so the requested property is returned only when at least one trigger was found.
		Integer triggersSize= (Integer) BeanHelper.getBeanProperty(unitBean, "triggersSize", this);
		if (triggersSize != null && triggersSize.intValue() > 0)
			return BeanHelper.getBeanProperty(unitBean, parameterId, this);
		else
			return null;
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
        return createUnitBean(operationContext, sessionContext);
    }

    public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
    	ExtendedOperationUnitBean unitBean= new ExtendedOperationUnitBean();

    	try {
	        String jobInstanceId= BeanHelper.asString(localContext.get(getId() + ".jobInstanceId"));
	        // Context keys carry the service id as prefix, e.g. "svc1.jobGroupName"; an empty
	        // group falls back to the manager's default group.
	        String jobGroupName= StringUtils.defaultIfEmpty(BeanHelper.asString(localContext.get(getId() + ".jobGroupName")), quartzService.getDefaultGroupName());
	        // A blank job name returns a bean with no triggersSize, which computeParameterValue
	        // treats as no data.
	        if (StringUtils.isBlank(jobInstanceId))
	            return unitBean;

	        List triggersData= new ArrayList();
	        JobKey _jobKey= null;
	        JobDetail job;
	        Trigger trigger;
	        Map<String, Object> triggerData;
	        Date date;
	        // Every scheduler is searched; if two hold the same key, the job fields end up from
	        // the last one and the triggers of both are appended.
	        for (Scheduler scheduler : quartzService.getSchedulers()) {
	        	_jobKey= new JobKey(jobInstanceId, jobGroupName);
	            job= scheduler.getJobDetail(_jobKey);

	            if (job != null) {
	                unitBean.put("instanceId", jobInstanceId);
	                unitBean.put("group", jobGroupName);
	                unitBean.put("description", job.getDescription());

					for (Object triggerObj : scheduler.getTriggersOfJob(_jobKey)) {
						trigger= (Trigger) triggerObj;
						triggerData= new HashMap<String, Object>();
						triggerData.put("instanceId", trigger.getKey().getName());
						triggerData.put("group", trigger.getKey().getGroup());
						triggerData.put("description", trigger.getDescription());
						date= trigger.getNextFireTime(); 
						// Quartz gives no next fire time for a trigger that will not fire again;
						// that case is stored as null instead of a Timestamp.
						triggerData.put("nextFireTimestamp", date != null ? new Timestamp(date.getTime()) : null);
						triggersData.add(triggerData);
					}
	            }
	        }

        	// All of the arrays come from the same list in the same order, so index i in
        	// triggerInstanceIds, triggerGroups and triggerNextFireTimestamps describes the same
        	// trigger.
        	unitBean.put("triggers", triggersData.toArray());
        	unitBean.put("triggersSize", new Integer(triggersData.size()));
        	unitBean.put("triggerInstanceIds", getPropertyArray(triggersData, "instanceId"));
        	unitBean.put("triggerGroups", getPropertyArray(triggersData, "group"));
        	unitBean.put("triggerNextFireTimestamps", getPropertyArray(triggersData, "nextFireTimestamp"));

    	} catch (Throwable err) {
            logError("Unable to execute the JobStatusUnit service", err);
    		// Inside an operation, where IN_OPERATION is Boolean.TRUE, the error becomes a bean
    		// built with false instead of an exception.
    		if (Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
                return new ExtendedOperationUnitBean(false);
            } else {
            	throw new RTXException(err);
            }
        }
        return unitBean;
    }

	/**
	 * Takes one key from each trigger map, in list order; a missing key gives a null entry.
	 */
	private Object[] getPropertyArray(List data, String propertyName) {
		List<Object> props= new ArrayList<Object>();
		Map map;
		for (int i= 0; i < data.size(); i++) {
			map= (Map) data.get(i);
			props.add(map.get(propertyName));
		}
		return props.toArray();
	}

	public void dispose() {
    }

}
