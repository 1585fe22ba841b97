/*
 * Port service built on the generic action service. Its model is the port looked up by this
 * service's id in the WSService's web services model. It uses the Solicit, Response and
 * ErrorResponse port tags and the PORT action type.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.actions.ActionResultBean;
import com.cyderex.rtx.actions.DefaultActionService;
import com.cyderex.rtx.components.OperationService;

import org.dom4j.Element;

/** Default implementation for port service. */
public class DefaultPortService extends DefaultActionService implements
		PortService {

	public DefaultPortService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
	}

	@Override
	public WebServicesModel.PortModel getModel() throws RTXException {
		return WSService.get(getManager()).getWebServicesModel()
				.getPortById(getId());
	}

	@Override
	protected String getActionType() {
		return "PORT";
	}

	@Override
	protected String getInputPortTag() {
		return "Solicit";
	}

	@Override
	protected String getSuccessPortTag() {
		return "Response";
	}

	@Override
	protected String getErrorPortTag() {
		return "ErrorResponse";
	}

	/**
	 * Overrides the inherited method with an empty body, so nothing is done here with the bean or
	 * the result bean.
	 */
	@Override
	protected void propagateOutputParameters(final OperationService service,
			final Object bean, final boolean chainSuccess,
			final ActionResultBean resultBean) throws RTXException {
		// nop
	}

}
