/*
 * An ActionService that also exposes its port model and may throw RTXException.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.actions.ActionService;

public interface PortService extends ActionService {
    WebServicesModel.PortModel getModel() throws RTXException;
}
