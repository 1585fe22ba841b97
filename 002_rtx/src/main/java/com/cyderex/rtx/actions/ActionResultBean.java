/*
 * Records the outcome of one action run: the operations visited in order, each with its result
 * code, and a flag for whether a success or error port was reached. The constructor registers both
 * list objects as bean entries under the keys chainHistory and resultCodes.
 */
package com.cyderex.rtx.actions;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Simple bean holding the result of the action execution, i.e. the final result code and the output parameters.
 */
public class ActionResultBean extends DefaultOperationBean {
	private static final long serialVersionUID = -1L;

	private final List<String> chainHistory = new ArrayList<String>();
	private final List<String> resultCodes = new ArrayList<String>();

	public ActionResultBean() {
		put("chainHistory", chainHistory);
		put("resultCodes", resultCodes);
	}

	public void setOutputPortReached(boolean outpuPortReached) {
		put("outpuPortReached", outpuPortReached);
	}

	/**
	 * False when the flag was never set or holds anything other than Boolean.TRUE.
	 */
	public boolean isOutpuPortReached() {
		return Boolean.TRUE.equals(get("outpuPortReached"));
	}

	public void operationExecuted(String operationId, String resultCode) {
		// Blank ids are skipped and both lists grow together, so index i in one matches index i in
		// the other; getExecutionHistory relies on this.
		if (!StringUtils.isBlank(operationId)) {
			chainHistory.add(operationId);
			resultCodes.add(resultCode);
		}
	}
	
	public String getExecutionHistory() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chainHistory.size(); i++) {
			sb.append(chainHistory.get(i))
				.append('[')
				.append(resultCodes.get(i))
				.append(']');
			// Example: ids a and b with codes success and error give "a[success] -> b[error]"; an
			// empty history gives "".
			if (i < chainHistory.size() - 1) {
				sb.append(" -> ");
			}
		}
		return sb.toString();
	}
}
