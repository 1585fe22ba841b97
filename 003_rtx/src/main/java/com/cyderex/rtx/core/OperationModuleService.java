/*
 * Runs an operation module as a chain of operation units that share one local context map. The
 * constructor reads the descriptor's input collector and its input parameters, the OK and KO
 * collector ids, and the container parameter names of the listed operation units. execute sets a
 * thread-local service id and the configuration class loader, runs the input collector to fill the
 * context, then _execute follows links from unit to unit, choosing each next link from the unit's
 * result code, until a collector or a dead end is reached. TransactionHelper is called before each
 * unit, and after each unit only when the caller is not already in a transaction. Marker flags in
 * the local context are removed only by the call that set them.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationModuleService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 
 *         This implementation models the behavior of Operation Modules.
 * 
 */
public class OperationModuleService extends AbstractService implements RTXOperationModuleService {
    /**
     * Id of the input collector unit
     */
    private String inputCollectorUnitId;

    /**
     * Ids of the units that end the module with a "success" result, read from the "|"-separated
     * OKCollectorUnits value.
     */
    private Set okCollectors;
    
    /**
     * Ids of the units that end the module with an "error" result, read from the "|"-separated
     * KOCollectorUnits value.
     */
    private Set koCollectors;

    /**
     * Unmodifiable once the constructor finishes, so getInputParameterIds hands out a read-only
     * view.
     */
    private Set inputParameterIds;

    /**
     * Maps input parameter name to id; if two parameters share a name, the later one overwrites
     * the earlier.
     */
    private Map inputParameterIdsByName;

    /**
     * Reverse of inputParameterIdsByName, mapping id to name; a repeated id also keeps the last
     * name.
     */
    private Map inputParameterNamesById;

    /**
     * Container parameter names of all listed operation units, minus the input parameter ids;
     * prepareInitialContext clears these from the local context before each run.
     */
    private Set moduleParametersNames;
    
    /**
     * Builds every lookup table once; each one is wrapped read-only after it is filled.
     */
    public OperationModuleService(String id, RTXManager mgr, Element descr)
            throws RTXException {
        super(id, mgr, descr);

        Element icuElement = DescriptorHelper.getChild(descr,
                "InputCollectorUnit", true, this);
        // A missing id or name attribute becomes "", so several parameters without an id collapse
        // into the single key "".
        this.inputCollectorUnitId = icuElement.attributeValue("id", "");
        this.inputParameterIds = new HashSet();
        this.inputParameterIdsByName = new HashMap();
        this.inputParameterNamesById = new HashMap();

        List inputs = icuElement.selectNodes("InputParameter");
        for (Iterator iterator = inputs.iterator(); iterator.hasNext();) {
            Element inputParameter = (Element) iterator.next();
            this.inputParameterIds.add(inputParameter.attributeValue("id", ""));
            this.inputParameterIdsByName.put(
                    inputParameter.attributeValue("name", ""), inputParameter
                            .attributeValue("id", ""));
            this.inputParameterNamesById.put(inputParameter.attributeValue(
                    "id", ""), inputParameter.attributeValue("name", ""));
        }
        // The wrapping happens only after the loop because the unmodifiable views reject add and
        // put.
        this.inputParameterIds = Collections
                .unmodifiableSet(this.inputParameterIds);
        this.inputParameterIdsByName = Collections
                .unmodifiableMap(this.inputParameterIdsByName);
        this.inputParameterNamesById = Collections
                .unmodifiableMap(this.inputParameterNamesById);
        
        this.okCollectors = new HashSet();
        // StringUtils.split drops empty tokens, so "A||B" yields the two ids A and B.
        String colIds[] = StringUtils.split(DescriptorHelper.getChildValue(descr, "OKCollectorUnits", false, this), "|");
        this.okCollectors.addAll(Arrays.asList(colIds));
        this.koCollectors = new HashSet();
        colIds = StringUtils.split(DescriptorHelper.getChildValue(descr, "KOCollectorUnits", false, this), "|");
        this.koCollectors.addAll(Arrays.asList(colIds));

        moduleParametersNames = new HashSet();
        String opUnits[] = StringUtils.split(DescriptorHelper.getChildValue(descr, "OperationUnits", false, this), "|");
        for (int i=0; i<opUnits.length; i++) {
        	// Each listed unit id must resolve to an operation context service, whose container
        	// parameter names are merged into the set.
        	moduleParametersNames.addAll(getManager().getOperationContextService(opUnits[i]).getContainerParameterNames());
        }
        // Removing the input parameter ids keeps the values the input collector writes from being
        // cleared as stale module parameters.
        moduleParametersNames.removeAll(inputParameterIdsByName.values());
        moduleParametersNames = Collections.unmodifiableSet(moduleParametersNames);
    }

    /**
     * The implementation of run-time behavior.
     */
    public Object execute(Map localContext, Map sessionContext)
            throws RTXException {

        // Pushed here and popped in the outer finally, so the thread-local stack stays balanced
        // even when execution fails.
        ThreadLocalContext.pushService(getId());
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Unit code runs with the configuration's class loader; the caller's loader is
            // restored in the outer finally.
            Thread.currentThread().setContextClassLoader(getManager()
                    .getConfiguration().getClassLoader());
            if (getLog().isDebugEnabled()) {
                logDebug(new StringBuffer("Executing Action: ").append(getId()).toString());
            }

            RTXOperationUnitService inputCollectorService = getManager()
                    .getOperationUnitService(inputCollectorUnitId);
            // When a caller already holds a transaction, this module skips the after-execution and
            // on-exception transaction handling and leaves those steps to the caller.
            boolean callerInTransaction = Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_TRANSACTION"));

            TransactionHelper txHelper = null;
            Object resultBean = null;

            // setFlag returns true only if this call added the key. A nested module therefore
            // leaves an outer module's flags in place, and the finally block removes only the
            // flags this call owns.
            boolean rootFlagOwner = setFlag("com.cyderex.rtx.IN_OPERATION_MODULE", localContext);
            boolean opFlagOwner = setFlag("com.cyderex.rtx.IN_OPERATION", localContext);
            try {
                txHelper = new TransactionHelper(localContext, sessionContext, getManager());
                // The input collector gets before-execution transaction handling with no link id,
                // because no link leads into it.
                txHelper.handleTransactionBeforeExecution(null, inputCollectorService);

                // execute the input collector and fill the context with the module input parameters
                prepareInitialContext(localContext, sessionContext);
    
                resultBean = _execute(localContext, sessionContext, txHelper, callerInTransaction);
            }
            catch (Exception exc) {
                // Any Exception, including the RTXException that _execute throws for a null bean
                // or null result code, is logged and turned into a failure bean instead of being
                // rethrown.
                logError("An error occurred executing Action", exc);
                if (!callerInTransaction) {
                    txHelper.handleTransactionOnException(exc);
                }
                // return a failure bean
                resultBean = new ExtendedOperationUnitBean(false);
            }
            finally {
                if (rootFlagOwner) {
                    localContext.remove("com.cyderex.rtx.IN_OPERATION_MODULE");
                }
                if (opFlagOwner) {
                    localContext.remove("com.cyderex.rtx.IN_OPERATION");
                }
            }
            if (getLog().isDebugEnabled()) {
                logDebug(new StringBuffer("Action ").append(getId()).append(" execution done").toString());
            }

            return resultBean;
        }
        finally {
            Thread.currentThread().setContextClassLoader(classLoader);
            ThreadLocalContext.popService();
        }
    }


    /**
     * Example: an outer call finds no key, stores TRUE and returns true; a nested call then finds
     * the key and returns false.
     */
    private boolean setFlag(String flag, Map ctx) {
        if (!ctx.containsKey(flag)) {
            ctx.put(flag, Boolean.TRUE);
            return true;
        }
        return false;
    }
    
    /**
     * Starts from the input collector's "success" link and returns null if there is none. Each
     * pass runs one unit, and the walk stops at a collector or when no next link is found.
     */
    private Object _execute(Map localContext, Map sessionContext, TransactionHelper txHelper, boolean callerInTransaction) throws RTXException {
        RTXLinkInfo linkInfo = getNextLinkInfo(inputCollectorUnitId, "success");
        if (linkInfo == null) {
            return null;
        }

        RTXManager rtx = getManager();
        while (linkInfo != null) {
            String operationId = linkInfo.getTargetId();
            // The unit's id is pushed so that log output during the unit names it; the matching
            // pop is in the finally below.
            ThreadLocalContext.pushService(operationId);
            try {
                String linkId = linkInfo.getId();

                logDebug(new StringBuffer("Executing operation '").append(operationId).append("' (link: ").append(linkId).append(")").toString());
                RTXOperationUnitService operationUnitService = rtx.getOperationUnitService(operationId);
                // The unit's parameter service is registered under the unit id plus ".params", for
                // example "op1.params".
                RTXOperationContextService operationHelperService = 
                        (RTXOperationContextService) rtx.getService(new StringBuffer(String.valueOf(operationId)).append(".params").toString());
                txHelper.handleTransactionBeforeExecution(linkId, operationUnitService);

                // prepare the operation context for the current operation unit
                logDebug(new StringBuffer("Preparing the context before execution of operation: ").append(operationId).toString());
                // The unit's inputs are prepared in the shared context before the unit runs.
                operationHelperService.precomputeContext(localContext, sessionContext);

                logOperationContext(localContext);

                logDebug(new StringBuffer("Executing the operation service for '").append(operationId).append("'").toString());
                long t1 = System.currentTimeMillis();
                Object resultBean = operationUnitService.execute(localContext, sessionContext);
                
                if (operationUnitService.getLog().isInfoEnabled()) {
                    long deltaTime = (System.currentTimeMillis() - t1);
                    // The duration is logged only when the unit's info logging is on and the run
                    // took at least the configured threshold.
                    if (deltaTime >= LogHelper.getLogExecutionTimeThreshold()) {
                        operationUnitService.logInfo(new StringBuffer("Execution done in ").append(deltaTime).append(" ms").toString());
                    }
                }

                // Without a bean no result code can be read, so the walk is aborted; execute turns
                // the exception into a failure bean.
                if (resultBean == null) {
                    RTXException e = new RTXException(new StringBuffer("[").append(operationId).append("]")
                                    .append(operationUnitService.getClass()).append(".execute() returned a null bean").toString());
                    logError("Unable to determine the next operation unit to execute", e);
                    throw e;
                }

                String resultCode = null;
                boolean collectorReached = false;
                // At a collector the result code comes from collector membership, not from the
                // bean, and computeNewContext is skipped. With two OK collectors, reaching "okA"
                // gives "success.okA"; with one, it gives plain "success".
                if (okCollectors.contains(operationId)) {
                	resultCode = "success";
                	if (okCollectors.size() > 1) {
                		resultCode += ("." + operationId); 
                	}
                	collectorReached = true;
                }
                else if (koCollectors.contains(operationId)) {
                	resultCode = "error";
                	if (koCollectors.size() > 1) {
                		resultCode += ("." + operationId); 
                	}
                	collectorReached = true;
                }
                else {
                	// An ordinary unit supplies its own resultCode, and its outputs are copied
                	// back into the context before the next link is chosen.
                	resultCode = (String) BeanHelper.getBeanProperty(resultBean, "resultCode", this);
	                logDebug(new StringBuffer("Computing the new context after operation '").append(operationId).append("' execution").toString());
	                operationHelperService.computeNewContext(resultBean, localContext, sessionContext);
	                logOperationContext(localContext);
                }

                logDebug(new StringBuffer("resultCode=").append(resultCode).toString());
                if (resultCode == null) {
                    RTXException e = new RTXException(new StringBuffer("[").append(operationId).append("]")
                                    .append(operationUnitService.getClass()).append(".execute() returned a bean with resultCode=null").toString());
                    logError("Unable to determine the next operation unit to execute", e);
                    throw e;
                }

                if (!callerInTransaction) {
                    // The transaction helper may replace the result code, and the replaced code is
                    // the one used to pick the next link.
                    resultCode = txHelper.handleTransactionAfterExecution(resultCode, operationHelperService);
                }

                if (collectorReached) {
                    logDebug(new StringBuffer("Reached output collector: '").append(operationId).append("' ").toString());
                    logDebug(new StringBuffer("Action result code: '").append(resultCode).append("' ").toString());
                    // The final code, suffix included, is written back into the collector's bean
                    // so the module's caller sees it.
                    BeanHelper.setBeanProperty(resultBean, "resultCode", resultCode, this);
                    return resultBean;
                }
                
                // A null link means this unit has no primary outgoing link for the result code, so
                // the path ends with the current bean.
                linkInfo = getNextLinkInfo(operationId, resultCode);
                if (linkInfo == null) {
                    // we reached the end of the current path
                    // return the last result
                    return resultBean;
                }
            }
            finally {
                ThreadLocalContext.popService();
            }
        }
        
        return null;
    }

    /**
     * Prepare the initial context for a Operation Module. The input collector is
     * executed and all the input parameters are copied into the operation
     * context.
     * 
     * @param localContext
     *            The Operation Module's operation context
     * @param sessionContext
     *            The session context
     * @throws RTXException
     *             Unexpected exception
     */
    private void prepareInitialContext(Map localContext, Map sessionContext) throws RTXException {
        // clean old module parameters
        for (Iterator i = moduleParametersNames.iterator(); i.hasNext(); ) {
            // Clears module parameters left over from an earlier run so that units do not read
            // stale values; input parameters are not part of this set.
            localContext.remove(i.next());
        }
        
        RTXManager rtx = getManager();
        // execute input collector
        RTXOperationUnitService inputCollector = (RTXOperationUnitService) rtx.getService(inputCollectorUnitId);
        // The collector's result bean is passed to its context service, which copies the module
        // input parameters into the local context.
        Object resultBean = inputCollector.execute(localContext, sessionContext);

        RTXOperationContextService operationHelperService = rtx.getOperationContextService(inputCollectorUnitId);
        operationHelperService.computeNewContext(resultBean, localContext, sessionContext);
    }

    /**
     * A blank link id, or one with no registered service, yields null, which callers treat as the
     * end of the path.
     */
    private RTXLinkInfo getNextLinkInfo(String operationId, String resultCode) throws RTXException {
        RTXOperationContextService opHelper = getManager().getOperationContextService(operationId);
        String linkId = opHelper.getPrimaryOutgoingLink(resultCode);
        if (StringUtils.isBlank(linkId) || !getManager().serviceExists(linkId)) {
        	return null;
        }
        return getManager().getLinkService(linkId).getLinkInfo();
    }

    /**
     * This method returns a set containing all input parameter ids.
     * 
     * @return a never <code>null</code> set
     */
    public Set getInputParameterIds() {
        // Returns the unmodifiable set built in the constructor; it is empty when the collector
        // declares no parameters.
        return inputParameterIds;
    }

    /**
     * This method returns the id associated to a module parameter.
     * 
     * @param name
     *            The input parameter name
     * @return The id associated to the input parameter or <code>null</code>
     */
    public String getInputParameterId(String name) {
        return (String) inputParameterIdsByName.get(name);
    }

    /**
     * This method returns the name associated to a module parameter id.
     * 
     * @param id
     *            The input parameter id
     * @return The name associated to the input parameter id or <code>null</code>
     */
    public String getInputParameterName(String id) {
        return (String) inputParameterNamesById.get(id);
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void dispose() {
    }

    /**
     * Writes each context entry only when debug logging is on, with values abbreviated to
     * LOG_ABBREVIATE_WIDTH. Any Throwable is swallowed so that logging cannot interrupt execution.
     */
    private void logOperationContext(Map localContext) {
        if (getLog().isDebugEnabled()) {
            try {
                for (Iterator i = localContext.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    logDebug(new StringBuffer().append(entry.getKey()).append("=").append(computeLogMessage(entry.getValue(), RTXConstants.LOG_ABBREVIATE_WIDTH)).toString());
                }
            } catch(Throwable t) {}
        }
    }

}
