/*
 * Builds debugger scopes for shared web contexts. newSharedScope returns an "sctx" scope when the
 * hint is "sessionContext" and an "lctx" scope when it is "localContext". Either scope needs a Map
 * context; any other combination gives null. Each scope is backed by a TopContextBinding, which
 * exposes the promoted keys with non-null values plus a synthetic "ctx" key. Reading "ctx" returns
 * the whole map wrapped in a box class, which WebValueHandlers registers a handler for.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.binding.AbstractKeyedBinding;
import com.cyderex.debug.thread.Scope;
import com.cyderex.debug.thread.ScopeProvider;
import com.cyderex.rtx.RTXManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

final class WebScopeProvider extends ScopeProvider {
	
	WebScopeProvider(RTXManager rtx) {
        super(new WebValueHandlers(rtx));
	}
	
	
	protected Scope newSharedScope(Object context, Object hint) {
		if ("sessionContext".equals(hint) && context instanceof Map)
			return new Scope(
					"sctx",
					new TopContextBinding(
							"Session Context", (Map)context, ContextValueHandler.SESSION_PROMOTED_KEYS)
					{
						// Subclasses pick the box type, and that choice decides which registered
						// handler displays the whole context.
						protected Object wrapContext(Map context) {
							return new ContextValueHandler.SessionContextBox(context);
						}
					});
		if ("localContext".equals(hint) && context instanceof Map)
			return new Scope(
					"lctx",
					new TopContextBinding(
							"Execution Context", (Map)context, ContextValueHandler.LOCAL_PROMOTED_KEYS)
					{
						protected Object wrapContext(Map context) {
							return new ContextValueHandler.LocalContextBox(context);
						}
					});
		return null;
	}
	
	
	/**
	 * Translates between context map keys and ids through a bidirectional map, so encodeKey and
	 * decodeKey are inverses over the promoted keys and "ctx".
	 */
	static abstract class TopContextBinding extends AbstractKeyedBinding {
		
		private static final String CONTEXT_KEY = "ctx";
		
		private String label;
		private Map context;
		@SuppressWarnings("unchecked") private BidiMap promotedKeys;
		private Set keys;
		
		public TopContextBinding(String label, Map context, Map promotedKeys) {
			if (context == null)
				throw new NullPointerException("context");
			this.label = label;
			this.context = context;
			// The promoted map is copied into a bidi map, so getKey can decode ids; adding "ctx"
			// here does not change the caller's map.
			this.promotedKeys = new DualHashBidiMap(promotedKeys);
			this.promotedKeys.put(CONTEXT_KEY, CONTEXT_KEY);
			// A LinkedHashSet keeps the promoted keys in their given order, with "ctx" last; the
			// unmodifiable wrapper stops callers from changing the key list.
			Set s = new LinkedHashSet();
			s.addAll(promotedKeys.keySet());
			s.add(CONTEXT_KEY);
			this.keys = Collections.unmodifiableSet(s);
			super.setUsePrettyLabels(true);
		}
		
		protected Set getKeys() {
			return keys;
		}
		
		protected String encodeKey(String key) {
			return (String)promotedKeys.get(key);
		}
		
		protected String decodeKey(String localId) {
			return (String)promotedKeys.getKey(localId);
		}
		
		/**
		 * "ctx" is always listed; any other key is hidden while the context has no value, or a
		 * null value, for it.
		 */
		protected boolean acceptKey(String key) {
			if (!CONTEXT_KEY.equals(key))
				if (context.get(key) == null)
					return false;
			return true;
		}
		
		protected String getKeyLabel(String key) {
			if (CONTEXT_KEY.equals(key))
				return label;
			// Labels for ordinary keys come from the encoded id, not the raw map key, so pretty
			// labels follow the promoted names.
			return super.getKeyLabel((String)promotedKeys.get(key));
		}
		
		protected Object readKeyedValue(String key) {
			if (CONTEXT_KEY.equals(key))
				return wrapContext(context);
			return context.get(key);
		}
		
		protected abstract Object wrapContext(Map context);

        @Override
        protected Object[] getKeyedIdentityObjects() {
            // The context map alone identifies this binding.
            return new Object[] { context };
        }
	
	}

}
