package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.List;
import java.util.Map;

/**
 * Combines the values of several actual outputs into the value of one declared output. Subclasses
 * supply getValue.
 */
public abstract class OutputTransformer {
	protected final DataProvider.Output output;
	/**
	 * The actual outputs; getValue receives their values in this list's order.
	 */
	protected final List outputs;
	protected final RTXManager rtx;
	
	public OutputTransformer (DataProvider.Output output, List outputs, RTXManager rtx) throws RTXException {
		
		this.output = output;
		this.outputs = outputs;
		this.rtx = rtx;
	}
	
	/**
	 * Builds the value for the original output, starting from the array of
	 * values, which correspond to the actual outputs contributing to the
	 * considered one. The actual values are passed as array in the same
	 * order of the outputs List.
	 */
	protected abstract Object getValue(Object[] values, Map parameterValues, Map attributeValues) throws RTXException;
}
