/*
 * Defines the contract of a view component service: it produces the component's data with execute
 * and resolves named output parameters against a navigation context.
 */
package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

public abstract interface ViewComponentService extends Service
{
  public abstract Object computeParameterValue(String outputParamName, NavigationContext context)
    throws RTXException;
  
  public abstract Object execute(NavigationContext context)
    throws RTXException;
}
