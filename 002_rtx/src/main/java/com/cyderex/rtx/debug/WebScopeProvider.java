/*
 * Supplies debugger scopes for web runtime objects: given a context object and a hint string,
 * newSharedScope builds a Scope whose binding exposes either a scoped context or a navigation
 * status. Context bindings show a fixed set of promoted keys plus a "ctx" entry holding the whole
 * context in a box chosen by an anonymous subclass. They translate between those keys and local
 * IDs through a bidirectional map. The navigation binding exposes its status under a single key.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.binding.AbstractKeyedBinding;
import com.cyderex.debug.thread.Scope;
import com.cyderex.debug.thread.ScopeProvider;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.ScopedContext;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * Specialization of a scope provider able to handle scoped contexts.
 */
final class WebScopeProvider extends ScopeProvider {

  /**
   * Creates a new web scope provider.
   * 
   * @param rtx
   *          the RTX manager passed to the web value handlers.
   */
  WebScopeProvider(RTXManager rtx) {
    super(new WebValueHandlers(rtx));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyderex.debug.thread.ScopeProvider#newSharedScope(java.lang.Object,
   *      java.lang.Object)
   */
  protected Scope newSharedScope(Object context, Object hint) {
    // The hint selects the scope, and the context must also be of the matching type; a mismatch in
    // either falls through to the next case.
    if ("sessionContext".equals(hint) && context instanceof ScopedContext) {
      return new Scope("sctx", new TopContextBinding("Session Context",
          (ScopedContext) context, ContextValueHandler.SESSION_PROMOTED_KEYS) {
        protected Object wrapContext(ScopedContext context) {
          return new ContextValueHandler.SessionContextBox(context);
        }
      });
    } else if ("localContext".equals(hint) && context instanceof ScopedContext) {
      return new Scope("lctx", new TopContextBinding("Execution Context",
          (ScopedContext) context, ContextValueHandler.LOCAL_PROMOTED_KEYS) {
        protected Object wrapContext(ScopedContext context) {
          return new ContextValueHandler.LocalContextBox(context);
        }
      });
    } else if ("navigationStatus".equals(hint)
        && context instanceof NavigationStatus) {
      return new Scope("navStat", new NavigationStatusBinding(
          "Navigation Status", (NavigationStatus) context));
    } else {
      // Any other hint or context type yields no scope.
      return null;
    }
  }

  /**
   * Exposes exactly one key, "status", whose value is the navigation status object and whose label
   * is the one supplied.
   */
  private static class NavigationStatusBinding extends AbstractKeyedBinding {

    private static final String STATUS_KEY = "status";

    private String label;
    private NavigationStatus status;
    private Set keys;

    /**
     * Creates a new navigation status binding.
     * 
     * @param label
     *          the label of the status key
     * @param status
     *          the navigation status
     */
    public NavigationStatusBinding(String label, NavigationStatus status) {
      this.label = label;
      this.status = status;

      Set s = new LinkedHashSet();
      s.add(STATUS_KEY);

      this.keys = Collections.unmodifiableSet(s);
    }

    protected Set getKeys() {
      return keys;
    }

    protected boolean acceptKey(String key) {
      return keys.contains(key);
    }

    protected String getKeyLabel(String key) {
      if (STATUS_KEY.equals(key)) {
        return label;
      } else {
        return super.getKeyLabel(key);
      }
    }

    protected Object readKeyedValue(String key) {
      if (STATUS_KEY.equals(key)) {
        return status;
      } else {
        return null;
      }
    }

    protected Object[] getKeyedIdentityObjects() {
      return new Object[] { status };
    }
  }

  private abstract static class TopContextBinding extends AbstractKeyedBinding {

    private static final String CONTEXT_KEY = "ctx";

    private String label;
    private ScopedContext scopedContext;
    private BidiMap promotedKeys;
    private Set keys;

    /**
     * Creates a new top context binding.
     * 
     * @param label
     *          the label of the context key
     * @param scopedContext
     *          the context
     * @param promotedKeys
     *          a map of keys to promote to root scope.
     */
    public TopContextBinding(String label, ScopedContext scopedContext,
        Map promotedKeys) {
      if (scopedContext == null) {
        throw new NullPointerException("context");
      }

      this.label = label;
      this.scopedContext = scopedContext;
      // Copies the caller's map into a bidirectional one and adds ctx mapped to itself, so
      // encodeKey and decodeKey also work for the context key; values must be unique for decoding
      // to be unambiguous.
      this.promotedKeys = new DualHashBidiMap(promotedKeys);
      this.promotedKeys.put(CONTEXT_KEY, CONTEXT_KEY);

      Set s = new LinkedHashSet();
      s.addAll(promotedKeys.keySet());
      s.add(CONTEXT_KEY);

      this.keys = Collections.unmodifiableSet(s);
      super.setUsePrettyLabels(true);
    }

    protected Set getKeys() {
      return keys;
    }

    /**
     * Maps a context key to its local ID; keys outside the promoted map give null.
     */
    protected String encodeKey(String key) {
      return (String) promotedKeys.get(key);
    }

    protected String decodeKey(String localId) {
      return (String) promotedKeys.getKey(localId);
    }

    /**
     * A promoted key is shown only while the context holds a non-null value for it; the ctx key is
     * always shown.
     */
    protected boolean acceptKey(String key) {
      if (!CONTEXT_KEY.equals(key) && scopedContext.get(key) == null) {
        return false;
      }
      return true;
    }

    /**
     * Labels for promoted keys are derived from their encoded local ID rather than from the raw
     * key.
     */
    protected String getKeyLabel(String key) {
      if (CONTEXT_KEY.equals(key)) {
        return label;
      } else {
        return super.getKeyLabel((String) promotedKeys.get(key));
      }
    }

    /**
     * The ctx key returns the whole context wrapped by the subclass; any other key is read
     * directly from the context.
     */
    protected Object readKeyedValue(String key) {
      if (CONTEXT_KEY.equals(key)) {
        return wrapContext(scopedContext);
      } else {
        return scopedContext.get(key);
      }
    }

    protected Object[] getKeyedIdentityObjects() {
      return new Object[] { scopedContext };
    }

    /**
     * Supplies the box object shown for the ctx entry, such as a session or local context box.
     */
    protected abstract Object wrapContext(ScopedContext context);

  }

}
