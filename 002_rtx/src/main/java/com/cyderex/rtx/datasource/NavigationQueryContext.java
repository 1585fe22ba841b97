package com.cyderex.rtx.datasource;

import com.cyderex.data.query.QueryContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.HashMap;
import java.util.Map;

/**
 * A query context implementation that retrieves parameters from a CydeRex
 * {@link NavigationContext}. Parameters from the navigation context considered
 * are short-lived parameters (i.e., parameters belonging to a request scope).
 * It is also possible to override parameters by setting them with
 * {@link #set(String, Object)}.
 */
public class NavigationQueryContext implements QueryContext
{
    /**
     * The navigation context.
     */
    private final NavigationContext context;

    /**
     * The override context.
     */
    private final Map<String,Object> overrideContext = new HashMap<String,Object>();

    /**
     * Create a new query context associated with a CydeRex navigation context.
     * @param context the CydeRex navigation context
     */
    public NavigationQueryContext(NavigationContext context)
    {
        // The navigation context is only read, on each get for a parameter that has no override.
        this.context = context;
    }

    /**
     * Override a parameter in the context.
     * @param parameter the name of the parameter
     * @param value the new value of the parameter
     * @return this, allowing for chained invocations
     */
    public QueryContext set(String parameter, Object value)
    {
        // Overrides are never removed; setting the same name again replaces the earlier value.
        overrideContext.put(parameter, value);
        return this;
    }

    /**
     * Gets the value of a named parameter from the context. If a parameter was
     * previously overridden with {@link #set(String, Object)} this
     * value is returned. Otherwise, the value is searched in the underlying
     * {@link NavigationContext}, looking for short-lived parameters (i.e.
     * parameters belonging to request scope).
     * @return the value of the named parameter
     */
    public Object get(String parameter)
    {
        // containsKey rather than a null check, so a parameter overridden with null returns null
        // instead of falling through to the navigation context.
        if ( overrideContext.containsKey(parameter) )
        {
            return overrideContext.get(parameter);
        }
        else
        {
            // Only request-scoped values are read; parameters held in other scopes are not visible
            // here.
            return context.get(parameter, Scope.REQUEST);
        }
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("OVERRIDE_CONTEXT{");
        for ( Map.Entry<String,Object> entry : overrideContext.entrySet() )
        {
            sb.append("  ").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        // Override entries are listed first, followed by the navigation context's own string form.
        return sb.append('}').append(context).toString();
    }
}
