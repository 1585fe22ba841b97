package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Set;

/**
 * Helpers about the parameters of actions.
 */
public final class Actions {

	private Actions() {
	}

	/**
	 * Removes the parameters that are not signed: the model's link-preserved parameters, which
	 * every link carries and the client may change.
	 */
	public static void removeUnsignableParameters(Set<String> params, RTXManager rtx) {
		try {
			params.removeAll(rtx.getModelService().getLinkPreservedParameters());
		} catch (RTXException e) {
			throw new IllegalStateException("Unable to read the link preserved parameters", e);
		}
	}
}
