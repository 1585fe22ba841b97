/*
 * A key that fixes a name, a value type and a Scope. NavigationContext values are read and written
 * through it without repeating the scope or casting.
 */
package com.cyderex.rtx.context;

/**
 * A typesafe key for the {@link NavigationContext}.
 * 
 * @param <T> the type of the scoped value indicated by the key
 */
public final class NavigationContextKey<T> extends AbstractContextKey<T> {

	private static final long serialVersionUID = 1L;
	private final Scope scope;
    private final boolean mandatory;

	public NavigationContextKey(String name, Class<T> type, Scope scope) {
	   this(name, type, scope, false);
	}

	public NavigationContextKey(String name, Class<T> type, Scope scope, boolean mandatory) {
		super(name, type);
		this.scope = scope;
		this.mandatory = mandatory;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return name;
	}

	public void set(NavigationContext context, T value) {
		context.set(name, value, scope);
	}

	public T get(NavigationContext context) {
	    // Example: for a mandatory key "user" in SESSION scope with no non-null entry, get throws
	    // IllegalArgumentException. A non-mandatory key returns null instead.
	    if (mandatory && !context.getScopedContext(scope).containsKey(name)) {
	        throw new IllegalArgumentException("Could not find the navigation context entry '" + name + "' having scope '" + scope + "'");
	    }
		// Class.cast lets null through and throws ClassCastException when a stored value has
		// another type.
		return type.cast(context.get(name, scope));
	}
	
}
