package com.cyderex.rtx.jobs;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXJobModel;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.rtx.debug.WebDebugAdapter;
import com.cyderex.rtx.log.Log;

import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;

/**
 * Runs a job module by following links from its init unit until no outgoing link matches the last
 * result code, all inside one TransactionHelper.
 */
public final class WRJobExecutor {

  public static final String CONTEXT_KEY = "com.cyderex.rtx.JOB_EXECUTOR";

  private final RTXJobManagerService jobManager;
  private final RTXManager rtx;

  /**
   * Creates an instance of WRJobExecutor.
   */
  protected WRJobExecutor(RTXJobManagerService jobManager) {
    this.jobManager = jobManager;
    this.rtx = jobManager.getManager();
  }

  /**
   * @return the job manager service
   */
  public RTXJobManagerService getJobManager() {
    return jobManager;
  }

  /**
   * Executes a job module instance.
   * 
   * @param jobModel The job module instance
   * @param jobContext the job context
   * @throws RTXException If any error occurs
   */
  public void executeJobNewThread(RTXJobModel jobModel, Map<?, ?> jobContext)
      throws RTXException {
    // This check runs before any thread-local state is touched.
    if (jobModel == null) {
      throw new InvalidParameterException("Invalid jobModel parameter value");
    }
    
    // Prepare the thread local context
    ThreadLocalContext.resetValues();
    try {
      // The thread-local context is reset first, so values left on this thread by earlier work are
      // not seen by the job.
      ThreadLocalContext.setRTXManager(rtx);
      // jobContext must be non-null here; the session id is derived from its hashCode.
      ThreadLocalContext.setSessionId("WR_JOB_" + jobContext.hashCode());
      // The job manager is pushed before the job model; the two pops in the finally block balance
      // these two pushes.
      ThreadLocalContext.pushService(this.jobManager.getId());
      ThreadLocalContext.pushService(jobModel.getId());
      ThreadLocalContext.setSessionContext((Map) jobContext.get("sessionContext"));
      
      // Execute the job
      doExecuteJob(jobModel, jobContext);
    }
    finally {
      ThreadLocalContext.resetValues();
      ThreadLocalContext.popService();
      ThreadLocalContext.popService();
    }
  }
  
  /**
   * Executes a job module instance.
   * @param jobModel the jobModel that has to be executed
   * @param jobContext the job context
   * @throws RTXException in case of errors
   */
  public void executeJob(RTXJobModel jobModel, Map<?,?> jobContext) throws RTXException {
    if (jobModel == null) {
      throw new InvalidParameterException("Invalid jobModel parameter value");
    }
    
    // Unlike executeJobNewThread, this sets up no thread-local context and relies on the caller's.
    doExecuteJob(jobModel, jobContext);
  }
  
  private void doExecuteJob(RTXJobModel jobModel, Map<?,?> jobContext) throws RTXException {
    // The NDC entry is popped and removed in the finally block, even on failure.
    NDC.push("WR_JOB");
    // Use the application class loader as context class loader during the execution
    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    try {
      // Classes resolved during the job use the application class loader; the previous loader is
      // restored in the finally block.
      Thread.currentThread().setContextClassLoader(rtx.getConfiguration().getClassLoader());
      logDebug("Executing job module: " + jobModel);
      
      Map<Object,Object> operationContext = ContextFactory.createNewLocalContext();
      // A session context supplied by the caller is reused; otherwise a fresh one is created.
      Map<Object,Object> sessionContext = (Map) jobContext.get("sessionContext");
      if (sessionContext == null) {
        sessionContext = ContextFactory.createNewSessionContext();
      }
      operationContext.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
      
      RTXOperationUnitService initJobService = getInitJobUnitService(jobModel);
      
      TransactionHelper txHelper = null;
      try {
        operationContext.put("com.cyderex.rtx.IN_OPERATION_MODULE", Boolean.TRUE);
        txHelper = new TransactionHelper(operationContext, sessionContext, rtx);
        // The link id is null because no link leads into the init unit.
        txHelper.handleTransactionBeforeExecution(null, initJobService);
        
        // We've got a transaction. Now prepare the initial context involved into the operation chain
        prepareInitialContext(jobModel, jobContext, operationContext, sessionContext);
        
        // Execute the job, through transaction handling.
        _executeJob(jobModel, operationContext, sessionContext, txHelper);
      }
      catch (RTXException exc) {
        logError("An error occurred executing job module", exc);
        // The transaction is handled for the failure, then the same exception is rethrown to the
        // caller.
        txHelper.handleTransactionOnException(exc);
        throw exc;
      }
      finally {
        // Virtual files are deleted only when CLEAR_SESSION is Boolean.TRUE, whether the job
        // succeeded or failed.
        if (Boolean.TRUE.equals(jobContext.get("CLEAR_SESSION"))) {
          BLOBHelper.deleteVirtualFiles((Set) operationContext.get("com.cyderex.rtx.VIRTUAL_FILES"),
              getLog());
        }
        // Only the module marker is removed; IN_OPERATION stays in the context.
        operationContext.remove("com.cyderex.rtx.IN_OPERATION_MODULE");
      }
      logDebug("Job module " + jobModel + " execution done");
    }
    // Reset the previous context class loader
    finally {
      Thread.currentThread().setContextClassLoader(classLoader);
      NDC.pop();
      NDC.remove();
    }
  }

  private void prepareInitialContext(RTXJobModel jobModel,
      final Map<?,?> jobContext, Map operationContext, Map sessionContext)
      throws RTXException {
    // Obtain the parameter service for the intial operation module
    RTXOperationContextService operationHelperService = getInitJobUnitParameterService(jobModel);
    // The initial parameter bean will be retrieved from the job module
    // context. We will create a empty ExtendedOperationUnitBean
    // instance and populate it with the values in the job module context
    ExtendedOperationUnitBean startUnitBean = new ExtendedOperationUnitBean();
    // Without a job context, the start bean stays empty.
    if (jobContext != null) {
      startUnitBean.putAll(jobContext);
    }
    // Execute the context computation service
    operationHelperService.computeNewContext(startUnitBean, operationContext,
        sessionContext);
    
  }

  private RTXOperationUnitService getInitJobUnitService(RTXJobModel jobModel)
      throws RTXException {
    if (jobModel.getInitJobUnitId() == null) {
      throw new RTXException("Start unit not found for job id" + jobModel);
    }
    return (RTXOperationUnitService) rtx.getService(jobModel
        .getInitJobUnitId());
  }
  
  private RTXOperationContextService getInitJobUnitParameterService(RTXJobModel jobModel) throws RTXException {
    if (jobModel.getInitJobUnitId() == null) {
      throw new RTXException("Start unit not found for job " + jobModel);
    }
    // A unit's parameter service is registered under the unit id plus ".params".
    return (RTXOperationContextService) rtx.getService(jobModel
        .getInitJobUnitId() + ".params");
    
  }
  
  private void _executeJob(RTXJobModel jobModel, Map operationContext,
      Map sessionContext,
      TransactionHelper txHelper) throws RTXException {
    if (jobModel.getInitJobUnitId() == null) {
      throw new RTXException("Init job unit not found for job '"
          + jobModel + "'");
    }
    
    WebDebugAdapter debugAdapter = WebDebugAdapter.getInstance(rtx);
    debugAdapter.startedJob(jobModel.getId(), operationContext,
        sessionContext);
    // Traversal starts from the init unit's "success" link.
    try {
      // Obtain the initial link to traverse
      RTXLinkInfo currentLinkInfo = getNextLinkInfo(jobModel
          .getInitJobUnitId(), "success");
      // The loop ends when the last unit has no outgoing link for its result code, or that link
      // has no registered service.
      while (currentLinkInfo != null) {
        // Retrieve the target operationUnit id
        String currentOperationUnitId = currentLinkInfo.getTargetId();
        // One entry is pushed per unit and popped in the finally block, so the stack stays
        // balanced when a unit throws.
        ThreadLocalContext.pushService(currentOperationUnitId);
        try {
          String linkId = currentLinkInfo.getId();
          logDebug("Executing operation '" + currentOperationUnitId
              + "' (link: " + linkId + ")");
          RTXOperationUnitService operationUnitService = rtx
          .getOperationUnitService(currentOperationUnitId);
          RTXOperationContextService operationHelperService = (RTXOperationContextService) rtx
          .getService(currentOperationUnitId + ".params");
          // Handle the transaction according to the operation nature and its
          // state, before the execution.
          txHelper.handleTransactionBeforeExecution(linkId,
              operationUnitService);
          // Pre-compute the local context; this must happen after handling
          // the transaction
          logDebug("Preparing the context before execution of operation: "
              + currentOperationUnitId);
          operationHelperService.precomputeContext(operationContext,
              sessionContext);
          // DEBUG LOG: Log the current operation context if execution tracing
          // is enabled
          logOperationContext(operationContext);
          // Execute the (precomputed) parameter bean with the operation unit
          // instance
          logDebug("Executing the operation service for '"
              + currentOperationUnitId + "'");
          long operationUnitExecutionStart = System.currentTimeMillis();
          Object operationReturnValue = operationUnitService.execute(
              operationContext, sessionContext);
          if (operationUnitService.getLog().isInfoEnabled()) {
            operationUnitService.logInfo("Execution done in "
                + (System.currentTimeMillis() - operationUnitExecutionStart)
                + " ms");
          }
          // The operation must return a non-null bean
          if (operationReturnValue == null) {
            RTXException exc = new RTXException("[" + currentOperationUnitId + "]"
                + operationUnitService.getClass()
                + ".execute() returned a null bean");
            logError(
                "Unable to determine the next operation unit to execute",
                exc);
            throw exc;
          }
          // Reflect on the operation output bean determine the result
          // outcome (checking the resultCode)
          String resultCode = null;
          // The result code is read from the returned bean before its values are merged into the
          // operation context.
          resultCode = (String) BeanHelper.getBeanProperty(operationReturnValue,"resultCode", jobManager);
          logDebug("Computing the new context after operation '"
              + currentOperationUnitId + "' execution");
          operationHelperService.computeNewContext(operationReturnValue, operationContext, sessionContext);
          logOperationContext(operationContext);
          // DEBUG LOG (Result code) Log the result code if execution tracing is
          // enabled
          logDebug("resultCode=" + resultCode);
          // The new context has already been computed at this point, even when the null result
          // code then aborts the job.
          if (resultCode == null) {
            RTXException exc = new RTXException("[" + currentOperationUnitId + "]"
                + operationUnitService.getClass()
                + ".execute() returned a bean with resultCode=null");
            logError(
                "Unable to determine the next operation unit to execute",
                exc);
            throw exc;
          }
          // Handle the transaction, taking account the execution outcome.
          resultCode = txHelper.handleTransactionAfterExecution(resultCode,
              operationHelperService);
          // The next link is chosen from the code returned by the transaction handling, which can
          // differ from the unit's own result code.
          currentLinkInfo = getNextLinkInfo(currentOperationUnitId,
              resultCode);
        }
        finally {
          ThreadLocalContext.popService();
        }
      }
    }
    finally {
      // The debug adapter is notified of the finish even when the job fails.
      debugAdapter.finishedJob(jobModel.getId());
    }
  }
  

  private RTXLinkInfo getNextLinkInfo(String operationId, String resultCode)
      throws RTXException {
    RTXOperationContextService opHelper = rtx.getOperationContextService(operationId);
    String linkId = opHelper.getPrimaryOutgoingLink(resultCode);
    // A blank link id or an unregistered link ends the chain instead of raising an error.
    if (!StringUtils.isBlank(linkId) && rtx.serviceExists(linkId)) {
      return rtx.getLinkService(linkId).getLinkInfo();
    }
    return null;
  }

  
  private void logOperationContext(Map operationContext) {
    // Context entries are logged only at trace level, each value passed through computeLogMessage
    // with a limit of 300.
    if (this.getLog().isTraceEnabled()) {
      // Print the bean properties
      for (Iterator it = operationContext.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        this.logTrace(entry.getKey()
             + "="
            + LogHelper.computeLogMessage(entry.getValue(), RTXConstants.LOG_ABBREVIATE_WIDTH));
      }
    }
  }
  

  /**
   * All logging goes through the job manager's log.
   */
  private Log getLog() {
    return jobManager.getLog();
  }

  private void logError(String msg, RTXException e) {
    jobManager.logError(msg, e);
  }

  private void logDebug(String msg) {
    jobManager.logDebug(msg);
    
  }

  private void logTrace(String msg) {
    jobManager.logTrace(msg);
  }
}
