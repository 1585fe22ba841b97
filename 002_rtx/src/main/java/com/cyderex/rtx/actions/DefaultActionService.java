/*
 * Runs an action, read from an XML descriptor, as a chain of operation services joined by links.
 * The constructor reads input ports with their parameters, OK and KO ports with at most one
 * default each, and flags for permission checks and transactions. execute checks access rights and
 * runs the input port. It then keeps following the outgoing link chosen by each operation's result
 * code until none remains. The end point decides success or error, settles a transaction this call
 * began, and copies the reached port's bean values into the result. The thread-local service
 * stack, the context class loader and the request flags are restored in finally blocks.
 */
package com.cyderex.rtx.actions;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.links.LinkInfo;
import com.cyderex.rtx.security.AccessService;
import com.cyderex.rtx.security.CredentialsService;
import com.cyderex.rtx.security.PermissionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Element;

/**
 * The constructor calls the overridable tag getters, so a subclass can rename descriptor elements;
 * those overrides run before the subclass's own fields are initialised and must not read them.
 */
public class DefaultActionService extends AbstractService implements ActionService {
    // variables without default values
    protected final boolean checkPermission;
    /**
     * Null when no PermissionElement is given; checkAccessRights then falls back to the enclosing
     * module's protected id.
     */
    protected final String protectedModuleId;

	protected final List<String> inputPorts;
	protected final String defaultInputPort;
	/**
	 * Maps each declared input port to its parameter set; a port without parameters maps to an
	 * empty set, while an unknown port gives null.
	 */
	protected final Map<String, Set<PortParameter>> parametersByPortId;
	/**
	 * Each parameter is stored twice: under its id and under "port$name". Example: port in with
	 * parameter id p1 and name user gives keys "p1" and "in$user". A later entry with the same key
	 * replaces the earlier one.
	 */
	protected final Map<String, PortParameter> parametersByKey;

	protected final Set<String> successPorts;
	/**
	 * Null when no OK port is marked default; the end-of-chain routing then falls back to the
	 * result code prefix.
	 */
	protected final String defaultSuccessPort;
	protected final Set<String> errorPorts;
	protected final String defaultErrorPort;

	/**
	 * True only when the Transaction child text is exactly "true".
	 */
	protected final boolean transaction;
	
    public DefaultActionService(String id, RTXManager rtx, Element descr) throws RTXException {
        super(id, rtx, descr);
        // Any value other than the exact text "true", including a missing element, leaves
        // permission checks off for this action itself.
        this.checkPermission = "true".equals(DescriptorHelper.getChildValue(descr, "CheckPermission", false, this));
        this.protectedModuleId = DescriptorHelper.getChildValue(descr, "PermissionElement", false, this);
        
        // common part parsing
        List<String> tempInputPorts = new ArrayList<String>();
		Map<String, Set<PortParameter>> tempParametersByPortId = new HashMap<String, Set<PortParameter>>();
		Map<String, PortParameter> tempParametersByKey = new HashMap<String, PortParameter>();
		// Ports keep descriptor order; the first one becomes the default input port.
		for (Element inputPortDescr : DescriptorHelper.getChildren(descr, getInputPortTag(), true, this)) {
			String portId = inputPortDescr.valueOf("@id");
			tempInputPorts.add(portId);

			Set<PortParameter> parameterIds = new HashSet<PortParameter>();
			for (Element paramDescr : DescriptorHelper.getChildren(inputPortDescr, getPortParameterTag(), false, this)) {
				PortParameter portParameter = new PortParameter(paramDescr.valueOf("@id"), paramDescr.valueOf("@name"));
				parameterIds.add(portParameter);
				tempParametersByKey.put(portParameter.id, portParameter);
				tempParametersByKey.put(portId + '$' + paramDescr.valueOf("@name"), portParameter);
			}
			tempParametersByPortId.put(portId, Collections.unmodifiableSet(parameterIds));
		}
		inputPorts = Collections.unmodifiableList(tempInputPorts);
		defaultInputPort = inputPorts.isEmpty() ? null : inputPorts.get(0);
		parametersByPortId = Collections.unmodifiableMap(tempParametersByPortId);
		parametersByKey = Collections.unmodifiableMap(tempParametersByKey);

		Set<String> tempSuccessPorts = new HashSet<String>();
		String tempDefaultSuccessPort = null;
		for (Element successPortDescr : DescriptorHelper.getChildren(descr, getSuccessPortTag(), false, this)) {
			String portId = successPortDescr.valueOf("@id");
			tempSuccessPorts.add(portId);
			// Only the exact attribute value "true" marks the default; a second default throws,
			// and the service is not created.
			if ("true".equals(successPortDescr.valueOf("@default"))) {
				if (tempDefaultSuccessPort != null)
					throw new RTXException("Multiple default success ports specified");
				tempDefaultSuccessPort = portId;
			}
		}
		successPorts = Collections.unmodifiableSet(tempSuccessPorts);
		defaultSuccessPort = tempDefaultSuccessPort;

		Set<String> tempErrorPorts = new HashSet<String>();
		String tempDefaultErrorPort = null;
		for (Element errorPortDescr : DescriptorHelper.getChildren(descr, getErrorPortTag(), false, this)) {
			String portId = errorPortDescr.valueOf("@id");
			tempErrorPorts.add(portId);
			if ("true".equals(errorPortDescr.valueOf("@default"))) {
				if (tempDefaultErrorPort != null)
					throw new RTXException("Multiple default error ports specified");
				tempDefaultErrorPort = portId;
			}
		}
		errorPorts = Collections.unmodifiableSet(tempErrorPorts);
		defaultErrorPort = tempDefaultErrorPort;

		transaction = "true".equals(DescriptorHelper.getChildValue(descr, "Transaction", false, this));
    }
    
    @Override
    public boolean isProtected() {
    	return checkPermission;
    }
    
    @Override
	public String getProtectedModuleId() {
		return protectedModuleId;
	}
    
    /**
     * Used only in log and error messages.
     */
    protected String getActionType() {
    	return "Action";
    }
    
    protected String getInputPortTag() {
    	return "InputPort";
    }
    
    protected String getPortParameterTag() {
    	return "Parameter";
    }
    
    protected String getSuccessPortTag() {
    	return "OKPort";
    }
    
    protected String getErrorPortTag() {
    	return "KOPort";
    }

    
    @Override
	public List<String> getInputPorts() {
		return inputPorts;
	}

    @Override
	public String getDefaultInputPort() {
		return defaultInputPort;
	}
	
    @Override
	public Set<PortParameter> getPortParameters(String port) {
		return parametersByPortId.get(port);
	}
	
    @Override
	public PortParameter getPortParameterById(String paramId) {
		return parametersByKey.get(paramId);
	}

    @Override
	public PortParameter getPortParameterByName(String port, String name) {
		return parametersByKey.get(port + '$' + name);
	}
    
    @Override
	public ActionResultBean execute(NavigationContext context) throws RTXException {
		// The default input port may be null; the blank-port branch of the two-argument execute
		// then resolves it.
		return execute(getDefaultInputPort(), context);
	}
	
	@Override
	public ActionResultBean execute(String inputPort, NavigationContext context) throws RTXException {
		try {
			// A denied check escapes as an unchecked RuntimeException wrapping the
			// PermissionException, not as RTXException.
			checkAccessRights(context);
		} catch (PermissionException e) {
			throw new RuntimeException(e);
		}
		
		// With several input ports the caller must name one; otherwise the single declared port is
		// used.
		if(StringUtils.isBlank(inputPort)) {
			if(inputPorts.size() > 1) {
				throw new RTXException("The inputPort must be specified, one of: "+StringUtils.join(inputPorts, ", "));
			} else {
				inputPort = inputPorts.iterator().next();
			}
		}

		// push the current service in the threadlocal context
		RTXManager rtx = getManager();
		// The action id is pushed on the thread-local service stack and recorded as the descriptor
		// path; the outer finally pops it and clears the path.
		ThreadLocalContext.pushService(getId());
		ThreadLocalContext.setValue("service.descr.path", getId());
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Operations run with the configuration's class loader as the context loader; the
			// caller's loader is restored at the end.
			Thread.currentThread().setContextClassLoader(rtx.getConfiguration().getClassLoader());

			if (getLog().isDebugEnabled()) {
				logDebug("Executing " + getActionType() + " service: " + getId());
			}

			// RULE #1: advance from the start port


			OperationService inputPortService = rtx.getOperationService(inputPort);
			TransactionSupport txSupport = new TransactionSupport(context);
			// True only when the descriptor asks for a transaction and beginTransaction returns
			// true; when false, this call never commits or rolls back.
			final boolean controllingTransaction = transaction && txSupport.beginTransaction();
			ActionResultBean resultBean = new ActionResultBean();
			// inopmodule and inop flags
			final boolean rootFlagOwner = setFlag("com.cyderex.rtx.IN_OPERATION_MODULE", context
					.getRequestContext());
			final boolean opFlagOwner = setFlag("com.cyderex.rtx.IN_OPERATION", context.getRequestContext());
			try {
				txSupport.handleBeforeOperationExecution(inputPortService);
				// The input port runs through prepareInitialContext rather than
				// executeOperationService, so no precomputeContext step or stack push happens for
				// it.
				String inputPortResultCode = prepareInitialContext(inputPortService, context);
				resultBean.operationExecuted(inputPortService.getId(), inputPortResultCode);

				// RULE #4: find the next operation service
				LinkInfo flowInfo = getNextFlowInfo(inputPortService, inputPortResultCode);
				String opServiceId = flowInfo != null ? flowInfo.getTargetId() : null;
				// A null target means the input port alone ends the action.
				if (opServiceId != null) { // advance

					// RULES #2 and #3: advance until reaching an endpoint

					while (opServiceId != null) {
						Object opResultBean;
						OperationService opService = rtx.getOperationService(opServiceId);
						// The transaction helper is notified before every operation in the chain.
						txSupport.handleBeforeOperationExecution(opService);
						
						logDebug("Executing operation '" + opServiceId + "' [" + (flowInfo != null ? "link: " + flowInfo.getId() : "forward") + "]");
						// execute the operation service
						opResultBean = executeOperationService(opService, context);

						// A null bean, or a null result code below, throws; the catch block turns
						// it into an error result.
						if (opResultBean == null) {
							RTXException t = new RTXException("[" + opServiceId + "]" + opService.getClass() + ".execute() returned a null bean");
							logError("Unable to determine the next operation service to execute", t);
							throw t;
						}
						// Success and error ports get codes built from their own ids, so the
						// bean's resultCode matters only for ordinary operations.
						String resultCode = computeResultCode(opService, opResultBean);
						resultBean.operationExecuted(opService.getId(), resultCode);

						logDebug("resultCode=" + resultCode);

						if (resultCode == null) {
							RTXException t = new RTXException("[" + opServiceId + "]" + opService.getClass() + ".execute() returned a bean with resultCode=null");
							logError("Unable to determine the next operation service to execute", t);
							throw t;
						}

						flowInfo = getNextFlowInfo(opService, resultCode);

						// Without a following link the current operation is an end point.
						if (flowInfo != null) {
							opServiceId = flowInfo.getTargetId();
						} else {
							logDebug("Reached chain end point: '" + opServiceId + "' ");

							// RULE #5: the end point is an operation service?

							OperationService reachedPort = null;
							Object reachedPortResultBean = null;
							boolean chainSuccess;
							// An end point that is not a port is routed by prefix. Example: code
							// "success.saved" with default success port ok sets ok as the next
							// operation. Because flowInfo stays null, the log line shows
							// "forward". When ok has no outgoing link, it is itself an end point,
							// and being a success port it ends the action successfully.
							if (!successPorts.contains(opServiceId) && !errorPorts.contains(opServiceId)) {
								boolean successCode = resultCode.startsWith("success");
								String targetPortId = successCode ? defaultSuccessPort : defaultErrorPort;
								if (targetPortId != null) { // advance
									opServiceId = targetPortId;
									continue;
								} else { // the caller did not specify a target, the default behaviour is to end the action by preserving the success status
									// With no default port to route to, the action ends without a
									// reached port, and success follows the code prefix.
									chainSuccess = successCode;
								}
							} else { // has been reached a success or error port
								reachedPort = opService;
								reachedPortResultBean = opResultBean;
								// The status comes from which set the reached port belongs to, not
								// from its bean.
								chainSuccess = successPorts.contains(opServiceId);
							}

							// RULE #3: the end point is a success or error port.
							// then there was a branch on port or the targetPortId has been specified

							if (controllingTransaction) {
								// A commit that returns false turns the outcome into an error. The
								// default error port, if any, is then run and becomes the reached
								// port; its run is not added to the execution history.
								if (chainSuccess) {
									if (!txSupport.commitTransaction()) {
										chainSuccess = false;
										String reachedPortId = defaultErrorPort;
										if (reachedPortId != null) {
											reachedPort = rtx.getOperationService(reachedPortId);
											logDebug("Executing operation '" + reachedPortId + "' [forward after transaction failure]");
											reachedPortResultBean = executeOperationService(reachedPort, context);
										} else {
											reachedPort = null;
											reachedPortResultBean = null;
										}
									}
								} else {
									txSupport.rollbackTransaction();
								}
							}

							// Example: reaching port ko1 gives "error.ko1"; ending without a port
							// gives plain "success" or "error".
							String actionResultCode = chainSuccess ? "success" : "error";
							if (reachedPort != null) {
								actionResultCode += "." + reachedPort.getId();
							}
							resultBean.setResultCode(actionResultCode);
							// The output-port flag and copied parameters are set only when a port
							// was reached.
							if (reachedPort != null) {
								// outpuPortReached can be used to determine if a failure is the result
								// of user input validation or not
								resultBean.setOutputPortReached(true);

								// export the output parameters
								propagateOutputParameters(reachedPort, reachedPortResultBean, chainSuccess, resultBean);
							}
							break;
						}
					}
				} else { // no outgoing flow from the input port
					// The input port's own result code becomes the action result; outputs are not
					// copied and the output-port flag stays unset.
					resultBean.setResultCode(inputPortResultCode);
					if (controllingTransaction) {
						txSupport.commitTransaction();
					}
					return resultBean;
				}
			} catch (Exception exc) {
				String errorMessage = "An error occurred executing " + getActionType() + " service";
				logError(errorMessage, exc);
				if (controllingTransaction) {
					txSupport.rollbackTransaction();
				}
				int permissionExcIdx = ExceptionUtils.indexOfThrowable(exc, PermissionException.class);
				if(permissionExcIdx >= 0) {
					List<?> chain = ExceptionUtils.getThrowableList(exc);
					PermissionException permissionExc = (PermissionException) chain.get(permissionExcIdx);
					throw new RuntimeException(permissionExc);
				} else {
					resultBean = new ActionResultBean();
					resultBean.setResultCode("error" + (defaultErrorPort != null ? "." + defaultErrorPort : ""));
					resultBean.setErrorMessage(errorMessage);
					resultBean.setException(exc);
				}
			} finally {
				// cleaning in-operation provisional info
				if (rootFlagOwner) {
					context.remove("com.cyderex.rtx.IN_OPERATION_MODULE");
				}
				if (opFlagOwner) {
					context.remove("com.cyderex.rtx.IN_OPERATION");
				}
			}
			if (getLog().isDebugEnabled()) {
				logDebug(getActionType() + " service " + getId() + " execution done");
			}
			return resultBean;
		} finally {
			// Runs even when execute throws, so the next work on this thread sees the caller's
			// class loader and service stack.
			Thread.currentThread().setContextClassLoader(classLoader);
			ThreadLocalContext.popService();
			ThreadLocalContext.setValue("service.descr.path", null);
		}
	}

	/**
	 * The check is skipped unless the action or its enclosing module is protected. A user id that
	 * is missing or "0" triggers a lookup through the credentials service, when one exists, which
	 * may store a user and role in the session. If the current role lacks access to the module,
	 * the user is moved to another valid group for it; with no such group, PermissionException is
	 * thrown.
	 */
	private void checkAccessRights(NavigationContext context) throws PermissionException, RTXException {
		ScopedContext sessionContext = context.getSessionContext();
		String uid;
		String gid;
		ModuleContext moduleContext = context.getStatus().getModuleContext();
		if(!checkPermission(moduleContext)) return;
		
		uid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
		gid = BeanHelper.asString(sessionContext.get("RoleCtxParam"));
		
		if (uid == null || uid.equals("0")) {
			CredentialsService credentialsService = getManager().getCredentialService();
			if (credentialsService != null) {
				ImmutablePair<String, String> pair = credentialsService.getCredentials(context, getManager());
				// A null pair leaves the session unchanged, and the ids are re-read either way.
				if (pair != null) {
					sessionContext.set("UserCtxParam", pair.first);
					sessionContext.set("RoleCtxParam", pair.second);
				}
				uid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
				gid = BeanHelper.asString(sessionContext.get("RoleCtxParam"));
			}
		}
		
		if(checkPermission(moduleContext)) {
			String protectedModuleId = getProtectedModuleId();
			// The action's own protected id wins; the module's id is used only when the action has
			// none.
			if (protectedModuleId == null && moduleContext != null)
				protectedModuleId = moduleContext.getProtectedModuleId();
			logDebug("Checking access grant for groupOid " + gid + " to module " + protectedModuleId);
			AccessService accessService = getManager().getAccessService();
			if (!accessService.isAccessGranted(gid, protectedModuleId, context )) {
				logDebug("Trying changing group of useroid " + uid);
				String gid2 = accessService.getValidGroupOid(uid, protectedModuleId, context);
				if (gid2 == null)
					throw new PermissionException("Access denied", getId(), protectedModuleId);
				
				logDebug("Found groupOid " + gid2 + " and reclassifying user");
				
				// The new group is stored in the session, so later checks in this session start
				// from it.
				sessionContext.set("RoleCtxParam", gid2);
			}
		}
	}

	// access rights are checked if the action or its enclosing module is protected
	private boolean checkPermission(ModuleContext moduleContext) {
		if(checkPermission) return true;
		if(moduleContext != null && moduleContext.getProtectedModuleId() != null) return true;				
		return false;
	}
	
	/**
	 * Returns true only when it adds the flag; an existing key is left as it is, whatever its
	 * value.
	 */
	private boolean setFlag(String flag, ScopedContext requestContext) {
		if (!requestContext.containsKey(flag)) {
			requestContext.set(flag, Boolean.TRUE);
			return true;
		}
		return false;
	}

	/**
	 * Runs the input port, lets its decorator update the context from the bean, and returns the
	 * bean's resultCode property as a string.
	 */
	protected String prepareInitialContext(OperationService inputPortService, NavigationContext context) throws RTXException {
        Object resultBean = inputPortService.execute(context);
		inputPortService.getAdapter(OperationDecoratorService.class).computeNewContext(resultBean, context);
		return BeanHelper.asString(BeanHelper.getBeanProperty(resultBean, "resultCode", this));
	}
	
	/**
	 * The operation id is pushed on the thread-local stack and popped even on failure. The
	 * decorator prepares the context, the operation runs, and the decorator then builds the new
	 * context from its bean.
	 */
	protected Object executeOperationService(OperationService service, NavigationContext context) throws RTXException {
		Object resultBean = null;
		String operationId = service.getId();
		ThreadLocalContext.pushService(operationId);
		try {
			OperationDecoratorService decoratorService = service.getAdapter(OperationDecoratorService.class);

			logDebug("Preparing the context before execution of operation: " + operationId);
			decoratorService.precomputeContext(context);
			logContext(context);
			
			logDebug("Executing the operation service for '" + operationId + "'");

			long t1 = System.currentTimeMillis();
			resultBean = service.execute(context);
			
			if (service.getLog().isInfoEnabled()) {
				long deltaTime = System.currentTimeMillis() - t1;
				// Example: with a threshold of 500, a 620 ms run is logged at info level and a 200
				// ms run is not.
				if (deltaTime >= getManager().getConfiguration().getLogExecutionTimeThreshold())
					service.logInfo("Execution done in " + deltaTime + " ms");
			}
			
			logDebug("Computing the new context after operation '" + operationId + "' execution");
			decoratorService.computeNewContext(resultBean, context);
			logContext(context);
		} finally {
			ThreadLocalContext.popService();
		}
		return resultBean;
	}
	
	/**
	 * Example: port ok in the OK set yields "success.ok"; for other operations the bean's
	 * resultCode property is cast to String.
	 */
	protected String computeResultCode(OperationService opService, Object bean) throws RTXException {
		String operationId = opService.getId();
		if (this.successPorts.contains(operationId)) {
			return "success." + operationId;
		}
		if (this.errorPorts.contains(operationId)) {
			return "error." + operationId;
		}
		return (String) BeanHelper.getBeanProperty(bean, "resultCode", this);
	}
	
	/**
	 * Returns null when the decorator gives no link id for the code, or the id is not a registered
	 * service; either ends the chain.
	 */
	protected LinkInfo getNextFlowInfo(OperationService opService, String resultCode) throws RTXException {
		OperationDecoratorService decoratorService = opService.getAdapter(OperationDecoratorService.class);
		String linkId = decoratorService.getPrimaryOutgoingLink(resultCode);
		if (!StringUtils.isBlank(linkId) && getManager().serviceExists(linkId)) {
			return getManager().getLinkService(linkId).getLinkInfo();
		}
		return null;
	}
	
	/**
	 * Copies the reached port's bean properties, minus "class", into the result. When the bean is
	 * a Map its entries are added too and replace properties with the same key. Keys already in
	 * the result, such as chainHistory and resultCodes, are never overwritten. Any failure is
	 * rethrown as RTXException.
	 */
	protected void propagateOutputParameters(OperationService service, Object bean, boolean chainSuccess, ActionResultBean resultBean) throws RTXException {
		try {
			Map<String, Object> map = BeanHelper.describeBean(bean, this);
			map.remove("class");
			if (bean instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) bean).entrySet()) {
					map.put(BeanHelper.asString(entry.getKey()), entry.getValue());
				}
			}

			for (Map.Entry<String, Object> entry : map.entrySet()) {
				if (!resultBean.containsKey(entry.getKey()))
					resultBean.put(entry.getKey(), entry.getValue()); // do not override
			}

			// On failure the message comes from the bean when it is a DefaultOperationBean with a
			// non-blank message; otherwise the port's name is used.
			if (!chainSuccess) {
				String errorMessage = null;
				if (bean instanceof DefaultOperationBean) {
					errorMessage = ((DefaultOperationBean)bean).getErrorMessage();
					resultBean.setException(((DefaultOperationBean)bean).getException());
				}
				resultBean.setErrorMessage(StringUtils.defaultIfBlank(errorMessage, service.getName()));
			}
		} catch (Exception e) {
			throw new RTXException("Unable to propagate action output parameters", e);
		}
	}
	
	/**
	 * Dumps every request context entry, only when trace logging is on; errors while logging are
	 * ignored so they do not interrupt the action.
	 */
	protected void logContext(NavigationContext context) {
		if (getLog().isTraceEnabled()) {
			try {
				ScopedContext requestContext = context.getRequestContext();
				for (Object key : requestContext.keySet()) {
					LogUtils.logDebug(key + "=", requestContext.get(key), 300, this);
				}
			} catch (Throwable t) {
			}
		}
	}
	
	@Override
	public String toString() {
		// Example: name Save with id a1 gives "Save[a1]".
		return getName() + "[" + getId() + "]";
	}
}
