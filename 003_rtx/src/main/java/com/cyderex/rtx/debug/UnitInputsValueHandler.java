/*
 * Exposes a unit's input parameters to the debugger as a structured, writable variable. A
 * UnitInputsReference names either a unit on a page, optionally with a master page, or an
 * operation unit, together with the map holding its live values. readStructure turns such a
 * reference into an InputsBinding. The binding asks the parameter services for the unit's
 * parameter names, drops a fixed set of ignored names, reads each value from the context map and
 * writes edits straight back into it. The handler itself shows no flat value, only the structure.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.binding.AbstractKeyedBinding;
import com.cyderex.debug.binding.DefaultValueHandler;
import com.cyderex.debug.binding.IBinding;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXParameterService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

class UnitInputsValueHandler extends DefaultValueHandler {

	// /////////////////////////////////////////////////////////////////////////
	// Support Classes
	
	static final class UnitInputsReference {

		private final String pageId;

		private final String masterPageId;

		private final String unitId;

		private final Map localContext;

		/**
		 * The context map is kept by reference, not copied, so the binding sees and changes the
		 * live values.
		 */
		private UnitInputsReference(String pageId, String masterPageId,
				String unitId, Map localContext) {
			this.pageId = pageId;
			this.masterPageId = masterPageId;
			this.unitId = unitId;
			this.localContext = localContext;
		}

		public static UnitInputsReference forContentUnit(String pageId,
				String masterPageId, String unitId, Map pageContext) {
			return new UnitInputsReference(pageId, masterPageId, unitId,
					pageContext);
		}

		public static UnitInputsReference forOperationUnit(String unitId,
				Map operationContext) {
			return new UnitInputsReference(null, null, unitId, operationContext);
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof UnitInputsReference)) {
				return false;
			}
			UnitInputsReference that = (UnitInputsReference) obj;
			// The context must be the very same map instance, not just an equal one, so two
			// references to different contexts with identical contents stay distinct.
			if (ObjectUtils.equals(this.pageId, that.pageId)
					&& ObjectUtils.equals(this.masterPageId, that.masterPageId)
					&& ObjectUtils.equals(this.unitId, that.unitId)
					&& this.localContext == that.localContext) {
				return true;
			}
			return false;
		}

		public int hashCode() {
			// masterPageId is left out of the hash, which stays consistent with equals because
			// equal references still hash alike; the context contributes its identity hash to
			// match the identity comparison.
			return ObjectUtils.hashCode(pageId)
					^ ObjectUtils.hashCode(unitId)
					^ System.identityHashCode(localContext);
		}

		public String toString() {
			if (pageId != null) {
				return new StringBuffer("ContentUnitInputs:").append(pageId)
						.append(":").append(unitId).toString();
			} else {
				return new StringBuffer("OperationUnitInputs:").append(unitId)
						.toString();
			}
		}

	}

	// /////////////////////////////////////////////////////////////////////////
	// ValueHandler Implementation

	private final RTXManager rtx;

	UnitInputsValueHandler(RTXManager rtx) {
		this.rtx = rtx;
	}

	public Object identifyType(Object target) {
		return WebVariableType.UNIT_INPUTS;
	}

	public String readValue(Object target) {
		return "";
	}

	public String readExtendedValue(Object target) {
		return "";
	}

	public boolean isStructured() {
		return true;
	}

	public IBinding readStructure(Object target) {
		if (target instanceof UnitInputsReference) {
			try {
				return new InputsBinding((UnitInputsReference) target, rtx);
			} catch (RTXException e) {
				// A failure to look up the parameter services surfaces as an unchecked exception
				// that carries the original cause.
				throw new RuntimeException("Error reading unit inputs", e);
			}
		}
		return super.readStructure(target);
	}

	// /////////////////////////////////////////////////////////////////////////
	// InputsBinding

	private static class InputsBinding extends AbstractKeyedBinding {
		
	    private static final Set IGNORED_PARAMS;
	    static {
	        Set s = new HashSet();
	        s.add("link");
	        s.add("nav");
	        s.add("sp");
	        s.add("so");
	        IGNORED_PARAMS = Collections.unmodifiableSet(s);
	    }

		private final Map localContext;

		private final String unitId;

		private final Set keys;
		
		InputsBinding(UnitInputsReference inputsRef, RTXManager rtx)
				throws RTXException {
			this.localContext = inputsRef.localContext;
			// Interning makes equal unit ids share one String instance, which then feeds the
			// identity objects and the model URIs; a null unit id fails here with a
			// NullPointerException.
			this.unitId = inputsRef.unitId.intern();
			Set paramNames = new HashSet();
			// For a content unit the names come from the page's parameter service and, when
			// present, the master page's service, merged without duplicates; an operation unit's
			// service is looked up by the unit id itself.
			if (inputsRef.pageId != null) {
				RTXParameterService paramsService = rtx
						.getParameterService(inputsRef.pageId);
				paramNames
						.addAll(paramsService.getContainerParameterNames(this.unitId));
				if (inputsRef.masterPageId != null){
				    RTXParameterService masterParamsService =
						rtx.getParameterService(inputsRef.masterPageId);
				    paramNames.addAll(masterParamsService
				            .getContainerParameterNames(this.unitId));
				}
			} else {
				RTXParameterService paramsService = rtx
						.getParameterService(inputsRef.unitId);
				paramNames
						.addAll(paramsService.getContainerParameterNames(this.unitId));
			}
			// Names in IGNORED_PARAMS are removed after merging, so they stay hidden whichever
			// service reported them.
			paramNames.removeAll(IGNORED_PARAMS);
			this.keys = Collections.unmodifiableSet(paramNames);
		}

		protected Set getKeys() {
			return this.keys;
		}

		protected Object readKeyedValue(String key) {
			return this.localContext.get(key);
		}

		protected boolean isWriteSupported(String key) {
			return true;
		}

		protected void writeKeyedValue(String key, Object value) {
			this.localContext.put(key, value);
		}

		protected ModelURI getKeyedModel(String key) {
			return SourceModel.unitInput(this.unitId, key);
		}

		protected Object[] getKeyedIdentityObjects() {
			return new Object[] { this.localContext, this.unitId };
		}

	}

}
