/*
 * Reads and writes values across scopes: most accessors take a Scope that selects the
 * ScopedContext to use. The interface also exposes the navigation status, a lock object per scope
 * and the application, request and session contexts. remove takes no Scope.
 */
package com.cyderex.rtx.context;

public interface NavigationContext {

	NavigationStatus getStatus();
	
	Object getLock(Scope scope);
	
	ScopedContext getScopedContext(Scope scope);

	String getString(Object key, Scope scope);
	
	String[] getStringArray(Object key, Scope scope);
	
	boolean getBoolean(String key, Scope scope);

	long getLong(Object key, long defaultValue, Scope scope);
	
	int getInt(Object key, int defaultValue, Scope scope);
	
	void set(Object key, Object value, Scope scope);

	<T> T get(Object key, Scope scope);
	
	Object[] getArray(Object key, Scope scope);

	void remove(Object key);

	ApplicationContext getApplicationContext();

	RequestContext getRequestContext();

	SessionContext getSessionContext();

}
