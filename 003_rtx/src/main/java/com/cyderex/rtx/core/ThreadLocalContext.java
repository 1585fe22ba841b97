/*
 * Keeps a per-thread map holding the session id, the RTXManager, the session context and a stack
 * of service ids under fixed private keys. Every accessor goes through getMap, which creates the
 * map on first use. getContextCopy and restoreContext let a caller save this thread's values and
 * put them back later, and resetValues drops them all.
 */
package com.cyderex.rtx.core;

import com.cyderex.commons.lang.SafeThreadLocal;
import com.cyderex.rtx.RTXManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.ArrayUtils;

/**
 * Thread local context.
 */
public final class ThreadLocalContext {

  private static final String SESSION_ID_KEY = "__SESSION_ID";

  private static final String SERVICE_STACK_KEY = "__SERVICE_STACK";

  private static final String SESSION_CONTEXT_KEY = "__SESSION_CTX";

  private static final String RTX_KEY = "__RTX";

  private final static ThreadLocal context = new SafeThreadLocal("LOCAL_CONTEXT");

  private ThreadLocalContext() {
  }

  /**
   * A null value removes the key, so getValue then returns null just as for a key never set.
   */
  public static void setValue(String key, Object value) {
    if (value == null)
      getMap().remove(key);
    else
      getMap().put(key, value);
  }

  public static Object getValue(String key) {
    return getMap().get(key);
  }

  public static void setSessionId(String id) {
    setValue(SESSION_ID_KEY, id);
  }

  public static void setRTXManager(RTXManager rtx) {
    setValue(RTX_KEY, rtx);
  }

  public static RTXManager getRTXManager() {
    return (RTXManager) getValue(RTX_KEY);
  }

  public static String getSessionId() {
    return (String) getValue(SESSION_ID_KEY);
  }

  /**
   * Drops the whole map, so the next access through getMap starts from a new empty one.
   */
  public static void resetValues() {
    context.set(null);
  }

  /**
   * Pushes a service identifier on the service stack of the current thread.
   */
  public static void pushService(String serviceId) {
    // The stack is created on the first push and lives in the same map, so resetValues discards it
    // too.
    Stack services = (Stack) getMap().get(SERVICE_STACK_KEY);
    if (services == null) {
      services = new Stack();
      getMap().put(SERVICE_STACK_KEY, services);
    }
    services.push(serviceId);
  }

  /**
   * Pops a service identifier from stack. Nothing happens when the stack is
   * empty.
   */
  public static void popService() {
    Stack services = (Stack) getMap().get(SERVICE_STACK_KEY);
    if (services != null && !services.isEmpty()) {
      services.pop();
    }
  }

  /**
   * Returns the current stack of service ids, from the bottom to the top of
   * the stack.
   */
  public static String[] getServiceStack() {
    Stack services = (Stack) getMap().get(SERVICE_STACK_KEY);
    if (services != null) {
      // Given an empty array, toArray allocates one of the stack's size, with the bottom of the
      // stack at index 0.
      return (String[]) services.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }
    return ArrayUtils.EMPTY_STRING_ARRAY;
  }

  public static void setSessionContext(Map sessionContext) {
    setValue(SESSION_CONTEXT_KEY, sessionContext);
  }

  public static Map getSessionContext() {
    return (Map) getValue(SESSION_CONTEXT_KEY);
  }

  private static Map getMap() {

    Map map = (Map) context.get();
    if (map == null) {
      map = new HashMap();
      context.set(map);
    }
    return map;
  }

    public static Map getContextCopy() {
        Map map = (Map) context.get();
        // Returns null when this thread has no map, so restoreContext with that copy later sets
        // the thread's map back to none.
        if (map != null)
            return Collections.unmodifiableMap(new HashMap(getMap()));

        return null;
    }

    public static void restoreContext(Map map) {
        if (map != null) {
            Map curMap = (Map) context.get();
            // The existing map is refilled in place, so anyone holding a reference to it sees the
            // restored values.
            if (curMap != null) {
                curMap.clear();
                curMap.putAll(map);
            } else {
                curMap = new HashMap(map);
            }
            context.set(curMap);
        } else
            context.set(map);
    }
}
