package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;

/**
 * Common service for all Operation Services.
 */
public interface OperationService extends Service {

    /**
     * Execute Operation Service logic.
     * @param context {@link NavigationContext}
     * @return the result of the execution.
     * @throws RTXException
     */
    Object execute(NavigationContext context) throws RTXException;
}
