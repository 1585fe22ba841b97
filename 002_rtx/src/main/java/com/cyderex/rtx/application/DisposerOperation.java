/*
 * Runs one disposer on the calling thread inside a fresh session context, seeded with that
 * disposer's own values, then puts back the thread's earlier context. A failure is logged and
 * counted; execute returns true only after a failure.
 */
package com.cyderex.rtx.application;

import com.cyderex.data.Disposer;
import com.cyderex.data.DisposerProvider;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.context.ContextFactory;
import com.cyderex.rtx.core.ThreadLocalContext;

import java.util.Map;

public class DisposerOperation implements IdleThread.IOperation {
    
    private static Log LOG = LogFactory.getLog(DisposerOperation.class);
    private static final int MAX_REISSUES = 5;
    private final DisposerProvider disposerProvider;
    private int reissueCount = MAX_REISSUES;
    
    public DisposerOperation(DisposerProvider disposerProvider) {
        this.disposerProvider = disposerProvider; 
    }

    @Override
    public boolean execute() {
        // The count starts at 5, so six failed runs bring it to -1, and the seventh call returns
        // false without running anything.
        if (reissueCount < 0) {
            return false;
        }
        
        // The caller's thread-local context is saved here because the session context is replaced
        // just below. It is restored in the finally block whether the disposer succeeds or fails.
        Map<?, ?> contextCopy = ThreadLocalContext.getContextCopy();
        Disposer disposer = null;
        try {
            ThreadLocalContext.setSessionContext(ContextFactory.createNewSessionContext());
            disposer = disposerProvider.createDisposer();
            for (Map.Entry<String, Object> entry : disposer.getSessionContextValues().entrySet()) {
                ThreadLocalContext.getSessionContext().set(entry.getKey(), entry.getValue());
            }
            disposer.dispose();
            return false;
        } catch (Throwable t) {
            LOG.error("Unable to execute disposer " + disposer, t);
            reissueCount--;
            return true;
        } finally {
            ThreadLocalContext.restoreContext(contextCopy);
        }
    }

}
