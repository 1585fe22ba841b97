/*
 * Combines a list of WhereFragment objects into one where-clause text, collecting each fragment's
 * query and implied parameters once at construction. The implied parameters drive two decisions:
 * whether an "empty" default policy applies, and whether expansion collapses to an empty string.
 * Expansion otherwise concatenates each fragment's text in list order.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Common functionalities of a where parts of a query.
 */
public class Where {

    private final static Log log = LogFactory.getLog(Where.class);

    private final List fragments;

    private final boolean emptyPolicy;
    private final boolean emptyAlwaysAppliedPolicy;
    private final List queryParams;
    private final List impliedParams;
    private final boolean allImplied;

    /**
     * Both policy flags are set only when at least one fragment declares implied parameters; with
     * none, both stay false whatever defaultPolicy says.
     */
    public Where(List fragments, String defaultPolicy, boolean allImplied) {
        this.fragments = fragments;
        this.allImplied = allImplied;

        this.impliedParams = new ArrayList();
        this.queryParams = new ArrayList();

        for (Iterator it = fragments.iterator(); it.hasNext(); ) {
            WhereFragment fragment = (WhereFragment) it.next();
            impliedParams.addAll(fragment.getImpliedParameters());
            queryParams.addAll(fragment.getParameters());
        }
        if (impliedParams.isEmpty()) {
            this.emptyPolicy = false;
            this.emptyAlwaysAppliedPolicy = false;
        } else {
            this.emptyPolicy = "empty".equals(defaultPolicy);
            this.emptyAlwaysAppliedPolicy = "emptyAlwaysApplied".equals(defaultPolicy);
        }
    }

    public List getFragments() {
        return fragments;
    }

    /**
     * The "empty" policy also needs allImplied, while "emptyAlwaysApplied" does not; in either
     * case the result is true only when every implied parameter is empty in localContext.
     */
    public boolean isEmptyPolicyApplicable(final Map localContext, final Map sessionContext) {
        boolean emptyPolicyApplicable = false;
        if (emptyPolicy && allImplied) {
            emptyPolicyApplicable = impliedParametersAllEmpty(localContext);
        } else if (emptyAlwaysAppliedPolicy && !impliedParams.isEmpty()) {
            emptyPolicyApplicable = impliedParametersAllEmpty(localContext);
        }
        if (log.isDebugEnabled()) {
            log.debug(LogHelper.getQualifier() + "EmptyPolicyApplicable = " +emptyPolicyApplicable);
        }
        return emptyPolicyApplicable;
    }

    /**
     * A value counts as empty when it is null or missing, a zero-length array, or the empty
     * string; e.g. null and new Object[0] give true, but "0" or a one-element array gives false.
     * An empty impliedParams list also yields true.
     */
    private boolean impliedParametersAllEmpty(Map localContext) {
        for (Iterator it = impliedParams.iterator(); it.hasNext(); ) {
            Object value = localContext.get(it.next());
            if (value==null) continue;
            if (value instanceof Object[]) {
                if (((Object[])value).length>0) {
                    return false;
                }
            } else {
                if (!"".equals(value)) return false;
            }
        }
        return true;
    }

    public String expand(final Map hqlParams, final Map localContext, final Map sessionContext) {
        return expand(hqlParams, null, localContext, sessionContext);
    }

    public String expand(final Map hqlParams, final HibernateService hbService, final Map localContext, final Map sessionContext) {
        // When allImplied holds and every implied value is empty, the whole clause becomes ""
        // before any fragment is expanded.
        if (allImplied && impliedParametersAllEmpty(localContext)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = fragments.iterator(); it.hasNext(); ) {
            WhereFragment fragment = (WhereFragment) it.next();
            String fragmentText = fragment.expand(hqlParams, hbService, localContext, sessionContext);
            // A null from any fragment aborts the expansion and returns null, discarding the text
            // built so far.
            if (fragmentText==null) return null;
            sb.append(fragmentText);
        }
        return sb.toString();
    }

    /**
     * The returned lists are read-only views, so callers cannot change the parameters gathered by
     * the constructor.
     */
    public List getParameters() {
        return Collections.unmodifiableList(queryParams);
    }

    public List getImpliedParameters() {
        return Collections.unmodifiableList(impliedParams);
    }
}
