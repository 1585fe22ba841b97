/*
 * Contract for a runnable action: whether access checks apply and which module they guard, its
 * input ports and their parameters, and execution from a named or default input port into an
 * ActionResultBean.
 */
package com.cyderex.rtx.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;
import java.util.Set;

public interface ActionService extends Service{
	boolean isProtected();
	String getProtectedModuleId();
	
	List<String> getInputPorts();
	String getDefaultInputPort();
	Set<PortParameter> getPortParameters(String port);
	PortParameter getPortParameterById(String paramId);
	PortParameter getPortParameterByName(String port, String name);
	
	ActionResultBean execute(NavigationContext ctx) throws RTXException;
	ActionResultBean execute(String inputPort, NavigationContext ctx) throws RTXException;
}
