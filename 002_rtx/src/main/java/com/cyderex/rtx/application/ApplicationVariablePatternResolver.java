/*
 * Resolves log pattern variables from the current thread's context. SESSION_ID, SERVICE_QUALIFIER
 * and MODEL_ID have dedicated providers. Any other name is looked up first among thread-local
 * values and then in the current session context.
 */
package com.cyderex.rtx.application;

import com.cyderex.log.pattern.DefaultVariablePatternResolver;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

final class ApplicationVariablePatternResolver extends DefaultVariablePatternResolver {
	private static final String SESSION_ID_VAR = "SESSION_ID";
	private static final String SERVICE_QUALIFIER_VAR = "SERVICE_QUALIFIER";
	private static final String MODEL_ID_VAR = "MODEL_ID";
	private static final ValueProvider DEFAULT_PROVIDER = new DefaultProvider();
	/**
	 * Filled once in the static block and only read afterwards, so concurrent logging threads
	 * share it without locking.
	 */
	private static final Map<String, ValueProvider> VALUE_PROVIDERS = new HashMap<String, ValueProvider>();
	static {
		VALUE_PROVIDERS.put(SESSION_ID_VAR, new SessionIdProvider());
		VALUE_PROVIDERS.put(SERVICE_QUALIFIER_VAR, new ServiceQualifierProvider());
		VALUE_PROVIDERS.put(MODEL_ID_VAR, new ModelIdProvider());
	}

	public String getVariableValue(String name) {
		// Unknown names fall back to DEFAULT_PROVIDER rather than returning null.
		ValueProvider valueProvider = VALUE_PROVIDERS.get(name);
		if (valueProvider == null) {
			valueProvider = DEFAULT_PROVIDER;
		}
		return valueProvider.getValue(name);
	}
	
	private static abstract class ValueProvider {
		abstract String getValue(String name);
	}

	private static class DefaultProvider extends ValueProvider {
		String getValue(String name) {
			// A thread-local value hides a session value of the same name. When neither exists,
			// ObjectUtils.toString yields an empty string.
			Object value = ThreadLocalContext.getValue(name);
			if (value == null) {
				SessionContext sessionContext = ThreadLocalContext.getSessionContext();
				if (sessionContext != null) {
					value = sessionContext.get(name);					
				}
			}
			return ObjectUtils.toString(value);
		}
	}

	private static class SessionIdProvider extends ValueProvider {
		String getValue(String name) {
			return ThreadLocalContext.getSessionId();
		}
	}

	private static class ServiceQualifierProvider extends ValueProvider {
		String getValue(String name) {
			try {
				ModuleContext mc = ThreadLocalContext.getNavigationStatus().getModuleContext();
				StringBuilder qualifier = new StringBuilder();
				// Example: a module context value of orders and a service stack of [a, b] give
				// '[orders][a][b]'. Any exception while reading the context yields an empty
				// string.
				if (mc != null && !mc.isEmpty()) {
					qualifier.append('[').append(mc.getContextValue(".")).append(']');
				}
				String[] serviceStack = ThreadLocalContext.getServiceStack();
				for (int i = 0; i < serviceStack.length; i++) {
					qualifier.append('[').append(serviceStack[i]).append(']');
				}
				return qualifier.toString();
			} catch (Exception e) {
				return "";
			}
		}
	}

	private static class ModelIdProvider extends ValueProvider {
		String getValue(String name) {
		  // Returns null, not an empty string, when no runtime manager is bound to the thread or
		  // reading the model id fails.
		  RTXManager rtx = ThreadLocalContext.getRTXManager();
		  if (rtx != null) {
		    try {
          return rtx.getModelService().getModelId();
        } catch (Exception e) {
          return null;
        }
		  }
		  return null;
		}
	}

}
