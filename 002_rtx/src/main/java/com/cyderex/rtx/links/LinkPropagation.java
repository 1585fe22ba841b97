package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.components.DynamicFormAwareService;
import com.cyderex.rtx.components.FormAwareService;
import com.cyderex.rtx.components.LoopSupport;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.debug.WebDebugAdapter;
import com.cyderex.rtx.model.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The LinkPropagation class represents a value propagation across a link.
 * It offers methods to perform a variety of propagations.
 * 
 */
public abstract class LinkPropagation {

	private static final String UPDATED_SESSION_PARAMS = "com.cyderex.rtx.UPDATED_SESSION_PARAMS";
	/**
	 * This class represents the propagation from a constant value.
	 */
	static final class ConstantLinkPropagation extends LinkPropagation {

		/**
		 * Splits on a single '|' only. A doubled "||" is an escaped literal pipe and is left
		 * whole, e.g. "a|b||c" gives "a" and "b||c".
		 */
		private static final Pattern ARRAY_SPLIT_PATTERN = Pattern
				.compile("(?<!\\|)\\|(?!\\|)");

		/**
		 * Turns each escaped "||" back into one '|', so "b||c" becomes "b|c".
		 */
		private static final Pattern ARRAY_ELEMENT_UNESCAPE_PATTERN = Pattern
				.compile("\\|(\\|)");

		/**
		 * The constant value: a String, a String[] array when the value
		 * contains several '|' separated elements, or null
		 */
		public final Object value;

		ConstantLinkPropagation(String value, String targetParam, boolean save,
				String targetSessionParam, boolean append, Service service) {
			super(targetParam, save, targetSessionParam, append, service);
			// Pattern.split drops trailing empty pieces, so a value made only of separators, such
			// as "|", yields no elements and the value becomes null.
			String[] valueArray = ARRAY_SPLIT_PATTERN.split(value);
			for (int i = 0; i < valueArray.length; i++) {
				valueArray[i] = ARRAY_ELEMENT_UNESCAPE_PATTERN.matcher(
						valueArray[i]).replaceAll("$1");
			}
			// Several elements are kept as a String[] so that session append merging can add them
			// one by one.
			if (valueArray.length > 1) {
				this.value = valueArray;
			} else {
				this.value = valueArray.length == 1 ? valueArray[0] : null;
			}
		}

		@Override
		public void propagate(NavigationContext context,
				Map<String, Object> targetParams, String[] positionIndices) {
			updateParameter(value, context.getRequestContext(), targetParams);
		}

		@Override
		public void postPropagate(NavigationContext context) {
			// Moves the request value set during propagate into the session. The request copy is
			// dropped only outside operations, so an operation still sees it.
			Object value = context.get(targetParam, Scope.REQUEST);
			if (value != null) {
				boolean sessionUpdated = updateSessionParameter(value, context,
						true, true);
				if (sessionUpdated
						&& !context.getBoolean(
								"com.cyderex.rtx.IN_OPERATION",
								Scope.REQUEST)) {
					context.remove(targetParam);
				}
			}
		}

		@Override
		public void propagateForm(FormBean formBean,
				Map<String, Object> targetParams, NavigationContext context) {
			// No action needed for form propagation of constants
		}

		@Override
		public void propagatePage(NavigationContext context) {
			if (context.get(targetParam, Scope.REQUEST) != null) {
				//If page param is already set, it must be kept unchanged
				return;
			}

			updateParameter(value, context.getRequestContext());
			// Unlike the other sources, this passes denyNextUpdates as false.
			boolean sessionUpdated = updateSessionParameter(value, context,
					true, false);
			if (sessionUpdated) {
				context.remove(targetParam);
			}
		}

		@Override
		public void propagateOperation(Object resultBean,
				NavigationContext context) {
			// A null value passes through unchanged; otherwise the debug adapter returns the value
			// that is actually propagated.
			Object value = capturePropagatedValue(this.value, context);
			updateParameter(value, context.getRequestContext());
			LoopSupport.get(context).registerParameter(targetParam);
			// Both flags are false, so the session parameter is always overwritten and the
			// updated-parameters set is not consulted.
			updateSessionParameter(value, context, false, false);
		}

		@Override
		public String toString() {
			return value + " -> " + super.toString();
		}
	}

	/**
	 * This class represents the propagation from a flow parameter.
	 * 
	 */
	static final class PassingLinkPropagation extends LinkPropagation {

		/**
		 * The propagation flow parameter.
		 */
		private final String sourceFlowParam;

		PassingLinkPropagation(String sourceFlowParam, String targetParam,
				boolean save, String targetSessionParam, boolean append,
				Service service) {
			super(targetParam, save, targetSessionParam, append, service);
			this.sourceFlowParam = sourceFlowParam;
		}

		@Override
		public void propagate(NavigationContext context,
				Map<String, Object> targetParams, String[] positionIndices) {
			Object value = context.get(sourceFlowParam, Scope.REQUEST);
			if (value != null) {
				updateParameter(value, context.getRequestContext(), targetParams);
			}
		}

		@Override
		public void postPropagate(NavigationContext context) {
			Object value = context.get(targetParam, Scope.REQUEST);
			if (value != null) {
				boolean sessionUpdated = updateSessionParameter(value, context,
						true, true);
				if (sessionUpdated
						&& !context.getBoolean(
								"com.cyderex.rtx.IN_OPERATION",
								Scope.REQUEST)) {
					context.remove(targetParam);
				}
			}
		}

		@Override
		public void propagateForm(FormBean formBean,
				Map<String, Object> targetParams, NavigationContext context) {
			// No action needed for form propagation of flow parameters
		}

		@Override
		public void propagatePage(NavigationContext context) {
			if (context.get(targetParam, Scope.REQUEST) != null) {
				//If page param is already set, it must be kept unchanged
				return;
			}

			Object value = context.get(sourceFlowParam, Scope.REQUEST);
			if (value != null) {
				updateParameter(value, context.getRequestContext());
				boolean sessionUpdated = updateSessionParameter(value, context,
						true, true);
				if (sessionUpdated) {
					context.remove(targetParam);
				}
			}
		}

		@Override
		public void propagateOperation(Object resultBean,
				NavigationContext context) {
			Object value = context.get(sourceFlowParam, Scope.REQUEST);
			value = capturePropagatedValue(value, context);
			if (value != null) {
				updateParameter(value, context.getRequestContext());
				LoopSupport.get(context).registerParameter(targetParam);
				updateSessionParameter(value, context, false, false);
			}
		}

		@Override
		public String toString() {
			return sourceFlowParam + " -> " + super.toString();
		}
	}

	/**
	 * This class represents the propagation from a bean property.
	 * 
	 */
	static final class ComponentLinkPropagation extends LinkPropagation {

		/**
		 * The id of the bean to take propagated property from.
		 */
		private final String sourceComponent;

		/**
		 * The name as given, before the model service transforms it. It is the fallback when the
		 * transformed name cannot be read, and it is the name passed to computeParameterValue.
		 */
		private final String originalSourceParam;

		/**
		 * The propagated property name.
		 */
		private final String sourceParam;

		/**
		 * Square brackets count in the property name
		 */
		private final int squareBracketCount;

		ComponentLinkPropagation(String sourceComponent, String sourceParam,
				String targetParam, boolean save, String targetSessionParam,
				boolean append, Service service) {
			super(targetParam, save, targetSessionParam, append, service);
            ModelService modelService = null;
            try {
                // A failure here is rethrown unchecked, so a link with a component source cannot
                // be built without a model service.
                modelService = service.getManager().getModelService();
            } catch (Throwable e) {
               throw new RuntimeException("Error retrieving model service", e);
            }
            this.sourceComponent = sourceComponent;
            this.originalSourceParam = sourceParam;
            this.sourceParam = modelService.getTransformedParameterName(sourceParam);
            // Counted on the untransformed name, e.g. "rows[].cells[].id" gives 2. Each "[]" needs
            // one entry in positionIndices.
            this.squareBracketCount = StringUtils.countMatches(sourceParam, "[]");
		}

		@Override
		public void propagate(NavigationContext context,
				Map<String, Object> targetParams, String[] positionIndices) {
			Object componentBean = context.get(sourceComponent, Scope.REQUEST);
			if (componentBean == null) {
				return;
			}

			// Without one position index per "[]", the path cannot be resolved, so nothing is
			// propagated.
			if (squareBracketCount > 0) {
				if (positionIndices == null
						|| positionIndices.length < squareBracketCount) {
					return;
				}
			}

			Object value = null;
			try {
				// Tries the transformed name first and falls back to the original. If both fail,
				// the error is swallowed and the target is left untouched.
				value = LinkPropagation.getBeanProperty(sourceParam, squareBracketCount,
						positionIndices, componentBean);
			} catch (Throwable e) {
				if (originalSourceParam != null) {
					try {
						value = LinkPropagation.getBeanProperty(originalSourceParam,
								squareBracketCount, positionIndices,
								componentBean);
					} catch (Throwable e1) {
						//Ignore...
					}
				}
			}

			if (value != null) {
				updateParameter(value, context.getRequestContext(), targetParams);
			}
		}

		@Override
		public void postPropagate(NavigationContext context) {
			Object value = context.get(targetParam, Scope.REQUEST);
			if (value != null) {
				boolean sessionUpdated = updateSessionParameter(value, context,
						true, true);
				if (sessionUpdated
						&& !context.getBoolean(
								"com.cyderex.rtx.IN_OPERATION",
								Scope.REQUEST)) {
					context.remove(targetParam);
				}
			}
		}

		@Override
		public void propagateForm(FormBean formBean,
				Map<String, Object> targetParams, NavigationContext context) {
			try {
				ViewComponentService componentService = rtx
						.getViewComponentService(sourceComponent);
				if (componentService instanceof FormAwareService) {
					if (componentService instanceof DynamicFormAwareService) {
						DynamicFormAwareService dynamicService = (DynamicFormAwareService) componentService;
						// Dynamic services contribute only when they are form based and this
						// parameter comes from the form.
						if (!dynamicService.isFormBased()
								|| !dynamicService
										.isFormBasedParameter(sourceParam)) {
							return;
						}
					}

					Object value = ((FormAwareService) componentService)
							.getFieldValue(formBean, sourceParam, context);
					// There is no scoped context here, so a saved ".prev" value is never recorded.
					// A null field value is still put into targetParams.
					updateParameter(value, null, targetParams);
				}
			} catch (Throwable e) {
				service.logError("Error in form propagation", e);
			}
		}

		@Override
		public void propagatePage(NavigationContext context) {
			if (context.get(targetParam, Scope.REQUEST) != null) {
				//If page param is already set, it must be kept unchanged
				return;
			}

			Object value = null;
			try {
				// The pop in finally keeps the thread-local service stack balanced even when
				// computeParameterValue throws.
				ThreadLocalContext.pushService(sourceComponent);
				ViewComponentService service = rtx.getViewComponentService(sourceComponent);
				value = service.computeParameterValue(originalSourceParam, context);
			} catch (Throwable t) {
				// The local service declared in the try is out of scope here, so this logs through
				// the propagation's own service field.
				service.logError("Error in page propagation", t);
			} finally {
				ThreadLocalContext.popService();
			}
			value = capturePropagatedValue(value, context);
			// Collections become arrays because setSessionParamValue unpacks only Object[] when
			// appending.
			if (value instanceof Collection<?>) {
				value = ((Collection<?>) value).toArray();
			}
			if (value != null) {
				updateParameter(value, context.getRequestContext());
				boolean sessionUpdated = updateSessionParameter(value, context,
						true, true);
				if (sessionUpdated) {
					context.remove(targetParam);
				}
			}
		}

		@Override
		public void propagateOperation(Object resultBean,
				NavigationContext context) {
			Object value = null;
			try {
				// A failure on the transformed name is ignored so that the original name gets a
				// chance.
				value = LinkPropagation.getBeanProperty(resultBean, sourceParam);
			} catch (Throwable e) {
				// Try also to take operation result property
			}
			if (value == null && originalSourceParam != null) {
				try {
					value = LinkPropagation.getBeanProperty(resultBean, originalSourceParam);
				} catch (Throwable e) {
					service.logError("Error in operation propagation ("
							+ sourceComponent + ")", e);
				}
			}
			value = capturePropagatedValue(value, context);
			if (value != null) {
				// ObjectUtils.NULL explicitly clears the target parameter. It does not register
				// the parameter for loops and leaves the session untouched.
				if (ObjectUtils.NULL == value) {
					updateParameter(null, context.getRequestContext());
				} else {
					updateParameter(value, context.getRequestContext());
					LoopSupport.get(context).registerParameter(targetParam);
					updateSessionParameter(value, context, false, false);
				}
			}
		}

		@Override
		public String toString() {
			return sourceComponent + "." + sourceParam + " -> "
					+ super.toString();
		}
	}

	/**
	 * This class represents the propagation from a session parameter.
	 *
	 */
	static final class SessionLinkPropagation extends LinkPropagation {

		/**
		 * The propagation session parameter.
		 */
		private final String sourceSessionParam;

		SessionLinkPropagation(String sourceSessionParam, String targetParam,
				boolean save, String targetSessionParam, boolean append,
				Service service) {
			super(targetParam, save, targetSessionParam, append, service);
			this.sourceSessionParam = sourceSessionParam;
		}

		@Override
		public void propagate(NavigationContext context,
				Map<String, Object> targetParams, String[] positionIndices) {
			// No action needed for propagation of session parameters
		}

		@Override
		public void postPropagate(NavigationContext context) {
			Object value = null;
			try {
				value = getSessionParamValue(sourceSessionParam, context, rtx);
			} catch (Throwable t) {
				service.logError("Error in post-propagation", t);
			}
			if (value != null) {
				boolean sessionUpdated = updateSessionParameter(value, context,
						true, true);
				if (sessionUpdated
						&& !context.getBoolean(
								"com.cyderex.rtx.IN_OPERATION",
								Scope.REQUEST)) {
					context.remove(targetParam);
				}
			}
		}

		@Override
		public void propagateForm(FormBean formBean,
				Map<String, Object> targetParams, NavigationContext context) {
			// No action needed for form propagation of session parameters
		}

		@Override
		public void propagatePage(NavigationContext context) {
			if (context.get(targetParam, Scope.REQUEST) != null) {
				//If page param is already set, it must be kept unchanged
				return;
			}

			Object value = null;
			try {
				value = getSessionParamValue(sourceSessionParam, context, rtx);
			} catch (Throwable t) {
				service.logError("Error in page propagation", t);
			}
			value = capturePropagatedValue(value, context);
			// This runs even for a null value, so a missing session value sets the target to null
			// in the request.
			updateParameter(value, context.getRequestContext());
			if (value != null) {
				boolean sessionUpdated = updateSessionParameter(value, context,
						true, true);
				if (sessionUpdated) {
					context.remove(targetParam);
				}
			}
		}

		@Override
		public void propagateOperation(Object resultBean,
				NavigationContext context) {
			Object value = null;
			try {
				value = getSessionParamValue(sourceSessionParam, context, rtx);
			} catch (Throwable t) {
				service.logError("Error in operation propagation", t);
			}
			value = capturePropagatedValue(value, context);
			updateParameter(value, context.getRequestContext());
			if (value != null) {
				updateSessionParameter(value, context, false, false);
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("session.").append(sourceSessionParam)
					.append(" -> ").append(super.toString()).toString();
		}
	}

	protected final Service service;

	protected final RTXManager rtx;

	/**
	 * The target parameter name.
	 */
	protected final String targetParam;

	/**
	 * If true, then previous values of targetParam must be retained
	 */
	private final boolean save;

	/**
	 * The session parameter for the target value, if any. It may be null.
	 */
	private final String targetSessionParam;

	/**
	 * If true, then values will be appended to the session parameter, otherwise
	 * they will overwrite previous values
	 */
	private final boolean append;

	/**
	 * Creates a propagation towards the given target parameter.
	 * 
	 * @param targetParam
	 *            is the target parameter name
	 */
	protected LinkPropagation(String targetParam, boolean save,
			String targetSessionParam, boolean append, Service service) {
		this.targetParam = targetParam;
		this.save = save;
		// An empty attribute counts as absent, which makes updateSessionParameter a no-op.
		this.targetSessionParam = StringUtils.defaultIfEmpty(targetSessionParam,
				null);
		this.append = append;
		this.service = service;
		// The service must be non-null; every propagation reads its manager.
		this.rtx = service.getManager();
	}

	/**
	 * Creates a propagation from xml element.
	 * 
	 * @param elem
	 *            is the xml element
	 * @return propagation created
	 */
	public static LinkPropagation create(Element elem, Service service) {
		// Source precedence is sourceLinkParam, then value, then sourceSessionParam, then
		// component. A present but empty value attribute still selects a constant.
		String sourceComponentId = elem.attributeValue("sourceComponentId", "");
		String sourceParam = elem.attributeValue("sourceParam", "");
		String sourceSessionParam = elem.attributeValue("sourceSessionParam");
		String sourceFlowParam = elem.attributeValue("sourceLinkParam");
		String value = elem.attributeValue("value", null);
		String targetParam = elem.attributeValue("targetParam", "");
		boolean save = "true".equals(elem.attributeValue("save"));
		String targetSessionParam = elem.attributeValue("targetSessionParam");
		boolean append = "true".equals(elem.attributeValue("append"));

		// Returns the correct propagation instance, depending on the
		// source type
		if (sourceFlowParam != null) {
			return new PassingLinkPropagation(sourceFlowParam, targetParam,
					save, targetSessionParam, append, service);
		} else if (value != null) {
            return new ConstantLinkPropagation(value, targetParam, save,
					targetSessionParam, append, service);
		} else if (sourceSessionParam != null) {
			return new SessionLinkPropagation(sourceSessionParam, targetParam,
					save, targetSessionParam, append, service);
		} else {
			return new ComponentLinkPropagation(sourceComponentId, sourceParam,
					targetParam, save, targetSessionParam, append, service);
		}
	}

	/**
	 * Propagates the value, by updating targetParam
	 * 
	 * @param context
	 *            is the navigation context
	 * @param targetMap
	 * 			target map to store computed parameters
	 * @param positionIndices
	 * 			stack position indexes to resolve parameter paths
	 */
	public abstract void propagate(NavigationContext context,
			Map<String, Object> targetMap, String[] positionIndices);

	/**
	 * Performs the post propagation phase, if present
	 * 
	 * @param context
	 *            current {@link NavigationContext}
	 */
	public abstract void postPropagate(NavigationContext context);

	/**
	 * Propagates the value of a form field into the target parameters.
	 * 
	 * @param formBean
	 *            is the form bean
	 * @param targetMap
	 * 			  is the target parameters map
	 */
	public abstract void propagateForm(FormBean formBean,
			Map<String, Object> targetMap, NavigationContext context);

	/**
	 * Propagates the value to page level
	 * 
	 * @param context
	 * 			the {@link NavigationContext} holding current request context
	 */
	public abstract void propagatePage(NavigationContext context);

	/**
	 * Propagates the value to operation level
	 * 
	 * @param resultBean
	 *            is the result bean
	 * @param context
	 * 			the {@link NavigationContext} holding current request context
	 */
	public abstract void propagateOperation(Object resultBean,
			NavigationContext context);

	/**
	 * Updates a parameter in the specified scope. This update consists of two
	 * phases: in first phase, if save is enabled, the current parameter value
	 * (or a null marker) is set as a prev parameter; in the second phase current
	 * parameter is updated with the provided value.
	 * 
	 * @param value
	 *            is the current value of the parameter to set
	 * @param scopedContext
	 *            is the scoped context to update
	 */
	protected final void updateParameter(Object value,
			ScopedContext scopedContext) {
		if (save && scopedContext != null) {
			Object prevValue = scopedContext.get(targetParam);
			if (prevValue != null) {
				scopedContext.set(targetParam + ".prev", prevValue);
			} else {
				// The "$$NULL$$" marker records that a save happened while the previous value was
				// null, which an absent ".prev" entry could not show.
				scopedContext.set(targetParam + ".prev", "$$NULL$$");
			}
		}

		// A null scopedContext is skipped only by the save step; this write still dereferences it.
		scopedContext.set(targetParam, value);
	}

	/**
	 * Updates a parameter in the specified target map. This update consists of
	 * two phases: in first phase, if save is enabled, the current parameter
	 * value (or a null marker) is set as a prev parameter; in the second phase
	 * current parameter is updated with the provided value.
	 * 
	 * @param value
	 *            is the current value of the parameter to set
	 * @param scopedContext
	 *            is the scoped context holding the current value
	 * @param targetContext
	 *            is the target map used as parameters holder
	 */
	protected final void updateParameter(Object value,
			ScopedContext scopedContext, Map<String, Object> targetContext) {
		// The previous value is read from the scoped context but written into the target map
		// beside the new value. With a null scoped context the save step is skipped.
		if (save && scopedContext != null) {
			Object prevValue = scopedContext.get(targetParam);
			if (prevValue != null) {
				targetContext.put(targetParam + ".prev", prevValue);
			} else {
				targetContext.put(targetParam + ".prev", "$$NULL$$");
			}
		}

		targetContext.put(targetParam, value);
	}

	/**
	 * Updates session parameter
	 * 
	 * @param value
	 *            is the parameter value
	 * @param context
	 *            is the {@link NavigationContext} holding parameter values
	 * @param preserveLastUpdatedValue
	 *            if true then sets the session parameter only if a propagation
	 *            has not occurred in the current request life cycle yet
	 * @param denyNextUpdates
	 *            if true then the session parameters updated in the current
	 *            request are tracked
	 * @return true if session parameter was updated, false otherwise
	 */
	protected final boolean updateSessionParameter(Object value,
			NavigationContext context, boolean preserveLastUpdatedValue,
			boolean denyNextUpdates) {
		// Returning false tells callers to keep the request parameter, because no session copy
		// exists.
		if (targetSessionParam == null) {
			return false;
		}

		Set<?> updatedSessionParams = null;
		// The request-scoped set is looked up, or created, only when one of the flags needs it.
		if (preserveLastUpdatedValue || denyNextUpdates) {
			updatedSessionParams = (Set<?>) context.get(UPDATED_SESSION_PARAMS, Scope.REQUEST);
			if (updatedSessionParams == null) {
				updatedSessionParams = new HashSet<Object>();
				context.set(UPDATED_SESSION_PARAMS, updatedSessionParams,
						Scope.REQUEST);
			}
		}
		boolean previouslyUpdated = updatedSessionParams != null
				&& updatedSessionParams.contains(targetSessionParam);
		// When the parameter is already recorded as updated, the earlier value wins. True is still
		// returned, so callers drop the request copy as if it had been written.
		if (preserveLastUpdatedValue && previouslyUpdated) {
			return true;
		}

		setSessionParamValue(targetSessionParam, append, value, context);
		if (denyNextUpdates) {
			((Set<Object>) updatedSessionParams).add(targetSessionParam);
		}
		// Without denyNextUpdates, this method only removes from the set and never adds to it.
		if (!previouslyUpdated && !denyNextUpdates
				&& updatedSessionParams != null) {
			updatedSessionParams.remove(targetSessionParam);
		}
		return true;
	}

	/**
	 * Captures propagated value in debugging tool if available.
	 * 
	 * @param value
	 *            is the value to capture
	 * @param context
	 *            is the {@link NavigationContext} holding parameter values
	 * 
	 * @return captured value
	 */
	protected final Object capturePropagatedValue(Object value,
			NavigationContext context) {
		if (value == null) {
			return null;
		}

		// The active debug adapter is used without a null check.
		WebDebugAdapter debugAdapter = WebDebugAdapter.getActiveInstance();
		return debugAdapter.propagatedParameter(targetParam, value, context);
	}

	@Override
	public String toString() {
		String s = targetParam + (save ? "(save)" : "");
		if (targetSessionParam != null) {
			s += " + " + targetSessionParam + (append ? "(append)" : "");
		}
		return s;
	}

	public static Object getSessionParamValue(String paramName, NavigationContext ctx, RTXManager rtx) throws RTXException {
		// This reserved name is answered by the model service's running profiles rather than by
		// the session.
		if ("RunningProfileCtxParam".equals(paramName)) {
			return rtx.getModelService().getRunningProfiles();
		} else {
			return ctx.get(paramName, Scope.SESSION);
		}
	}

	/**
	 * In append mode, new values come first, followed by old values not already present. Nulls are
	 * dropped and duplicates are found by equals/hashCode. For example, old {"b","c"} plus new
	 * {"a","b"} gives {"a","b","c"}.
	 */
	private static void setSessionParamValue(String paramName, boolean append, Object value, NavigationContext ctx) {
		if (append) {
			List<Object> newValues = new ArrayList<Object>();
			Set<Object> newValueSet = new HashSet<Object>();
			if (value instanceof Object[]) {
				Object[] values = (Object[]) value;
				for (int j = 0; j < values.length; j++) {
					if (values[j] != null) {
						newValues.add(values[j]);
						newValueSet.add(values[j]);
					}
				}
			} else {
				newValues.add(value);
				newValueSet.add(value);
			}
			Object oldValue = ctx.get(paramName, Scope.SESSION);
			if (oldValue instanceof Object[]) {
				Object[] oldValues = (Object[]) oldValue;
				for (int j = 0; j < oldValues.length; j++) {
					if (oldValues[j] != null
							&& !newValueSet.contains(oldValues[j])) {
						newValues.add(oldValues[j]);
						newValueSet.add(oldValues[j]);
					}
				}
			} else if (oldValue != null && !newValueSet.contains(oldValue)) {
				newValues.add(oldValue);
				newValueSet.add(oldValue);
			}
			// A single surviving value is stored unwrapped. Zero survivors, such as an empty new
			// array with no old value, store an empty array.
			if (newValues.size() == 1) {
				value = newValues.get(0);
			} else {
				value = newValues.toArray();
			}
		}
		ctx.set(paramName, value, Scope.SESSION);
	}

	private static Object getBeanProperty(String propName,
			int squareBracketCount, String[] positionIndices,
			Object componentBean) throws Exception {
		StringBuilder propNameSb = new StringBuilder(propName);
		// Fills each "[]" in order with the matching position index. For example,
		// "rows[].cells[].id" with {"2","0"} gives "rows[2].cells[0].id". Too few indices throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < squareBracketCount; i++) {
			propNameSb = new StringBuilder(StringUtils.replaceOnce(
					propNameSb.toString(), "[]", '[' + positionIndices[i] + ']'));
		}
		return getBeanProperty(componentBean, propNameSb.toString());
	}

	private static Object getBeanProperty(Object bean, String propName)
			throws Exception {
		// Walks the dot-separated path. A null at any step ends the walk with null.
		String[] props = StringUtils.split(propName, ".");
		for (int i = 0; i < props.length; i++) {
			if (bean == null) {
				return null;
			}
			String prop = props[i];
			if (prop.indexOf("(") >= 0) {
				// For a Map, "m(k)" takes entry "m" and then key "k" from it. Other beans use the
				// whole "m(k)" as a mapped property.
				if (bean instanceof Map<?, ?>) {
					bean = ((Map<?, ?>) bean).get(StringUtils.substringBefore(
							prop, "("));
					prop = StringUtils.substringBetween(prop, "(", ")");
				}
				if (bean instanceof Map<?, ?>) {
					bean = ((Map<?, ?>) bean).get(prop);
				} else if (bean != null) {
					bean = PropertyUtils.getMappedProperty(bean, prop);
				}
			} else if (prop.indexOf("[") >= 0) {
				if (bean instanceof Map<?, ?>) {
					bean = ((Map<?, ?>) bean).get(StringUtils.substringBefore(
							prop, "["));
					// A non-numeric index becomes 0 through NumberUtils.toInt.
					int index = NumberUtils.toInt(StringUtils.substringBetween(
							prop, "[", "]"));
					bean = CollectionUtils.get(bean, index);
				} else {
					bean = PropertyUtils.getIndexedProperty(bean, prop);
				}
			} else {
				bean = PropertyUtils.getProperty(bean, prop);
			}
		}
		return bean;
	}

	/**
	 * Any lookup failure, including too few position indices, is reported as null instead of an
	 * exception.
	 */
	public static Object getBeanProperty(String propName,
			String[] positionIndices, Object componentBean) throws RTXException {
		try {
			return getBeanProperty(propName, StringUtils.countMatches(propName, "[]"),
					positionIndices, componentBean);
		} catch (Exception e) {
			//ignore
			return null;
		}
	}
}
